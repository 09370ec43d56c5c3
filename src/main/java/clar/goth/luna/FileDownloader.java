package clar.goth.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Broadcasts DOWNLOADING, then
 * PROGRESS (at most four times a second), then DOWNLOADED, CANCELLED or ERROR; each broadcast carries
 * the request's extras. The data goes to a ".part" file first, which becomes TO_PATH only when the
 * download is complete, so a failed or cancelled download keeps no file.
 */
public class FileDownloader extends IntentService {

  private static final String PREFIX = "clar.goth.luna.FileDownloader.";
  static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  /* Uris whose download is to stop, written by onStartCommand and read by the worker thread */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here so it reaches a download that is running or queued. The CANCEL intent
    // is still queued; it reaches onHandleIntent after any download it was meant for, and clears
    // the mark there.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      if (fromUri != null) {
        cancelled.add(fromUri);
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    if (ACTION_CANCEL.equals(intent.getAction())) {
      if (fromUri != null) {
        cancelled.remove(fromUri);
      }
      return;
    }
    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    if ((fromUri == null) || (toPath == null)) {
      broadcast("ERROR", intent, "No uri or path");
      return;
    }
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      if (cancelled.contains(fromUri)) {
        broadcast("CANCELLED", intent, null);
        return;
      }
      broadcast("DOWNLOADING", intent, null);
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra("clar.goth.luna.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if ((code < 200) || (code > 299)) {
        broadcast("ERROR", intent, "HTTP " + code + " " + fromUri);
        return;
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable =
          intent.getStringArrayListExtra("clar.goth.luna.extra.UNACCEPTABLE_MIME_TYPES");
      if ((type != null) && (unacceptable != null)
          && unacceptable.contains(type.replaceAll(";.*$", "").trim().toLowerCase())) {
        broadcast("ERROR", intent, "Unacceptable content type " + type + " " + fromUri);
        return;
      }
      long total = connection.getContentLength();
      long bytes = 0;
      long lastProgress = 0;
      boolean stopped = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
          if (cancelled.contains(fromUri)) {
            stopped = true;
            break;
          }
          out.write(buffer, 0, n);
          bytes += n;
          long now = System.currentTimeMillis();
          if (now - lastProgress >= 250) {
            lastProgress = now;
            Intent progress = broadcastIntent("PROGRESS", intent);
            progress.putExtra("clar.goth.luna.extra.PROGRESS_BYTES", bytes);
            progress.putExtra("clar.goth.luna.extra.TOTAL_BYTES", (total > 0) ? total : bytes);
            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (stopped) {
        part.delete();
        broadcast("CANCELLED", intent, null);
      } else if (part.renameTo(new File(toPath))) {
        broadcast("DOWNLOADED", intent, null);
      } else {
        part.delete();
        broadcast("ERROR", intent, "Unable to write " + toPath);
      }
    } catch (IOException e) {
      part.delete();
      broadcast("ERROR", intent, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private Intent broadcastIntent(String name, Intent request) {
    Intent intent = new Intent(PREFIX + "broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    return intent;
  }

  private void broadcast(String name, Intent request, String error) {
    Intent intent = broadcastIntent(name, request);
    if (error != null) {
      intent.putExtra(AudioCacheService.EXTRA_ERROR, error);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
