package clar.goth.luna;

/**
 * What the playlist manager last did, kept in its shared preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
