package clar.goth.luna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes, also when it is
 * cancelled before reading.
 */
final class AssetTrackInfoTask extends TrackInfoLoader.TagTask<AssetFileDescriptor> {
  AssetFileDescriptor descriptor;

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

  // A task cancelled before its background step ran gets no tags and has not closed the descriptor.
  @Override
  protected void onCancelled(String[] tags) {
    if ((tags == null) && (descriptor != null)) {
      try {
        descriptor.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
