package clar.goth.luna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about twice a second, from start() until stop().
 */
public class BlinkController {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public BlinkController(final Runnable task) {
    tick = new Runnable() {
      @Override
      public void run() {
        if (running) {
          task.run();
          handler.postDelayed(this, INTERVAL_MS);
        }
      }
    };
  }

  /** Does nothing while already running. */
  public void start() {
    if (!running) {
      running = true;
      handler.post(tick);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
