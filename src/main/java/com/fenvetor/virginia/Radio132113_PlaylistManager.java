/*
 * Runs playlist jobs on a background IntentService worker, one intent at a time, and reports their
 * results through local broadcasts. onHandleIntent sends LOAD to loadPlaylist, builds an expanded
 * copy of the current playlist from string-array resources for EXPAND, and sends SAVE to
 * savePlaylist. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static getters can read it from other components. The loaded or
 * expanded playlist is kept in a static field that SAVE and callers share. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag the running loader or builder while a job is
 * still busy.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132113_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load or save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never cleared here. After that, each later LOAD, and each EXPAND that
	 * has a current playlist, handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status. Broadcast extras read this field, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND replaces it,
     * and SAVE reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The trailing dot is stripped from this string to form the name of the SharedPreferences
     * file.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.virginia.Radio132113.PlaylistManager.";
    }

	public Radio132113_PlaylistManager() {
		super("Radio132113_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is the private mode. Because the value lives in preferences, it reflects the last
        // setStatus call of any instance, even a destroyed one, and reads UNKNOWN if none was ever
        // written.
        SharedPreferences sharedPrefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist accepts any age when the
     * limit is zero or below.
     */
    static Intent createLoadIntent(Context cw, String filename) {
		Intent intent = new Intent("com.fenvetor.virginia.Radio132113.PlaylistManager.action.LOAD", null, cw, Radio132113_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader that is saving is not flagged as cancelled. Only a loader still loading or
		// pending is flagged, and only a builder that is pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.fenvetor.virginia.Radio132113.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the limit defaults to one day, which is 86,400,000 ms.
            // Intents from createLoadIntent always pass 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after the load because CANCEL can flag the loader from the main thread while
            // load() runs. In that case loadPlaylist returns null and leaves the status at
            // LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

			// STATUS holds whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING, the
			// last also if the loader reported an error.
			if (playlist == null)
            {
                // like broadcastError(), but with a PLAYLIST_NOT_LOADED intent
                intent = new Intent();
                intent.setAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } else {
                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
                    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(intent);
                }
            }
		}

		else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // A local snapshot of the static field, so the rest of this branch works on one
            // playlist even if setCurrentPlaylist is called meanwhile.
            final Playlist currentPlaylist = Radio132113_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                // Each of the four IDs goes straight to getStringArray, so each must name a
                // string-array resource.
                final int filesResID = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A null filename still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterwards = !"".equals(filename) && 
                        intent.getBooleanExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder takes the current playlist's id, title and metadata. The
                        // four arrays are passed to addTracks in the order files, titles,
                        // descriptions, track types.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] fs = r.getStringArray(filesResID);
                            String[] ts = r.getStringArray(titlesResID);
                            String[] ds = r.getStringArray(descriptionsResID);
                            String[] tt = r.getStringArray(trackTypesResID);
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            playlist = expander.addTracks(fs, ts, ds, tt).build();
                        }
                    }
                }

                // CANCEL may have cancelled the builder while the tracks were being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                // EXPANDED is set before the AudioService callback and the broadcast, so both see
                // the final status.
                setStatus(PlaylistStatus.EXPANDED);
                // This receives the newly expanded playlist; the static field is replaced further
                // down.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio132113_PlaylistManager.currentPlaylist = playlist;
                    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(intent);
                }

                // The save runs on this same worker thread after the broadcast. It moves the
                // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterwards) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Without a current playlist there is no ID to report, so the error broadcast
                // carries neither a filename nor an ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
		}

		else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // If no playlist has been loaded or expanded, the field is null and savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(Radio132113_PlaylistManager.currentPlaylist,
                    intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME"));
		}

		else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand()
		}
	}

    /**
     * Stores a loader that wraps the playlist. Because status is SAVING, onDestroy leaves this
     * loader unflagged, but CANCEL still flags it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            // The success broadcast carries only the filename, not the playlist ID.
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the stored copy is fresh; otherwise it returns null and leaves
     * the reason in the status. Example: with a limit of 86,400,000 ms and a file stamped 2 hours
     * earlier, the elapsed time is 7,200,000 ms, so the status is FRESH. A file stamped 25 hours
     * earlier is STALE. A stamp later than the start time gives a negative elapsed time, which
     * also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the file's age.
				final long loadTimeMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancel the status stays LOADING and null is returned; the caller then checks
				// for cancellation. On loader error the status becomes ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long elapsedTimeMillisecs = loadTimeMillisecs - this.loader.timestamp;
					if (maxAgeMillisecs <= 0L || (elapsedTimeMillisecs >= 0L && elapsedTimeMillisecs <= maxAgeMillisecs)) {
                        playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     * commit() writes the preference synchronously, so the static getters see the new status as
     * soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the in-memory field, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(intent);
    }

    // ====== Commands ======

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvetor.virginia.Radio132113.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
