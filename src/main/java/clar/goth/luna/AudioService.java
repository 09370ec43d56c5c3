package clar.goth.luna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist with MediaPlayer: asset tracks through openFd, the rest by uri. Driven by start
 * intents (START, PLAY, PAUSE, STOP, NEXT, PREVIOUS) and bound through LocalBinder; reports through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String ACTION = "clar.goth.luna.audio.action.";
  private static final String EXTRA = "clar.goth.luna.extra.";
  private static final String BROADCAST = "clar.goth.luna.broadcast.";

  /** The service instance that is running, for the playlist manager's static calls. */
  private static AudioService running;

  /** Where the next prepared track starts, in ms; used once. */
  public int startPosition;

  private MediaPlayer player;
  private boolean prepared;
  private PlaybackState state = PlaybackState.Stopped;
  private Playlist playlist;
  private AudioItem currentItem;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private boolean autoResume;
  private boolean pausedByFocusLoss;
  // A PLAY request waiting for its playlist to be loaded.
  private String pendingPlaylistId;
  private int pendingIndex;
  private String pendingTitle;

  public String actionPlay() {
    return ACTION + "PLAY";
  }

  public String actionPause() {
    return ACTION + "PAUSE";
  }

  public String actionStop() {
    return ACTION + "STOP";
  }

  public String actionNext() {
    return ACTION + "NEXT";
  }

  public String actionPrevious() {
    return ACTION + "PREVIOUS";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
  }

  @Override
  public void onDestroy() {
    release();
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (actionPlay().equals(action)) {
      int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
        // The player lacks that playlist: have it loaded, and play once onPlaylistLoaded brings it.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          pendingPlaylistId = null;
        }
      } else {
        play(index);
      }
    } else if (actionPause().equals(action)) {
      pausedByFocusLoss = false;
      pause();
    } else if (actionStop().equals(action)) {
      stop();
    } else if (actionNext().equals(action)) {
      if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
        startTrack();
      }
    } else if (actionPrevious().equals(action)) {
      if ((playlist != null) && playlist.previous()) {
        startTrack();
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays the track at index (-1: the playlist's current one, else the first). The track already
   * held resumes when paused and goes on when playing.
   */
  private void play(int index) {
    pendingPlaylistId = null;
    if (playlist == null) return;
    if (index < 0) {
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    AudioItem item = playlist.getItem(index);
    if (item == null) return;
    playlist.setCurrentIndex(index);
    if ((currentItem != null) && (state != PlaybackState.Stopped) && item.isSameAs(currentItem)) {
      if (state == PlaybackState.Paused) {
        resume();
      }
    } else {
      startTrack();
    }
  }

  /** Prepares the playlist's current item; it starts in onPrepared. */
  private void startTrack() {
    release();
    currentItem = playlist.getCurrentItem();
    if (currentItem == null) {
      stop();
      return;
    }
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    send(new Intent(BROADCAST + "TRACK_CHANGED"));
    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    requestFocus();
    setState(PlaybackState.Preparing);
    try {
      if (currentItem.isAsset()) {
        AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          afd.close();
        }
      } else {
        player.setDataSource(currentItem.uri);
      }
      player.prepareAsync();
    } catch (Exception e) {
      fail();
    }
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
    }
    if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    requestFocus();
    if (prepared) {
      player.start();
      setState(PlaybackState.Playing);
    } else {
      setState(PlaybackState.Preparing);
    }
  }

  private void stop() {
    release();
    currentItem = null;
    pausedByFocusLoss = false;
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  /** Ends in Stopped, then reports the error, so the screen keeps the message shown. */
  private void fail() {
    String message = getString(R.string.error_playing_track, getNowPlayingText());
    stop();
    send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  private void requestFocus() {
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
  }

  private void send(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != player) return;
    prepared = true;
    if (startPosition > 0) {
      mp.seekTo(startPosition);
      startPosition = 0;
    }
    // A pause while preparing leaves the track prepared but paused.
    if (state == PlaybackState.Preparing) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) return;
    // The playlist applies the repeat and shuffle modes.
    if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      startTrack();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      fail();
    }
    return true;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      if (pausedByFocusLoss && autoResume && (state == PlaybackState.Paused)) {
        resume();
      }
      pausedByFocusLoss = false;
    } else if (focusChange < 0) {
      // Only a passing loss may resume on regain.
      pausedByFocusLoss = (focusChange != AudioManager.AUDIOFOCUS_LOSS)
          && ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing));
      pause();
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  /** True while the track comes over the network rather than from the app's assets. */
  public boolean isStreaming() {
    return (currentItem != null) && !currentItem.isAsset() && (state != PlaybackState.Stopped);
  }

  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  /** The current track's title (its uri when untitled); empty with no track. */
  public String getNowPlayingText() {
    if (currentItem == null) return "";
    return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
  }

  public void seekTo(int position) {
    if (prepared) {
      player.seekTo(position);
      send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    } else {
      startPosition = position;
    }
  }

  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /** Called by the playlist manager (on its worker thread) when it has loaded a playlist. */
  static void onPlaylistLoaded(Playlist loaded) {
    post(loaded);
  }

  /** Called by the playlist manager (on its worker thread) when it has expanded a playlist. */
  static void onPlaylistExpanded(Playlist expanded) {
    post(expanded);
  }

  private static void post(final Playlist newPlaylist) {
    if (newPlaylist == null) return;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (running != null) {
          running.takePlaylist(newPlaylist);
        }
      }
    });
  }

  /**
   * Plays a pending request for this playlist, or replaces the running player's copy of it (same id,
   * with tracks) keeping the current track.
   */
  private void takePlaylist(Playlist newPlaylist) {
    if ((pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id)) {
      int index = pendingIndex;
      AudioItem item = newPlaylist.getItem(index);
      // The title finds the track when the index no longer points at it.
      for (int i = 0; (pendingTitle != null) && ((item == null) || !pendingTitle.equals(item.title)) && (i < newPlaylist.size()); ++i) {
        if (pendingTitle.equals(newPlaylist.getItem(i).title)) {
          index = i;
          break;
        }
      }
      playlist = newPlaylist;
      play(index);
    } else if ((newPlaylist.size() > 0) && newPlaylist.isSamePlaylist(playlist)) {
      if (currentItem != null) {
        int index = newPlaylist.indexOf(currentItem);
        if (index == -1) {
          index = newPlaylist.indexOfUri(currentItem.uri);
        }
        if (index != -1) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playerState = state;
      playlist = newPlaylist;
    }
  }
}
