package clar.goth.luna;

/** Receives fetched track info, null when none came back. */
interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
