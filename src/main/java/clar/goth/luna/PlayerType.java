package clar.goth.luna;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
  STREAM
}
