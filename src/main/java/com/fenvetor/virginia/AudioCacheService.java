/*
 * Runs an Android service that keeps maps of cached audio downloads, one per cache file, and holds
 * one of them as the active map. It starts downloads, deletions, cache loads and cache saves
 * through other services, and reports their results as local broadcasts. Requests arrive as start
 * intents in onStartCommand or as direct calls through the binder from onBind. Results come back
 * through four receivers that onCreate registers and onDestroy unregisters. The fields cache and
 * currentFile name the active map, and the static cacheMaps registry holds maps by file name.
 * Changes are tracked with lastChangeTime against lastSaveTime, and activeDownloads with
 * downloadingFiles keep the service in the foreground until downloads finish.
 */
package com.fenvetor.virginia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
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

public class AudioCacheService extends Service implements PlaylistLoader
{
	/**
	 * File name of the map held in cache. Empty means no file has been chosen yet, and then
	 * switchCache merges the existing map into the first file it is given instead of saving it
	 * first.
	 */
	private String currentFile = "";
	/**
	 * File whose load waits for the running save to end. The saver receiver starts its load on
	 * SAVED, CANCELLED or ERROR, and startLoad clears it once that file's load has started.
	 */
	private String queuedFile = "";
	/**
	 * Name of the file AudioCacheSaver is writing, or empty. startSave skips a second save of this
	 * name, and the saver receiver only reacts to results whose file name matches it.
	 */
	private String savingFile;
	/**
	 * Name of the file being loaded by startLoad, or empty. startLoad skips a repeat request for
	 * it, and the loader receiver clears it when a matching result arrives.
	 */
	private String loadingFile;
	/**
	 * Start time, in milliseconds, of the last save that reported SAVED. hasChangedSinceSave
	 * compares lastChangeTime against it.
	 */
	private long lastSaveTime;
	/**
	 * Copied into lastSaveTime only when the save succeeds, so a change made while the save runs
	 * still counts as unsaved. Example: a save starts at 1000, a state change at 1500 sets
	 * lastChangeTime to 1500, and SAVED sets lastSaveTime to 1000; since 1500 > 1000, a change is
	 * still reported.
	 */
	private long saveStartTime;
	/**
	 * Stamped by every state change reported through statusListenerField and by every completed
	 * load. A freshly loaded or merged map therefore counts as changed until it is saved.
	 */
	private long lastChangeTime;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URLs whose download was started here or reported as DOWNLOADING. The field is null rather
	 * than empty when nothing is tracked, and readers check for null before using it.
	 */
	private Set<String> downloadingFiles;
	/**
	 * Each handler that decrements this resets it to 0 once it drops to 0 or below, so it does not
	 * stay negative.
	 */
	private int activeDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Created lazily by ensureNotificationBuilder and then shared, so each progress update
	 * rebuilds the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Optional outside listener; statusListenerField forwards each state change to it after
	 * broadcasting.
	 */
	private StatusListener statusListener;

