package clar.goth.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process; a weak reference, so a held binder does not keep
 * a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
  final WeakReference<T> serviceRef;

  LocalBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
