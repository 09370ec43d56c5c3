package clar.goth.luna;

/**
 * One entry of an audio cache: the cached file's name (under the cache directory), its state, whether
 * the file is kept (protected), and the stored play position.
 */
public class CacheItem {

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
  }

  public String fileName = "";
  public CacheState state = CacheState.NONE;
  public boolean isProtected;
  public int progress;

  /** A new entry with no file and state NONE. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
