package clar.goth.luna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset descriptor, which it closes. */
final class AssetTrackInfoTask extends TrackInfoLoader.TagTask<AssetFileDescriptor> {

  AssetTrackInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
    try {
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    } finally {
      descriptor.close();
    }
  }
}
