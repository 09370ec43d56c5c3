package clar.goth.luna;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track-info dialog; the screen keeps the running one so
 * it can cancel it. A cancelled lookup reports nothing.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

  /** Gets a track's tags, each null when the track has none. */
  interface Listener {
    void onFinished(String title, String artist, String album, String year);
  }

  /** Reads title, artist, album and year with MediaMetadataRetriever; an unreadable track has none. */
  abstract static class TagTask<Params> extends TrackInfoLoader<Params, String[]> {
    private final Listener listener;

    TagTask(Listener listener) {
      this.listener = listener;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected String[] doInBackground(Params... sources) {
      String[] tags = new String[4];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        setDataSource(retriever, sources[0]);
        tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
      } finally {
        try {
          retriever.release();
        } catch (IOException | RuntimeException e) {
          e.printStackTrace();
        }
      }
      return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
      listener.onFinished(tags[0], tags[1], tags[2], tags[3]);
    }
  }
}
