package clar.goth.luna;

/**
 * A stream server's status as its /7.html page gives it. empty() is one shared instance meaning no
 * status; callers compare against it by identity.
 */
final class ShoutcastMetadata {
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

  public int currentListeners;
  /** Non-zero while the source is on air. */
  public int streamStatus;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  public String songTitle = "";

  String getSongTitle() {
    return songTitle;
  }

  static ShoutcastMetadata empty() {
    return EMPTY;
  }
}
