package clar.goth.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeAttrs {

  private ThemeAttrs() {
  }

  /** The colour the context's theme gives attr, 0 when it gives none. */
  public static int getColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** The resource id the context's theme gives attr, 0 when it gives none. */
  public static int getResourceId(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getResourceId(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** colorPrimary of the context's theme with the theme overlay themeResId applied. */
  public static int getThemeColor(Context context, int themeResId) {
    return getColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
  }

  /** Black on light colours, white on dark ones. */
  public static int getContrastColor(int color) {
    int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    return (brightness >= 128) ? Color.BLACK : Color.WHITE;
  }

  /** The active colour blended half-way into the theme colour, for controls that are off. */
  public static int getInactiveColor(int themeColor, int activeColor) {
    return android.support.v4.graphics.ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
  }
}
