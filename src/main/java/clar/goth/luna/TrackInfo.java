package clar.goth.luna;

/** Tags fetched for a track. */
final class TrackInfo {
  String artist;
  String album;
}
