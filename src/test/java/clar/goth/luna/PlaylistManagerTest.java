/*
 * Exercises the playlist managers and Playlist itself: loading a saved file, expanding resource
 * arrays and M3U entries into tracks, saving, cancelling, and the status each request leaves
 * behind. Manager requests are sent as service intents and run only when the host is pumped. After
 * that, readStatus reports the outcome and the last or shared playlist holds the result. Saved
 * lists are written under FILE, and saveList rewrites the stored timestamp to make a file look a
 * given age. Playlist-level tests build lists directly and check navigation, the file round trip
 * and M3U expansion over a local HTTP server.
 */
package clar.goth.luna;

import static clar.goth.luna.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist manager loads, expands, saves and refreshes the screen's list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The file that the screen and both managers read and write in the app's private storage.
   */
  static final String FILE = "Audio53572_playlist.json";
  static final String ID = "Audio53572/playlist_0";
  /**
   * Prefix of every manager extra; the tests append names such as FILES_RES_ID to it.
   */
  static final String EXTRA = "clar.goth.luna.PlaylistManager.extra.";
  static final long HOUR = 3600000L;
  final Host host = new Host();
  final Application app = host.app;

  @Test
  public void firstStartExpandsShowsAndSavesTheList() throws Exception {
    // With no saved file, the first launch expands the resource arrays; Bell and Pulse carry a
    // description, shown after the bar.
    String screen = Host.describe(host.launch(null).get());
    assertTrue(screen, screen.contains("row: Chime") && screen.contains("row: Bell | More tones")
        && screen.contains("row: Pulse | More tones") && screen.contains("row: Drone"));
    // The expanded list is saved right away: the file holds the screen's id and four items.
    JSONObject json = new JSONObject(Playlist.readAll(app.openFileInput(FILE)));
    assertEquals(ID, json.getString("id"));
    assertEquals(4, json.getJSONArray("items").length());
  }

  @Test
  public void laterStartWithinADayLoadsTheSavedList() throws Exception {
    // A file stamped 23 hours ago is loaded as it is, so only its single row, Saved, shows; at 25
    // hours the file is passed over and the list is expanded again.
    saveList("Saved", 23 * HOUR);
    String screen = Host.describe(host.launch(null).get());
    assertTrue(screen, screen.contains("row: Saved") && !screen.contains("Bell"));
  }

  @Test
  public void staleFileIsExpandedAgain() throws Exception {
    saveList("Saved", 25 * HOUR);
    String screen = Host.describe(host.launch(null).get());
    assertTrue(screen, !screen.contains("Saved") && screen.contains("row: Bell"));
  }

  @Test
  public void refreshExpandsAgainWhileTheSpinnerShows() throws Exception {
    saveList("Saved", 0);
    Audio53572 activity = host.launch(null).get();
    MenuItem refresh = refreshItem(activity);
    // Selecting refresh expands the item's action view as a spinner, which stays open until the
    // expansion runs in the pump; after that the list is replaced and saved.
    activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    host.pump();
    assertFalse(refresh.isActionViewExpanded());
    assertTrue(Host.describe(activity).contains("row: Bell"));
    assertEquals(SAVED, Audio53572_PlaylistManager.readStatus(app));
  }

  @Test
  public void unreadableM3uEndsInErrorExpandingAndStopsTheSpinner() throws Exception {
    Audio53572 activity = host.launch(null).get();
    MenuItem refresh = refreshItem(activity);
    activity.onOptionsItemSelected(refresh);
    // The refresh's own request, with the titles for files: the playlist entry names no asset.
    Intent expand = shadowOf(app).getNextStartedService();
    // Swapping the file names for the titles makes the expansion fail; the status records
    // ERROR_EXPANDING and the spinner still closes.
    app.startService(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio53572_track_titles));
    host.pump();
    assertEquals(ERROR_EXPANDING, Audio53572_PlaylistManager.readStatus(app));
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void m3uOverHttpExpandsAndAMissingOneFails() throws Exception {
    HttpServer server = serve(() -> { });
    try {
      // The server listens on a port the system chose, so the base URL is read back from it.
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Playlist list = build(base + "/list.m3u", "playlist");
      // Two tracks, with the blank line skipped: the relative tone.mp3 is resolved against the
      // list's URL and titled from its EXTINF line, while the absolute entry with no EXTINF
      // becomes a URL item titled live.
      assertEquals(2, list.size());
      assertEquals(base + "/tone.mp3", list.getUri(0));
      assertEquals("Remote", list.getItem(0).title);
      assertEquals(AudioItem.Type.URL, list.getItem(1).type);
      assertEquals("live", list.getItem(1).title);
      // HttpServer answers an unserved path with an error, and build then returns null.
      assertNull(build(base + "/missing.m3u", "playlist"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void cancelStopsAnExpansionBetweenEntries() throws Exception {
    Playlist.Builder builder = new Playlist.Builder(ID, null);
    // The handler cancels the builder while the M3U is being fetched; expansion stops there, so
    // neither the remote entries nor the later chime.wav are kept.
    HttpServer server = serve(builder::cancel);
    try {
      String[] files = {"http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u", "chime.wav"};
      builder.addTracks(files, files, files, new String[] {"playlist", "asset"});
    } finally {
      server.stop(0);
    }
    assertTrue(builder.isCancelled());
    assertEquals(0, builder.build().size());
  }

  @Test
  public void cancelReportsCancelledLoadingOrCancelledExpanding() {
    Intent cancel = new Intent(Audio53572_PlaylistManager.ACTION_CANCEL, null, app, Audio53572_PlaylistManager.class);
    // The request and the cancel are both queued before a single pump, which ends in
    // CANCELLED_LOADING; the same order for an expansion ends in CANCELLED_EXPANDING.
    app.startService(Audio53572_PlaylistManager.createLoadIntent(app, FILE));
    app.startService(cancel);
    host.pump();
    assertEquals(CANCELLED_LOADING, Audio53572_PlaylistManager.readStatus(app));
    // An expansion works on the last playlist, so an empty template with the screen's id is set
    // first.
    Audio53572_PlaylistManager.setLastPlaylist(template());
    app.startService(expandIntent(Audio53572_PlaylistManager.getActionPrefix(), Audio53572_PlaylistManager.class));
    app.startService(cancel);
    host.pump();
    assertEquals(CANCELLED_EXPANDING, Audio53572_PlaylistManager.readStatus(app));
  }

  @Test
  public void loadedAndExpandedListsReplaceTheRunningPlayersCopy() {
    ActivityController<Audio53572> screen = host.launch(null);
    AudioService player = host.service(AudioService.class);
    Playlist shown = player.getPlaylist();
    // The screen is paused and stopped but not destroyed, and the player is expected to pick up
    // the manager's results.
    screen.pause().stop();
    host.pump();
    app.startService(Audio53572_PlaylistManager.createLoadIntent(app, FILE));
    host.pump();
    Playlist loaded = Audio53572_PlaylistManager.getLastPlaylist();
    // Loading yields a new object, which the player takes in place of the list it showed.
    assertNotSame(shown, loaded);
    assertSame(loaded, player.getPlaylist());
    Audio53572_PlaylistManager.setLastPlaylist(template());
    app.startService(expandIntent(Audio53572_PlaylistManager.getActionPrefix(), Audio53572_PlaylistManager.class));
    host.pump();
    // After the template is expanded, the player holds the four-track list, the same object the
    // manager reports.
    assertEquals(4, player.getPlaylist().size());
    assertSame(Audio53572_PlaylistManager.getLastPlaylist(), player.getPlaylist());
  }

  @Test
  public void otherManagerLoadsExpandsAndSavesTheSameWay() throws Exception {
    AudioService player = host.service(AudioService.class);
    // The other manager keeps its list in a shared field, and the test seeds both that field and
    // the player with the empty template.
    player.setPlaylist(template());
    Audioplayer_1628353274_28b10d5346_PlaylistManager.setSharedPlaylist(template());
    app.startService(expandIntent(Audioplayer_1628353274_28b10d5346_PlaylistManager.getActionPrefix(),
        Audioplayer_1628353274_28b10d5346_PlaylistManager.class));
    host.pump();
    Playlist expanded = Audioplayer_1628353274_28b10d5346_PlaylistManager.getSharedPlaylist();
    assertEquals(4, expanded.size());
    assertSame(expanded, player.getPlaylist());
    // Expanding with SAVE_AFTER_EXPANDING ends in SAVED; loading that file right after ends in
    // FRESH with a new, equal list.
    assertEquals(SAVED, Audioplayer_1628353274_28b10d5346_PlaylistManager.readStatus(app));
    app.startService(Audioplayer_1628353274_28b10d5346_PlaylistManager.createLoadIntent(app, FILE));
    host.pump();
    Playlist loaded = Audioplayer_1628353274_28b10d5346_PlaylistManager.getSharedPlaylist();
    assertEquals(FRESH, Audioplayer_1628353274_28b10d5346_PlaylistManager.readStatus(app));
    assertTrue(loaded != expanded && loaded.isEqualTo(expanded));
  }

  @Test
  public void nextAndPreviousFollowTheModes() {
    // A completion on the fresh list moves to index 0, and previous from 0 wraps to 2.
    Playlist list = build("a.wav,b.wav,c.wav", "asset,asset,asset");
    assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, list.getCurrentIndex());
    assertTrue(list.previous());
    assertEquals(2, list.getCurrentIndex());
    // At the last track with repeat off, a completion returns false and stays put, while a manual
    // next still wraps to 0.
    assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, list.getCurrentIndex());
    assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, list.getCurrentIndex());
    // ONE_TRACK keeps index 0 on completion; ALL_TRACKS wraps from 2 to 0.
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, list.getCurrentIndex());
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    list.setCurrentIndex(2);
    assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, list.getCurrentIndex());
    // With shuffle on, three completions over three tracks visit all three indices.
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < 3; i++) {
      assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
      seen.add(list.getCurrentIndex());
    }
    assertEquals(3, seen.size());
  }

  @Test
  public void fileKeepsEveryFieldAndIsMissingUntilSaved() throws Exception {
    try {
      // Loading before any save throws FileNotFoundException.
      new Playlist.PlaylistFile().load(app, FILE);
      fail();
    } catch (FileNotFoundException expected) {
    }
    Playlist list = build("a.wav,http://example.invalid/b", "asset,stream");
    // Every field gets a value other than its default, so losing any of them in the round trip
    // changes the string compared below.
    list.source = "s";
    list.volumeId = "v";
    list.sublist = "u";
    list.playlistName = "n";
    list.description = "d";
    list.folder = "f";
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.playerState = AudioService.PlaybackState.Paused;
    list.setCurrentIndex(1);
    list.getItem(1).artist = "ar";
    list.getItem(1).album = "al";
    list.getItem(1).year = "1999";
    Playlist.PlaylistFile saved = new Playlist.PlaylistFile(list);
    saved.save(app, FILE);
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(app, FILE);
    // The timestamp written by the save is read back unchanged.
    assertEquals(saved.timestamp, file.timestamp);
    Playlist read = file.parse(app);
    assertTrue(read.isEqualTo(list));
    assertEquals("s v u n d f ALL_TRACKS SHUFFLE Paused", read.source + " " + read.volumeId + " " + read.sublist + " "
        + read.playlistName + " " + read.description + " " + read.folder + " " + read.repeatMode + " "
        + read.shuffleMode + " " + read.playerState);
    AudioItem item = read.getItem(1);
    // The type string "stream" comes back as STREAM.
    assertEquals("ar al 1999 STREAM", item.artist + " " + item.album + " " + item.year + " " + item.type);
  }

  @Test
  public void ageLimitRejectsOldAndFutureFilesUnlessZero() throws Exception {
    // A negative age stamps the file an hour ahead, and with a 24-hour limit that future file is
    // STALE.
    saveList("Saved", -HOUR);
    Intent load = Audio53572_PlaylistManager.createLoadIntent(app, FILE);
    app.startService(new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * HOUR));
    host.pump();
    assertEquals(STALE, Audio53572_PlaylistManager.readStatus(app));
    // The plain load intent, without the age extra, accepts a file 1000 hours old as FRESH.
    saveList("Saved", 1000 * HOUR);
    app.startService(load);
    host.pump();
    assertEquals(FRESH, Audio53572_PlaylistManager.readStatus(app));
    // Text that is not complete JSON ends in ERROR_LOADING.
    write("{");
    app.startService(load);
    host.pump();
    assertEquals(ERROR_LOADING, Audio53572_PlaylistManager.readStatus(app));
  }

  /** Serves /list.m3u (a relative and an absolute entry) on 127.0.0.1, running onRequest first. */
  private static HttpServer serve(Runnable onRequest) throws Exception {
    // Port 0 lets the system pick a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/list.m3u", exchange -> {
      // Runs before the body is written, so a cancel placed here lands while the list is being
      // fetched.
      onRequest.run();
      String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
      // The body has an EXTINF title for the relative tone.mp3, a blank line, and an absolute URL
      // on the same server.
      byte[] body = ("#EXTM3U\n#EXTINF:5,Remote\ntone.mp3\n\n" + base + "/live\n").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** A list of comma-separated files and types; each title is the file name. */
  private static Playlist build(String files, String types) {
    String[] names = files.split(",");
    // The same names fill the first three arrays.
    return new Playlist.Builder(ID, null).addTracks(names, names, names, types.split(",")).build();
  }

  private Playlist template() {
    // Built from the app with only its id set, this list has no tracks and is the starting list
    // that expand requests fill.
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.id = ID;
    return builder.build();
  }

  private Intent expandIntent(String prefix, Class<?> manager) {
    // The action is the manager's prefix plus "action.EXPAND"; the four arrays describe the
    // screen's tracks, and saving after expanding lets the status end in SAVED.
    return new Intent(prefix + "action.EXPAND", null, app, manager)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio53572_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio53572_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio53572_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio53572_track_types)
        .putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  /** Saves a one-track list as the screen's file, stamped the given time ago. */
  private void saveList(String title, long ageMillis) throws Exception {
    // Saving stamps the current time; the file is then read back and rewritten with ageMillis
    // subtracted, so 25 * HOUR makes it 25 hours old and a negative age puts it in the future.
    new Playlist.PlaylistFile(build(title, "asset")).save(app, FILE);
    JSONObject json = new JSONObject(Playlist.readAll(app.openFileInput(FILE)));
    write(json.put("timestamp", json.getLong("timestamp") - ageMillis).toString());
  }

  private void write(String text) throws Exception {
    // Mode 0 opens the private file for overwriting, replacing any earlier content.
    try (OutputStream out = app.openFileOutput(FILE, 0)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  private static MenuItem refreshItem(Audio53572 activity) throws Exception {
    // The refresh item is held in a private field of the activity, so it is read by reflection.
    Field field = Audio53572.class.getDeclaredField("refreshMenuItem");
    field.setAccessible(true);
    return (MenuItem) field.get(activity);
  }
}
