package clar.goth.luna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its url. */
final class StreamTrackInfoTask extends TrackInfoLoader.TagTask<String> {

  StreamTrackInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, String url) {
    retriever.setDataSource(url, new HashMap<String, String>());
  }
}
