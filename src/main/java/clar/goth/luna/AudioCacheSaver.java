package clar.goth.luna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) into that file in
 * the app's files dir. Broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR, with
 * FILENAME. Started as a foreground service, it shows a quiet notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

  /* Notification id of the saver and updater, apart from the download notification */
  static final int NOTIFICATION_ID = 0x10ca1;

  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification the cache file services show while in the foreground. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    startForeground(NOTIFICATION_ID, notification(this));
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    } else if (map != null) {
      try {
        map.write(openFileOutput(filename, Context.MODE_PRIVATE));
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("clar.goth.luna.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}
