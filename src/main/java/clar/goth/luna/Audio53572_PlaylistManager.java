package clar.goth.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Feedback broadcasts:
 *  - broadcast PLAYLIST_LOADED - when a file is finished loading.
 *    (Includes file name and playlist id)
 *  - broadcast PLAYLIST_NOT_LOADED - when a file could not be loaded.
 *    (Includes PlaylistStatus and file name)
 *  - broadcast PLAYLIST_EXPANDED - when playlist expansion is complete.
 *    (Includes playlist id)
 *  - broadcast PLAYLIST_SAVED - when a file has been saved.
 *    (Includes file name)
 *  - broadcast ERROR - when a command failed or was cancelled (Includes
 *    PlaylistStatus and two optional fields, one containing the file name,
 *    one the playlist id)
 */
public class Audio53572_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are also built from this prefix through getActionPrefix, so receivers must
	 * match on it.
	 */
	private static final String ACTION_PREFIX = "clar.goth.luna.Audio53572.PlaylistManager.";
	private static final String PREFS_NAME = "clar.goth.luna.Audio53572.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/** Loads a playlist from the file named by the FILENAME extra.
	 * <ul>
	 * <li>The MAX_AGE_MILLISECS extra rejects files older than the given
	 * number of milliseconds; 0 or less disables the check.
	 * </ul>
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expands the last playlist with the track data of string array
	 * resources.
	 * <ul>
	 * <li>This action fails if there's no last playlist.
	 * <li>- FILES_RES_ID: the resource ID of the audio files array resource.
	 * <li>- TITLES_RES_ID: the resource ID of the audio file titles array
	 * 		resource.
	 * <li>- DESCRIPTIONS_RES_ID: the resource ID of the audio file
	 * 		descriptions array resource.
	 * <li>- TRACK_TYPES_RES_ID: the resource ID of the audio file track types
	 * 		array resource.
	 * <li>- FILENAME: the file where the expanded playlist is saved when
	 * 		auto-saving.
	 * <li>- SAVE_AFTER_EXPANDING: if true, the expanded playlist is saved to
	 * 		FILENAME.
	 * </ul>*/
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Saves the last playlist into the file specified by the FILENAME
	 * extra. */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Cancels running loading and expansion and stops the service. */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extras use a different prefix from the actions, so callers and receivers must use these
	 * constants rather than rebuilding the keys.
	 */
	private static final String EXTRA_PREFIX = 
		"clar.goth.luna.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** Max age in milliseconds. */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * This is mirrored into shared preferences by setStatus so the static readers can see it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder expander;
	/**
	 * Once set, this stays true for the rest of this service instance, so any LOAD or EXPAND still
	 * queued reports cancellation.
	 */
	private volatile boolean cancelled;
	// Playlist most recently loaded or expanded; source for expanding and saving.
	private static Playlist lastPlaylist;

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	public Audio53572_PlaylistManager() {
		super("Audio53572_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, not in onHandleIntent, because queued intents run one at a time
		// on the worker thread; doing it here lets CANCEL reach a load or expansion that is
		// already running. The volatile fields carry these writes across to the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save that is running is never cancelled here; only loading, or a save that is not
		// under SAVING status, is stopped.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoadingOrQueued() || loader.isSavingOrQueued())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the age limit is 24 hours (86,400,000 ms); createLoadIntent
			// always sends 0 instead, which disables the check.
			final long MILLISECS_24H = 1000L * 60L * 60L * 24L;
			final long MAX_AGE_MILLISECS = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_24H);
			if(FILENAME == null || "".equals(FILENAME)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(FILENAME, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
			// Cancellation wins over the result, so a playlist that finished loading is still
			// reported as CANCELLED_LOADING.
			if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(FILENAME, null);
				return;
			}
			if (loadedPlaylist != null) {
				broadcastPlaylistLoaded(FILENAME, loadedPlaylist);
			} else {
				// EXTRA_STATUS then carries whatever loadPlaylist set, for example STALE or
				// NOT_FOUND.
				broadcastPlaylistNotLoaded(FILENAME);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist LAST_PLAYLIST = getLastPlaylist();
			if (LAST_PLAYLIST == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept before expansion so that error broadcasts can name the playlist being
			// expanded.
			final String OLD_PLAYLIST_ID = LAST_PLAYLIST.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
			// A missing FILENAME still turns autosave on; savePlaylist then reports ERROR_SAVING
			// after the expansion succeeded.
			boolean autosave = !"".equals(FILENAME)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, OLD_PLAYLIST_ID);
				return;
			} else {
				Resources res = this.getResources();
				if (res != null) {
					// Only id, source, volumeId, sublist, playlistName and description are copied
					// from the last playlist here; tracks come from the four resource arrays.
					expander = new Playlist.Builder(
							LAST_PLAYLIST.id,
							LAST_PLAYLIST.source);
					if(expander != null) {
						final String[] FILE_NAMES = res.getStringArray(filesResId);
						final String[] TITLES = res.getStringArray(titlesResId);
						final String[] DESCRIPTIONS = res.getStringArray(descriptionsResId);
						final String[] TRACK_TYPES = res.getStringArray(trackTypesResId);
						expander.volumeId = LAST_PLAYLIST.volumeId;
						expander.sublist = LAST_PLAYLIST.sublist;
						expander.playlistName = LAST_PLAYLIST.playlistName;
						expander.description = LAST_PLAYLIST.description;
						result = expander
								.addTracks(
										FILE_NAMES, 
										TITLES, 
										DESCRIPTIONS, 
										TRACK_TYPES)
								.build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled build is reported as
			// cancelled even if it returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, OLD_PLAYLIST_ID);
			} else if (result == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, OLD_PLAYLIST_ID);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				
				broadcastPlaylistExpanded(result);
				// The save runs only after lastPlaylist has been replaced and the expansion
				// broadcast has been sent.
				if (autosave) {
					savePlaylist(result, FILENAME);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
	
			final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
			// With no last playlist this ends in ERROR_SAVING.
			savePlaylist(getLastPlaylist(), FILENAME);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	private void savePlaylist(Playlist playlist, final String FILENAME) {
		if (playlist == null || FILENAME == null || "".equals(FILENAME)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning loader lets onStartCommand and onDestroy reach the file object of this
			// save.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			try {
				loader.save(this, FILENAME);
				// Successfully saved.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(FILENAME);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(FILENAME, null);
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) return null;
		try {
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasError()) {
				// Cancelled gets checked by callers.
				return null;
			}
			// AGE is measured from before the load started. A timestamp in the future gives a
			// negative AGE and is rejected. Example: with a limit of 86,400,000 ms, a file stamped
			// 90,000,000 ms before start is STALE.
			final long AGE = start - loader.timestamp;
			if (maxAgeMillis > 0L && (AGE < 0L || AGE > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.parse(this);
			// FRESH is set only once parsing has finished without an exception.
			setStatus(PlaylistStatus.FRESH);
			// Inform AudioService about the newly loaded playlist.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/** Stores the status in the shared preferences so that it can be read
	 * with readStatus.
	 */
	private void saveStatus(
			String key, 
			PlaylistStatus value) {
		SharedPreferences preferences = 
				this.getSharedPreferences(
						PREFS_NAME, 
						Context.MODE_PRIVATE);
		if(preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if(editor == null) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns.
		editor.commit();
	}
	
	/** Returns PlaylistStatus.UNKNOWN if no preferences exist or the
	 * STATUS field wasn't found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if(pref == null 
				|| !pref.contains(STATUS_KEY)) {
			return PlaylistStatus.UNKNOWN;
		}
		// Stored values are enum names, so renaming a PlaylistStatus constant makes an old stored
		// name throw IllegalArgumentException here.
		return PlaylistStatus.valueOf(
				pref.getString(
						STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name()));
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status, so setStatus must be called before any broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist == null) return;
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is replaced before sending, so receivers calling getLastPlaylist see the
		// new playlist.
		setLastPlaylist(newPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(
			String filename, 
			Playlist loadedPlaylist) {
		if (loadedPlaylist == null) return;
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending for the same reason as in broadcastPlaylistExpanded.
		setLastPlaylist(loadedPlaylist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// 0 disables the max age check.
		final long maxAgeMillis = 0L;
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context,
				Audio53572_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}
}
