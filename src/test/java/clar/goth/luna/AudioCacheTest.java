/*
 * Runs the cache service, the downloader and the screen under Robolectric against a local HTTP
 * server that answers every path with a 40000-byte tone, labelled text/html for paths ending in
 * .html, and holds /slow.wav open after 1000 bytes until the test releases it. setUp builds the
 * server, the Host and a receiver that logs each cache result into heard and captures the download
 * notification on each progress broadcast. Tests drive the screen's context menu or the service
 * directly, then call host.pump so intents, tasks and loopers run. tearDown releases any held
 * response, stops the server and restores java.io.tmpdir.
 */
package clar.goth.luna;

import static clar.goth.luna.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Downloads into the audio cache, its file and the screen's use of it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Every response body is cut from this array; setUp fills it with 7s so a download can be
   * compared byte for byte.
   */
  private final byte[] TONE = new byte[40000];
  private final List<String> heard = new ArrayList<>();
  /**
   * Counted down once the slow response has sent its first 1000 bytes, so a test knows the
   * download is under way before it acts.
   */
  private final CountDownLatch started = new CountDownLatch(1);
  /**
   * Holds the slow response open; a test or tearDown counts it down to send the last 1000 bytes,
   * and the handler stops waiting after 20 seconds.
   */
  private final CountDownLatch resume = new CountDownLatch(1);
  /**
   * The download notification as it stood at the latest progress broadcast, null until one
   * arrives.
   */
  private Notification progress;
  private HttpServer server;
  private String base;
  private Host host;
  /**
   * The java.io.tmpdir value from before setUp, put back in tearDown.
   */
  private String tmpdir;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    Arrays.fill(TONE, (byte) 7);
    // Resets the registry to the default file name so no entries survive from an earlier test.
    AudioCacheService.registerCacheMap("audio_cache.dat", null); // the registry is static
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/slow.wav");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
        // A length of 0 sends the slow body chunked with no Content-Length, so its size is unknown
        // to the downloader; every other path announces all 40000 bytes.
        exchange.sendResponseHeaders(200, slow ? 0 : TONE.length);
        OutputStream out = exchange.getResponseBody();
        out.write(TONE, 0, slow ? 1000 : TONE.length);
        out.flush();
        // After the wait the slow body ends at 2000 bytes; an interrupt ends the handler without
        // closing the stream.
        if (slow) {
          started.countDown();
          try {
            resume.await(20, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            return;
          }
          out.write(TONE, 0, 1000);
        }
        out.close();
      }
    });
    server.start();
    // Port 0 let the system pick a free port, read back here to build the URLs the tests request.
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    host = new Host();
    // As on Android, temporary files (and so the cache directory) go to the app's cache dir.
    tmpdir = System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
    cache = host.service(AudioCacheService.class);
    IntentFilter filter = new IntentFilter("clar.goth.luna.FileDownloader.broadcast.PROGRESS");
    for (String name : new String[] {"CANCELLED", "ERROR", "DELETED", "SAVED", "ALREADY_IN_CACHE", "DOWNLOADED"}) {
      filter.addAction("clar.goth.luna.AudioCache.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith("PROGRESS")) {
          // Registered after the cache service, so its notification update has been made.
          NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
          progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        } else {
          // Only results are kept, so heard lists them in arrival order without progress
          // broadcasts.
          heard.add(intent.getAction());
        }
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // Lets a slow handler that is still waiting finish before the server stops.
    resume.countDown();
    server.stop(0);
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  /** The screen, given a list of remote tracks as the playlist manager hands over a loaded list. */
  private Audio53572 screenWith(String... names) {
    Audio53572 activity = host.launch(null).get();
    String[] urls = new String[names.length];
    String[] types = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      urls[i] = base + names[i];
      types[i] = "url";
    }
    // The playlist is stored first and then announced with the loaded broadcast, and pump lets the
    // screen pick it up; every track has type url.
    Audio53572_PlaylistManager.setLastPlaylist(
        new Playlist.Builder("Audio53572/playlist_0", null).addTracks(urls, names, names, types).build());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.pump();
    return activity;
  }

  /**
   * Builds a context-menu item from the group id and the row index; the assert fails the test if
   * the screen does not handle the selection.
   */
  private static void menu(Audio53572 activity, int group, int index) {
    RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(group);
    assertTrue(activity.onContextItemSelected(item));
  }

  /**
   * The most recent result broadcast; throws when none has arrived.
   */
  private String last() {
    return heard.get(heard.size() - 1);
  }

  /** Hands the next started intent to the downloader, whose worker thread then runs it. */
  private void deliverToDownloader() {
    // Unlike pump, this does not idle the downloader's worker looper, so the test goes on while
    // the slow response is held open.
    host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
  }

  private static void assertNoFile(String path) {
    assertFalse(new File(path).exists());
    // The partial .part file must be gone too, not just the finished one.
    assertFalse(new File(path + ".part").exists());
  }

  @Test
  public void queuedDownloadLandsWithProgressAndIsThenAlreadyInCache() throws IOException {
    Audio53572 activity = screenWith("tone.wav");
    String uri = base + "tone.wav";
    // Group 12 on row 0 queues the download; pump runs it through to the end.
    menu(activity, 12, 0);
    host.pump();
    File file = new File(cache.getCacheDirectory(), cache.getCacheItem(uri).fileName);
    assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
    assertEquals(DOWNLOADED, cache.getCacheItem(uri).state);
    assertTrue(heard.contains(AudioCacheService.BROADCAST_DOWNLOADED));
    // The notification's maximum is the full 40000-byte Content-Length and its text is the cached
    // file's name.
    assertEquals(TONE.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    heard.clear();
    // Asking again only reports ALREADY_IN_CACHE, and the service leaves the foreground.
    menu(activity, 12, 0);
    host.pump();
    assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ALREADY_IN_CACHE), heard);
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void htmlResponseEndsInErrorKeepingNoFile() {
    String uri = base + "page.html";
    // The service turns the text/html answer into ERROR and leaves neither the file nor its .part
    // behind.
    host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    host.pump();
    assertEquals(ERROR, cache.getCacheItem(uri).state);
    assertEquals(AudioCacheService.BROADCAST_ERROR, last());
    assertNoFile(cache.getFilePath(uri));
  }

  @Test
  public void cancelFromMenuWhileDownloadingEndsCancelledKeepingNoFile() throws InterruptedException {
    Audio53572 activity = screenWith("slow.wav");
    String uri = base + "slow.wav";
    // Start, wait for the first 1000 bytes, then select group 13 and deliver that intent while the
    // download is blocked; releasing the response afterwards must not bring the file back.
    menu(activity, 12, 0);
    deliverToDownloader();
    assertTrue(started.await(20, TimeUnit.SECONDS));
    menu(activity, 13, 0);
    deliverToDownloader();
    resume.countDown();
    host.pump();
    assertEquals(CANCELLED, cache.getCacheItem(uri).state);
    assertNoFile(cache.getFilePath(uri));
  }

  @Test
  public void deleteFromMenuRemovesTheFileAndBroadcastsDeleted() {
    Audio53572 activity = screenWith("tone.wav");
    String uri = base + "tone.wav";
    menu(activity, 12, 0);
    host.pump();
    String path = cache.getFilePath(uri);
    assertTrue(new File(path).exists());
    // Group 19 deletes the finished file, broadcasts DELETED and drops the entry from isCached.
    menu(activity, 19, 0);
    host.pump();
    assertFalse(new File(path).exists());
    assertEquals(AudioCacheService.BROADCAST_DELETED, last());
    assertFalse(cache.isCached(uri));
  }

  @Test
  public void downloadAndPlayFromMenuPlaysTheTrackOnceItLands() {
    Audio53572 activity = screenWith("first.wav", "tone.wav");
    String uri = base + "tone.wav";
    // Group 11 on row 1 downloads the second track, and once it lands the player is playing it.
    menu(activity, 11, 1);
    host.pump();
    assertTrue(new File(cache.getFilePath(uri)).exists());
    AudioService player = host.service(AudioService.class);
    assertEquals(uri, player.getCurrentItem().uri);
    assertTrue(player.isPlaying());
  }

  @Test
  public void restartFromMenuResetsTheStoredPosition() {
    Audio53572 activity = screenWith("tone.wav");
    cache.setItemProgress(base + "tone.wav", 5000);
    // Group 18 clears the stored progress at once, with no pump needed.
    menu(activity, 18, 0);
    assertEquals(0, cache.getCacheItem(base + "tone.wav").progress);
  }

  @Test
  public void savedCacheIsReadBackByANewService() {
    cache.setItemState("u1", DOWNLOADED); // before any file is chosen
    cache.selectFile("round.dat");
    host.pump();
    cache.setItemPinned("u1", true);
    cache.setItemProgress("u2", 1234);
    // The save writes the map to round.dat; the service is then destroyed and the registry reset,
    // so the fresh service can only get the entries back by reading the file.
    host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
    host.pump();
    assertEquals(AudioCacheService.BROADCAST_SAVED, last());
    cache.onDestroy();
    AudioCacheService.registerCacheMap("round.dat", null);
    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "round.dat"), 0, 1);
    host.pump();
    fresh.selectFile("round.dat");
    assertEquals(DOWNLOADED, fresh.getCacheItem("u1").state);
    assertTrue(fresh.isCached("u1"));
    assertEquals(1234, fresh.getCacheItem("u2").progress);
  }

  @Test
  public void screenStartBindsTheCacheWhichFoldsInTheOldCacheFile() throws IOException {
    // An 8-entry map with one STOPPED item is written under the older file name; launching the
    // screen must merge it into the cache and delete that file.
    AudioCacheMap old = new AudioCacheMap(8, null);
    old.setState("old-uri", STOPPED);
    old.write(host.app.openFileOutput("Audio53572_cache.dat", 0));
    host.launch(null);
    assertEquals(STOPPED, cache.getCacheItem("old-uri").state);
    assertFalse(host.app.getFileStreamPath("Audio53572_cache.dat").exists());
  }

  @Test
  public void prefetchKeepsEntriesInStepWithThePlayerAndTheFiles() throws IOException {
    ActivityController<Audio53572> controller = host.launch(null);
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    host.pump();
    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    String playing = adapter.getItem(0).uri;
    String other = adapter.getItem(1).uri;
    String kept = adapter.getItem(2).uri;
    // Row 1 is marked PLAYING although the player has row 0, and row 2 is DOWNLOADED, unpinned and
    // backed by a real file; after stop the screen holds no binding.
    cache.setItemState(other, PLAYING);
    cache.setItemState(kept, DOWNLOADED);
    cache.setItemPinned(kept, false);
    File file = new File(cache.getCacheDirectory(), "prefetch-kept.wav");
    file.getParentFile().mkdirs();
    file.createNewFile();
    AudioCacheService.getCacheMap("audio_cache.dat").setFileName(kept, file.getName());
    controller.stop();
    assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    controller.start(); // the screen binds again, and the task runs
    host.pump();
    // Once the screen binds again, only the track the player has stays PLAYING, the other drops to
    // STOPPED and the file-backed entry stays cached.
    assertEquals(PLAYING, cache.getCacheItem(playing).state);
    assertEquals(STOPPED, cache.getCacheItem(other).state);
    assertTrue(cache.isCached(kept));
  }

  @Test
  public void mapOverCapacityDropsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
    final List<String> deleted = new ArrayList<>();
    // Capacity 2 with two entries backed by files, so a third entry forces one out.
    AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.Listener() {
      @Override
      public void onFileDeleted(String fromUri, String toPath, boolean ok) {
        deleted.add(fromUri + " " + ok);
      }
    });
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    for (String uri : new String[] {"a", "b"}) {
      map.setFileName(uri, "lru-" + uri);
      new File(dir, "lru-" + uri).createNewFile();
    }
    // Reading a makes b the least recently used, so adding c evicts b, deletes its file and
    // reports success to the listener.
    map.getItem("a");
    map.setState("c", QUEUED);
    assertEquals(Arrays.asList("b true"), deleted);
    assertFalse(new File(dir, "lru-b").exists());
    assertTrue(map.contains("a"));
  }

  @Test
  public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnCacheFile() throws Exception {
    // The download starts while first.dat is selected and finishes after the switch to second.dat;
    // its result must land in first.dat, not in the current map.
    cache.selectFile("first.dat");
    host.pump();
    String uri = base + "slow.wav";
    cache.download(uri, false, false, null);
    deliverToDownloader();
    assertTrue(started.await(20, TimeUnit.SECONDS));
    cache.selectFile("second.dat");
    resume.countDown();
    host.pump();
    assertFalse(cache.isItemPresent(uri));
    assertTrue(heard.contains(AudioCacheService.BROADCAST_DOWNLOADED));
    // A separate map reads first.dat from disk to check what was stored there.
    AudioCacheMap stored = new AudioCacheMap(8, null);
    stored.read(host.app.getFileStreamPath("first.dat"));
    assertEquals(DOWNLOADED, stored.getState(uri));
    assertTrue(new File(stored.getFilePath(uri)).exists());
  }
}