	/**
	 * Sets the cache directory, creates the notification channel on Android 8.0 and later, makes
	 * sure a usable map is active, and registers each receiver only if it is not already
	 * registered. Registering the saver and loader receivers resets savingFile and loadingFile to
	 * empty, which the duplicate checks in startSave and startLoad compare against.
	 */
	public void onCreate()
	{
		super.onCreate();
		// Assigned first, because the receiver registrations below and every broadcast helper go
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Downloads are cached in the app's external files, or its private files without external storage.
		File cacheDir = getExternalFilesDir("audio_cache");
		// The directory is stored statically on AudioCacheMap rather than passed to each map.
		AudioCacheMap.directory = (cacheDir != null ? cacheDir : new File(getFilesDir(), "audio_cache")).getAbsolutePath();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id matches the one ensureNotificationBuilder passes. Download
			// notifications therefore land in this low-importance channel, which is hidden on the
			// lock screen and uses no lights or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already created a map. It is replaced here only when it is
		// null or is the AudioCacheMap.EMPTY instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		// From here on, state changes the map reports go to statusListenerField, which stamps
		// lastChangeTime and broadcasts them.
		cache.statusListener = statusListenerField;

		if(downloaderReceiver == null)
		{
			// One filter covers the five FileDownloader broadcasts that FileDownloaderReceiver
			// handles.
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenvetor.virginia.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fenvetor.virginia.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fenvetor.virginia.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenvetor.virginia.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenvetor.virginia.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenvetor.virginia.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.AudioCacheLoader.broadcast.LOADED");
			filter.addAction(BROADCAST_FILE_NOT_FOUND);
			filter.addAction("com.fenvetor.virginia.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenvetor.virginia.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fenvetor.virginia.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fenvetor.virginia.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
	 * file name is given, while DOWNLOAD and DELETE act on the URI extra. START_SERVICE and
	 * SET_ITEM only keep the service started. START_NOT_STICKY means the system does not recreate
	 * the service after killing it unless start intents are pending.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(!action.equals(START_SERVICE))
		{
			if(action.equals(SAVE_CACHE))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing or empty and currentFile is empty too, fileName stays
				// null or empty, and startSave ignores the request.
				if((fileName == null || fileName.isEmpty()) && currentFile != null && !currentFile.isEmpty())
					fileName = currentFile;
				// With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later
				// than lastSaveTime. Without it, the save is requested whether or not anything
				// changed.
				if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
					saveCache(fileName);
			}
			else if(action.equals(LOAD_CACHE))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if((fileName == null || fileName.isEmpty()) && currentFile != null && !currentFile.isEmpty())
					fileName = currentFile;
				// startLoad itself drops an empty name or a file that is already loading.
				startLoad(fileName);
			}
			else if(!action.equals(SET_ITEM))
			{
				if(action.equals(DOWNLOAD))
					downloadFile(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
						intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
				else if(action.equals(DELETE))
					deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
			}
		}
		return START_NOT_STICKY;
	}

	public void onLowMemory()
	{
		super.onLowMemory();
	}

	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so results arriving later are no longer handled. Then a
	 * final save of changes is requested, and the map's listeners are detached before the map is
	 * dropped.
	 */
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile lets the saveIfChanged below start even while an earlier save of
			// the same file is still marked as running.
			savingFile = "";
		}

		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is set to null, because startSave needs the map; it also registers
		// the map in the static cacheMaps.
		saveIfChanged();
		if(cache != null)
		{
			// The map may stay in the static cacheMaps after this, so its listeners are cut to
			// stop it from calling back into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder constructed with this service, which clients use
		// to reach the public methods.
		return new ServiceBinder<>(this);
	}

	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	/// @brief Make the given file the current cache
	///
	/// Uses the cache map registered for the file, optionally merging the
	/// previous cache into it. When no map is registered yet, a new map, empty
	/// unless merging, is registered and loading of the file is started.
	private void setCurrentFile(String fileName, boolean merge)
	{
		// The lookup goes through the static registry, so a map that was registered or saved
		// earlier under this name is reused.
		AudioCacheMap map = getCacheMap(fileName);
		if(map == null)
		{
			// The new map is registered before the load starts so later lookups of this file
			// find it. The LOADED handler calls this method again and then uses whichever map is
			// registered.
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(mapListener);
			if(merge && previous != null)
				cache.merge(previous);
			cache.statusListener = statusListenerField;
			putCacheMap(fileName, cache);
			startLoad(fileName);
		}
		else
		{
			// A registered map may have had its listeners cleared by onDestroy, so both listeners
			// are attached again before the map becomes current.
			map.deleteListener = mapListener;
			map.statusListener = statusListenerField;
			if(merge && cache != null && map != cache)
				map.merge(cache);
			cache = map;
		}
		// The LOADED handler only installs a loaded map whose name equals currentFile, so this
		// assignment is what lets the load started above take effect.
		currentFile = fileName;
	}

