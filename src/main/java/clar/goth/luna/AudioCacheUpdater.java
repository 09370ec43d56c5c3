package clar.goth.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records a finished download (KEY, the uri; PATH, its file) as cached and
 * DOWNLOADED in the cache file AUDIO_CACHE_FILENAME, which need not be the current one. The map
 * registered under that name is used, else the file is read, else a new map is begun; the result is
 * written back. Broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    String filename = intent.getStringExtra("clar.goth.luna.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("clar.goth.luna.extra.KEY");
    String path = intent.getStringExtra("clar.goth.luna.extra.PATH");
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    } else if ("clar.goth.luna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
        && (filename != null) && (filename.length() > 0) && (key != null) && (path != null)) {
      try {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
          File file = getFileStreamPath(filename);
          if (file.exists()) {
            map.read(file);
          }
        }
        map.setFileName(key, new File(path).getName());
        map.setCached(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        map.write(openFileOutput(filename, Context.MODE_PRIVATE));
        result = "SAVED";
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("clar.goth.luna.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}
