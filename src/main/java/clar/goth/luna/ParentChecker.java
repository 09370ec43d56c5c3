package clar.goth.luna;

import android.content.Intent;

/**
 * Tells whether a screen has somewhere to go Up to.
 */
public class ParentChecker {

  /**
   * True when one of the activity's parent class names is an activity of this app. The style
   * ("material") does not change the answer: every style needs such a parent.
   */
  public boolean isReachable(AndromoActivity activity, String style) {
    for (String name : activity.getParentClassNamesArray()) {
      Intent intent = new Intent().setClassName(activity, name);
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        return true;
      }
    }
    return false;
  }
}
