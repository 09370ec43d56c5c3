/*
 * Runs playlist work on an IntentService worker thread. LOAD reads and parses a playlist file,
 * EXPAND rebuilds the shared playlist with tracks from four parallel string-array resources, SAVE
 * writes the shared playlist to a file, and CANCEL flags running work from onStartCommand. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the static is-checks. Results reach
 * listeners as local broadcasts whose actions share ACTION_PREFIX. Loaded or expanded playlists
 * are published in the static sharedPlaylist and passed to AudioService, and EXPAND and SAVE both
 * read sharedPlaylist.
 */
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

/** 
 * A playlist loader service. Loads, expands and saves playlists and
 * notifies listeners of the status using local broadcasts.
 * <p>IntentService</p> automatically spawns a thread and terminates itself when 
 * complete.
 */
public class Audioplayer_1628353274_28b10d5346_PlaylistManager 
extends IntentService 
{
	/**
	 * Set in onCreate and used by every broadcast, so nothing may broadcast before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so one playlist is shared by all instances and by callers of getSharedPlaylist and
	 * setSharedPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; once set, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, kept equal to the stored preference by setStatus and
	 * reported by broadcastError and the NOT_LOADED broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current load or save, kept so onStartCommand and onDestroy can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * The current expansion, kept for the same cancellation paths as loader.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * Shared by the request actions and the broadcast actions; getActionPrefix exposes it so
	 * receivers can build their filters.
	 */
	private static final String ACTION_PREFIX = "clar.goth.luna.Audioplayer_1628353274_28b10d5346.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "clar.goth.luna.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Private preferences file that holds only the status, under the key PREF_STATUS.
	 */
	private static final String PREFERENCE_NAME = "clar.goth.luna.Audioplayer_1628353274_28b10d5346.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audioplayer_1628353274_28b10d5346_PlaylistManager() 
	{
		super("Audioplayer_1628353274_28b10d5346_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent aimed at this class with action LOAD.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1628353274_28b10d5346_PlaylistManager.class);
		intent.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME, filename);
		// With 0, the maxAge > 0 test in loadPlaylist fails, so the age is never checked; without
		// this extra, onHandleIntent would fall back to 24 hours.
		intent.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Never stale for now
		return intent;
	}
	
	/**
	 * Returns the parsed playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or flagged with an error; in the last two cases the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) 
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		
		if (null != loader) 
		{		
			try
			{					    		
				// Taken before load, so the age is measured from the moment loading started.
				final long finishTime = System.currentTimeMillis();
								
				loader.load(this, filename);					
				
				if ( !loader.isCancelled() && !loader.hasError() ) 
				{					
					final long ageInMillisecs = finishTime - loader.timestamp; // Age of the playlist file
					
					// Example: max 86,400,000 (24 h) and age 90,000,000 gives STALE; a negative
					// age, where the file timestamp is later than finishTime, is also stale.
					if ((maxAgeInMilliSecs > 0L) && ((ageInMillisecs < 0L) || (ageInMillisecs > maxAgeInMilliSecs))) 
					{
						// If the file is too old, treat it like it isn't there
						this.setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						playlist = loader.parse(this);								
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist); // Tell the service about the loaded playlist
					}						
				}								
			}			
			catch (FileNotFoundException nf) 
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is its subclass and Java rejects a subclass catch placed after its superclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}	
			catch (IOException e) 
			{
				// In case of an IOException (any kind of IO error) loading didn't work
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}						
		
		return playlist;
	}
	
	/**
	 * Reads from preferences rather than the field, so any component can call it, even after the
	 * service is gone. Returns UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored name is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		final SharedPreferences preferences = wrapper.getSharedPreferences(Audioplayer_1628353274_28b10d5346_PlaylistManager.PREFERENCE_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if (null != preferences) 
		{
			if (preferences.contains(Audioplayer_1628353274_28b10d5346_PlaylistManager.PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1628353274_28b10d5346_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}	
		}
	
		return status;
	}
	
	public static String getActionPrefix() 
	{
		return Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Sets the playlist shared among activities and services.
	 * @param playlist The new playlist to make available.
	 */
	static void setSharedPlaylist(Playlist playlist) 
	{
		// Store the playlist reference
		Audioplayer_1628353274_28b10d5346_PlaylistManager.sharedPlaylist = playlist;		
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast that carries the filename. Success sets SAVED and then sends the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean success = false;
		
		if ((null != playlist) && (null != filename) && !"".equals(filename)) 
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist
			this.loader = new Playlist.PlaylistFile( playlist );
			
			if (null != loader) 
			{
				try
				{
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);			
					success = true;	
					// Sent after SAVED is stored, so a receiver that calls readStatus sees SAVED.
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}												
		}
		
		if (!success) 
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// Report the error
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field and the preference stay in step. Callers
	 * must call it before broadcastError, because broadcastError reads the field.
	 */
	private void setStatus(final PlaylistStatus status) 
	{		
		this.status = status;
		this.saveStatus(Audioplayer_1628353274_28b10d5346_PlaylistManager.PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) 
	{
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);			
	}
	
	private void saveStatus(String key, PlaylistStatus status) 
	{
		final SharedPreferences preferences = this.getSharedPreferences(Audioplayer_1628353274_28b10d5346_PlaylistManager.PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		if (null != preferences) 
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (null != editor) 
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus issued
				// afterwards sees the new value.
				editor.commit();
			}			
		}
	}
	
	/**
	 *  Broadcasts an error involving the filename or playlist ID in question.
	 * @param filename The filename (probably the current playlist still)
	 * @param playlistId The playlist ID of the playlist affected
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers of this single action tell apart ERROR_LOADING,
		// CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING.
		intent.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if (null != filename) 
		{
			intent.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) 
		{
			intent.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);			
		}
		
		this.broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getSharedPlaylist() 
	{
		return Audioplayer_1628353274_28b10d5346_PlaylistManager.sharedPlaylist;
	}
	
	/**
	 * This check and the two below go through readStatus, so they reflect the last status stored
	 * by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return (PlaylistStatus.EXPANDING == Audioplayer_1628353274_28b10d5346_PlaylistManager.readStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
		final PlaylistStatus status = Audioplayer_1628353274_28b10d5346_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = Audioplayer_1628353274_28b10d5346_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	@Override
    public void onCreate() 
	{
		super.onCreate();
		
		// Get the local broadcast manager to broadcast events within the app.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );		
	}
	
	@Override
	public void onDestroy() 
	{		
		// A save that is under way is not marked cancelled; loads and queued saves are.
		if ((PlaylistStatus.SAVING != this.status) && (null != loader)) 
		{
			if (loader.isLoadingOrQueued() || loader.isSavingOrQueued()) 
			{
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		
		if (null != this.expander) 
		{
			if (expander.isExpanding() || expander.isQueued())
			{
				this.expander.cancel();				
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService delivers intents here one at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 					// Runs on a separate thread
	{
		if (null != intent) 
		{
			final String action = intent.getAction();
			
			if (Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_LOAD.equals(action)) 
			{
				// Stored first, so isLoadingOrExpanding reports true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME);
				// The default 24 * 3600 * 1000 = 86,400,000 ms applies only when the extra is
				// absent; createLoadIntent always sets 0.
				final long maxAgeMilliSecs = intent.getLongExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // Default to 24 hours
				Playlist playlist = null; 
				
				if ((null != filename) && !"".equals(filename)) 
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);								
				}
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// Report the error
					this.broadcastError(filename, null);					
					return;
				}
				
				// Checked after loading. A cancel flag, or a cancelled loader or expander, turns
				// the outcome into CANCELLED_LOADING and an error broadcast without updating
				// sharedPlaylist, even if parsing succeeded.
				if (this.cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) 
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Report the cancellation
					this.broadcastError(filename, null);					
				}
				else 
				{
					if (null != playlist) 
					{
			        		Intent broadcast = new Intent();
			        		broadcast.setAction(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Published before the broadcast, so receivers that call
			        		// getSharedPlaylist get the new playlist.
			        		Audioplayer_1628353274_28b10d5346_PlaylistManager.sharedPlaylist = playlist;
			        		broadcast.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME, filename);
			        		broadcast.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			    			this.broadcastManager.sendBroadcast(broadcast);	
			    			return; // Success			    			
					} 
					else 
					{
						Intent broadcast = new Intent();
						broadcast.setAction(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
						broadcast.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME, filename);
		    			this.broadcastManager.sendBroadcast(broadcast);
		    			return;
					}						
				}								
			}
			else if(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_EXPAND.equals(action)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already published by LOAD or setSharedPlaylist;
				// without one, the request ends in ERROR_EXPANDING and a broadcast with no
				// filename or id.
				final Playlist fPlaylist = Audioplayer_1628353274_28b10d5346_PlaylistManager.sharedPlaylist;
				final String playlistId; 
				
				if (null != fPlaylist) 
				{
					playlistId = fPlaylist.id;
				}
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Report the error
					this.broadcastError(null, null);
					return;
				}
				
				// These four ids default to 0 when absent, and each is passed to getStringArray
				// below, so callers must supply all four.
				final int filesResId = intent.getIntExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final boolean saveAfterExpanding = intent.getBooleanExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				final String filename = intent.getStringExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME);															
				// Example: with the flag set and a null filename, "".equals(null) is false, so
				// doSave is true and savePlaylist then reports ERROR_SAVING.
				boolean doSave = !"".equals(filename) && saveAfterExpanding;
				
				// A cancel that arrived before expansion stops the request before any resources
				// are read.
				if (this.cancelled) 
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Report the cancellation
					this.broadcastError(null, fPlaylist.id);
					return;
				}
				else if (null != fPlaylist) 
				{
					final Resources res = this.getResources();
					if (null != res) 
					{
						// The builder takes the id and source, then the metadata below. Tracks come
						// from four parallel resource arrays.
						this.expander = new Playlist.Builder(fPlaylist.id, fPlaylist.source);
						
						if (null != this.expander) 
						{
							final String[] urls = res.getStringArray( filesResId );
							final String[] labels = res.getStringArray( titlesResId );
							final String[] descriptions = res.getStringArray( descriptionsResId );
							final String[] trackTypes = res.getStringArray( trackTypesResId );
							
							// These copies carry the old playlist's metadata into the expanded
							// one.
							this.expander.volumeId = fPlaylist.volumeId;
							this.expander.sublist = fPlaylist.sublist;
							this.expander.playlistName = fPlaylist.playlistName;
							this.expander.description = fPlaylist.description;
							playlist = this.expander.addTracks(urls, labels, descriptions, trackTypes).build();										
						}
					}										
				}
				
				// A cancellation during building wins over a built playlist.
				if (((null != this.expander) && this.expander.isCancelled())) 
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Report the cancellation
					this.broadcastError(null, playlistId);
					return;
				}
				else if (null != playlist) 
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expanded playlist before it replaces
					// sharedPlaylist and the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist); // Tell the service about the expanded playlist
				}
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Report the error
					this.broadcastError(null, playlistId);
					return;
				}
					
				if (playlist != null) 
				{
	        		Intent broadcast = new Intent();
	        		broadcast.setAction(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		// The expanded playlist replaces the shared one, so the save below and any
	        		// later SAVE write it.
	        		Audioplayer_1628353274_28b10d5346_PlaylistManager.sharedPlaylist = playlist;
	        		broadcast.putExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    			this.broadcastManager.sendBroadcast(broadcast);			
	        	}
				
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (doSave) 
				{
					this.savePlaylist(playlist, filename);
				}
				
			} else if(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again when its inputs are valid.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audioplayer_1628353274_28b10d5346_PlaylistManager.sharedPlaylist, intent.getStringExtra(Audioplayer_1628353274_28b10d5346_PlaylistManager.EXTRA_FILENAME));
			} 
			else if(Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is busy. The intent still
	 * reaches super, which queues it, and the empty CANCEL branch in onHandleIntent then does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent) 
		{
			if (Audioplayer_1628353274_28b10d5346_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) 
			{
				// Cancel from this point forward; do not block for loading or expanding. 
				this.cancelled = true;
				
				if (null != this.loader) 
				{
					// The loader is cancelled by setting its state directly.
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				
				if (null != this.expander) 
				{
					this.expander.cancel();
				}
				this.stopSelf();		
			}
		}

	    return super.onStartCommand(intent, flags, startId);
	}	
}
