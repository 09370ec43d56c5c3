/*
 * Each request runs on the IntentService worker thread: it reads the item, folder and type extras,
 * fills a MediaStore row whose flags and folder follow the type, copies the source into that row,
 * then sets the default. Any exception, including a missing item, ends in ERROR and removes a row
 * already inserted.
 */
package clar.goth.luna;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or an http(s) file) to shared storage, records it in MediaStore
 * as a ringtone, notification or alarm sound and makes it the default of that RingtoneManager type.
 * Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Starts every extra key and both broadcast actions.
   */
  private static final String PREFIX = "clar.goth.luna.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A request without a type extra is treated as a ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    ContentResolver resolver = getContentResolver();
    Uri uri = null;
    String result = "RINGTONE_SET";
    try {
      String name = Uri.parse(item.uri).getLastPathSegment();
      String mimeType = URLConnection.guessContentTypeFromName(name);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // Falls back to audio/mpeg when the file name gives no known type.
      values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
      // Exactly one flag is true for the three handled types; TYPE_ALARM, for example, sets only
      // IS_ALARM.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      // From Android Q on, alarms go to Alarms, notifications to Notifications and any other type
      // to Ringtones.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
      }
      // The source opens before the insert, so an unreadable asset or url fails before any row
      // exists.
      InputStream in = item.isAsset()
          ? getAssets().open(item.assetPath(folder))
          : new URL(item.uri).openStream();
      try {
        // Assigned here so the catch can delete the row if the copy or the default change fails.
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = resolver.openOutputStream(uri);
        try {
          byte[] buffer = new byte[8192];
          for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
      // Runs only after both streams are closed and the copy succeeded.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    } catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
      if (uri != null) {
        resolver.delete(uri, null, null);
      }
    }
    Intent broadcast = new Intent(PREFIX + result);
    // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
