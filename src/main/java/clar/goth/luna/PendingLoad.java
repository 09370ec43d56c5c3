package clar.goth.luna;

/** Something that loads cache entries and reports their state changes. */
public interface PendingLoad {

  interface Listener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
