package clar.goth.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Names the app's colour (its colorPrimary) by the nearest colour of the palette in
 * R.array.ui_palette_colors, labelled by R.array.ui_palette_labels.
 */
public final class ColorUtils {

  private ColorUtils() {
  }

  /** The palette index of the colour nearest to the theme's colorPrimary. */
  public static int getDefaultIndex(Context context) {
    int color = ThemeAttrs.getColor(context, R.attr.colorPrimary);
    TypedArray palette = context.getResources().obtainTypedArray(R.array.ui_palette_colors);
    int best = 0;
    long bestDistance = Long.MAX_VALUE;
    for (int i = 0; i < palette.length(); i++) {
      int c = palette.getColor(i, 0);
      int dr = Color.red(c) - Color.red(color);
      int dg = Color.green(c) - Color.green(color);
      int db = Color.blue(c) - Color.blue(color);
      long distance = dr * dr + dg * dg + db * db;
      if (distance < bestDistance) {
        bestDistance = distance;
        best = i;
      }
    }
    palette.recycle();
    return best;
  }

  /** The palette label at index, "" for an index outside the palette. */
  public static String getLabel(Context context, int index) {
    String[] labels = context.getResources().getStringArray(R.array.ui_palette_labels);
    return ((index >= 0) && (index < labels.length)) ? labels[index] : "";
  }
}
