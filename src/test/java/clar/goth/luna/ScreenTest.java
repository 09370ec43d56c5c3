/*
 * Checks the screen's own behaviour on top of the player: share text from the options menu and
 * from a row's context menu, the go-to-current-track toast, what comes back after a rotation, and
 * the declared intent receiver. Menu actions go through the toolbar's menu, and each share is read
 * back as the next started ACTION_SEND activity. rotate sets new qualifiers before reconfiguring
 * the same controller.
 */
package clar.goth.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen's own jobs: sharing, the current-track toast, and coming back after a rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  private final Host host = new Host();

  @Test
  public void shareInOptionsMenuSendsNowPlayingElseCurrentItemElseColour() {
    Audio53572 a = host.launch(null).get();
    // Nothing playing and no current item: the app colour (colorPrimary #3F51B5).
    assertEquals("Listening to indigo", menuShare(a));

    // The item is edited in place through the adapter, so the share text picks up a URL and
    // details without the list being rebuilt.
    AudioItem chime = list(a).getItem(0);
    chime.uri = "https://example.org/chime.mp3";
    chime.type = AudioItem.Type.URL;
    chime.album = "Tides";
    chime.artist = "Luna";
    chime.year = "2020";
    row(a, 0).performClick();
    host.pump();
    // While the track plays, the share uses the now-playing text and the URL, without the details.
    assertEquals("Listening to Chime https://example.org/chime.mp3", menuShare(a));

    menu(a, R.id.stop);
    host.pump();
    // After stop the share falls back to the current item, whose label adds album, artist and year
    // in parentheses.
    assertEquals("Listening to Chime (Tides, Luna, 2020) https://example.org/chime.mp3", menuShare(a));
  }

  @Test
  public void shareInRowContextMenuSendsThatRowsLabel() {
    Audio53572 a = host.launch(null).get();
    AudioItem bell = list(a).getItem(1);
    bell.artist = "Luna";
    bell.year = "2020";
    assertTrue(row(a, 1).performLongClick());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter entries = dialog.getListView().getAdapter();
    // Keeps the last entry whose group id is 4; the index stays -1 if none matches.
    int share = -1;
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItem(i)).getGroupId() == 4) share = i;
    }
    shadowOf(dialog).clickOnItem(share);
    host.pump();
    // Bell has no album, so only artist and year appear.
    assertEquals("Listening to Bell (Luna, 2020)", sent(a));
  }

  @Test
  public void goToCurrentTrackShowsItsToast() {
    Audio53572 a = host.launch(null).get();
    menu(a, R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rotationBringsBackTitleListPositionAndRefresh() {
    ActivityController<Audio53572> controller = host.launch(null);
    Audio53572 a = controller.get();
    row(a, 0).performClick();
    host.pump();
    // Scrolls so row 1 is at the top, then idles the looper so the layout runs.
    layout(a).scrollToPositionWithOffset(1, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, layout(a).findFirstCompletelyVisibleItemPosition());
    // After the turn to landscape, the title, the playing track and the scroll position all come
    // back.
    a = rotate(controller, "+land");
    host.pump();
    assertEquals("Playlist", a.getSupportActionBar().getTitle());
    assertEquals("Chime", title(a));
    assertEquals(1, layout(a).findFirstCompletelyVisibleItemPosition());

    // Refresh opens the spinner; with the status set to EXPANDING, the recreated screen opens it
    // again, and it closes once the pump lets the request finish.
    menu(a, R.id.refresh);
    assertTrue(toolbar(a).hasExpandedActionView());
    // The manager marks itself expanding when it takes up the request, as it is about to.
    a.getSharedPreferences("clar.goth.luna.Audio53572.PlaylistManager", 0).edit()
        .putString("STATUS", "EXPANDING").commit();
    a = rotate(controller, "+port");
    assertTrue(toolbar(a).hasExpandedActionView());
    host.pump();
    assertFalse(toolbar(a).hasExpandedActionView());
  }

  @Test
  public void intentReceiverIsDeclaredAndIgnoresWhatItGets() throws Exception {
    // The receiver is declared in the manifest, yet a play action sent to it starts no service.
    assertNotNull(host.app.getPackageManager().getReceiverInfo(new ComponentName(host.app, AudioIntentReceiver.class), 0));
    new AudioIntentReceiver().onReceive(host.app, new Intent("clar.goth.luna.audio.action.PLAY"));
    assertNull(shadowOf(host.app).getNextStartedService());
  }

  private static Audio53572 rotate(ActivityController<Audio53572> controller, String orientation) {
    // The qualifier is set before configurationChange so the recreated activity takes the new
    // orientation.
    RuntimeEnvironment.setQualifiers(orientation);
    Audio53572 a = controller.configurationChange().visible().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  private String menuShare(Audio53572 a) {
    menu(a, R.id.share);
    return sent(a);
  }

  private static String sent(Audio53572 a) {
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private static void menu(Audio53572 a, int id) {
    // performIdentifierAction returns true only when an item with this id handled the action, so a
    // missing item fails here.
    assertTrue(toolbar(a).getMenu().performIdentifierAction(id, 0));
  }

  private static Toolbar toolbar(Audio53572 a) {
    return (Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar);
  }

  private static RecyclerView recycler(Audio53572 a) {
    return (RecyclerView) a.findViewById(R.id.recycler);
  }

  private static PlaylistAdapter list(Audio53572 a) {
    return (PlaylistAdapter) recycler(a).getAdapter();
  }

  private static LinearLayoutManager layout(Audio53572 a) {
    return (LinearLayoutManager) recycler(a).getLayoutManager();
  }

  private static View row(Audio53572 a, int position) {
    return recycler(a).findViewHolderForAdapterPosition(position).itemView;
  }

  private static String title(Audio53572 a) {
    return ((TextView) a.findViewById(R.id.track_title)).getText().toString();
  }
}
