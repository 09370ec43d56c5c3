package clar.goth.luna;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /**
   * The player type stored under "player_type", STREAM when none or an unknown one is stored.
   */
  public static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name());
    try {
      return PlayerType.valueOf(name);
    } catch (IllegalArgumentException e) {
      return PlayerType.STREAM;
    }
  }
}
