/*
 * Exercises the track-info dialog, with each test saving or tagging a playlist, launching the
 * screen through Host, picking Track info from a row's long-press menu and reading the dialog back
 * as text. A local HTTP server answers the stream status lookup from statusPage and counts
 * requests for /7.html, so tests can change the reply after launch. Two tests recreate the
 * activity, one with a lookup pending and one with a dialog open. One test starts
 * SetRingtoneService directly and checks the shadow content resolver and its local broadcasts.
 */
package clar.goth.luna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu, the ringtone service, and a lookup across a rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Order matches the lines describe emits; each name must match the layout's <name>_heading,
   * <name>_line and <name>_text ids, since id() looks them up by name.
   */
  static final String[] FIELDS = {"artist", "album", "year", "shoutcast", "description"};
  final Host host = new Host();
  final Application app = host.app;
  HttpServer server;
  String base;
  /**
   * Volatile because the server's handler threads read these while the test thread writes
   * statusPage and reads lookups.
   */
  volatile String statusPage;
  volatile int lookups;

  @Before
  public void serve() throws Exception {
    // Port 0 lets the OS pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // A null statusPage yields an empty 404, which the no-status test relies on to make the
      // lookup fail.
      byte[] body = (statusPage == null) ? new byte[0] : statusPage.getBytes("UTF-8");
      // Only status lookups are counted, so fetching other paths does not move the count.
      if (exchange.getRequestURI().getPath().equals("/7.html")) lookups++;
      // HttpServer takes -1 as "no body"; 0 would mean a chunked reply, so an empty page sends -1.
      exchange.sendResponseHeaders((statusPage == null) ? 404 : 200, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    // Zero delay closes the server at once so each test gets its own port.
    server.stop(0);
  }

  @Test
  public void bundledTrackShowsItsTagsElseTheListTitle() throws Exception {
    DataSource source = chimeSource();
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Luna");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    Audio53572 activity = host.launch(null).get();
    assertEquals("title: Morning\nartist+: Luna\nyear+: 2020\ndescription+: A short chime, bundled with the app.\n",
        info(activity, 0));
    // Row 1 has no tags registered, so its title falls back to the list's title and only the
    // description line shows.
    assertEquals("title: Bell\ndescription+: More tones\n", info(activity, 1));
  }

  @Test
  public void remoteFileShowsTagsReadFromItsUrl() throws Exception {
    String url = base + "/song.mp3";
    // The shadow retriever keys metadata by the exact URL string, so it must equal the saved
    // track's URI.
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
    Audio53572 activity = launchWith(url, "url", "Song", "Remote");
    assertEquals("title: Song\nartist+: Band\nalbum+: Record\ndescription+: Remote\n", info(activity, 0));
  }

  @Test
  public void liveStreamShowsTheServersStatusLine() throws Exception {
    Audio53572 activity = launchWith(base + "/live", "stream", "Radio", "On air");
    // Set after launch but before the row is picked, so the lookup sees it. Traced by the
    // assertion: 12 listeners, online flag 1, peak 40, max 100, 9 unique, 128 kbps, then the rest,
    // commas kept, as the song, which joins the title after a blank line.
    statusPage = "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>";
    assertEquals("title: Radio\n\nBand - Song, Live\nshoutcast+: Stream is online\nListeners: 12 (9 unique)\n"
        + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps\ndescription+: On air\n", info(activity, 0));
    // Plain text with a 0 flag and an empty song: the status reads offline and the title gets no
    // song lines.
    statusPage = "3,0,4,5,2,64,";
    assertEquals("title: Radio\nshoutcast+: Stream is offline\nListeners: 3 (2 unique)\n"
        + "Peak listeners: 4\nMax listeners: 5\nBitrate: 64 kbps\ndescription+: On air\n", info(activity, 0));
  }

  @Test
  public void streamWithNoStatusShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
    Audio53572 activity = launchWith(base + "/live", "stream", "Radio", "On air");
    // statusPage is null, so the lookup gets a 404 and the dialog keeps only title and
    // description.
    assertEquals("title: Radio\ndescription+: On air\n", info(activity, 0));
    assertEquals("title: Radio\ndescription+: On air\n", info(activity, 0));
    // Two dialogs but one request: after the failed lookup the second info does not query the
    // server.
    assertEquals(1, lookups);
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
    Audio53572 activity = launchWith(base + "/live", "stream", "Radio", "On air");
    statusPage = "1,1,1,1,1,128,Song";
    select(activity, 0);
    // The host is not pumped yet, so the latest dialog is the progress dialog of the pending
    // lookup.
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    progress.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    host.pump();
    // No status request reached the server, and the same progress dialog is still latest, so no
    // info dialog replaced it.
    assertEquals(0, lookups);
    assertFalse(progress.isShowing());
    assertSame(progress, ShadowDialog.getLatestDialog());
  }

  @Test
  public void infoDialogAndItsScrollSurviveRecreation() throws Exception {
    // Eighty copies of "line\n" give a description tall enough to scroll 300 pixels.
    save("chime.wav", "asset", "Chime", new String(new char[80]).replace("\0", "line\n"));
    ActivityController<Audio53572> controller = host.launch(null);
    String shown = open(controller.get(), 0);
    ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    scroll.scrollTo(0, 300);
    assertEquals(300, scroll.getScrollY());
    controller.recreate();
    host.pump();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The rebuilt dialog must show the same text and keep the scroll offset set before recreation.
    assertEquals(shown, describe(dialog));
    assertEquals(300, dialog.<ScrollView>findViewById(R.id.scrollview).getScrollY());
  }

  @Test
  public void bundledTrackLookupSurvivesRecreationBeforeTheListIsBack() throws Exception {
    DataSource source = chimeSource();
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
    ActivityController<Audio53572> controller = host.launch(null);
    // No pump, so the lookup is still pending when the activity is recreated; its result must
    // still reach the new dialog.
    select(controller.get(), 0);
    controller.recreate();
    host.pump();
    assertEquals("title: Morning\nalbum+: Dawn\ndescription+: A short chime, bundled with the app.\n",
        describe(ShadowDialog.getLatestDialog()));
  }

  @Test
  public void ringtoneServiceCopiesRecordsSetsTheDefaultAndBroadcasts() throws Exception {
    final List<String> results = new ArrayList<>();
    IntentFilter filter = new IntentFilter("clar.goth.luna.SetRingtoneService.RINGTONE_SET");
    filter.addAction("clar.goth.luna.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent.getAction().replace("clar.goth.luna.SetRingtoneService.", ""));
      }
    }, filter);
    // The shadow resolver's first insert gets row id 1, so this is the URI the service's copy is
    // written to.
    Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // Captures every byte the service writes to the new row, so the copy can be compared with the
    // asset's length.
    shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);
    setAs("chime.wav", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(app.getAssets().openFd("chime.wav").getLength(), copy.size());
    ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("chime.wav|true|false|false", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "|"
        + values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION) + "|"
        + values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE) + "|" + values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    // A missing asset must leave the alarm default unset and broadcast ERROR after the first
    // call's RINGTONE_SET.
    setAs("missing.wav", RingtoneManager.TYPE_ALARM);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    assertEquals("[RINGTONE_SET, ERROR]", results.toString());
  }

  private void setAs(String asset, int type) {
    app.startService(new Intent(app, SetRingtoneService.class)
        .putExtra("clar.goth.luna.SetRingtoneService.AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.Type.ASSET))
        .putExtra("clar.goth.luna.SetRingtoneService.RINGTONE_TYPE", type));
    // Pumping lets the service finish its work before the caller asserts on it.
    host.pump();
  }

  /** The source the retriever sees for the bundled chime, keyed by the asset's offset. */
  private DataSource chimeSource() throws Exception {
    // Turns the descriptor into the key "asset@<offset>", so this data source matches whatever the
    // app opens from the same asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The descriptor is closed once the data source is built; only its offset and length are kept.
    try (AssetFileDescriptor chime = app.getAssets().openFd("chime.wav")) {
      return DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
    }
  }

  private Audio53572 launchWith(String uri, String type, String title, String description) throws Exception {
    save(uri, type, title, description);
    return host.launch(null).get();
  }

  /** Stores a one-track list as the screen's saved playlist, which its next start loads. */
  private void save(String uri, String type, String title, String description) throws Exception {
    Playlist.Builder builder = new Playlist.Builder(app);
    // The id and file name are the ones the screen loads on its next start; the four arrays are
    // parallel, one track each.
    builder.id = "Audio53572/playlist_0";
    builder.addTracks(new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type});
    new Playlist.PlaylistFile(builder.build()).save(app, "Audio53572_playlist.json");
  }

  /** Long-presses a row and picks Track info from its context menu. */
  private static void select(Audio53572 activity, int row) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    // Child index equals row only while the list is scrolled to the top, as it is right after
    // launch.
    recycler.getChildAt(row).performLongClick();
    // Idling runs the posted long-click work so the context menu exists before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
    shadowOf(menu.getListView()).performItemClick(0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Asks for a row's track info and reads the dialog that comes up. */
  private String open(Audio53572 activity, int row) {
    select(activity, row);
    // Pumping lets the lookup finish so the latest dialog is the info dialog, not the progress
    // one.
    host.pump();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return describe(dialog);
  }

  private String info(Audio53572 activity, int row) {
    String text = open(activity, row);
    // Dismissed so the next call starts from the list with no info dialog still showing.
    ShadowDialog.getLatestDialog().dismiss();
    return text;
  }

  /** The dialog's title, then each field whose heading shows ("+" when its rule shows too). */
  private String describe(Dialog dialog) {
    StringBuilder out = new StringBuilder("title: ");
    out.append(dialog.<TextView>findViewById(R.id.title_text).getText()).append('\n');
    for (String field : FIELDS) {
      // A hidden heading drops the field; the rule line decides between "+: " and ": ".
      if (dialog.findViewById(id(field + "_heading")).isShown()) {
        out.append(field).append(dialog.findViewById(id(field + "_line")).isShown() ? "+: " : ": ")
            .append(dialog.<TextView>findViewById(id(field + "_text")).getText()).append('\n');
      }
    }
    return out.toString();
  }

  private int id(String name) {
    return app.getResources().getIdentifier(name, "id", app.getPackageName());
  }
}