	/// @brief Check if the cache has changed since it was last saved
	///
	/// Compares the time when the cache has been changed to the time when it
	/// has been saved last.
	///
	/// @return True when the cache has changed since last save
	private boolean hasChangedSinceSave()
	{
		// Both fields start at 0, so a new instance reports no change until a state change or a
		// load stamps lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * These accessors all go through cache. While no map is held, which is the case after
	 * onDestroy, they return an empty item, false or an empty path, or do nothing.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if(cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
	}

	public final boolean hasEntry(String key)
	{
		// Uses the map's cached flag, which DOWNLOADED sets and deletion clears; isInCache uses
		// the map's contains instead.
		if(cache != null)
			return cache.isCached(key);
		return false;
	}

	public final boolean isInCache(String key)
	{
		if(cache != null)
			return cache.contains(key);
		return false;
	}

	public final String getFilePath(String key)
	{
		if(cache != null)
			return cache.getPath(key);
		return "";
	}

	public final void setState(String key, CacheItem.CacheState state)
	{
		// The map carries statusListenerField, so a state change made here reaches the broadcast
		// and lastChangeTime through it.
		if(cache != null)
			cache.setState(key, state);
	}

	public final void setFlag(String key, boolean flag)
	{
		if(cache != null)
			cache.setCached(key, flag);
	}

	public final void setProgress2(String key, int progress)
	{
		if(cache != null)
			cache.setProgress(key, progress);
	}

	/// @brief Start loading a cache file through AudioCacheLoader
	///
	/// Does nothing when a load of the same file is already in progress.
	final void startLoad(String fileName)
	{
		// Comparing with loadingFile keeps a second request for the same file from starting
		// another loader while the first is outstanding.
		if(fileName != null && !fileName.isEmpty() && !fileName.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFile = fileName;
			startService(intent);
			// A load queued for this file is dropped, since it is now running.
			if(fileName.equals(queuedFile))
				queuedFile = "";
		}
	}

	/// @brief Start saving a cache map through AudioCacheSaver
	///
	/// Does nothing when a save of the same file is already in progress.
	private void startSave(String fileName, AudioCacheMap cache)
	{
		// Needs a non-empty name and a map. A second save of the file already being written is
		// dropped rather than queued, and lastChangeTime still marks its changes as unsaved.
		if(fileName != null && !fileName.isEmpty() && cache != null && !fileName.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the file name before the saver starts, because the
			// intent carries only the name.
			putCacheMap(fileName, cache);
			intent.putExtra(EXTRA_FILENAME, fileName);

			savingFile = fileName;
			saveStartTime = System.currentTimeMillis();
			// Started as a foreground service, which lets it start on Android 8.0 and later while
			// the app is in the background. The started service must then call startForeground
			// promptly.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/// @brief Save the current cache map under the given file name
	private void saveCache(String fileName)
	{
		startSave(fileName, cache);
	}

	/// @brief Save the cache if it has changed since last it was saved
	private void saveIfChanged()
	{
		if(hasChangedSinceSave())
		{
			// When currentFile is empty, startSave ignores this call and the changes stay pending.
			startSave(currentFile, cache);
		}
	}

	/**
	 * Cases, in order: an empty name does nothing, and so does the current name. With no current
	 * file, the active map is merged into the new file's map. Otherwise the outgoing map is
	 * registered and saved under its own name, and the new file's map is installed without
	 * merging. Example: with currentFile "a", switchCache("b") saves "a", then uses the map
	 * registered for "b", or creates an empty map for "b" and loads it.
	 */
	public final void switchCache(String fileName)
	{
		if(fileName.isEmpty())
			return;
		if(cache != null)
		{
			if(fileName.equals(currentFile))
				return;
			if(currentFile == null || currentFile.length() <= 0)
			{
				setCurrentFile(fileName, true);
				return;
			}
			// Registering keeps the outgoing map reachable by its name after setCurrentFile
			// replaces cache.
			putCacheMap(currentFile, cache);
			saveCache(currentFile);
		}
		setCurrentFile(fileName, false);
	}

	/**
	 * Asks AudioCacheLoader to load another file with EXTRA_MERGE_AND_DELETE. The LOADED handler
	 * then merges it into the current map, deletes the file and marks it as not found. Files
	 * already marked in shared preferences, and the current file, are skipped. loadingFile is not
	 * touched, so this neither blocks nor is blocked by startLoad.
	 */
	public final void loadIfNotMissing(String fileName)
	{
		if(fileName.isEmpty())
			return;
		if(!hasBeenMarkedAsNotFound(this, fileName) && !fileName.equals(currentFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}

	final boolean isDownloading(String url)
	{
		return downloadingFiles != null && url != null && downloadingFiles.contains(url);
	}

	private void addDownloading(String url)
	{
		// ArraySet keeps the usually small set compact. It is created on first use, and the
		// receivers set the field back to null when it empties.
		if(downloadingFiles == null)
			downloadingFiles = new ArraySet<>();
		downloadingFiles.add(url);
	}

	public final boolean startDownload(String url)
	{
		// A plain download, with no overwrite and no autoplay.
		return downloadFile(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already downloading, when it is already cached with its file
	 * present (after broadcasting ALREADY_IN_CACHE), or when a download was started. Returns false
	 * without a map, for an empty URL, or when CacheSettings reports caching as disabled. A cached
	 * entry whose file is gone is downloaded again even without overwrite.
	 */
	public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isDownloading(url))
			return true;

		if(cache != null && url != null && url.length() > 0)
		{
			if(!overwrite && cache.isCached(url))
			{
				String path = cache.getPath(url);
				if(new File(path).exists())
				{
					// The state is set to READY so listeners see the existing file as usable
					// before the broadcast goes out.
					cache.setState(url, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, url);
					intent.putExtra(EXTRA_TO_PATH, path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if(CacheSettings.isEnabled())
			{
				Notification notification = ensureNotificationBuilder()
					.setContentText("")
					.build();

				// activeDownloads counts downloads that put the service in the foreground; the
				// ALREADY_IN_CACHE and disabled returns leave both untouched. The DOWNLOADED,
				// CANCELLED and ERROR handlers decrement it for tracked URLs, and reaching zero saves
				// pending changes and leaves the foreground.
				activeDownloads++;
				// The same notification id is used by the PROGRESS handler, so its updates replace
				// this foreground notification in place.
				startForeground(R.id.audio_download_notification, notification);

				// Setting QUEUED before the downloader starts lets cancelDownload act on the entry
				// right away. The path is created, stored in the map, and read back from the map
				// for the intent.
				cache.setState(url, CacheItem.CacheState.QUEUED);
				File dir = new File(cache.getDirectory());
				// mkdirs returns false when the directory already exists; the result is not
				// needed.
				dir.mkdirs();
				String path = cache.createPath(url);
				cache.setPath(url, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
				intent.putExtra("com.fenvetor.virginia.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current file name comes back in the result broadcasts. There it decides
				// whether a result applies to the active map or must be written into another file
				// through AudioCacheUpdater.
				intent.putExtra("com.fenvetor.virginia.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.fenvetor.virginia.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				intent.putExtra(EXTRA_OVERWRITE, overwrite);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.fenvetor.virginia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// The DOWNLOADING handler adds the URL again, and the set ignores the duplicate.
				addDownloading(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled; for any other state nothing is sent. The
	 * outcome is handled by the CANCELLED branch of FileDownloaderReceiver.
	 */
	public final void cancelDownload(String url)
	{
		if(cache != null && url != null && url.length() > 0)
		{
			CacheItem.CacheState state = cache.getState(url);
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.fenvetor.virginia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra("com.fenvetor.virginia.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.fenvetor.virginia.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever caching is enabled and the entry is cached, even though an existing
	 * file is deleted asynchronously and cleared only on success. An entry without a path is left
	 * unchanged but still returns true. An entry whose file is already gone is cleared at once,
	 * without a DELETED broadcast.
	 */
	public final boolean deleteCached(String url)
	{
		if(cache != null && url != null && url.length() > 0 && CacheSettings.isEnabled() && cache.isCached(url))
		{
			String path = cache.getPath(url);
			if(path != null && path.length() > 0)
			{
				if(new File(path).exists())
				{
					// The callback reads the field cache when it runs, so it updates whichever map
					// is current at that time.
					new FileDeleter(new FileDeleter.DeleteListener() {
							@Override
							public void onDeleted(boolean success)
							{
								if(success)
								{
									cache.setCached(url, false);
									cache.setState(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, path);
								}
								else
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
					}).execute(path);
					return true;
				}
				cache.setCached(url, false);
				cache.setState(url, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	private NotificationCompat.Builder ensureNotificationBuilder()
	{
		// Built once. Callers set the content text and progress on this shared builder, so the
		// empty text set in downloadFile clears a file name left by an earlier PROGRESS update.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/// @brief Return the part of a path after the last slash or backslash
	private static String getFileName(String path)
	{
		if(path == null)
			return "";
		// A backslash is used only when there is no forward slash. Example: "/a/b/song.mp3" gives
		// "song.mp3", "C:\x\y.ogg" gives "y.ogg", and a path with neither is returned whole.
		int slash = path.lastIndexOf('/');
		if(slash < 0)
			slash = path.lastIndexOf('\\');
		if(slash >= 0)
		{
			++slash;
			path = path.substring(slash);
		}
		return path;
	}

	/// @brief Broadcast error without specific text (sets BROADCAST_ERROR)
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The empty EXTRA_FILE tells listeners that no specific URL or file is named.
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/// @brief Broadcast error with specific text (sets BROADCAST_ERROR)
	final void broadcastErrorMessage(String url, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, url);
		broadcastManager.sendBroadcast(intent);
	}

	/// @brief Broadcast that the cache file has been downloaded (sets BROADCAST_DOWNLOADED)
	final void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/// @brief Broadcast that the cache file has been deleted (sets BROADCAST_DELETED)
	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/// @brief Broadcast that the cache file has been loaded (sets BROADCAST_LOADED)
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/// @brief Broadcast that loading or saving the cache file has been cancelled (sets BROADCAST_CANCELLED)
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A result belongs to this map when the cache file name it carries equals currentFile or the
	 * active map contains the URL. For DOWNLOADED, results for another file are also forwarded to
	 * AudioCacheUpdater. An intent has one action, so only one of the separate if blocks runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentContent)
		{
			String action = intentContent.getAction();

			String intentFileName = intentContent.getStringExtra("com.fenvetor.virginia.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts while currentFile is "a", then switchCache("b") runs. Its
			// result carries "a", so isCurrentFile is false, and the result is handled only if the
			// "b" map contains the URL.
			boolean isCurrentFile = intentFileName != null && intentFileName.equals(currentFile);

			if("com.fenvetor.virginia.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intentContent.getStringExtra(EXTRA_FROM_URI);
				if(url != null && url.length() > 0 && (isCurrentFile || cache.contains(url)))
				{
					String path = intentContent.getStringExtra(EXTRA_TO_PATH);
					cache.setState(url, CacheItem.CacheState.DOWNLOADING);
					// Adding here also tracks a download this instance did not start, so its later
					// result is treated as tracked.
					addDownloading(url);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, url);
					intent.putExtra(EXTRA_TO_PATH, path);
					broadcastManager.sendBroadcast(intent);
				}
			}

			if("com.fenvetor.virginia.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intentContent.getStringExtra(EXTRA_FROM_URI);
				boolean decrement;
				if(url != null && url.length() > 0)
				{
					if(isCurrentFile || cache.contains(url))
					{
						String path = intentContent.getStringExtra(EXTRA_TO_PATH);
						cache.setCached(url, true);
						cache.setState(url, CacheItem.CacheState.DOWNLOADED);
						if(intentContent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent autoplayIntent = intentContent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{ }
							}
						}
						// Computed before the URL is removed, because isDownloading returns false
						// after the removal.
						decrement = isCurrentFile || isDownloading(url);
						if(downloadingFiles != null)
						{
							downloadingFiles.remove(url);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						broadcastDownloaded(url, path);
						// Example: with two downloads running, activeDownloads is 2. The first
						// DOWNLOADED leaves 1 and the service stays in the foreground. The second
						// reaches 0, saves pending changes, and stopForeground(true) removes the
						// notification.
						if(decrement && --activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

					// download notification for file that isn't current
					if(!isCurrentFile)
					{
						// This block can run after the one above has already handled the URL
						// through the active map. The request copies all extras of the result,
						// including autoplay and its PendingIntent, and the updater's SAVED
						// broadcast is handled by AudioCacheUpdaterReceiver.
						String path = intentContent.getStringExtra(EXTRA_TO_PATH);
						if(intentFileName != null && !intentFileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty())
						{
							Intent intent = new Intent("com.fenvetor.virginia.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if(intentContent != null)
								intent.putExtras(intentContent.getExtras());
							intent.putExtra("com.fenvetor.virginia.extra.AUDIO_CACHE_FILENAME", intentFileName);
							intent.putExtra("com.fenvetor.virginia.extra.KEY", url);
							intent.putExtra("com.fenvetor.virginia.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, intent);
						}
					}
				}
			}

			if("com.fenvetor.virginia.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intentContent.getStringExtra(EXTRA_FROM_URI);
				if(url != null && url.length() > 0 && (isCurrentFile || cache.contains(url)))
				{
					long completed = intentContent.getLongExtra("com.fenvetor.virginia.extra.PROGRESS_BYTES", 0);
					long total = intentContent.getLongExtra("com.fenvetor.virginia.extra.TOTAL_BYTES", 0);
					String path = intentContent.getStringExtra(EXTRA_TO_PATH);
					String fileName = path != null ? getFileName(path) : "";

					Notification notification = ensureNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)total, (int)completed, false)
						.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if("com.fenvetor.virginia.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intentContent.getStringExtra(EXTRA_FROM_URI);
				if(url != null && url.length() > 0 && (isCurrentFile || cache.contains(url)))
				{
					// The state changes for any result that belongs here. Tracking and the counter
					// change only for current-file or tracked downloads, matching the increment in
					// downloadFile.
					cache.setState(url, CacheItem.CacheState.CANCELLED);
					if(isCurrentFile || isDownloading(url))
					{
						if(downloadingFiles != null)
						{
							downloadingFiles.remove(url);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						if(--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if("com.fenvetor.virginia.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intentContent.getStringExtra(EXTRA_FROM_URI);
				if(url != null && url.length() > 0 && (isCurrentFile || cache.contains(url)))
				{
					cache.setState(url, CacheItem.CacheState.ERROR);
					String message = intentContent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A missing or empty message falls back to the generic error broadcast with an
					// empty EXTRA_FILE.
					if(message != null && message.length() > 0)
					{
						broadcastErrorMessage(url, message);
					}
					else
						broadcastError();
					if(isCurrentFile || isDownloading(url))
					{
						if(downloadingFiles != null)
						{
							downloadingFiles.remove(url);
							if(downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						if(--activeDownloads <= 0)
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

	/// @brief Receiver that is used to receive broadcasts about file loading status
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentContent)
		{
			String action = intentContent.getAction();
			if("com.fenvetor.virginia.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && !fileName.isEmpty())
				{
					// Result of loadIfNotMissing. The map registered under the loaded name absorbs
					// the active map, becomes current, and stays registered under currentFile. The
					// loaded file is then deleted, marked as not found and removed from the
					// registry. Without a registered map, nothing happens.
					if(intentContent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						boolean deleteFile = false;
						if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
						{
							AudioCacheMap map = getCacheMap(fileName);
							if(map != null)
							{
								map.deleteListener = mapListener;
								map.statusListener = statusListenerField;
								if(map != cache && cache != null)
									map.merge(cache);
								cache = map;
								putCacheMap(currentFile, cache);
								// getFileStreamPath resolves the name in the app's private files
								// directory, and the delete result is ignored.
								File cacheFile = getFileStreamPath(fileName);
								String name = cacheFile.getAbsolutePath();
								if(cacheFile.exists())
								{
									new FileDeleter(new FileDeleter.DeleteListener() {
											@Override
											public void onDeleted(boolean success)
											{ }
									}).execute(name);
								}
								// Once marked, later loadIfNotMissing calls skip this file.
								markNotFound(AudioCacheService.this, fileName);
								if(fileName != null && !fileName.isEmpty() && cacheMaps != null)
									cacheMaps.remove(fileName);
								deleteFile = true;
							}
						}
						if(deleteFile)
						{
							// Marks the merged map as unsaved, so the next saveIfChanged writes it
							// under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(currentFile))
					{
						// Installs the map registered under the file, with the previous map merged
						// in, and counts the load as a change.
						setCurrentFile(fileName, true);
						if(fileName.equals(queuedFile))
							queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					}
					else if(fileName.equals(loadingFile))
						loadingFile = "";
				}
			}

			if("com.fenvetor.virginia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}

			if(BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				// For a merge-and-delete load, a missing file is only remembered, so it is not
				// requested again. A regular load of the tracked file reports a generic error
				// instead.
				if(intentContent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					markNotFound(AudioCacheService.this, fileName);
				else if(fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}

			if("com.fenvetor.virginia.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads are ignored, since loadIfNotMissing never set
				// loadingFile.
				if(!intentContent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if(fileName != null && fileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/// @brief Receiver that is used to receive broadcasts about file saving status
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentContent)
		{
			String action = intentContent.getAction();
			// Each outcome for the tracked file clears savingFile, so a new save of it can start,
			// and then starts the load that was queued behind the save.
			if("com.fenvetor.virginia.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile))
				{
					// Set when the saver reports success, to the time the save was started.
					lastSaveTime = saveStartTime;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					savingFile = "";
					if(queuedFile != null && queuedFile.length() > 0)
					{
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}

			if("com.fenvetor.virginia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					savingFile = "";
					if(queuedFile != null && queuedFile.length() > 0)
					{
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}

			if("com.fenvetor.virginia.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intentContent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(queuedFile != null && queuedFile.length() > 0)
					{
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished while their cache file was not
	 * current. SAVED fires the autoplay intent and broadcasts DOWNLOADED whether or not the URL
	 * was tracked. CANCELLED and ERROR only release tracking. A tracked outcome decrements
	 * activeDownloads the same way FileDownloader results do.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intentContent)
		{
			String action = intentContent.getAction();
			if("com.fenvetor.virginia.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url = intentContent.getStringExtra("com.fenvetor.virginia.extra.KEY");
				if(url != null && url.length() > 0)
				{
					String path = intentContent.getStringExtra("com.fenvetor.virginia.extra.PATH");
					if(intentContent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent autoplayIntent = intentContent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{ }
						}
					}
					// isDownloading being true guarantees downloadingFiles is non-null for the
					// removal below.
					if(isDownloading(url))
					{
						downloadingFiles.remove(url);
						if(downloadingFiles.isEmpty())
							downloadingFiles = null;
						broadcastDownloaded(url, path);
						if(--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(url, path);
				}
			}

			if("com.fenvetor.virginia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String url = intentContent.getStringExtra("com.fenvetor.virginia.extra.KEY");
				if(url != null && url.length() > 0 && isDownloading(url))
				{
					downloadingFiles.remove(url);
					if(downloadingFiles.isEmpty())
						downloadingFiles = null;
					if(--activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if("com.fenvetor.virginia.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url = intentContent.getStringExtra("com.fenvetor.virginia.extra.KEY");
				if(url != null && url.length() > 0 && isDownloading(url))
				{
					downloadingFiles.remove(url);
					if(downloadingFiles.isEmpty())
						downloadingFiles = null;
					if(--activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Attached to maps as they become current, so deletions done by a map are reported as DELETED
	 * or as an error naming the path.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean success)
		{
			if(success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * A null map removes the entry and an empty or null name is ignored. Both cases are filtered
	 * first because ConcurrentHashMap rejects null keys and values.
	 */
	public static void putCacheMap(String origFileName, AudioCacheMap map)
	{
		if(origFileName == null || origFileName.length() <= 0)
			return;
		if(cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if(cacheMaps != null)
		{
			if(map != null)
				cacheMaps.put(origFileName, map);
			else
				cacheMaps.remove(origFileName);
		}
	}

	public static AudioCacheMap getCacheMap(String origFileName)
	{
		if(origFileName == null || origFileName.length() <= 0)
			return null;
		else
			return cacheMaps != null ? cacheMaps.get(origFileName) : null;
	}

	/**
	 * Flags live in the private preferences file "AudioCacheService" under "notfound_" plus the
	 * file name, so they persist across restarts; nothing in this class clears them.
	 */
	private static boolean hasBeenMarkedAsNotFound(Context context, String fileName)
	{
		boolean result = false;
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
			if(prefs != null)
				result = prefs.getBoolean("notfound_" + fileName, false);
		}
		return result;
	}

	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					// apply writes to disk asynchronously, but the in-memory value is visible to
					// hasBeenMarkedAsNotFound at once.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Each state change from the active map stamps lastChangeTime, which drives saveIfChanged,
	 * broadcasts STATUS_CHANGE with the state name and key, and is then forwarded to
	 * statusListener if one is set.
	 */
	private StatusListener statusListenerField = new StatusListener()
	{
		@Override
		public void setState(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);

			if(statusListener != null)
				statusListener.setState(key, state);
		}
	};

	/**
	 * onStartCommand takes no action for this one; it only gets the service started.
	 */
	private static final String START_SERVICE = "com.fenvetor.virginia.AudioCache.action.START";
	public static final String LOAD_CACHE = "com.fenvetor.virginia.AudioCache.action.LOAD_CACHE";
	public static final String SAVE_CACHE = "com.fenvetor.virginia.AudioCache.action.SAVE_CACHE";
	public static final String SET_ITEM = "com.fenvetor.virginia.AudioCache.action.SET_ITEM";
	public static final String DOWNLOAD = "com.fenvetor.virginia.AudioCache.action.DOWNLOAD";
	public static final String DELETE = "com.fenvetor.virginia.AudioCache.action.DELETE";
	public static final String BROADCAST_LOADED = "com.fenvetor.virginia.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.fenvetor.virginia.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.fenvetor.virginia.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.fenvetor.virginia.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.fenvetor.virginia.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.fenvetor.virginia.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fenvetor.virginia.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.fenvetor.virginia.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.fenvetor.virginia.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Unlike the other broadcasts, this one uses the AudioCacheLoader prefix, and the loader
	 * receiver filters on it.
	 */
	public static final String BROADCAST_FILE_NOT_FOUND = "com.fenvetor.virginia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String EXTRA_FILENAME = "com.fenvetor.virginia.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.fenvetor.virginia.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.fenvetor.virginia.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.fenvetor.virginia.extra.ERROR_MESSAGE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.fenvetor.virginia.extra.MERGE_AND_DELETE";
	public static final String EXTRA_AUTOPLAY = "com.fenvetor.virginia.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.fenvetor.virginia.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.fenvetor.virginia.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.fenvetor.virginia.extra.STATUS";
	public static final String EXTRA_FILE = "com.fenvetor.virginia.extra.FILE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.fenvetor.virginia.extra.ONLY_IF_CHANGED";
	/**
	 * Static, so maps outlive one service instance within the process. It is null until the first
	 * putCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager broadcastManager;
	/**
	 * This initializer reads mapListener, so it must stay below that field's declaration; instance
	 * initializers run in textual order.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);
}
