/*
 * Launches the start screen through Host with no saved state and checks the full text
 * Host.describe reads: the bundled list's title and rows, no track selected, zero times and a play
 * button.
 */
package clar.goth.luna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchShowsTheBundledListWithItsM3uTracksAndNoTrack() {
    Audio53572 activity = new Host().launch(null).get();
    assertEquals("title: Playlist\n"
        + "row: Chime | A short chime, bundled with the app.\n"
        + "row: Bell | More tones\n"
        + "row: Pulse | More tones\n"
        + "row: Drone | A low drone, bundled with the app.\n"
        + "track: No track selected\n"
        + "time: 0:00 / 0:00\n"
        + "button: play\n", Host.describe(activity));
  }
}
