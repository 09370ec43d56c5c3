/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with downloads
 * and cache state handled by a bound AudioCacheService. The list is either built at once from
 * resource arrays or loaded or expanded from a JSON file by Audio53572_PlaylistManager, whose
 * result is handed back through its static last-playlist slot and announced by a local broadcast.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it
 * after saving the list and cancelling the prefetch task. Player broadcasts keep the seek bar,
 * time labels, play and pause buttons and track title current while this list is the one playing.
 * The context menu, option menu and control buttons cover ringtone and alarm sounds, sharing,
 * track info dialogs, cache actions, and shuffle and repeat modes, which are stored in shared
 * preferences.
 */
package clar.goth.luna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to the playlist adapter's row clicks and row context
 * menus, so the adapter needs this activity passed as both listeners.
 */
public class Audio53572 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  private static boolean enabled = true;

  /**
   * One static checker for every instance; isParentReachable asks it with the fixed key
   * "material".
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * -1 means no colour chosen yet; onCreate swaps in ColorUtils' default, and the share actions
   * use its label when they have no track text.
   */
  int colorIndex = -1;
  private int toolbarColor;

  /**
   * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) across a permission or
   * settings round trip; -1 when nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Track index that goes with permissionRequestCode; both are reset to -1 together once a request
   * finishes, is denied or is cancelled.
   */
  private int pendingItemIndex = -1;

  /**
   * Reread from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private Toast toast = null;
  /**
   * Both tints start as the same light value and are replaced by applyThemeColors once the theme
   * or toolbar colour is known.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon as
   * bindService is called; checking both keeps onStart and playTrack from binding a second time
   * before the first connect.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  private AudioService audioService;
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean blinkVisible = false;

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched for the progress dialog; it is saved under
   * "GettingTrackInfo" so a recreated screen can start the fetch again.
   */
  AudioItem pendingItem;
  TrackInfoLoader trackInfoTask;
  /**
   * Uri of the last live stream whose metadata fetch returned null; hasNewStatus compares against
   * it, and it survives recreation through the saved state.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the list and the player are available;
   * refreshList and onServiceConnected clear it after use.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand the
   * refresh action later; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable list.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; it is saved so a recreated screen reopens it, and
   * the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PendingLoad pendingLoad;
  private PlaylistPrefetchTask prefetchTask;

  // Brings the cache state of each playlist track in line with the cached files and the player.
  final class PlaylistPrefetchTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before execute; startPrefetch does so, and every step reads the activity's live
     * fields rather than copies.
     */
    Audio53572 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Returns true when any cache entry was changed, which tells onPostExecute to redraw the list;
     * returns false when the list or cache service is missing.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean updateNeeded = false;
      // Both preference flags are read once per run, so a change made during the loop takes effect
      // on the next prefetch.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean hasMaxCacheSize = CachePrefs.isCacheEnabled();
        boolean hasPrefetch = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // The player's current item only counts when the player holds this same list; otherwise
          // it is compared with AudioItem.empty().
          boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (currentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          // Each pass checks isCancelled, so cancelling from onStop stops the loop between tracks.
          for (int i = 0; (i < count) && (!isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String location = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentItem);
              if (activity.audioCacheService.isItemPresent(location)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                // A pinned entry stays pinned only while the cache size limit is on and its file
                // still exists in the cache directory; otherwise it is unpinned.
                if (cacheItem.isProtected) {
                  boolean isProtected = false;
                  if (hasMaxCacheSize) {
                    isProtected = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                          && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                  }
                  if (!isProtected) {
                    activity.audioCacheService.setItemPinned(location, false);
                    updateNeeded = true;
                  }
                } else {
                  // A downloaded entry that is not pinned becomes pinned when its file exists
                  // under an enabled cache, and is reset to NONE otherwise; in both cases the list
                  // needs a redraw.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean isProtected = false;
                    if (hasMaxCacheSize) {
                      isProtected = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                            && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                    }
                    if (isProtected) {
                      activity.audioCacheService.setItemPinned(location, true);
                    } else {
                      activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                    }
                    updateNeeded = true;
                  }
                }
                // The state is read from the CacheItem fetched above, before any of the changes
                // just made.
                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued, downloadable, non-live track is sent to the download queue when auto
                // download is on; a PLAYING or STREAMING mark on any track other than the player's
                // current one becomes STOPPED.
                if (hasPrefetch && (cacheState == CacheItem.CacheState.QUEUED) && item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(item.uri);
                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                      && (!currentPlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setItemState(location, CacheItem.CacheState.STOPPED);
                  updateNeeded = true;
                }
              }
              // The player's current track mirrors the player: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and untouched when stopped.
              if (currentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(location, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(location, CacheItem.CacheState.PLAYING);
                  }
                  updateNeeded = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(location, CacheItem.CacheState.PAUSED);
                  updateNeeded = true;
                }
              }
            }
          }
        } else {
          // With no player bound, only the same pin and reset pass runs; play states are left as
          // they are.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String location = item.uri;
              if (activity.audioCacheService.isItemPresent(location)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                if (cacheItem.isProtected) {
                  boolean isProtected = false;
                  if (hasMaxCacheSize) {
                    isProtected = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                          && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                  }
                  if (!isProtected) {
                    activity.audioCacheService.setItemPinned(location, false);
                    updateNeeded = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean isProtected = false;
                    if (hasMaxCacheSize) {
                      isProtected = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                            && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                    }
                    if (isProtected) {
                      activity.audioCacheService.setItemPinned(location, true);
                    } else {
                      activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                    }
                    updateNeeded = true;
                  }
                }
              }
            }
          }
        }
      }
      return updateNeeded;
    }

    /**
     * Redraws only when the run was not cancelled, changed something and the list view still
     * exists.
     */
    @Override
    protected final void onPostExecute(final Boolean result) {
      if (!isCancelled() && (result) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Copies the player position to the seek bar and time label, then reposts itself one second
   * later while the player plays; onStop nulls seekBar, which ends the chain. A position of -1 is
   * shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.getCurrentPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormat.format(seekPos));
          } else {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Negative positions, such as a row that is no longer bound, are ignored.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the track index, so
   * onContextItemSelected can read both back; with the default flags only track info and share are
   * added.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item; a null item gets the generic menu
        // title.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, as judged by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Starts an expansion of the list from the resource arrays in the manager service; the result
   * comes back as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("clar.goth.luna.Audio53572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53572_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    // The id matches the one onCreate gives the resource-built list, so isSamePlaylist can match
    // the expanded list with the one the player already holds.
    builder.id = "Audio53572/playlist_0";
    builder.creationType = Playlist.CreationType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist playlist = builder.build();
    // The empty list is handed over through the manager's static slot; the local variable hides
    // the field, so this.playlist is left as it was.
    Audio53572_PlaylistManager.setLastPlaylist(playlist);
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53572_track_files);
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53572_track_titles);
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53572_track_descriptions);
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53572_track_types);
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.FILENAME", "Audio53572_playlist.json");
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The refresh spinner starts now and is hidden when the expansion or an expansion error is
    // reported.
    startService(intent);
    showRefreshAction();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio53572_activity_title);
  }

  /**
   * Always yields "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private final Handler handler = new Handler();

  private int autoPlayIndex = -1;

  /**
   * Installs the adapter on first use and only swaps its list afterwards, then restores the scroll
   * position, starts a cache prefetch and handles any pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio53572));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    startPrefetch();
    // Autoplay waits for both the list and the player; if the player is not yet bound,
    // onServiceConnected handles the request instead.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayIndex >= 0) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Playback starts only when the player is stopped or is paused on another list, so a track
        // already playing or paused in this list keeps going.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
          playTrack(autoPlayIndex);
        }
        // The request is used up even when playback was not started, so it never fires twice.
        autoPlayIndex = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  // Brings the cache entries in step with the list once both the list and the cache service are there.
  private void startPrefetch() {
    if ((playlist != null) && (audioCacheService != null)) {
      prefetchTask = new PlaylistPrefetchTask();
      prefetchTask.activity = this;
      prefetchTask.execute();
    }
  }

  /**
   * The list goes to the manager through its static slot, and the SAVE intent names the file it is
   * written to.
   */
  private void savePlaylist() {
    Intent intent = new Intent("clar.goth.luna.Audio53572.PlaylistManager.action.SAVE", null, this, Audio53572_PlaylistManager.class);
    intent.putExtra("clar.goth.luna.PlaylistManager.extra.FILENAME", "Audio53572_playlist.json");
    Audio53572_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reads the first visible row stored by saveScrollPosition in this activity's private
   * preferences; 0 when none was stored.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
   * name and current index of the list; commit writes synchronously before onPause returns.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION is -1, which must not be stored as a scroll target.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // playerState is the value that replaceQueue copies from the player.
            String playerStateName = playlist.playerState.name();
            editor.putString("playerState", playerStateName);
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A preferences file separate from getPreferences; it holds the repeat and shuffle modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("clar.goth.luna.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Because loadRepeatMode supplies OFF when nothing is stored, the fallbacks to the list, then
   * the player, then OFF run only if it returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode rtn = loadRepeatMode();
    if (rtn == null) {
      if (playlist != null) {
        rtn = playlist.repeatMode;
      } else if (audioService != null) {
        rtn = audioService.getRepeatMode();
      } else {
        rtn = Playlist.RepeatMode.OFF;
      }
    }
    return rtn;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode rtn = loadShuffleMode();
    if (rtn == null) {
      if (playlist != null) {
        rtn = playlist.shuffleMode;
      } else if (audioService != null) {
        rtn = audioService.getShuffleMode();
      } else {
        rtn = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return rtn;
  }

  /**
   * Returns the stored mode, or OFF when none was saved under "REPEAT_MODE".
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
      // name.
      return Playlist.RepeatMode.valueOf(name);
    }
    return null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(name);
    }
    return null;
  }

  /**
   * One Toast is kept and reused, so a new message replaces the text of the one on screen instead
   * of queueing another; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // The Toast is created with empty text and filled in below.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, and the saved
   * state is read before the playlist load picks its max age.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio53572_activity_title);

    // The stub gets the music_controls layout; if inflating yields nothing the stub is hidden.
    ViewStub musicControls = findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because updatePlayButtons toggles them
    // often; the other buttons are only wired to onClick.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain this view, since it is used without a null check here and in later
    // methods.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means not yet chosen, so the default index is loaded once.
    if (colorIndex == -1) {
      colorIndex = ColorUtils.getDefaultIndex(this);
    }

    // Restores the track info dialog state and the menu flags; a saved pending item alone also
    // counts as restoring track info.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was under way when the screen was destroyed counts as restoring the dialog.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // A recreated screen keeps playing what it played; only a fresh start reads the request.
    if ((intent != null) && (savedInstanceState == null)) {
      // -1 means no track was asked for; refreshList or onServiceConnected plays the index once
      // both list and player are there.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // If the manager is already loading or expanding, this screen waits for its broadcast rather
    // than starting a second job.
    if (!Audio53572_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio53572_track_types, R.array.Audio53572_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is shown or being restored
        // a max age of 0 is passed instead.
        long maxAgeMillis = 86400000L;
        if (showingTrackInfo || restoringTrackInfo) {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        // A list that cannot be expanded is built straight from the four resource arrays and shown
        // at once, with no broadcast round trip.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio53572/playlist_0";
        builder = builder.fromResources(this,
            R.array.Audio53572_track_files,
            R.array.Audio53572_track_titles,
            R.array.Audio53572_track_descriptions,
            R.array.Audio53572_track_types);
        builder.creationType = Playlist.CreationType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy, only the flags are set; the list itself
      // arrives by broadcast.
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio53572_track_types, R.array.Audio53572_track_files);
        playlistExpandable = expandable;
        needRefreshAction = expandable;
      }
      if (Audio53572_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

    // The current rotation is kept in displayRotation, which starts at -1.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the tints from the toolbar theme until onToolbarSwatchReady
    // supplies a colour.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running track info fetch and drops the pending item and player reference before
   * the base class tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * On return from the stopped state an expandable list is refreshed from the manager's status:
   * EXPANDED triggers a new expansion, SAVED a load that accepts a file up to one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio53572_PlaylistManager.readStatus(this);
      // The return keeps the SAVED check from running after an expansion has been started.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Flags that the activity is being recreated with retained state; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog's contents and the menu flags so onCreate can rebuild the same
   * dialog and refresh state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog is open; onPrepareDialog posts a scrollTo
    // with it after layout.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Each onStart binds the player and the cache service and registers the three receivers that
   * onStop will release.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Reread on every start, so a preference changed elsewhere is picked up.
    playerType = PodcastPreferences.getPlayerType(this);

    // Player type 0 is sent both here and with each play request.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("clar.goth.luna.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("clar.goth.luna.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so a failed bind is tried again on the next
      // start.
      cacheServiceBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The null checks keep each receiver from being registered twice; onStop nulls them after
    // unregistering.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("clar.goth.luna.broadcast.STATE_CHANGED");
      filter.addAction("clar.goth.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("clar.goth.luna.broadcast.POSITION_CHANGED");
      filter.addAction("clar.goth.luna.broadcast.TRACK_CHANGED");
      filter.addAction("clar.goth.luna.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("clar.goth.luna.SetRingtoneService.RINGTONE_SET");
      filter.addAction("clar.goth.luna.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("clar.goth.luna.Audio53572.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the player connects and shows the no-track state; onServiceConnected calls it
    // again with the live player.
    updateSeekBar();
  }

  /**
   * Saving the scroll position here lets restoreScrollPosition bring the list back on the next
   * refresh.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Everything set up in onStart is released here, so no broadcast or service callback reaches a
   * stopped screen.
   */
  @Override
  public void onStop() {
    super.onStop();

    // The list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio53572_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (prefetchTask != null) {
      prefetchTask.cancel(true);
      prefetchTask = null;
    }

    // A bind that has not connected yet is released too.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Both views are looked up again later; a null seekBar also ends the progressUpdater chain.
    titleView = null;
    seekBar = null;

    // Collapses the refresh spinner and clears startProgressWhenReady.
    hideRefreshAction();
  }

  /**
   * SEQUENTIAL gets the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
   * with the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;

      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
        // No drawable is set for SHUFFLE, so the icon keeps whatever was last assigned.
        case SHUFFLE: {
          color = activeColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this list and to the player's list, stores it under "PLAYLIST_MODE" and
   * updates the icon.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      // This screen's own list is reshuffled each time SHUFFLE is chosen.
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist otherPlaylist = null;
    if (audioService != null) {
      otherPlaylist = audioService.getPlaylist();
    }
    if (otherPlaylist != null) {
      otherPlaylist.shuffleMode = newMode;
      // Don't reshuffle the list if it's the same list.
      if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!otherPlaylist.hasSameTracks(playlist)))) {
        otherPlaylist.shuffle();
      }
    }

    // The preference is what getShuffleMode reads first, so the menu checks and toggles follow it.
    updateShuffleIcon(newMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and differ
   * only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int drawable;
      int color;

      switch (repeatMode) {
        case ONE_TRACK: {
          drawable = R.drawable.ic_repeat_one_black_24dp;
          color = activeColor;
          break;
        }
        case ALL_TRACKS: {
          drawable = R.drawable.ic_repeat_black_24dp;
          color = activeColor;
          repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          break;
        }
        case OFF: {
          drawable = R.drawable.ic_repeat_black_24dp;
          color = inactiveColor;
          break;
        }
        default: {
          drawable = R.drawable.ic_repeat_black_24dp;
          color = inactiveColor;
          break;
        }
      }

      repeatButton.setImageDrawable(getResources().getDrawable(drawable));
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The player, this list and the "REPEAT_MODE" preference all get the new mode, so later reads
   * through getRepeatMode agree.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIcon(newMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * The share item is pinned to the toolbar when visible, otherwise removed; the refresh item is
   * kept only for an expandable list.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareVisible) {
        MenuItem itemShare = menu.findItem(R.id.share);
        if (itemShare != null) {
          itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          itemShare.setIcon(R.drawable.ic_share_black_24dp);
        }
    } else {
      menu.removeItem(R.id.share);
    }

    // If a refresh began before the menu existed, the spinner is started now that the item can be
    // found.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Uses the base class's overload that takes the inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Ticks the shuffle and repeat submenu entries that match the current modes before the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // Any shuffle mode other than SEQUENTIAL ticks "on".
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * rtn stays false for unhandled ids, so the base class gets those items.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean rtn = false;

    int id = item.getItemId();
    switch (id) {
      // The shuffle cases leave rtn false, so these items are also passed to the base class.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // Repeat changes are made only when a list exists; with no list the item goes on to the base
      // class.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          rtn = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          rtn = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          rtn = true;
        }
        break;
      }
      // The scroll position is saved first so the expanded list can return to the same row.
      case R.id.refresh: {
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        rtn = true;
        break;
      }
      // Stopping goes through a service intent built from the player's own stop action and class.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
          startService(intent);
        }
        rtn = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        rtn = true;
        break;
      }
      // With a prepared player the text is "listening to" the now-playing text, followed by a
      // space and the track uri when shareable; a now-playing text equal to no_track is dropped.
      // Without a prepared player, the list's current track is described by buildTrackLabel.
      case R.id.share: {
        String status = "";
        if ((audioService != null) && (audioService.isPrepared())) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0)
              && (!nowPlaying.equals(getString(R.string.no_track)))) {
            status = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isShareable()) {
            if (status.length() > 0) {
              status += " ";
            }
            status += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem audioItem = playlist.getCurrentItem();
          status = buildTrackLabel(audioItem);
        }
        // When nothing was found, the colour label for colorIndex fills the listening_to string,
        // so the shared text is never empty.
        if (status.length() == 0) {
          String currentColor = ColorUtils.getLabel(this, colorIndex);
          status = getString(R.string.listening_to, currentColor);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, status);
        startActivity(sendIntent);
        rtn = true;

        break;
      }
    }

    return (rtn || super.onOptionsItemSelected(item));
  }

  /**
   * Builds a label such as title "Intro", artist "Band", year "1999", no album: "Intro (Band,
   * 1999)", then a space and the uri when shareable, all wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String trackLabel = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        trackLabel = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        // Album, artist and year appear in that order inside one pair of brackets, separated by
        // commas, and each only when non-empty.
        if (hasAlbum || hasArtist || hasYear) {
          trackLabel += " (";
          if (hasAlbum) {
            trackLabel += album;
            if (hasArtist) {
              trackLabel += ", " + artist;
            }
            if (hasYear) {
              trackLabel += ", " + year;
            }
          } else if (hasArtist) {
            trackLabel += artist;
            if (hasYear) {
              trackLabel += ", " + year;
            }
          } else if (hasYear) {
            trackLabel += year;
          }
          trackLabel += ")";
        }
        // The uri is added only for a shareable item.
        if (item.isShareable()) {
          if (trackLabel.length() > 0) {
            trackLabel += " ";
          }
          trackLabel += item.uri;
        }
      } else {
        // With no title the uri alone is used; with neither, the listening_to string is filled
        // with an empty label.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackLabel = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * The group id picks the action and the item id is the track index, as set by
   * onCreateItemContextMenu; handled cases return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An item id of -1 carries no track, so the base class handles it.
    if (itemId == -1) return super.onContextItemSelected(menuItem);

    int groupId = menuItem.getGroupId();
    boolean logEvent = false;

    // Groups 1 to 3 first need WRITE_SETTINGS; once granted, setRingtoneWithPermission asks for
    // storage access and starts the service.
    switch (groupId) {
      case 1: {
        if (ringtoneEnabled) {
          // Without the settings permission the request is parked in permissionRequestCode and
          // pendingItemIndex, and onActivityResult resumes it.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      }
      // Sharing from the menu uses the row's track rather than the player's current item.
      case 4: {
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              String status = buildTrackLabel(item);
              if (status.length() == 0) {
                String currentColor = ColorUtils.getLabel(this, colorIndex);
                status = getString(R.string.listening_to, currentColor);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, status);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      // Opening dialog 3 runs onPrepareDialog, which starts the fetch for pendingItem.
      case 6: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            pendingItem = item;
            showDialog(3);
          }
        }
        break;
      }
      // Downloads a non-live track and plays it afterwards: the play intent, with its index,
      // playlist id and a load intent for the manager, is wrapped in a PendingIntent that the
      // cache service fires.
      case 11: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            // The play and load PendingIntents each get a fresh request code from IdGenerator, so
            // one download's intents do not replace another's.
            int requestCode = IdGenerator.next();
            String trackTitle = item.title;
            Intent playIntent = new Intent("clar.goth.luna.audio.action.PLAY", null, Audio53572.this, AudioService.class);
            playIntent.putExtra("clar.goth.luna.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("clar.goth.luna.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("clar.goth.luna.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("clar.goth.luna.extra.PLAYLIST_MANAGER_PREFIX", Audio53572_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
              playIntent.putExtra("clar.goth.luna.extra.TITLE", trackTitle);
            }
            // The player can reload the list from the JSON file through this PendingIntent.
            Intent managerIntent = Audio53572_PlaylistManager.createLoadIntent(this, "Audio53572_playlist.json");
            PendingIntent managerPendingIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
            playIntent.putExtra("clar.goth.luna.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);
            // Flags 0: a PendingIntent with the same request code and matching intent would be
            // reused rather than created.
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true, autoplayIntent);
              } else {
                Intent downloadIntent = new Intent("clar.goth.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("clar.goth.luna.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("clar.goth.luna.extra.AUTOPLAY", true);
                downloadIntent.putExtra("clar.goth.luna.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              logEvent = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Queues a non-live download without autoplay, through the bound service or, when not bound,
      // a DOWNLOAD intent with AUTOPLAY false.
      case 12: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(item.uri);
            } else {
              Intent downloadIntent = new Intent("clar.goth.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("clar.goth.luna.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("clar.goth.luna.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; with none, the item is left alone.
      case 13: {
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      }
      // Both group ids play the chosen track.
      case 14:
      case 15: {
        playTrack(itemId);
        logEvent = true;
        break;
      }
      // Pause and stop act only when the row is the current track of the list the player holds;
      // the start position is reset and auto resume turned off first.
      case 16: {
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: {
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
        }
        break;
      }
      // Resets a track's saved progress to 0; for the player's current track the player also seeks
      // to 0. The list is redrawn only if something changed.
      case 18: {
        if ((audioService != null) && (playlist != null)) {
          boolean didSomething = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            didSomething = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            didSomething = true;
          }
          if (didSomething) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached file, through the bound service or, when not bound, a DELETE intent.
      case 19: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(item.uri);
            } else {
              Intent downloadIntent = new Intent("clar.goth.luna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("clar.goth.luna.extra.FROM_URI", item.uri);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }

    // Only the download-and-play and play cases set logEvent.
    if (logEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }

    return true;
  }

  /**
   * A colour of -1 means the swatch had none, so only the text tints are refreshed.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared parentChecker.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The seek bar is looked up again each time because onStop nulls it; all other updates depend on
   * whether the player is on this list.
   */
  private void updateSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Enabled only while the player holds this list; otherwise the bar, times and title show the
      // no-track state.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is replaced only when none is known or it still reads no_track, so a title
          // set by a broadcast is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPos = audioService.getCurrentPosition();
          String seekLabel = "0:00";
          // A position of -1 shows as 0:00 with the bar at 0.
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            seekLabel = TimeFormat.format(seekPos);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(seekLabel);
          String totalLabel = "0:00";
          duration = audioService.getDuration();
          if (duration != -1) {
            totalLabel = TimeFormat.format(duration);
          }
          setTotalTime(totalLabel);
          // Starts the one-second progressUpdater chain only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on every call, replacing the old one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar scrubBar) {
          }
          @Override
          public void onStartTrackingTouch(SeekBar scrubBar) {
          }
          @Override
          public void onProgressChanged(SeekBar scrubBar, int time, boolean fromUser) {
            // Dragging moves the player only while it plays this list; the time label follows the
            // thumb either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(time);
              }
              String timeStr = TimeFormat.format(time);
              setCurrentTime(timeStr);
            }
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that will later
   * replace it with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The fields are shown only while showingTrackInfo is set, so a dialog restored after being
    // dismissed stays as it was.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleLabel = trackInfoView.findViewById(R.id.title_text);
          if (titleLabel != null) {
            titleLabel.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, stream and description each hide their heading, divider and text
          // together when empty and show all three otherwise.
          if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The saved scroll offset is reapplied only when there is a description to show.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting waits until the scroll view has been laid out, so scrollTo can reach the
                // saved offset.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
      }
    } else if (id == 3) {
      // A null pendingItem means nothing to fetch, and the progress dialog is removed at the end
      // of this method.
      if (pendingItem != null) {
        final AudioItem item = pendingItem;
        // Live streams fetch stream metadata by url; other tracks read tags from an asset or from
        // a stream.
        if (item.type.isLiveStream()) {
          // A stream whose last fetch failed is not fetched again; its info is shown straight away
          // with empty metadata.
          if (hasNewStatus(item.uri)) {
            pendingItem = item;
            String url = item.uri;
            UrlTrackInfoTask task = new UrlTrackInfoTask(new UrlTrackInfoTask.Listener() {
              @Override
              public void onFinished(ShoutcastMetadata metaData) {
                if (metaData == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metaData);
              }
            });
            trackInfoTask = task;
            task.execute(url);
          } else {
            // With empty metadata showTrackInfo shows only the item's title and description.
            showTrackInfo(item, ShoutcastMetadata.empty());
          }
        } else {
          pendingItem = item;

          // The listener may finish after the screen changed, so it clears the task fields and
          // does the dialog work in a posted runnable.
          TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
            @Override
            public void onFinished(final String title, final String artist, final String album, final String year) {
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                // Posting through the handler runs removeDialog and showDialog on the main looper.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    // An empty or missing tag title falls back to the item's own title.
                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          // Asset paths are resolved against the list's folder: folder "music" with uri "a.mp3"
          // opens "music/a.mp3"; a null or empty folder uses the uri alone.
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;

            String uri = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            String assetPath = uri;
            if ((folder != null) && (!"".equals(folder))) {
              assetPath = folder + "/" + assetPath;
            }
            try {
              AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
              assetTask.descriptor = descriptor;
              assetTask.execute(descriptor);
            }
            catch (IOException e) {
              // If the asset cannot be opened the fetch is dropped and the progress dialog
              // removed, with no info dialog shown.
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
            trackInfoTask = streamTask;

            String url = item.uri;
            streamTask.execute(url);
          }
        }
      } else {
        // The dialog cannot be removed while it is still being prepared, so removal is posted.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Clears the fetch state at once and builds and opens the info dialog on the main looper.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metaData) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Make a shoutcast line.
          String shoutcastLine = "";
          // Null metadata and the shared empty instance both mean there are no stream details, so
          // only the title is set.
          if ((metaData != null) && (metaData != ShoutcastMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metaData.getSongTitle().length() > 0) {
              trackInfoTitle += newLine + newLine + metaData.getSongTitle();
            }
            // A non-zero streamStatus reads as online; the lines after it give current and unique
            // listeners, peak, maximum and bitrate, separated by the system line separator.
            String status = getString(metaData.streamStatus != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            shoutcastLine += status + newLine;
            shoutcastLine += getString(R.string.metadata_current_listeners,
                metaData.currentListeners, metaData.uniqueListeners) + newLine;
            shoutcastLine += getString(R.string.metadata_peak_listeners,
                metaData.peakListeners) + newLine;
            shoutcastLine += getString(R.string.metadata_max_listeners,
                metaData.maxListeners) + newLine;
            shoutcastLine += getString(R.string.metadata_bitrate,
                metaData.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastLine;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewStatus(item.uri);
        }
      });
    }
  }

  /**
   * True only for a non-null uri that differs from the last stream whose metadata fetch failed.
   */
  private boolean hasNewStatus(String uri) {
    return ((uri != null) && (!uri.equals(lastBadHtml)));
  }

  /**
   * Shows exactly one of play and pause; pause appears only while playing and the player holds
   * this list.
   */
  private void updatePlayButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying && isPlayingThisPlaylist()) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying && isPlayingThisPlaylist()) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops blinkController and leaves the current time visible; it needs both the controller and
   * the time view.
   */
  private void startBlinking() {
    if (blinkController != null) {
      if (currentTimeView != null) {

        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The view is looked up on first use and cached; onStop does not clear it.
   */
  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = this.findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }

  /**
   * textColor -1 takes the contrast colour of the toolbar theme; with no toolbar theme activeColor
   * keeps its old value.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int themeColor = ThemeAttrs.getThemeColor(this, toolbarTheme);
        textColor = ThemeAttrs.getContrastColor(themeColor);
        this.activeColor = textColor;
      }
    } else {
      this.activeColor = textColor;
    }

    // inactiveColor equals activeColor unless a toolbar theme is there to derive a dimmer tint.
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int themeColor = ThemeAttrs.getThemeColor(this, toolbarTheme);
      this.inactiveColor = ThemeAttrs.getInactiveColor(themeColor, activeColor);
    }

    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon retint them by
    // mode.
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * statusText keeps the text for saving and for the no_track comparisons made elsewhere.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Dialogs are managed by id: 2 is the track info dialog and 3 the progress dialog shown while it
   * is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2: {
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
        // recreation.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      // The progress dialog is indeterminate because the fetch reports no progress.
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running fetch and forgets its item; with no task running nothing is
        // done.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }

      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Takes the player from the binder, shares this list with it and plays any pending autoplay
   * track.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      LocalBinder binder = (LocalBinder) iBinder;
      // serviceRef.get() may yield null, which the checks below allow for.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updateSeekBar();

      if (audioService != null) {
        if (isPlayingThisPlaylist()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      }

      // A player with no list or an empty one gets this list; a player holding the same list keeps
      // its own instance, which this screen adopts so both share index and state.
      if ((playlist != null) && (audioService != null)) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(currentPlaylist)) {
          // Adopting the player's list keeps its current index and playback state on both sides.
          playlist = currentPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(currentPlaylist);
          }
        }
        // Unlike refreshList, this plays the autoplay track without checking the player's state.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared; the audioService reference is kept.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Selects the cache file, merges this screen's separate cache file into it, then starts a
   * prefetch now that the cache is available.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      LocalBinder binder = (LocalBinder) iBinder;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      // selectFile must come before mergeAndDelete, which merges into the file just selected.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio53572_cache.dat");
      startPrefetch();
    }

    // pendingLoad is dropped with the connection.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      pendingLoad = null;
    }
  };

  /**
   * The reply is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which leads
   * PlaylistManagerReceiver to expand the list instead.
   */
  private void loadPlaylist(long maxAge) {
    Intent managerIntent = new Intent("clar.goth.luna.Audio53572.PlaylistManager.action.LOAD", null, this, Audio53572_PlaylistManager.class);
    managerIntent.putExtra("clar.goth.luna.PlaylistManager.extra.FILENAME", "Audio53572_playlist.json");
    managerIntent.putExtra("clar.goth.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(managerIntent);
  }

  /**
   * Sets the list's index, checks the track through the adapter, then hands the whole list to the
   * player with the index in the play intent.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    AudioItem item = null;
    // The item comes from the adapter, so nothing plays when no adapter is set or it has no item
    // at that position.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      item = playlistAdapter.getItem(pos);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
        intent.putExtra("clar.goth.luna.extra.TRACK_INDEX", pos);
        startService(intent);

        // Nulling the title view makes setTrackTitle find it again.
        titleView = null;

        // When the player is not bound yet, binding with the play intent lets onServiceConnected
        // refresh the seek bar.
        if (serviceBound) {
          updateSeekBar();
        }
        else {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the context-menu group ids (1 ringtone, 2 notification, 3 alarm), mapped to
    // their RingtoneManager types. A denied or empty result does nothing.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Runs for every code, so a finished request never leaves a stale index behind.
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Checks in order: external storage mounted, a list, a valid index, not a live stream, and
   * telephony for the ringtone type; each failure shows a toast, and success hands item, folder
   * and type to SetRingtoneService.
   */
  private void setAsRingtone(int itemIndex, int ringtoneType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // Notification and alarm sounds are allowed without a phone radio; only the ringtone
            // type needs one.
            if (!(hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("clar.goth.luna.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("clar.goth.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("clar.goth.luna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Before Android M (API 23) writing system settings needs no runtime grant, so this returns
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION: {
        labelId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        labelId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        labelId = R.string.ringtone;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(labelId);
  }

  /**
   * Storage is usable only in the MEDIA_MOUNTED state.
   */
  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * ringtoneType here is the menu group 1, 2 or 3, not a RingtoneManager type; it also serves as
   * the request code that onRequestPermissionsResult maps back.
   */
  private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
    permissionRequestCode = ringtoneType;
    pendingItemIndex = itemIndex;

    // Without storage permission the request stays pending until the permission result comes back.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // When the system says to explain first, a confirm dialog asks, and only OK sends the
      // request; cancel clears the pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio53572.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              }
              default: {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
      } else {
        // The group id itself is the request code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // With permission held, the group maps to its RingtoneManager type and the pending fields
      // are cleared at once.
      switch (ringtoneType) {
        case 1: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Opens the system page for granting WRITE_SETTINGS to this package with request code 50;
   * onActivityResult picks up from there.
   */
  private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
    permissionRequestCode = ringtoneType;
    pendingItemIndex = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          // The package uri sends the user straight to this app's entry on the settings page.
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:clar.goth.luna"));
          startActivityForResult(intent, 50);
          break;
        }
        default: {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
          break;
        }
      }
    }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    });
  }

  /**
   * OK and cancel share one listener, which tells them apart by the which value; the cancel
   * listener covers back and outside taps.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Only code 50, the write-settings page, is handled here; everything goes on to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          // With the setting now allowed, the parked request continues to the storage permission
          // step.
          if (permissionRequestCode != -1 && pendingItemIndex != -1) {
            setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
          }
        } else {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True when both the player and this list exist and the player holds the same list, as judged by
   * isSamePlaylist.
   */
  private boolean isPlayingThisPlaylist() {
    return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  int displayRotation = -1;

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Handles the manager's replies; on load or expand the new list comes from getLastPlaylist and
   * gets the stored modes before it is shown and shared with the player.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A loaded list is saved again, and the seek bar and blink state are refreshed.
      if ("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the list is swapped, so it compares the player's list with the old list:
        // true when the player has none or holds the same list.
        boolean adjustPlaylist = false;
        if (audioService != null) {
          adjustPlaylist = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist otherPlaylist = Audio53572_PlaylistManager.getLastPlaylist();
        if (otherPlaylist != null) {
          playlist = otherPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          replaceQueue(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (adjustPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                  blinkController.start();
                }
              }
            }
          }
        }
      } else if ("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list was usable, so one is built by expansion.
        expandPlaylist();
      } else if ("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the load case, but there is no save or seek bar refresh, and the spinner is
        // hidden afterwards.
        boolean adjustPlaylist = false;
        if (audioService != null) {
          adjustPlaylist = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist otherPlaylist = Audio53572_PlaylistManager.getLastPlaylist();
        if (otherPlaylist != null) {
          playlist = otherPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          replaceQueue(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (adjustPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when the manager returned no list, so the spinner never stays on.
        hideRefreshAction();
      } else if ("clar.goth.luna.Audio53572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("clar.goth.luna.Audio53572.PlaylistManager.broadcast.ERROR".equals(action)) {

        // valueOf below throws IllegalArgumentException if the status text is not a PlaylistStatus
        // name; only ERROR_EXPANDING changes anything.
        String statusText = intent.getStringExtra("clar.goth.luna.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Expands the refresh item now if the menu exists, otherwise sets startProgressWhenReady for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    boolean startProgressLater = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressLater = false;
    }
    startProgressWhenReady = startProgressLater;
  }

  /**
   * Collapses the refresh item if there is one and clears the deferred start.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Hands the playlist to the player, keeping the player's current track selected.
  private void replaceQueue(Playlist playlist) {
    // Nothing happens without a player or a list; a player with no list of its own simply receives
    // this one.
    if ((audioService != null) && (playlist != null)) {
      Playlist otherPlaylist = audioService.getPlaylist();
      if (otherPlaylist != null) {
        Playlist.onReplaceQueue();
        // this.playlist is compared with the player's list; callers pass the field itself, so both
        // names point to the same list.
        if (!otherPlaylist.isEqualTo(this.playlist)) {
          // A player holding a different list keeps it, and this list is not handed over.
          if (!otherPlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // The player's index is kept when it still points at the player's current item;
          // otherwise the item is looked up in the new list by identity, then by uri, and -1 means
          // not found.
          int currentTrackIndex = otherPlaylist.getCurrentIndex();
          if ((currentTrackIndex == -1) || (!AudioItem.isSame(otherPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackIndex = playlist.indexOf(currentItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          if (playlist.isValidIndex(currentTrackIndex)) {
            playlist.setCurrentIndex(currentTrackIndex);
          }
        }
        // Copies the player's state, which saveScrollPosition stores by name.
        playlist.playerState = audioService.getPlaybackState();
      }
      // From here on the player holds the new list and starts from position 0.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Updates the controls from player broadcasts; every broadcast is ignored while the player holds
   * a different list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Checked once per broadcast, before any action is handled.
      boolean isOurAction = isPlayingThisPlaylist();

      if (isOurAction) {
        if ("clar.goth.luna.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("clar.goth.luna.extra.STATE");
          intent.getIntExtra("clar.goth.luna.extra.PLAYER_TYPE", 0);
          // valueOf throws IllegalArgumentException when the state extra is not a PlaybackState
          // name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            case Playing: {
              updateSeekBar();
              updatePlayButtons(true);
              startBlinking();
              break;
            }
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayButtons(true);
              startBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            }
            // Paused starts the blinking of the current time; Playing, Preparing and Stopped stop
            // it.
            case Paused:
              updatePlayButtons(false);
              if (blinkController != null) {
                blinkController.start();
              }
              break;
            // Stopped clears a real title to empty but keeps no_track as it is.
            case Stopped:
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayButtons(false);
              startBlinking();
              if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Every state change redraws the rows so play marks follow the player.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("clar.goth.luna.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra reads as 0.
            int seekPos = intent.getIntExtra("clar.goth.luna.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            String seekLabel = TimeFormat.format(seekPos);
            setCurrentTime(seekLabel);
          }
        } else if ("clar.goth.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("clar.goth.luna.extra.NOW_PLAYING_TEXT");
          // An empty text becomes no_track; when the player is stopped and a real title is
          // showing, the new text is blanked instead.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        } else if ("clar.goth.luna.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("clar.goth.luna.broadcast.ERROR".equals(action)) {
          // Error messages take the title's place.
          String errorMessage = intent.getStringExtra("clar.goth.luna.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Dispatches clicks from the control bar by view id; a null view is ignored.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;
    int id = v.getId();
    // Play hands this list to the player and starts the list's current index, or 0 when there is
    // no list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
        intent.putExtra("clar.goth.luna.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("clar.goth.luna.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // While the player holds this list, prev and next go to the player; otherwise only the
      // list's index moves and the rows are redrawn.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.actionPrevious(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.actionNext(), null, this, audioService.getClass());
        startService(intent);
      } else {
        // Next is called with the MANUAL advance reason.
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The button toggles: SEQUENTIAL turns on SHUFFLE, any other mode turns it off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        String toastMessage = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
      } else {
        String toastMessage = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("clar.goth.luna.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("clar.goth.luna.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Each run flips the current time label between visible and invisible; the controller is started
   * on pause and stopped through startBlinking.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        int flag = View.INVISIBLE;
        if (blinkVisible) {
          flag = View.VISIBLE;
        }
        currentTimeView.setVisibility(flag);
        blinkVisible = !blinkVisible;
      }
    }
  });
}
