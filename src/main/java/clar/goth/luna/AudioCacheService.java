/*
 * Keeps the active audio cache map for the app, starts downloads of remote URIs into it, and
 * reports every change as a local broadcast. Requests come in through onStartCommand actions or
 * through the public methods of the bound service. Downloads, saves, loads and updates of other
 * cache files are handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and their results return as local broadcasts handled by the four inner
 * receivers. Maps are shared with those services through a static registry keyed by cache file
 * name. While activeDownloads is above zero the service stays in the foreground; when it drops to
 * zero, unsaved changes are saved and the notification is removed.
 */
package clar.goth.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingLoad
{
	/** Default dimension for an audio cache */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	/** Intent action for starting the service */
	public static final String ACTION_START =
		"clar.goth.luna.AudioCache.action.START";
	
	/** Intent action for saving the cache file */
	public static final String ACTION_SAVE_CACHE =
		"clar.goth.luna.AudioCache.action.SAVE_CACHE";
	
	/** Intent action for loading the cache file */
	public static final String ACTION_LOAD_CACHE =
		"clar.goth.luna.AudioCache.action.LOAD_CACHE";
	
	/** Intent action for updating items in the cache */
	public static final String ACTION_SET_ITEM =
		"clar.goth.luna.AudioCache.action.SET_ITEM";
	
	/** Intent action for downloading a URI into the cache */
	public static final String ACTION_DOWNLOAD =
		"clar.goth.luna.AudioCache.action.DOWNLOAD";
	
	/** Intent action for deleting a file in the cache */
	public static final String ACTION_DELETE =
		"clar.goth.luna.AudioCache.action.DELETE";
	
	/** Extra containing the audio file name */
	public static final String EXTRA_FILENAME =
		"clar.goth.luna.extra.FILENAME";
	
	/** Extra determining whether a cache will be merged after load */
	public static final String EXTRA_MERGE_AND_DELETE =
		"clar.goth.luna.extra.MERGE_AND_DELETE";
	
	/** Extra determining whether caches will be saved only if changed */
	public static final String EXTRA_ONLY_IF_CHANGED =
		"clar.goth.luna.extra.ONLY_IF_CHANGED";
	
	/** Extra containing the remote URI */
	public static final String EXTRA_FROM_URI =
		"clar.goth.luna.extra.FROM_URI";
	
	/** Extra containing the local path */
	public static final String EXTRA_TO_PATH =
		"clar.goth.luna.extra.TO_PATH";
	
	/** Extra containing the error text */
	public static final String EXTRA_ERROR = 
		"clar.goth.luna.extra.ERROR_MESSAGE";
	
	/** Extra indicating whether existing downloads will be overwritten */
	public static final String EXTRA_OVERWRITE =
		"clar.goth.luna.extra.OVERWRITE";
	
	/** Extra to allow autoplay when downloads complete */
	public static final String EXTRA_AUTOPLAY = 
		"clar.goth.luna.extra.AUTOPLAY";
	
	/** Extra containing the autoplay intent */
	public static final String EXTRA_AUTOPLAY_INTENT =
		"clar.goth.luna.extra.AUTOPLAY_INTENT";
	
	/** Extra containing the state of an item in the cache */
	public static final String EXTRA_STATE =
		"clar.goth.luna.extra.STATUS";
	
	/** Broadcast action for when an operation has been cancelled */
	public static final String BROADCAST_CANCELLED =
		"clar.goth.luna.AudioCache.broadcast.CANCELLED";
	
	/** Broadcast action for when an error is received */
	public static final String BROADCAST_ERROR =
		"clar.goth.luna.AudioCache.broadcast.ERROR";
	
	/** Broadcast action for when a file has been deleted */
	public static final String BROADCAST_DELETED =
		"clar.goth.luna.AudioCache.broadcast.DELETED";
	
	/** Broadcast action for when a file has been loaded */
	public static final String BROADCAST_LOADED =
		"clar.goth.luna.AudioCache.broadcast.LOADED";
	
	/** Broadcast action for when a file has been saved */
	public static final String BROADCAST_SAVED =
		"clar.goth.luna.AudioCache.broadcast.SAVED";
	
	/** Broadcast action for when a file is already in the cache */
	public static final String BROADCAST_ALREADY_IN_CACHE =
		"clar.goth.luna.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	/** Broadcast action for when a file has been downloaded */
	public static final String BROADCAST_DOWNLOADED =
		"clar.goth.luna.AudioCache.broadcast.DOWNLOADED";
	
	/** Broadcast action for when a file is in the process of downloading */
	public static final String BROADCAST_DOWNLOADING =
		"clar.goth.luna.AudioCache.broadcast.DOWNLOADING";
	
	/** Broadcast action for when an item has changed in the cache */
	public static final String BROADCAST_STATUS_CHANGE = 
		"clar.goth.luna.AudioCache.broadcast.STATUS_CHANGE";
	
	/* Registered caches, keyed by file name */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/* Name of the currently active cache file */
	private String currentFileName = "";
	
	/* Name of the file being saved */
	private String savingFilename;
	
	/* Name of the file being loaded */
	private String loadingFilename;
	
	/* Name of the file pending a load operation */
	private String pendingFileName = "";
	
	/* Timestamp of the last saved file */
	private long lastSaveTime;
	
	/* Timestamp when an entry was last changed */
	private long lastChangeTime;
	
	/* Number of downloads occurring */
	private int activeDownloads;
	
	/* Pending downloads */
	private Set<String> pendingDownloads;
	
	/** The local broadcast manager */
	LocalBroadcastManager broadcastManager;
	
	/* Notifications */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/* Listener for an AudioCacheMap */
	private AudioCacheMap.Listener mapListener =
		new AudioCacheMap.Listener()
	{
		// Given to each map this service creates and set as deleteListener on maps taken from the
		// registry; turns a delete outcome into a DELETED or ERROR broadcast.
		@Override
		public final void onFileDeleted(String fromUri, String toPath, boolean deleted) 
		{
			if (deleted)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				// The error text is the unable_to_delete_file string with the local path filled
				// in.
				String message =
					getString(R.string.unable_to_delete_file, toPath);
				broadcastErrorMessage(fromUri, message);
			}
		}
	};
	
	/* Get the notification builder */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so each progress update changes the same notification.
		// "audio_cache" is the channel id created in onCreate on API 26 and above.
		if (notificationBuilder == null)
		{
			notificationBuilder = 
				new NotificationCompat.Builder(
						getApplicationContext(), "audio_cache");
			
			notificationBuilder.setContentTitle(
					getString(R.string.status_downloading));
			notificationBuilder.setCategory("service");
			notificationBuilder.setSmallIcon(
					android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			// Ongoing and alerting once, so frequent progress updates neither make noise nor let
			// the user dismiss it.
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/* Add a download to the map */
	private void addPendingDownload(String fromUri)
	{
		// A set, so adding a URI twice (here and again on the DOWNLOADING broadcast) leaves one
		// entry, which one finishing broadcast removes.
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		
		pendingDownloads.add(fromUri);
	}
	
	/* Start the service as a foreground service */
	private void startForegroundNotification(Notification notification)
	{
		// Each call adds one to the count, but every call uses the same notification id, so the
		// user sees one notification however many downloads are running.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/* Register a cache map */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		// Null or empty names are ignored. A null map removes the entry, which also keeps null out
		// of the ConcurrentHashMap, because that map rejects null values.
		if ((filename != null) && (filename.length() > 0))
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/* Get a cache map */
	public static AudioCacheMap getCacheMap(String filename)
	{
		// Returns null for a null or empty name, before anything is registered, or when nothing is
		// stored under the name.
		AudioCacheMap map = null;
		
		if ((filename != null) &&
			(filename.length() > 0) &&
			(cacheMaps != null))
		{
			map = cacheMaps.get(filename);
		}
		
		return map;
	}
	
	/* Mark a file as not found */
	private static void markNotFound(Context context, String filename)
	{
		// Stores a "notfound_<name>" flag in the private "AudioCacheService" preferences.
		// mergeAndDelete checks the flag, so a merged or missing file is not requested again.
		// apply writes in the background.
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = 
				context.getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/* See if a file is marked as not found */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean markedNotFound = false;
		
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = 
				context.getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				markedNotFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		
		return markedNotFound;
	}
	
	/* Have any changes been made which should be saved */
	private boolean hasUnsavedChanges()
	{
		// Example: last change at 5000 ms and last save at 4000 ms gives true; a save finishing at
		// 6000 ms makes it false until the next change.
		return lastChangeTime > lastSaveTime;
	}
	
	/* Save the cache */
	private void saveIfChanged()
	{
		// Saves under currentFileName. When that name is empty, startSaving does nothing.
		if (hasUnsavedChanges())
		{
			startSaving(currentFileName, cacheMap);
		}
	}
	
	/* Start the AudioCacheSaver */
	private void startSaving(String filename, AudioCacheMap map)
	{
		// Skips a save that is already running for the same name. The map is registered first so
		// the saver can find it by name. ContextCompat starts a foreground service on API 26 and
		// above and a plain service below that.
		if ((filename != null) &&
			(filename.length() > 0) &&
			(map != null) &&
			(!filename.equals(savingFilename)))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, map);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/* Save the cache */
	private void saveCurrent()
	{
		// Registering the current map under its name keeps it in the registry after cacheMap is
		// replaced by another file's map.
		registerCacheMap(currentFileName, cacheMap);
		saveFile(currentFileName);
	}
	
	/* Start the AudioCacheLoader */
	final void startLoading(String filename)
	{
		// Started as an ordinary service. Loading the pending name here also clears
		// pendingFileName, so the saver receiver will not load it a second time.
		if ((filename != null) &&
			(filename.length() > 0) &&
			(!filename.equals(loadingFilename)))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/* Set the current filename */
	private void setCurrentFile(String filename, boolean allowMerge)
	{
		// With no map registered under this name, a placeholder is registered and a load is
		// started. The LOADED broadcast calls this method again, and then the registered map is
		// found.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null)
		{
			// With allowMerge the current map is the placeholder, so its entries are merged into
			// the loaded map; otherwise the placeholder starts empty, and callers must have saved
			// or registered the previous map first if its entries are to survive.
			if (!allowMerge || (cacheMap == null))
			{
				cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
			}
			cacheMap.statusListener = itemListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			startLoading(filename);
		}
		else
		{
			// A map taken from the registry may have been built elsewhere, so its listeners are
			// pointed at this service to get delete results and status changes broadcast from
			// here.
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			if ((allowMerge) &&
				(cacheMap != null) &&
				(map != cacheMap))
			{
				map.merge(cacheMap);
			}
			// From here on, the previous map remains reachable only if it was registered, as
			// saveCurrent does before a switch.
			cacheMap = map;
		}
		
		currentFileName = filename;
	}
	
	/* The current audio cache */
	private AudioCacheMap cacheMap =
		new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
	
	/* Listener notified of status changes in the cache */
	private PendingLoad.Listener listener;
	
	/** Item listener */
	private PendingLoad.Listener itemListener = 
		new PendingLoad.Listener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) 
		{
			// Recording the change time makes the next saveIfChanged, for example when the last
			// download ends or in onDestroy, write the map.
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATE, state.name());
			// The item key goes in the "FILE" extra, the same extra the ERROR broadcasts use for
			// the failing URI.
			intent.putExtra("clar.goth.luna.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			
			if (listener != null)
			{
				listener.onStatusChanged(key, state);
			}
		}
	};
	
	/** Return the default cache size */
	static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }
	
	/** Set the progress of an entry in the cache */
	public final void setItemProgress(String key, int progress)
	{
		// This setter and the two below do nothing after onDestroy has set cacheMap to null.
		// Changes that go through the map reach itemListener and so produce STATUS_CHANGE
		// broadcasts.
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}
	
	/** Set the progress and state of an entry in the cache */
	public final void setItemProgressState(
			String key, int progress, CacheItem.CacheState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndState(key, progress, state);
		}
	}
	
	/** Set the state of an entry in the cache */
	public final void setItemState(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setState(key, state);
		}
	}
	
	/* Broadcast when a file is being downloaded */
	private void broadcastDownloading(String fromUri, String toPath)
	{
		// Like the other broadcast helpers, this needs broadcastManager, which onCreate sets, so
		// none of them may run before onCreate.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when a file has been downloaded */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}	
	
	/* Broadcast when the a file has been cancelled */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when the a file has been loaded */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when the a file has been saved */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when a file is already in the cache */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when a file has been deleted */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when an error has been received */
	final void broadcastError()
	{
		// The FILE extra is empty and EXTRA_ERROR is not set, so listeners get no item or message
		// with this error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("clar.goth.luna.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Broadcast when an error has been received */
	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR, message);
		intent.putExtra("clar.goth.luna.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Save a file */
	private void saveFile(String filename)
	{
		// Always saves the current map, under whatever name is given, which may differ from
		// currentFileName, for example on an ACTION_SAVE_CACHE with an explicit name.
		startSaving(filename, cacheMap);
	}
	
	/** Download a URI to the cache */
	public final boolean download(String fromUri,
								  boolean overwrite,
								  boolean autoplay,
								  PendingIntent autoplayIntent)
	{
		//If the download is already pending, return
		if (isPendingDownload(fromUri))
		{
			// A URI still in pendingDownloads is reported as downloading without sending a second
			// request to the downloader.
			return true;
		}
		
		boolean downloading = false;
		
		if ((cacheMap != null) && 
			(fromUri != null) &&
			(fromUri.length() > 0))
		{
			//If we can't overwrite existing file, then see if it already exists
			if (!overwrite)
			{
				if (cacheMap.isCached(fromUri))
				{
					String toPath = cacheMap.getFilePath(fromUri);
					File file = new File(toPath);
					if (file.exists())
					{
						cacheMap.setState(
								fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						return true;
					}
				}
			}
			
			//Attempt downloading
			if (CachePrefs.isAvailable())
			{
				// The service enters the foreground before FileDownloader starts; the text stays
				// blank until the first PROGRESS broadcast fills in the file name.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				
				// Setting QUEUED goes through itemListener, so a STATUS_CHANGE broadcast is sent
				// and the change time is recorded.
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				
				new File(cacheMap.getDirectory()).mkdirs();
				// The new file name is stored on the entry before getFilePath is called, so the
				// path sent to the downloader points at that name inside the cache directory.
				String filename = cacheMap.createFileName(fromUri);
				
				cacheMap.setFileName(fromUri, filename);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
				intent.putExtra("clar.goth.luna.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader's broadcasts are matched back to this cache by this name; the
				// receiver handles them as forCurrentCache when it still equals currentFileName.
				intent.putExtra(
						"clar.goth.luna.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra(
						"clar.goth.luna.extra.TIMESTAMP", 
						System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra(
							EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> array = new ArrayList<String>();
				array.add("text/html");
				intent.putStringArrayListExtra(
						"clar.goth.luna.extra.UNACCEPTABLE_MIME_TYPES", array);
				startService(intent);
				// Recorded only after the downloader service has been started.
				addPendingDownload(fromUri);
				downloading = true;
			}
		}
		
		return downloading;
	}
	
	/** Merge the cache and delete */
	public final void mergeAndDelete(String filename)
	{
		// filename must not be null. The current file and names already flagged not found are
		// skipped. The merge itself happens when the loader's LOADED broadcast arrives with the
		// merge flag.
		if ((filename.length() > 0) &&
			(!isMarkedNotFound(this, filename)) &&
			(!filename.equals(currentFileName)))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}
	
	/** Delete an item */
	public final boolean deleteItem(String id)
	{
		// Returns true as soon as the item is known to be cached; the file itself is deleted in
		// the background, and its outcome arrives later as a DELETED or ERROR broadcast.
		boolean deleted = false;
		
		if ((cacheMap != null) &&
			(id != null) &&
			(id.length() > 0) &&
			(CachePrefs.isAvailable()))
		{
			if (cacheMap.isCached(id))
			{
				final String path = cacheMap.getFilePath(id);
				
				if ((path != null) && (path.length() > 0))
				{
					// When the file exists, the entry is changed only after DeleteFileTask reports
					// success. When it is already gone, the entry is marked uncached at once.
					if (new File(path).exists())
					{
						DeleteFileTask task =
							new DeleteFileTask(new DeleteFileTask.Callback()
								{
									@Override
									public final void onDeleted(boolean deleted)
									{
										if (deleted)
										{
											cacheMap.setCached(id, false);
											// After a delete the entry goes back to READY rather
											// than being removed, so it stays in the map and can
											// be downloaded again.
											cacheMap.setState(
													id,
													CacheItem.CacheState.READY);
											broadcastDeleted(id, path);
										}
										else
										{
											String message =
												getString(
														R.string.unable_to_delete_file,
														path);
											broadcastErrorMessage(id, message);
										}
									}
								});
					     task.execute(new String[] { path });
					}
					else
					{
						cacheMap.setCached(id, false);
						cacheMap.setState(id, CacheItem.CacheState.READY);
					}
				}
				
				deleted = true;
			}
		}
		
		return deleted;
	}
	
	/** Queue a URI for download */
	public final boolean queueDownload(String uri)
	{
		// A queued download never overwrites an existing file and never autoplays.
		return download(uri, false, false, null);
	}
	
	/** Cancel a download */
	public final void cancelDownload(String fromUri)
	{
		// Only QUEUED or DOWNLOADING entries are cancelled. The entry's state changes later, when
		// the downloader broadcasts CANCELLED.
		if ((cacheMap != null) && 
			(fromUri != null) &&
			(fromUri.length() > 0))
		{
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if ((state == CacheItem.CacheState.QUEUED) ||
				(state == CacheItem.CacheState.DOWNLOADING))
			{
				Intent intent = new Intent("clar.goth.luna.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(
						"clar.goth.luna.extra.TIMESTAMP", 
						System.currentTimeMillis());
				intent.putExtra(
						"clar.goth.luna.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	/** Is a particular download pending? */
	final boolean isPendingDownload(String fromUri)
	{
		// False for a null URI or when no download is pending.
		return (pendingDownloads != null) &&
			   (fromUri != null) && 
			   (pendingDownloads.contains(fromUri));
	}
	
	/* FileDownloader broadcast receiver */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver
	{
		/** Respond to intents broadcast by the file downloader */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The action checks below are separate ifs. A broadcast is handled when it is tagged
			// with the current cache file name, or when its URI is already in the current map.
			String action = intent.getAction();
			String filename = 
				intent.getStringExtra("clar.goth.luna.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache = (filename != null) && 
									  (filename.equals(currentFileName));
			
			if ("clar.goth.luna.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && 
					((forCurrentCache) || (cacheMap.contains(fromUri))))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					
					// Marks the entry DOWNLOADING and relays the start with the local path.
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			
			if ("clar.goth.luna.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = 
						intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if ((forCurrentCache) || 
						(cacheMap.contains(fromUri)))
					{
						String toPath = 
								intent.getStringExtra(EXTRA_TO_PATH);
					
						// The entry is marked cached before DOWNLOADED is set, so listeners that
						// see the state change can already find the file through isCached.
						cacheMap.setCached(fromUri, true);
						cacheMap.setState(
								fromUri, CacheItem.CacheState.DOWNLOADED);
						
						boolean autoplay = 
								intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent autoplayIntent =
								intent.getParcelableExtra(
										EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									// A cancelled PendingIntent throws CanceledException, which is
									// ignored, so a stale autoplay target does not stop the
									// cleanup below.
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) { }
							}
						}
						
						// Worked out before the URI is removed, since the removal changes what
						// isPendingDownload returns.
						boolean inArray = 
							(forCurrentCache) || isPendingDownload(fromUri);
						if (pendingDownloads != null) 
						{ 
							pendingDownloads.remove(fromUri); 
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (inArray)
						{
							// Example: two downloads give a count of 2; the first DOWNLOADED
							// lowers it to 1 and the service stays in the foreground; the second
							// lowers it to 0, saves any changes and removes the notification.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// For a download tagged with another cache file, the AudioCacheUpdater gets
					// all the original extras plus the file name, key and path so it can update
					// that file. Its result comes back to AudioCacheUpdaterReceiver.
					if (!forCurrentCache)
					{
						String toPath = 
							intent.getStringExtra(EXTRA_TO_PATH);
						
						Intent updaterIntent = new Intent(
								"clar.goth.luna.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
						
						if (intent != null)
	    				{
							updaterIntent.putExtras(intent.getExtras());
	    				}
						
						if ((filename != null) && (filename.length() > 0) &&
							(fromUri != null) && (fromUri.length() > 0) &&
							(toPath != null) && (toPath.length() > 0))
						{
							updaterIntent.putExtra(
									"clar.goth.luna.extra.AUDIO_CACHE_FILENAME",
									filename);
							updaterIntent.putExtra("clar.goth.luna.extra.KEY", fromUri);
							updaterIntent.putExtra("clar.goth.luna.extra.PATH", toPath);
							
							ContextCompat.startForegroundService(
									AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			
			if ("clar.goth.luna.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = 
					intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if ((forCurrentCache) || 
						(cacheMap.contains(fromUri)))
					{
						long bytes = 
							intent.getLongExtra(
								"clar.goth.luna.extra.PROGRESS_BYTES", 0);
						long total = 
							intent.getLongExtra(
								"clar.goth.luna.extra.TOTAL_BYTES", 0);
						String path = 
							intent.getStringExtra(EXTRA_TO_PATH);
						if (path == null) { path = ""; }
						// Keeps only the last path segment, for example "/data/cache/song.mp3"
						// becomes "song.mp3"; backslash is tried when there is no slash, and a
						// path with neither is shown as it is.
						int i = path.lastIndexOf('/');
						if (i < 0) { i = path.lastIndexOf('\\'); }
						if (i >= 0) 
						{ 
							path = path.substring(i + 1);
						}
						
						Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int)total, (int)bytes, false)
							.build();
						// Posting with the same id as the foreground notification updates it in
						// place.
						notificationManager.notify(
								R.id.audio_download_notification, notification);
					}
				}
			}
			
			if ("clar.goth.luna.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = 
					intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && 
					(fromUri.length() > 0) &&
					((forCurrentCache) ||
					 (cacheMap.contains(fromUri))))
				{
					// Ends the same way as DOWNLOADED: removes the pending URI and lowers the
					// count, which at zero saves and leaves the foreground.
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					boolean inArray = 
						(forCurrentCache) || isPendingDownload(fromUri);
					if (pendingDownloads != null) 
					{ 
						pendingDownloads.remove(fromUri); 
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if (inArray)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			
			if ("clar.goth.luna.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = 
					intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && 
					(fromUri.length() > 0) &&
					((forCurrentCache) ||
					 (cacheMap.contains(fromUri))))
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					String error = intent.getStringExtra(EXTRA_ERROR);
					// Passes on the downloader's error text when it has one, otherwise falls back
					// to the bare broadcastError.
					if ((error != null) && (error.length() > 0))
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR, error);
						errorIntent.putExtra("clar.goth.luna.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					boolean inArray = 
						(forCurrentCache) || isPendingDownload(fromUri);
					if (pendingDownloads != null) 
					{ 
						pendingDownloads.remove(fromUri); 
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if (inArray)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Get the directory where the cache is stored
	 */
	public final String getCacheDirectory()
	{
		// Returns "" when there is no map, for example after onDestroy.
		String dir = "";
		if (cacheMap != null)
		{
			dir = cacheMap.getDirectory();
		}
		
		return dir;
	}
	
	/** Select a filename */
	public final void selectFile(String filename)
	{
		// filename must not be null. Choosing the current name does nothing. When another file is
		// current, its map is registered and saved first, then the new file is opened without
		// merging. When no file was current, the map used so far is merged into the new file.
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFileName))
				{
					return;	//Already in this file
				}
				
				if ((currentFileName != null) && (currentFileName.length() > 0))
				{
					// Example: selecting "b" while "a" is current registers the current map as "a"
					// and saves it; setCurrentFile("b", false) then takes the registered "b" map,
					// or registers an empty map as "b" and starts loading it.
					saveCurrent();
				}
				else
				{
					setCurrentFile(filename, true);
					return;
				}
			}
			
			setCurrentFile(filename, false);
		}
	}
	
	/** Get a cache item from the current cache */
	public final CacheItem getCacheItem(String id)
	{
		// Falls back to CacheItem.empty() when there is no map, so callers never receive null from
		// this method itself.
		CacheItem item;
		if (cacheMap != null)
		{
			item = cacheMap.getItem(id);
		}
		else
		{
			item = CacheItem.empty();
		}
		
		return item;
	}
	
	/** Determine if the item is present in the cache */
	public final boolean isItemPresent(String id)
	{
		boolean present = false;
		
		if (cacheMap != null)
		{
			present = cacheMap.contains(id);
		}
		
		return present;
	}
	
	/** Determine if the item is cached */
	public final boolean isCached(String id)
	{
		boolean cached = false;
		
		if (cacheMap != null)
		{
			cached = cacheMap.isCached(id);
		}
		
		return cached;
	}
	
	/** Get the file path in the cache */
	public final String getFilePath(String id)
	{
		String path = "";
		
		if (cacheMap != null)
		{
			path = cacheMap.getFilePath(id);
		}
		
		return path;
	}
	
	/** Get the name of a cache item */
	public final String getItemName(String id)
	{
		String name = "";
		
		if (cacheMap != null)
		{
			name = cacheMap.getName(id);
		}
		
		return name;
	}
	
	/** Set the pinned state of a cache item */
	public final void setItemPinned(String id, boolean pinned)
	{
		if (cacheMap != null)
		{
			// Pinning is stored as the entry's cached flag, the same flag that download and
			// deleteItem use.
			cacheMap.setCached(id, pinned);
		}
	}
	
	/** Called when the service binds */
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Clients reach this instance through the LocalBinder and call its public methods
		// directly.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	/** Called when the service is created */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must come first: the listeners and broadcast helpers use broadcastManager as soon as any
		// cache change happens.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);
		
		//Notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist only on API 26 and above and are needed there before the
			// "audio_cache" notifications can be shown; low importance, no badge, lights or
			// vibration, hidden on the lock screen.
			NotificationChannel channel = 
				new NotificationChannel(
						"audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// The field initializer already created a map; it is replaced only if it is null or the
		// shared AudioCacheMap.EMPTY.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
		}
		// Set here and not at construction because the itemListener field is declared after
		// cacheMap and is still null when cacheMap's initializer runs.
		cacheMap.statusListener = itemListener;
		
		// Each receiver is registered once per instance and removed in onDestroy.
		if (downloaderReceiver == null)
		{
			//Prepare the intent filter
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("clar.goth.luna.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("clar.goth.luna.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("clar.goth.luna.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("clar.goth.luna.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("clar.goth.luna.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        
	        if (downloaderReceiver != null)
	        {
	        	broadcastManager.registerReceiver(downloaderReceiver, filter);
	        }
		}
		
		if (saverReceiver == null)
		{
			//Prepare the intent filter
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("clar.goth.luna.AudioCacheSaver.broadcast.SAVED");
	    	filter.addAction("clar.goth.luna.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("clar.goth.luna.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        
	        if (saverReceiver != null)
	        {
	        	broadcastManager.registerReceiver(saverReceiver, filter);
	        	// Starting with empty names means no save or load counts as running.
	        	savingFilename = "";
	        }
		}
		
		if (loaderReceiver == null)
		{
			//Prepare the intent filter
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("clar.goth.luna.AudioCacheLoader.broadcast.LOADED");
	    	filter.addAction("clar.goth.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	    	filter.addAction("clar.goth.luna.AudioCacheLoader.broadcast.CANCELLED");
	    	filter.addAction("clar.goth.luna.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        
	        if (loaderReceiver != null)
	        {
	        	broadcastManager.registerReceiver(loaderReceiver, filter);
	        	loadingFilename = "";
	        }
		}
		
		if (updaterReceiver == null)
		{
			//Prepare the intent filter
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("clar.goth.luna.AudioCacheUpdater.broadcast.SAVED");
	    	filter.addAction("clar.goth.luna.AudioCacheUpdater.broadcast.CANCELLED");
	    	filter.addAction("clar.goth.luna.AudioCacheUpdater.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        
	        if (updaterReceiver != null)
	        {
	        	broadcastManager.registerReceiver(updaterReceiver, filter);
	        }
		}
	}
	
	/** Called when the service is destroyed */
	@Override
	public void onDestroy()
	{
		// The receivers are removed first so that no late broadcast works on the map while it is
		// being taken down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// saveIfChanged registers the map before starting the saver, so the saver can still reach
		// it by name after cacheMap is set to null below.
		saveIfChanged();
		
		if (cacheMap != null)
		{
			// Detaching the listeners stops a map kept in the registry from calling back into this
			// destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	 /**
     * Handle the case where a task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) 
    {
    	super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Called when the service unbinds 
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
    	// Returning true makes the system call onRebind when new clients bind later.
    	return true;
    }
    
    /**
     * Called when the system is low on memory 
     */
    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    }
    
	/** FileDownloader broadcast receiver */
	private FileDownloaderReceiver downloaderReceiver;
	
	/** AudioCacheSaver broadcast receiver */
	private AudioCacheSaverReceiver saverReceiver;
	
	/* AudioCacheLoader broadcast receiver */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/* AudioCacheUpdater broadcast receiver */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/* AudioCacheSaver broadcast receiver */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
	{
		/** Respond to intents broadcast by the cache saver */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Broadcasts for any name other than savingFilename are ignored, so the outcome of a
			// save that has been replaced is dropped.
			String action = intent.getAction();
			
			if ("clar.goth.luna.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) &&
					(filename.equals(savingFilename)))
				{
					// Moving lastSaveTime past lastChangeTime makes hasUnsavedChanges false until
					// the next item change.
					lastSaveTime = System.currentTimeMillis();
					
					broadcastSaved(filename);
					savingFilename = "";
					// The pending load is started only once the save has ended, whether it
					// succeeded, was cancelled or failed.
					if ((pendingFileName != null) &&
						(pendingFileName.length() > 0))
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("clar.goth.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) &&
					(filename.equals(savingFilename)))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if ((pendingFileName != null) &&
						(pendingFileName.length() > 0))
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("clar.goth.luna.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) &&
					(filename.equals(savingFilename)))
				{
					broadcastError();
					savingFilename = "";
					if ((pendingFileName != null) &&
						(pendingFileName.length() > 0))
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/* AudioCacheLoader broadcast receiver */
	public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
	{
		/** Respond to intents broadcast by the cache loader */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// Three cases: a merge request, a load of the current file, and any other load that
			// was tracked, which only clears the tracking.
			if ("clar.goth.luna.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) && (filename.length() > 0))
				{
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						//Merge the file with the current cache and delete it
						boolean merged = false;
						
						if ((filename.length() > 0) &&
							(!filename.equals(currentFileName)))
						{
							// The loaded map is looked up in the registry under the merged file's
							// name.
							AudioCacheMap map = 
									AudioCacheService.getCacheMap(
											filename);
							if (map != null)
							{
									map.deleteListener = mapListener;
									map.statusListener = itemListener;
									if ((map != cacheMap) &&
										(cacheMap != null))
									{
										// merge is called on the loaded map with the current map
										// as its argument; the loaded map then becomes current and
										// is registered under the current name.
										map.merge(cacheMap);
									}
									cacheMap = map;
									registerCacheMap(currentFileName, cacheMap);
								
								
								// getFileStreamPath resolves the name in the app's private files
								// directory, where the merged file is then deleted in the
								// background without waiting for a result.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								
								if (file.exists())
								{
									DeleteFileTask deleteTask =
											new DeleteFileTask(new DeleteFileTask.Callback()
												{
													@Override
													public final void onDeleted(boolean deleted)
													{
														//Do nothing
													}
												});
									deleteTask.execute(new String[] { path });
								}
								
								// The flag stops mergeAndDelete from requesting this file again,
								// and the registry entry is dropped, since the map now lives under
								// the current name.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
	    						{
	    							cacheMaps.remove(filename);
	    						}
								merged = true;
							}
						}
						
						if (merged)
						{
							// Counts as a change, so the merged map is saved the next time
							// saveIfChanged runs.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName))
					{
						// setCurrentFile now finds the loaded map in the registry and merges the
						// placeholder's entries into it, keeping items added while the load was
						// running.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename))
					{
						// A file loaded while another is current is only registered.
						loadingFilename = "";
					}
				}
			}
			else if ("clar.goth.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) && (filename.equals(loadingFilename)))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("clar.goth.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				// A missing file during a merge is only flagged not found; it is not reported as
				// an error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if ((filename != null) &&
						 (filename.equals(loadingFilename)))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("clar.goth.luna.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				// Errors during a merge request are ignored; only errors for the tracked load are
				// reported.
				if ((!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) &&
					(filename != null) &&
					(filename.equals(loadingFilename)))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	
	/* AudioCacheUpdater broadcast receiver */
	public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver
	{
		/** Respond to intents broadcast by the cache updater */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// SAVED means the updater has recorded a download in a cache file that is not current;
			// autoplay for those downloads is fired here and not in the downloader receiver.
			if ("clar.goth.luna.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = 
					intent.getStringExtra("clar.goth.luna.extra.KEY");
				
				if ((key != null) && (key.length() > 0))
				{
					String path = 
							intent.getStringExtra("clar.goth.luna.extra.PATH");
					boolean autoplay = 
							intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent =
								intent.getParcelableExtra(
										EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) { }
						}
					}
					// Only a URI still tracked here lowers the count, since only those were
					// counted; DOWNLOADED is broadcast in both cases.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null) 
						{ 
							pendingDownloads.remove(key); 
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("clar.goth.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = 
					intent.getStringExtra("clar.goth.luna.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					// Cancel and error results from the updater only undo the pending entry and
					// the count; they send no broadcast of their own.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null) 
						{ 
							pendingDownloads.remove(key); 
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("clar.goth.luna.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = 
					intent.getStringExtra("clar.goth.luna.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null) 
						{ 
							pendingDownloads.remove(key); 
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handle the case where the service starts.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	//Get the intent action
		String action = intent.getAction();
		
		// intent and its action are used without a null check.
		if (action.equals(ACTION_START))
		{
			//Do nothing
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// An empty or missing name falls back to the current file; if that is empty too,
			// saveFile does nothing because startSaving ignores empty names.
			if ((filename == null) || (filename.length() == 0))
			{
				if ((currentFileName != null) &&
					(currentFileName.length() > 0))
				{
					filename = currentFileName;
				}
			}
			
			// With EXTRA_ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is
			// true.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false))
			{
				saveFile(filename);
			}
			else if (hasUnsavedChanges())
			{
				saveFile(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			if ((filename == null) || (filename.length() == 0))
			{
				if ((currentFileName != null) &&
					(currentFileName.length() > 0))
				{
					filename = currentFileName;
				}
			}
			
			// Goes through startLoading, so a load already running for the same name is not
			// started again.
			startLoading(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			//Do nothing
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = 
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			
			// download's return value is dropped here; the result is reported only through
			// broadcasts.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// The URI from EXTRA_FROM_URI is the item key in the current map.
			deleteItem(fromUri);
		}
		
		//Do not restart the service if it is killed
		return START_NOT_STICKY;
	}

}
