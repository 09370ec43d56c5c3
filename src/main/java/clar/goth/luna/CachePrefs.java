package clar.goth.luna;

/**
 * Cache settings, fixed for this app: the cache can be written, downloaded files are kept, and
 * queued downloads that were cut short are started again.
 */
public final class CachePrefs {

  private CachePrefs() {
  }

  /** Whether the cache directory can be used for downloads and deletes. */
  public static boolean isAvailable() {
    return true;
  }

  /** Whether downloaded files are kept; when off every entry loses its protection. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Whether entries left QUEUED go to the downloader again. */
  public static boolean isAutoDownloadEnabled() {
    return true;
  }
}
