/*
 * Drives the playback screen through its own widgets and menus, then checks both the text the
 * screen shows and the state of one AudioService. Each test launches the screen and acts on it
 * with the tap, row and menu helpers. It then pumps or advances the host so queued work and timed
 * progress run before an assertion. controls() cuts the screen description down to its player
 * part, and playing() builds the expected text for a running track, so most checks compare whole
 * strings. Every track shows a duration of 0:03, so advancing 3000 ms or more moves past the end
 * of a track.
 */
package clar.goth.luna;

import static clar.goth.luna.AudioService.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen plays through AudioService; Robolectric's MediaPlayer and AudioManager are the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Taken from the host before any launch; the tests read its state directly and expect the
   * screen's taps to reach this same instance.
   */
  private final Host host = new Host();
  private final AudioService player = host.service(AudioService.class);
  private ActivityController<Audio53572> screen;
  private Audio53572 a;

  /**
   * Keeps the controller, which the lifecycle and recreate calls need, as well as its activity; a
   * null intent launches with no extras.
   */
  private void launch(Intent extras) {
    screen = host.launch(extras);
    a = screen.get();
  }

  /** The player part of the screen: track title, times and the play/pause button. */
  private String controls() {
    // Everything before "track:" is dropped, so the result starts at the title line; a description
    // without that marker makes substring(-1) throw.
    String shown = Host.describe(a);
    return shown.substring(shown.indexOf("track:"));
  }

  private String playing(String title, String time) {
    // Example: playing("Bell", "0:01") gives "track: Bell\ntime: 0:01 / 0:03\nbutton: pause\n",
    // since a running track shows the pause button.
    return "track: " + title + "\ntime: " + time + " / 0:03\nbutton: pause\n";
  }

  private View row(int position) {
    RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
    list.scrollToPosition(position);
    // Advancing after the scroll lets the row be laid out; findViewHolderForAdapterPosition
    // returns null for a position with no bound holder, which would end in a NullPointerException.
    host.advance(20);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private void tapRow(int position) {
    row(position).performClick();
    // Pumps after the click so the work it starts has run before the caller asserts.
    host.pump();
  }

  private void tap(int id) {
    a.findViewById(id).performClick();
    host.pump();
  }

  private void menu(int id) {
    Menu menu = ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    // Hands the item to the activity's onOptionsItemSelected instead of clicking the toolbar, then
    // pumps.
    a.onOptionsItemSelected(menu.findItem(id));
    host.pump();
  }

  private boolean checked(int id) {
    // Invalidates and pumps first so the menu is rebuilt from the current modes before its checked
    // state is read.
    a.invalidateOptionsMenu();
    host.pump();
    return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id).isChecked();
  }

  private int icon(int id) {
    Drawable drawable = ((ImageButton) a.findViewById(id)).getDrawable();
    // Compares by the resource id the drawable was inflated from, because two drawables from one
    // resource are separate objects.
    return shadowOf(drawable).getCreatedFromResId();
  }

  private boolean bold(int position) {
    Typeface face = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
    // A null typeface counts as not bold.
    return (face != null) && ((face.getStyle() & Typeface.BOLD) != 0);
  }

  @Test
  public void tappingARowPlaysThatTrack() {
    launch(null);
    tapRow(1);
    // Right after the tap the time reads 0:00; after 1500 ms it reads 0:01, so partial seconds are
    // dropped.
    assertEquals(playing("Bell", "0:00"), controls());
    host.advance(1500);
    assertEquals(playing("Bell", "0:01"), controls());
  }

  @Test
  public void pauseBlinksTheTimePlayResumesAndMenuStopClears() {
    launch(null);
    tapRow(0);
    host.advance(1500);
    tap(R.id.pause);
    assertEquals(Paused, player.getPlaybackState());
    List<String> blinks = new ArrayList<>();
    // Reads twice, 500 ms apart; which reading shows the time and which blanks it depends on the
    // blink phase, so the check only asks that both appear.
    for (int i = 0; i < 2; i++) {
      host.advance(500);
      blinks.add(controls());
    }
    assertTrue(blinks.toString(), blinks.contains("track: Chime\ntime: 0:01 / 0:03\nbutton: play\n")
        && blinks.contains("track: Chime\ntime:  / 0:03\nbutton: play\n"));
    tap(R.id.play);
    assertEquals(playing("Chime", "0:01"), controls());
    // Resuming keeps the earlier position, at least the 1500 ms played before the pause.
    assertTrue(player.getCurrentPosition() >= 1500);
    menu(R.id.stop);
    // Stop clears the title and resets the time but leaves the duration shown.
    assertEquals("track: \ntime: 0:00 / 0:03\nbutton: play\n", controls());
    assertEquals(Stopped, player.getPlaybackState());
  }

  @Test
  public void nextAndPreviousGoThroughThePlayerOrMoveTheSelection() {
    launch(null);
    tapRow(0);
    // From Chime, next reaches Bell; two prev taps go back to Chime, then wrap to Drone, the last
    // row.
    tap(R.id.next);
    assertEquals(playing("Bell", "0:00"), controls());
    tap(R.id.prev);
    tap(R.id.prev);
    assertEquals(playing("Drone", "0:00"), controls());
    tap(R.id.pause);
    Playlist other = new Playlist.Builder("other", null).build();
    // With the player paused on another list, next and prev no longer change the player: they only
    // move the bold selection from Drone to row 0 and back to row 3, while the player keeps the
    // other list and Drone as its item.
    player.setPlaylist(other);
    tap(R.id.next);
    assertTrue(bold(0) && !bold(3));
    tap(R.id.prev);
    assertTrue(bold(3) && !bold(0));
    assertSame(other, player.getPlaylist());
    assertEquals("Drone", player.getCurrentItem().title);
  }

  @Test
  public void draggingTheSeekBarSeeksThePlayer() {
    launch(null);
    tapRow(3);
    SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
    // Calls the listener as a user drag (fromUser true) to 2000; the player's position becomes
    // 2000 ms and the time reads 0:02.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    host.pump();
    assertEquals(2000, player.getCurrentPosition());
    assertEquals(playing("Drone", "0:02"), controls());
  }

  @Test
  public void endOfTrackFollowsRepeatModeAndShuffle() {
    launch(null);
    tapRow(2);
    // With repeat off, Pulse ends within 3100 ms and Drone starts; when Drone, the last track,
    // ends, the player stops.
    host.advance(3100);
    assertEquals(playing("Drone", "0:00"), controls());
    host.advance(3000);
    assertEquals(Stopped, player.getPlaybackState());
    // One tap turns on repeat of one track, so Drone restarts after it ends; a second tap repeats
    // all, so after Drone the list wraps to Chime.
    tap(R.id.indicator_repeat);
    tapRow(3);
    host.advance(3100);
    assertEquals(playing("Drone", "0:00"), controls());
    tap(R.id.indicator_repeat);
    host.advance(3000);
    assertEquals(playing("Chime", "0:00"), controls());

    Playlist list = player.getPlaylist();
    List<Integer> expected = new ArrayList<>();
    // Toggles shuffle until it is on and a probe of four manual steps on the player's own list
    // gives an order other than 1, 2, 3, 0, the plain order from Chime. The probe moves the list,
    // and the assertion below needs the next four completions to visit the same indices in the
    // same order.
    do {
      tap(R.id.indicator_shuffle);
      expected.clear();
      for (int i = 0; i < 4; i++) {
        list.next(Playlist.AdvanceReason.MANUAL);
        expected.add(list.getCurrentIndex());
      }
    } while (player.getShuffleMode() != Playlist.ShuffleMode.SHUFFLE || expected.equals(Arrays.asList(1, 2, 3, 0)));
    List<Integer> played = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      host.advance(3000);
      played.add(list.indexOf(player.getCurrentItem()));
    }
    assertEquals(expected, played);
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSwitchModesThatSurviveARestart() {
    launch(null);
    tap(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    ImageButton shuffle = (ImageButton) a.findViewById(R.id.indicator_shuffle);
    // Keeps the colour filter shown while shuffle is on, so the off state and the state after a
    // restart can be compared with it.
    Object onTint = shuffle.getColorFilter();
    tap(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertNotEquals(onTint, shuffle.getColorFilter());
    // Each tap steps repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the last two
    // share an icon, so only the toast and the mode tell them apart.
    String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    for (int i = 0; i < 3; i++) {
      tap(R.id.indicator_repeat);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(icons[i], icon(R.id.indicator_repeat));
      assertEquals(modes[i], player.getRepeatMode());
    }
    menu(R.id.repeat_mode_single);
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    // Destroys the screen and launches a new one; the modes chosen from the menu must come back in
    // the menu, the repeat icon, the shuffle tint and the player.
    screen.pause().stop().destroy();
    launch(null);
    assertTrue(checked(R.id.repeat_mode_single) && checked(R.id.shuffle_mode_on));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    assertEquals(onTint, ((ImageButton) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() {
    // Row 2 is Pulse, so the extra starts it at once without a tap.
    launch(new Intent().putExtra("AutoPlayTrack", 2));
    assertEquals(playing("Pulse", "0:00"), controls());
    menu(R.id.stop);
    a = screen.recreate().get(); // a rotation does not ask for the track again
    // Pumps so any work started by the recreated screen runs before the stopped state is checked.
    host.pump();
    assertTrue(player.isStopped());
  }

  @Test
  public void passingFocusLossPausesAndRegainResumesOnlyWithAutoResume() {
    launch(null);
    tapRow(0);
    AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    // A transient loss pauses; regaining focus with auto-resume off leaves the player paused.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    host.pump();
    assertEquals(Paused, player.getPlaybackState());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    host.pump();
    assertEquals(Paused, player.getPlaybackState());
    tap(R.id.play);
    // Auto-resume is set after playback restarts; the same transient loss then pauses, and the
    // gain resumes Chime, still at 0:00 because no time has passed.
    player.setAutoResume(true);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    host.pump();
    assertTrue(controls().endsWith("button: play\n"));
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    host.pump();
    assertEquals(playing("Chime", "0:00"), controls());
    // A full loss followed by a gain, both handled in one pump, leaves the player paused even with
    // auto-resume on.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    host.pump();
    assertEquals(Paused, player.getPlaybackState());
  }

  @Test
  public void trackThatCannotBePreparedEndsInErrorShownOnScreen() throws IOException {
    // Maps every file-descriptor source to a key built from its offset, so the bell.wav asset can
    // be named as a source and made to throw IOException when it is set.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor bell = host.app.getAssets().openFd("bell.wav")) {
      ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + bell.getStartOffset()), new IOException("bad"));
    }
    launch(null);
    tapRow(1);
    // A source that fails to be set shows the failure in the title, reports a 0:00 duration and
    // stops the player.
    assertEquals("track: Unable to play Bell\ntime: 0:00 / 0:00\nbutton: play\n", controls());
    assertEquals(Stopped, player.getPlaybackState());
    // A source that never finishes preparing and reports an error instead.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
    // Captures the shadow of the next MediaPlayer created, so its error listener can be fired
    // while it is still preparing.
    ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);
    tapRow(2);
    assertEquals(Preparing, player.getPlaybackState());
    // After the error the screen shows the same kind of message as for a source that fails to be
    // set.
    created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
    host.pump();
    assertEquals("track: Unable to play Pulse\ntime: 0:00 / 0:00\nbutton: play\n", controls());
    assertEquals(Stopped, player.getPlaybackState());
  }

  @Test
  public void playForAPlaylistThePlayerLacksLoadsItThenPlaysTheTitledTrack() {
    launch(null);
    // The screen is destroyed and the player is given another list, so the play request names a
    // playlist the player lacks.
    screen.pause().stop().destroy();
    host.pump();
    player.setPlaylist(new Playlist.Builder("other", null).build());
    Intent load = Audio53572_PlaylistManager.createLoadIntent(host.app, "Audio53572_playlist.json");
    // The play action carries an index, a playlist id, a title and a PendingIntent that asks the
    // manager to load the saved file.
    host.app.startService(new Intent(player.actionPlay(), null, host.app, AudioService.class)
        .putExtra("clar.goth.luna.extra.TRACK_INDEX", 0)
        .putExtra("clar.goth.luna.extra.PLAYLIST_ID", "Audio53572/playlist_0")
        .putExtra("clar.goth.luna.extra.TITLE", "Pulse")
        .putExtra("clar.goth.luna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
    host.pump();
    // The player ends up on the requested playlist id playing Pulse; index 0 is Chime in the
    // screen's list, so the title, not the index, picks the track.
    assertEquals("Audio53572/playlist_0", player.getPlaylist().id);
    assertEquals("Pulse", player.getNowPlayingText());
    assertTrue(player.isPlaying());
  }
}
