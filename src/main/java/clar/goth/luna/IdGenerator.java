package clar.goth.luna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (e.g. PendingIntent request codes). Seeded from the clock, so ids from an earlier
 * run of the process are not handed out again soon.
 */
public final class IdGenerator {
  private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

  private IdGenerator() {
  }

  public static int next() {
    return nextId.getAndIncrement();
  }
}
