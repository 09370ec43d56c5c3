package clar.goth.luna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and hides the ad space.
 */
public final class AdHelper {

  private AdHelper() {
  }

  public static void loadAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }

  /** No ad is shown, so there is nothing to refresh. */
  public static void refresh() {
  }
}
