package clar.goth.luna;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status line from /7.html on the stream's server:
 * current,status,peak,max,unique,bitrate,song title, possibly wrapped in HTML. The listener gets
 * null when nothing usable came back.
 */
final class UrlTrackInfoTask extends TrackInfoLoader<String, ShoutcastMetadata> {

  interface Listener {
    void onFinished(ShoutcastMetadata metaData);
  }

  interface ResultListener {
    void onMetadata(ShoutcastMetadata metadata);

    void onError(String audioSource, int error);
  }

  private final Listener listener;

  UrlTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastMetadata doInBackground(String... urls) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // Servers send the status page to a browser and the stream itself to a player.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      // The page is one short line; a server that streams anyway is read no further than this.
      InputStream in = connection.getInputStream();
      byte[] buffer = new byte[4096];
      int length = 0;
      int count;
      while ((length < buffer.length) && ((count = in.read(buffer, length, buffer.length - length)) > 0)) {
        length += count;
      }
      in.close();
      String line = Html.fromHtml(new String(buffer, 0, length, "UTF-8")).toString().trim();
      String[] fields = line.split(",", 7);
      if (fields.length < 7) {
        return null;
      }
      ShoutcastMetadata metaData = new ShoutcastMetadata();
      metaData.currentListeners = Integer.parseInt(fields[0].trim());
      metaData.streamStatus = Integer.parseInt(fields[1].trim());
      metaData.peakListeners = Integer.parseInt(fields[2].trim());
      metaData.maxListeners = Integer.parseInt(fields[3].trim());
      metaData.uniqueListeners = Integer.parseInt(fields[4].trim());
      metaData.bitrate = Integer.parseInt(fields[5].trim());
      metaData.songTitle = fields[6].trim();
      return metaData;
    } catch (IOException | RuntimeException e) {
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(ShoutcastMetadata metaData) {
    listener.onFinished(metaData);
  }
}
