package clar.goth.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files dir into a new map and registers it under that
 * name (AudioCacheService.registerCacheMap). Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped first) or ERROR, with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    } else if ((filename != null) && (filename.length() > 0)) {
      File file = getFileStreamPath(filename);
      if (!file.exists()) {
        result = "FILE_NOT_FOUND";
      } else {
        try {
          AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
          map.read(file);
          AudioCacheService.registerCacheMap(filename, map);
          result = "LOADED";
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    Intent broadcast = new Intent("clar.goth.luna.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
