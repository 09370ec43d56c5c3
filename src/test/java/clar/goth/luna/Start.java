package clar.goth.luna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches the launcher activity in the Robolectric host, prints what the
 * screen shows and writes target/screen.png. Not part of the test run (surefire runs *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Audio53572 activity = new Host().launch(null).get();
    System.out.print(Host.describe(activity));
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(System.getProperty("screen.png", "target/screen.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
