/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * offers per-track actions such as share, track info, download, reset and setting a ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio132131_PlaylistManager, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers
 * three local receivers, and onStop unbinds and unregisters them, so playback updates reach the
 * screen only between those two calls. Control buttons and menu entries send intents to the
 * service's own actions, and AudioServiceReceiver turns the state, position and text broadcasts
 * into button visibility, elapsed time and the track title. Track info is fetched by an async task
 * started when the progress dialog is prepared, then shown in a second managed dialog whose fields
 * survive recreation through the saved instance state.
 */
package com.fenvetor.virginia;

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
 * The activity is its own click listener for the control buttons and also the adapter's item click
 * and context menu listener, which is why updatePlaylistAdapter passes this activity to the
 * PlaylistAdapter constructor more than once.
 */
public class Radio132131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flipped on every blink tick; the value before the flip decides whether the time view is
	 * shown, so the elapsed time alternates between visible and invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Values for the track info dialog. showTrackInfo sets them, onPrepareDialog reads them into
	 * the views, and onSaveInstanceState and onCreate carry them across recreation under matching
	 * keys; scrollY is the description's scroll offset.
	 */
	int scrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * playerBindRequested is set as soon as bindService is called, playerBound only when the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true, so a bind that has not yet connected is released as well.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;
	/**
	 * -1 means no particular track. A track from the launching intent is played once both the
	 * service and the playlist are ready, in onServiceConnected or updatePlaylistAdapter,
	 * whichever runs when both exist; autoPlayPending asks for track 0 instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * These gate both the context menu entries and their handlers. With the values set here only
	 * share is offered, and the ringtone, notification and alarm entries stay out of the menu.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean paused;
	boolean showingTrackInfo;
	/**
	 * Cancelled and cleared in onStop so no background sync outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Dropped together with the bound flag when the cache service disconnects.
	 */
	private PlaylistLoader playlistManagerRef;
	/**
	 * playlistIsExpandable chooses between manager-loaded and directly built playlists;
	 * refreshAvailable keeps the refresh menu item; refreshSpinning records that the spinner was
	 * wanted before the menu item existed. All three are saved and restored across recreation.
	 */
	private boolean playlistIsExpandable;
	private boolean refreshAvailable;
	private boolean refreshSpinning;
	/**
	 * When true the share entry is pinned to the toolbar with its own icon; when false it is
	 * removed from the options menu.
	 */
	private boolean shareInToolbar = true;
	private Playlist playlist;
	
	/**
	 * When the cache connection arrives, the cache service is switched to trackCacheFile first and
	 * then trackCacheLoadFile is loaded unless that file is missing.
	 */
	private String trackCacheFile = "audio_cache.dat";
	private String trackCacheLoadFile = "Radio132131_cache.dat";
	/**
	 * pendingPermissionRequest holds the action kind, 1 ringtone, 2 notification, 3 alarm, and
	 * pendingPermissionRequestCode the track position; -1 in both means nothing waits. They carry
	 * the user's choice across the system settings screen and the runtime permission prompt.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionRequestCode = -1;
	/**
	 * Resource arrays describing the tracks: used to build the playlist directly, to test whether
	 * it is expandable, and handed to the playlist manager for expansion. playlistId doubles as
	 * the asset folder for tracks bundled with the app.
	 */
	private String playlistFileName = "Radio132131_playlist.json";
	private int playlistTrackFilesId = R.array.Radio132131_track_files;
	private int playlistTrackTypesId = R.array.Radio132131_track_types;
	private int playlistTrackTitlesId = R.array.Radio132131_track_titles;
	private int playlistTrackDescriptionsId = R.array.Radio132131_track_descriptions;
	private String playlistId = "Radio132131/radio_playlist_516165_504518_132131";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Stays -1 until onCreate fills it from AppInfo; it names the app in the fallback share text
	 * when no track text is available.
	 */
	private int listeningToStringId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Uri compared by hasNewTrackInfo: a live stream whose uri equals it skips the network lookup
	 * and shows empty info. Declared volatile, so a write made on another thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * pendingTrackInfoItem is the item whose info is being fetched and metadataTask the running
	 * lookup. Both are cleared when a result shows, when the progress dialog is cancelled and on
	 * destroy; a non-null item is saved so onPrepareDialog can start the lookup again after
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
	 * dialog's text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * A single toast is reused by showToast, so a quick series of mode changes replaces the
	 * visible text instead of queuing several toasts.
	 */
	private Toast toast = null;
	private boolean cacheBound;
	/**
	 * applyToolbarTheme overwrites these from the toolbar theme or from the swatch text color; the
	 * initial value remains only when the theme lookup returns 0 and no color was given.
	 */
	private int controlColor = -536870913;
	private int toolbarColor = -536870913;
	private int controlsBackgroundColor;
	/**
	 * Display rotation at creation, -1 if no display was available.
	 */
	private int rotation = -1;
	private AudioCacheService audioCacheService;
	/**
	 * Player connection. On connect it stores the service, refreshes the controls, restarts
	 * blinking for a paused session of this playlist, reconciles the service playlist with the
	 * local one and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			// serviceRef.get() may give null; every later use below first checks audioService.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			playerBound = true;

			//Prepare the UI.
			updatePlaybackUi();

			// A paused session of this playlist restarts the blinking time that onStop stopped.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkRunner != null) {
						blinkRunner.start();
					}
				}
			}

			//Set the loaded playlist in the AudioService.
			if (playlist != null && audioService != null) {
				// An empty service playlist takes ours. A service that already holds the same list
				// keeps its instance, and this activity and the adapter switch to it so they show
				// the service's current index and state. A different, non-empty list in the
				// service is left alone.
				Playlist currentAudioServicePlaylist = audioService.getPlaylist();
				if (currentAudioServicePlaylist == null || currentAudioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					boolean samePlaylist = playlist.isSameAs(currentAudioServicePlaylist);
					if (samePlaylist) {
						playlist = currentAudioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(currentAudioServicePlaylist);
						}
					}
				}

				// Auto-play starts only when nothing plays, or when a different playlist is merely
				// paused. Example: the service is paused on this same list, so canAutoPlay is
				// false and the request is dropped without restarting the session.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A specific track from the intent wins over the generic first-track request. Both
				// flags are cleared whether or not playback started, so each request is tried
				// once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			playerBound = false;
		}
	};
	/**
	 * Cache connection: stores the cache service and prepares its cache files, which
	 * cachedFileExists, the download actions and the cache sync task then use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache(trackCacheFile);
			audioCacheService.loadIfNotMissing(trackCacheLoadFile);
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			// Disconnection also drops the playlist loader reference together with the bound flag.
			playlistManagerRef = null;
		}
	};

	/**
	 * Tick action of the blink timer, started while playback is paused. Each stop call in this
	 * class is followed by making the time view visible, so stopping never leaves the elapsed time
	 * hidden.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track text to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Created on the thread that builds the activity, the UI thread, so runnables posted to it,
	 * such as lookup results, run there and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". A shareable uri is appended after a space. Without a title only the uri is used, and
	 * with neither the result is an empty string.
	 */
	private String getListeningToText(final AudioItem audioItem) {
		String listeningToText = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validYear = year != null && year.length() > 0;

				if (validArtist || validAlbum || validYear) {
					String metadata =" (";
					if (validArtist) {
						metadata += artist;
						if (validAlbum) {
							metadata += ", " + album;
						}
						if (validYear) {
							metadata += ", " + year;
						}
					} else if (validAlbum) {
						metadata += album;
						if (validYear) {
							metadata += ", " + year;
						}
					} else if (validYear) {
						metadata += year;
					}
					metadata += ")";

					itemTitle += metadata;
				}

				// A shareable uri is added whether or not metadata was appended.
				if (audioItem.hasShareableUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += ' ';
					}
					itemTitle += audioItem.uri;
				}

				listeningToText = itemTitle;
			} else {
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					listeningToText = audioItem.uri;
				}
			}
		}

		// Empty text stays empty rather than becoming a bare listening_to sentence, so callers can
		// detect it and fall back to the app name.
		return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
	}

	/**
	 * First step for a sound action when the app may not write system settings: remember the kind
	 * and track, explain, then open the system screen for this app with request code 50.
	 * onActivityResult resumes the choice; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingPermissionRequestCode = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open the toggle for this
							// app rather than the general list.
							Uri uri = Uri.parse("package:com.fenvetor.virginia");
							startIntent.setData(uri);
							startActivityForResult(startIntent, 50);
							break;
						}

						default: {
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
				}
			}
		);
	}

	/**
	 * Second step once settings may be written: make sure external storage can be written, then
	 * set the sound. With storage access the sound is set at once and the pair cleared; otherwise
	 * the pair waits for onRequestPermissionsResult, which receives the kind as request code.
	 * Example: kind 2, track 5 asks with code 2, and a grant calls setAsRingtone(5,
	 * TYPE_NOTIFICATION).
	 */
	private void setRingtoneWithPermission(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingPermissionRequestCode = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises an explanation, the dialog comes first and only its positive
			// button triggers the request; otherwise the request is made directly below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Radio132131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								}

								default: {
									pendingPermissionRequest = -1;
									pendingPermissionRequestCode = -1;

									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(Radio132131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the action kind to a RingtoneManager type, 1 ringtone, 2 notification, 3 alarm;
			// any other kind sets nothing but still clears the pending pair.
			switch (type) {
				case 1: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingPermissionRequestCode = -1;
		}
	}

	/**
	 * Hands the work to SetRingtoneService with the item, its playlist folder and the
	 * RingtoneManager type; results come back as broadcasts to SetRingtoneReceiver. A toast
	 * refuses instead when external storage is not mounted, there is no playlist, the position is
	 * invalid, the track is a live stream, or a ringtone is asked for on a device without
	 * telephony.
	 */
	private void setAsRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { //Is there an external storage?
			// The local copy keeps one playlist for both the item lookup and the folder sent to
			// the service.
			final Playlist thisPlaylist = playlist;
			if (thisPlaylist != null) {
				// isValidIndex guards getItem, so an out-of-range position yields the
				// could-not-get-item toast.
				final AudioItem audioItem = (thisPlaylist.isValidIndex(index) ? thisPlaylist.getItem(index) : null);

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", thisPlaylist.folder);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, (R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Result path for track info lookups: called with fetched ShoutcastInfo, or with empty info to
	 * show only the item's own fields. It clears the task state at once, then on the UI thread
	 * closes the progress dialog, fills the dialog fields and shows the info dialog. Artist, album
	 * and year are set to empty here, so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {

		//Update our task variables.
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() { //Create on UI thread.

				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					//Set our UI variables from the metadata.
					String status;
					// The comparison with ShoutcastInfo.empty() is by reference, so only that
					// exact object counts as empty; a null result is handled the same way, with
					// the plain title and no status block.
					if (result == null || result == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						status = "";
					} else {
						String newline = System.getProperty("line.separator");

						// Example: item title "Station" and song title "Tune" give "Station", a
						// blank line, then "Tune"; an empty song title leaves just "Station".
						trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title);

						// Status block, one line each: online when status is non-zero and offline
						// otherwise, then current and unique listeners, peak, maximum and bitrate.
						status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+ newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Fresh info always opens scrolled to the top of the description.
					scrollY = 0;

					//Set the flag and show the dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/** Ends the lookup once its result shows: no task runs and no item waits. */
	void clearTrackInfo() {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoViews() {
		scrollY = 0;
	}

	/** Nothing else is to be done before the track info dialog shows. */
	void prepareTrackInfoDialog() {
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks for a
	 * file at the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(final String fileName) {
		return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Gives a newly loaded or expanded playlist to the service while keeping its place. If the
	 * service list is not equal to the new one but is the same list, the new one takes the
	 * service's current index; a service list that is a different list returns early untouched.
	 * With no service list the new one is set directly. The caller has already stored the new list
	 * in the playlist field.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// playlist here is the same object as newPlaylist, since both receiver branches
				// assign the field before calling, so this compares the service list with the new
				// one.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int prevId2 = audioServicePlaylist.getCurrentIndex();
					// The stored index is trusted only when it points at the item the service is
					// actually playing; otherwise that item is searched in the new list, by item
					// first and then by uri. Example: stored index 4 but the item now sits at 6
					// gives index 6; an item found nowhere gives -1 and the index is left as it
					// was.
					if (prevId2 == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(prevId2), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							prevId2 = newPlaylist.indexOf(audioItem);
							if (prevId2 == -1) {
								prevId2 = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							prevId2 = -1;
						}
					}
					if (newPlaylist.isValidIndex(prevId2)) {
						newPlaylist.setCurrentIndex(prevId2);
					}
				}
				// Runs whenever the service had a list, even an equal one, so the new playlist
				// carries the real playback state into the adapter.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached only when the service had no list or after the sync above, because a
			// different service list returned early.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions are ignored; any other starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the action kind as group id and the
	 * row position as item id, and onContextItemSelected decodes them in that order. The track
	 * info entry is added only for a real item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		Playlist tempPlaylist = playlist;
		boolean e = (tempPlaylist != null && tempPlaylist.isValidIndex(position));
		if (e) {
			AudioItem audioItem = tempPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132131_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is decided by the shared helper for this activity.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen opened with code 50. When the permission is now held
	 * and a choice still waits, setRingtoneWithPermission resumes it; without the permission the
	 * pair is cleared. Every result, including code 50, also goes to the superclass.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionRequestCode != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionRequestCode);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control buttons send intents to the service's own actions instead of calling it directly;
	 * the service then broadcasts its new state, which AudioServiceReceiver applies to the
	 * controls.
	 */
	@Override
	public void onClick(final View view) {

		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play first gives this playlist to the service, so it takes over from any other
				// list, and starts at the playlist's current index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", currentTrack);
					audioIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
					startService(audioIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// Previous and next go through the service only while it holds this playlist;
				// otherwise they just move the local selection and redraw the list without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL; the
				// choice is stored and a toast confirms it.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist
				// the mode counts as OFF, so the first press selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				}
			}
		}
	}

	/**
	 * Decodes the entries built by onCreateItemContextMenu: the item id, named type here, is the
	 * row position and the group id, named index here, is the action kind. Handled cases return
	 * true; a case whose condition fails breaks out and still returns true at the end, while
	 * unknown kinds go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int type = item.getItemId();

		// An item id of -1 carries no row position, so the superclass handles the entry.
		if (type  == -1) {
			return super.onContextItemSelected(item);
		}
		int index = item.getGroupId();

		switch (index) {
			// Sound actions need permission to write system settings first. With it,
			// setRingtoneWithPermission continues with the storage step; without it the settings
			// screen opens and onActivityResult resumes the choice.
			case 1: { //Set ringtone.
				if (ringtoneAllowed) {
					//Request permission to access the file system.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, type);
					}
					else {
						requestWriteSettingsPermission(1, type);
					}
					return true;
				}

				break;
			}

			case 2: { //Set notification sound.
				if (notificationAllowed) {

					//Request permission to access the file system.
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, type);
					} else {
						requestWriteSettingsPermission(2, type);
					}
					return true;
				}

				break;
			}

			case 3: { //Set alarm sound.
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, type);
					} else {
						requestWriteSettingsPermission(3, type);
					}
					return true;
				}

				break;
			}

			case 4: { //Share.
				if (shareAllowed) {
					Intent sendIntent = null;

					final Playlist thisPlaylist = playlist;
					if (thisPlaylist != null) {
						final AudioItem audioItem = thisPlaylist.getItem(type);

						int msg;
						if (audioItem != null) {
							String sendText = getListeningToText(audioItem);
							// An item with neither title nor uri gives empty text, so the share
							// names the app instead.
							if (sendText.length() == 0) {
								sendText = getString(R.string.listening_to, AppInfo.getAppName(this, listeningToStringId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
						} else {
							msg = (R.string.error_could_not_get_selected_item);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					} else {
						int msg = (R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}

				break;
			}

			// Only records the item and shows the progress dialog; the lookup itself starts when
			// onPrepareDialog prepares that dialog, which is also how it restarts after
			// recreation.
			case 6: { //Track info.
				final Playlist thisPlaylist = playlist;
				if (thisPlaylist != null) {
					final AudioItem audioItem = thisPlaylist.getItem(type);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				return true;
			}

			// Asks the cache service to download the track and then fire a PendingIntent that
			// plays this position through AudioService. The play intent carries the playlist id,
			// the manager prefix, the title if any, and a second PendingIntent that loads the
			// playlist file through the playlist manager. Each PendingIntent gets its own code
			// from RequestCodes so the system does not treat it as an earlier one.
			case 11: { //Download and play.
				final Playlist thisPlaylist = playlist;
				if (thisPlaylist != null) {
					final AudioItem audioItem = thisPlaylist.getItem(type);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						int requestCode = RequestCodes.next();
						Playlist thisPlaylist2 = playlist;

						String title = audioItem.title;
						Intent audioIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", type);
						audioIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
						if (thisPlaylist2 != null) {
							audioIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", thisPlaylist2.id);
						}
						audioIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132131_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
						}
						Intent playlistIntent = Radio132131_PlaylistManager.createLoadIntent(this, playlistFileName);
						int requestCode2 = RequestCodes.next();
						PendingIntent requestIntent2 = PendingIntent.getService(this, requestCode2, playlistIntent, 0);
						audioIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", requestIntent2);

						PendingIntent requestIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (requestIntent != null) {
							// With the cache service bound the request is direct; otherwise the
							// same download goes by intent, with the autoplay flag and the play
							// PendingIntent, to AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, requestIntent);
							} else {
								Intent cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", requestIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							int toastMsg = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
						}

						return true;
					}
				}

				break;
			}

			// Same eligibility as download-and-play, downloadable and not a live stream, but no
			// playback follows.
			case 12: { //Download.
				final Playlist thisPlaylist = playlist;
				if (thisPlaylist != null) {
					final AudioItem audioItem = thisPlaylist.getItem(type);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}

						return true;
					}
				}

				break;
			}

			// Cancelling needs a bound cache service; there is no intent fallback here, so without
			// it the entry falls through.
			case 13: { //Cancel download.
				final Playlist thisPlaylist = playlist;
				if (thisPlaylist != null && audioCacheService != null) {
					final AudioItem audioItem = thisPlaylist.getItem(type);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				break;
			}

			// Both play-now kinds play the track at this position.
			case 15: //Play now.
			case 14: { //Play now, playlist only.
				playTrack(type);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; any other row falls through without a command.
			case 16: { //Pause.
				if (audioService != null && playlist != null) {
					boolean isPlaylistAudioItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(type));

					if (isPlaylistAudioItem) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
						return true;
					}
				}

				break;
			}

			case 17: { //Stop.
				if (audioService != null && playlist != null) {
					boolean isPlaylistAudioItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(type));

					if (isPlaylistAudioItem) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
						return true;
					}
				}

				break;
			}

			// For the current track the service is reset and the stored progress set to 0; for any
			// other row only the stored progress is cleared, which needs the cache service. The
			// list is then redrawn so the cleared progress shows.
			case 18: { //Reset.
				if (audioService != null && playlist != null) {
					boolean isPlaylistAudioItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(type));
					boolean refreshList = false;

					if (isPlaylistAudioItem) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.reset();

						if (audioCacheService != null) {
							String uri = playlist.getUri(type);
							audioCacheService.setProgress2(uri, 0);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(type);
						audioCacheService.setProgress2(uri, 0);
						refreshList = true;
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			// Removes the cached file for the track, directly when the cache service is bound and
			// otherwise by a DELETE intent.
			case 19: { //Delete.
				final Playlist thisPlaylist = playlist;
				if (thisPlaylist != null) {
					final AudioItem audioItem = thisPlaylist.getItem(type);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}

						return true;
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Inflates the controls, restores saved track info and refresh state, reads any auto-play
	 * request from the intent, then asks the manager for the playlist or builds it at once.
	 * Binding to the player and registering receivers wait for onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132131_activity_title);

		//Get references to the controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 lets the inflated layout keep its own root id rather than taking the stub's.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields start null; updatePlayPauseButtons fills them the same way if they are
		// still missing later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler view is required; later methods use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		//Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept across repeated creation of the same object once set.
		if (listeningToStringId == -1) {
			listeningToStringId = AppInfo.getAppNameResId(this);
		}

		//Initialize our state.
		boolean autoShowTrackInfo = false;
		// Restores what onSaveInstanceState wrote; the keys must match those there exactly.
		if (savedInstanceState != null) {
			boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A lookup that was running when the activity went away is remembered, and, like an
			// open info dialog, makes the maximum playlist age 0 below.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				autoShowTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//Check the intent to see if there is an autoplay request.
		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The intent's track is honoured only on first creation, so a recreated activity does
			// not start it again. A launch from the notification also sets fromNotification, which
			// suppresses the first-track auto-play below.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		//If we don't have a track to auto play and this is a fresh instance of the app, auto play the first track.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		//Initialize the playlist expansion state and load or generate the playlist, if possible.
		if (!Radio132131_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, an expandable playlist is requested from it and arrives later
			// through PlaylistManagerReceiver, while a plain one is built at once from the
			// resource arrays. When the manager is busy only the flags and the spinner are set,
			// and the running job's broadcast delivers the playlist.
			playlistIsExpandable = Playlist.isExpandable(this, playlistTrackTypesId, playlistTrackFilesId);
			if (playlistIsExpandable) {
				refreshAvailable = true;

				// Maximum age of the saved playlist passed to the manager: 86400000 ms, that is 24
				// hours, normally, and 0 while track info is showing or being fetched.
				long maxAgeMillisecs = (autoShowTrackInfo || showingTrackInfo ? 0 : 86400000L);
				loadPlaylist(maxAgeMillisecs);
			} else { //The playlist is not expandable, so create and init the adapter directly.
				//Create the playlist directly in this activity and set it up.
				Playlist.PlaylistBuilder pemBuilder = new Playlist.PlaylistBuilder(this);
				pemBuilder.folder = playlistId;
				pemBuilder = pemBuilder.addTracks(this,
						playlistTrackFilesId,
						playlistTrackTitlesId,
						playlistTrackDescriptionsId,
						playlistTrackTypesId);
				pemBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				pemBuilder.shuffleMode = getPlaylistMode();
				pemBuilder.repeatMode = Playlist.RepeatMode.OFF;
				pemBuilder.id = getClass().getName();
				playlist = pemBuilder.build();

				updatePlaylistAdapter();
			}
		} else {
			// After recreation the flags restored from the saved state are kept; only a first
			// creation computes them.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, playlistTrackTypesId, playlistTrackFilesId);
				refreshAvailable = playlistIsExpandable;
			}

			// A running expansion shows the spinner, or marks it wanted if the menu item does not
			// exist yet.
			if (Radio132131_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		//Set the volume control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation at creation, left at -1 when no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Ids of the managed dialogs. showDialog creates each once through onCreateDialog and runs
	 * onPrepareDialog before every show, and removeDialog discards the dialog so the next show
	 * builds a new one.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Both the OK button and cancel clear showingTrackInfo, which is saved
						// with the state and decides whether onPrepareDialog fills the views.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS: {
				//Show a progress window.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and clears
						// pendingTrackInfoItem, and a cancelled task delivers no result, so none
						// still in flight is shown.
						if (metadataTask != null) {
							metadataTask.cancel(true);

							metadataTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The refresh item exists only for expandable playlists. Its reference is kept so the spinner
	 * can be attached later, and a spin requested before the menu existed, recorded in
	 * refreshSpinning, starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInToolbar) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		//If the refresh button is needed, keep a reference to it and start the progress animation
		//if a request is pending.
		if (refreshAvailable) {
			// Stored for startRefreshAnimation and stopRefreshAnimation, which attach and remove
			// the progress view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

  /**
   * Loads the content ad into the same layout used in onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

	/**
	 * Cancels the lookup and clears the pending item, and a cancelled task delivers no result, so none
	 * is shown after destruction.
	 */
	@Override
	protected void onDestroy() {
		//Cancel async tasks.
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackInfoItem = null;
		
		
		//Release services.
	
		audioService =  null;
		
		super.onDestroy();
	}

	/**
	 * Options menu actions. Shuffle entries and unknown ids also reach the superclass, and repeat
	 * entries reach it only when there is no playlist; everything else returns true here.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (id == R.id.goto_current_track) {
			// This entry only shows a toast.
			Toast.makeText(this, (R.string.no_current_track), Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// Refresh first stores the list position and state, then asks the manager to rebuild
			// the playlist from the resources; the result arrives as PLAYLIST_EXPANDED.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.shuffle_mode_off) {
			// A null message means no toast for menu-driven mode changes.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			return (super.onOptionsItemSelected(item));
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			return (super.onOptionsItemSelected(item));
		} else if (id == R.id.repeat_mode_all) {
			// Repeat entries need a playlist; without one they pass to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				return (super.onOptionsItemSelected(item));
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				return (super.onOptionsItemSelected(item));
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				return (super.onOptionsItemSelected(item));
			}
		} else if (id == R.id.share) {
			// Prefers the service's now-playing text, ignoring the no_track placeholder, followed
			// by a shareable uri; without a service track it uses the playlist's current item;
			// failing both it names the app.
			String sendText = "";

			//If we're playing and have a current audio item, use it.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						sendText = getString(R.string.listening_to, title);
					}
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.hasShareableUri()) {
						if (sendText.length() > 0) {
							sendText += ' ';
						}
						sendText += item2.uri;
					}
				}
			} //If we've previously started playback, use the last track.
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				sendText = getListeningToText(item2);
			}

			if (sendText.length() == 0) {
				sendText = getString(R.string.listening_to, AppInfo.getAppName(this, listeningToStringId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
			startActivity(sendIntent);
		} else {
			return (super.onOptionsItemSelected(item));
		}

		return true;
	}

	/**
	 * Stores the first fully visible row and the playlist state so updatePlaylistAdapter can
	 * scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		//Save the playlist state.
		savePlaylistState();

		//Set our state.
		paused = false;
	}

	/**
	 * Runs before each show of a managed dialog. For the info dialog it fills each section and
	 * hides the heading, divider and text of empty ones; for the progress dialog it starts the
	 * lookup for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set and the view has been inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each follow the same
				// show-or-hide pattern; since showTrackInfo blanks artist, album and year, those
				// three rows are hidden after its lookups.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height; scrollY is the offset saved before recreation, or 0
						// for fresh info.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The item set by the context menu or restored from the saved state; null means there
			// is nothing to look up.
			final AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				// Live streams query stream info unless their uri equals lastBadHtml, in which
				// case empty info is shown at once; other tracks read their tags.
				boolean isLiveStream = audioItem.type.isLiveStream();
				String trackUri = audioItem.uri;
				if (isLiveStream) {
					//Check the async shoutcast task.
					if (hasNewTrackInfo(trackUri)) { //Don't automatically repeat a lookup for the last bad html.
						pendingTrackInfoItem = audioItem; //Save the track being processed.

						//Kick off the async task.
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio132131ResultListener(this, audioItem));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(trackUri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem; //Save the track being processed.

					//Kick off the async task.
					TrackInfoCallback listener = new Radio132131TrackInfoCallback(this, audioItem);
					// Bundled assets are read through a file descriptor from the app's assets;
					// other tracks are fetched by uri.
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String currentPath = trackUri;
							// Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty
							// folder opens the uri as it is.
							String playbackSourceFolder = (playlist != null ? playlist.folder : playlistId);
							if (playbackSourceFolder != null && !"".equals(playbackSourceFolder)) {
								currentPath = playbackSourceFolder + '/' + trackUri;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(currentPath);
							assetTask.execute(fileDescriptor);
						} catch (IOException exceptionObject) {
							exceptionObject.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;

							//Go to UI thread so we can set our UI values.
							if (handler != null) {
								handler.post(new Radio132131TrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask nowTask = new RemoteInfoTask(listener);
						metadataTask = nowTask;
						nowTask.execute(trackUri);
					}
				}
			} else {
				// With nothing pending, for example after a recreate that did not restore an item,
				// the progress dialog is removed and a toast tells why.
				if (handler != null) {
					handler.post(new Radio132131ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * True when the uri is not null and differs from lastBadHtml. Example: lastBadHtml null with a
	 * real uri gives true; a uri equal to lastBadHtml gives false.
	 */
	private boolean hasNewTrackInfo(final String uri) {

		//Check the async shoutcast task.
		String html = lastBadHtml;
		return (uri != null && !uri.equals(html));
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the action kinds sent by setRingtoneWithPermission; a grant sets the
	 * sound for the waiting track, a denial sets nothing. The pending pair is cleared afterwards
	 * for every code, including codes the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}

	/**
	 * Back from a stopped state, an expandable playlist is refreshed: an EXPANDED status asks for
	 * a new expansion and a SAVED status reloads the saved file with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
      AdManager.resume();

      PlaylistStatus status = Radio132131_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) { //If the stateful playlist was saved, try to load it.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		//Set our state.
		paused = true;

		//Return non configuration values, if any.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live scroll view
	 * only while the info dialog shows, so TrackInfoScrollY is saved only then.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reading the offset here, rather than relying on scrollY, keeps where the user actually
		// scrolled.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds the player with BIND_AUTO_CREATE so the service is
	 * created if needed, and registers the three local receivers. Each receiver is created only
	 * when its field is null, matching the nulling in onStop, and updatePlaybackUi does nothing
	 * until the service connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//Get the latest player type preference.
		playerType = PodcastPreferences.getPlayerType(this);

		//Bind to the services.
		if (!playerBound && !playerBindRequested) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// twice.
			playerBindRequested = true;
			Intent audioIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		//Register listener for player actions.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		//Register listener for ringtone actions.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		//Register listener for playlist actions.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		//Set the initial UI state.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters receivers and drops cached view
	 * references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids overwriting its own save or
		// expansion.
		if (playlistIsExpandable && !Radio132131_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind was only requested as well as when it connected.
		if (playerBound || playerBindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next updatePlaybackUi write the title from the service
		// again; blinking and the progress ticks stop, and the time view is left visible.
		trackTitleView = null;
		seekBar = null;
		// Blinking and progress updates stop while the screen is away; the next start resumes them.
		blinkRunner.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressRunner);
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int titleTextColor) {
		// -1 means no swatch background, so only the control colors change.
		if (bgColor != -1) {
			controlsBackgroundColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() { //Override to set the content view layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved file, passing the file name and the
	 * maximum age. The answer is handled as PLAYLIST_LOADED, which adopts the list, or
	 * PLAYLIST_NOT_LOADED, which falls back to expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {

    Intent intent = new Intent("com.fenvetor.virginia.Radio132131.PlaylistManager.action.LOAD", null, this, Radio132131_PlaylistManager.class);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", this.playlistFileName);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

	/**
	 * Hands the manager a playlist built without tracks, carrying folder, source, modes and id,
	 * plus the resource arrays to fill it from, and asks it to save after expanding. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {

    Intent intent = new Intent("com.fenvetor.virginia.Radio132131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132131_PlaylistManager.class);

    Playlist.PlaylistBuilder pemBuilder = new Playlist.PlaylistBuilder(this);
    pemBuilder.folder = playlistId;
    pemBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    pemBuilder.shuffleMode = getPlaylistMode();
    pemBuilder.repeatMode = Playlist.RepeatMode.OFF;
    pemBuilder.id = getClass().getName();
    Radio132131_PlaylistManager.setCurrentPlaylist(pemBuilder.build());

    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", playlistTrackFilesId);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", playlistTrackTitlesId);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", playlistTrackDescriptionsId);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistTrackTypesId);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", playlistFileName);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved in onPause. With both playlist and service ready it runs any pending
	 * auto-play under the same rules as onServiceConnected, so whichever of the two arrives second
	 * triggers it.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132131);
			recyclerView.setAdapter(audioListAdapter);
		}
		else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		//Restore list position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// A missing saved row gives 0, the top of the list.
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a service the requests stay pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			boolean isSameList;
			if (autoPlayTrack >= 0) { //Handle a request to auto play a particular track ASAP.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				isSameList = playlist.isSameAs(audioServicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else { //If a request to auto play is pending, handle it ASAP.
				if (!autoPlayPending) {
					return;
				}

				Playlist audioServicePlaylist = audioService.getPlaylist();
				isSameList = playlist.isSameAs(audioServicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Separate file for shuffle and repeat modes, apart from the activity's own preferences
	 * holding the list position and player state.
	 */
	private SharedPreferences getPreferences4() {

		return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);

	}

	/**
	 * A saved preference wins; without one the current playlist's mode, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		String savedMode = getPreferences4().getString("PLAYLIST_MODE", null);
		// A stored name must be a ShuffleMode constant, as setPlaylistMode writes it, or valueOf
		// throws.
		Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (order == null) {

			if (playlist != null) {
				return (playlist.shuffleMode);
			}
			if (audioService != null) {
				return (audioService.getShuffleMode());
			}

			order = Playlist.ShuffleMode.SEQUENTIAL;

		}

		return (order);

	}

	/**
	 * Stores the list position always, and the playback state and current index only with a
	 * playlist.
	 */
	private void savePlaylistState() {

    //Save the track scroll position.
    if (layoutManager != null) {
      // -1, meaning no fully visible row, is stored as 0.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values exist before a following onCreate reads
          // them.
          editor.commit();
        }
      }
    }

  }

	/**
	 * True whenever the service holds a playlist that isSameAs ours, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {

		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

	}

	private boolean canWriteSettings() {

		boolean retVal;

		// Before Android M writing system settings needs no runtime grant, so it is treated as
		// held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			retVal = Settings.System.canWrite(this);
		}
		else {
			retVal = true;
		}

		return (retVal);

	}

	/**
	 * Callers tell the buttons apart by the which argument, checking BUTTON_POSITIVE; dismissing
	 * without a button calls cancelListener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, okListener);
		alertBuilder.setNegativeButton(android.R.string.cancel, okListener);
		alertBuilder.setOnCancelListener(cancelListener);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private boolean isPhoneCapable() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// No telephony service counts as capable; only a reported phone type of NONE blocks
		// ringtones.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

	}

	private void savePlaylist() {

		Intent savePlaylistIntent = new Intent("com.fenvetor.virginia.Radio132131.PlaylistManager.action.SAVE", null, this, Radio132131_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", playlistFileName);
		// The playlist reaches the manager through its static current-playlist slot, not the
		// intent, so the slot must be set before the service runs.
		Radio132131_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(savePlaylistIntent);

	}

	/**
	 * Accepts only the three RingtoneManager types and throws for any other value; callers pass
	 * only those.
	 */
	private String getRingtoneTypeName(final int type) {

		String typeName = "";

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE: {

				typeName = getString(R.string.ringtone);

				break;

			}

			case RingtoneManager.TYPE_NOTIFICATION: {

				typeName = getString(R.string.notification_sound);

				break;

			}

			case RingtoneManager.TYPE_ALARM: {

				typeName = getString(R.string.alarm_sound);

				break;

			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return (typeName);

	}

	/**
	 * Changes the controls only while the service holds this playlist. With a track it shows the
	 * position, 0:00 when the service reports -1, and schedules progressRunner every second while
	 * playing.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}

		// Another playlist playing leaves the controls as they are.
		if (isPlayingThisPlaylist()) { //If we're playing this playlist, display appropriate information.
			if (audioService.hasTrack()) { //If the audio service has a current item.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int time = audioService.getPosition();
				String timeText;
				if (time != -1) {
					timeText = TimeFormatter.format(time);
				}
				else {
					timeText = "0:00";
				}
				setTimeText(timeText);

				//Keep updating the elapsed time while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a single pending tick, so repeated calls do not start
					// parallel timers.
					timeCurrentView.removeCallbacks(progressRunner);
					timeCurrentView.postDelayed(progressRunner, 1000);
				}
			} else { //The audio service does not have a current item.
				setTimeText("0:00");
			}

			//Update the UI.
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {

		//NOTE: Hide/show (as opposed to enable/disable) allows for different, customizable states per button.
		boolean playing = ((isPlaying && isPlayingThisPlaylist()));
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);

			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Updates the time, and the seek bar when present, then posts itself again after 1000 ms while
	 * the service plays; once playback stops it is not posted again.
	 */
	private Runnable progressRunner = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					String timeText;
					if (time != -1) {
						timeText = TimeFormatter.format(time);
						seekBar.setProgress(time);
					}
					else {
						seekBar.setProgress(time);
						timeText = "0:00";
					}
					setTimeText(timeText);

					// The tick is posted on the seek bar here but on the time view below; onStop
					// removes callbacks from the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
				else {
					int time = audioService.getPosition();
					String timeText;
					if (time != -1) {
						timeText = TimeFormatter.format(time);
					}
					else {
						timeText = "0:00";
					}
					setTimeText(timeText);

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}

	};

	/**
	 * -1 means take the text color from the toolbar theme; any other value is used directly. The
	 * control color tints the play, pause and stop icons and colors the title and time text, and
	 * toolbarColor becomes the theme's tint of it.
	 */
	private void applyToolbarTheme(int titleTextColor) {

    if (titleTextColor == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        controlColor = titleTextColor;
      }
    }
    else {
      controlColor = titleTextColor;
    }

    // toolbarColor falls back to the control color when the theme lookup returns 0.
    toolbarColor = controlColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), controlColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }

    view = (ImageView) findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

  }

	/**
	 * With the refresh item present the spinner is attached now and refreshSpinning stays false;
	 * otherwise refreshSpinning is set so onCreateOptionsMenu starts the spinner once the item
	 * exists.
	 */
	private void startRefreshAnimation() {

		boolean retVal = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			retVal = false;
		}

		refreshSpinning = retVal;

	}

	/**
	 * Also clears the pending spin, so a menu created later shows the plain refresh icon.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshSpinning = false;

	}

	/**
	 * The view is looked up lazily because the controls come from an inflated stub.
	 */
	private void setTimeText(final String text) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) (findViewById(R.id.time_current));
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}

	}

	/**
	 * statusText changes even when the view is missing, so the text still reaches the saved state.
	 */
	private void setTrackTitle(final String title) {

		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) (findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}

	}

	/**
	 * Applies the mode to the service and to this playlist and stores its name under REPEAT_MODE;
	 * a null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		SharedPreferences preferences = getPreferences4();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Sets the mode on both the local and the service playlist; the stored name is what
	 * getPlaylistMode reads first next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode order, final String message) {

		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = order;
		}

		SharedPreferences prefs = getPreferences4();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Creates the toast once and only replaces its text afterwards.
	 */
	private void showToast(final String message) {

		if (message != null && message.length() > 0) {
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
	 * Selects the track, gives this playlist to the service and sends the play action with that
	 * index. Nothing is sent without an adapter item at that position or without a service
	 * reference.
	 */
	private void playTrack(final int track) {

		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// The adapter must hold the same playlist, since the item is read from it by position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(track) : null);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", track);
				this.startService(audioIntent);

				// Cleared so the next updatePlaybackUi writes the new track's title.
				trackTitleView = null;

				// If the connection is gone, the same intent is used to bind again and
				// onServiceConnected refreshes the controls; otherwise they are refreshed now.
				if (!playerBound) {
					playerBindRequested = true;
					bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					//Prepare the music controls.
					updatePlaybackUi();
				}
			}
		}

	}

	/**
	 * Example: "Radio" plus "_event", lowercased, gives "radio_event".
	 */
	private static String getEventName() {
		String className = "Radio" + "_event";
		return className.toLowerCase();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the saved shuffle mode, sync it with the service and refresh
	 * the adapter; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to
	 * expansion, and only an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//Check for and set the currently playing, selected track if necessary.
				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				//Set the loaded playlist.
				final Playlist thisPlaylist = Radio132131_PlaylistManager.getCurrentPlaylist();
				// isSamePlaylist was computed before the playlist field is replaced, so it
				// compares the service list with the old local one; a service with no list counts
				// as the same.
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// A paused session of this playlist restarts the blinking time.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A saved playlist that cannot be loaded is rebuilt from the resources instead.
				expandPlaylist(); //If we can't load the stateful playlist, expand it directly.

			} else if ("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//Check for and set the currently playing, selected track if necessary.
				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				//Set the loaded playlist.
				final Playlist thisPlaylist = Radio132131_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// STATUS must be a PlaylistStatus name, or valueOf throws.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}

	}

  /**
   * Applies the player service's broadcasts to the controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			//Check whether we're playing back.
			if (!isPlayingThisPlaylist()) {
				// Every broadcast is ignored while the service holds another playlist, so its
				// state never changes these controls.
				return;
			}

			if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
				intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

					// STATE must be a PlaybackState name; valueOf fails on null or an unknown
					// name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					// Preparing shows the pause button before audio starts and resets time and
					// seek bar to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					
					// Stopped also blanks the title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Example: title "Song" becomes empty, while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}
	
					// Paused starts blinking the elapsed time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					}
	
					default: {
	
						break;
					}
	
				}
	
				//Notify the adapter that the contents of the track list have changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so they reflect the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra gives position 0, shown as the start time.
					int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//Update the metadata.
				String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
				// While stopped, a new non-empty text becomes an empty title when the current
				// title is real text, matching the Stopped branch; an empty or missing text shows
				// no_track.
				if (text != null && text.length() != 0) {
					//Handle stopping issue.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}

					setTrackTitle(text);
				} else {
					text = getString(R.string.no_track);
					setTrackTitle(text);
				}
			}
			else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}

		}

	}
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {

			}

		}

	}

	/**
	 * Represents an asynchronous task that synchronizes the cache states of the playlist's tracks.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Activity whose playlist and services the task reads in the background; it must be set
		 * before execute.
		 */
		Radio132131 radio;

		/**
		 * Walks the playlist and reconciles each cached entry with its file: a flagged entry loses
		 * the flag when its file is gone or caching is off, and a DOWNLOADED entry gets the flag
		 * when the file exists and is reset to NONE otherwise. With a service it also starts
		 * queued downloads, marks stale PLAYING or STREAMING entries STOPPED and records the
		 * current track's live state. It returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(final Void... params) {
			boolean changed = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean shouldCache = CacheSettings.isCacheEnabled();
				boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					boolean isPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, an empty item is compared, so no row
					// counts as current.
					final AudioItem audioItem = (isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty());

					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked per item so the cancel in onStop ends the walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(audioItem);

							if (radio.audioCacheService.isInCache(uri)) {
								CacheItem ci = radio.audioCacheService.getCacheItem(uri);
								if (ci.pinned) {
									// A missing file counts the same as caching being turned off.
									boolean fileExists = (shouldCache && radio.cachedFileExists(ci.fileName));
									if (!fileExists) {
										radio.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (shouldCache && radio.cachedFileExists(ci.fileName));
									if (fileExists) {
										radio.audioCacheService.setFlag(uri, true);
									} else {
										radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// Queued entries start downloading only when auto-download is on
								// and the track is downloadable and not a live stream.
								if (shouldDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.startDownload(item.uri);
									}
								} //Tracks that are no longer current can't still be playing.
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Example: an entry left STREAMING for a track that is no
									// longer current becomes STOPPED.
									boolean isDeadState = (!isPlaying || !isCurrent);
									if (isDeadState) {
										radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							//Make sure the current track update has been retained.
							if (isPlaying && isCurrent) {
								// Playing gives STREAMING or PLAYING by the service's streaming
								// flag, paused gives PAUSED; any other state leaves the entry as
								// it is.
								CacheItem.CacheState newState = CacheItem.CacheState.NONE;
								boolean shouldChange = false;
								if (radio.audioService.isPlaying()) {
									newState = (radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									shouldChange = true;
								} else if (radio.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
									shouldChange = true;
								}
								if (shouldChange) {
									radio.audioCacheService.setState(uri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run.
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.isInCache(uri)) {
								CacheItem ci = radio.audioCacheService.getCacheItem(uri);
								if (ci.pinned) {
									boolean fileExists = (shouldCache && radio.cachedFileExists(ci.fileName));
									if (!fileExists) {
										radio.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (shouldCache && radio.cachedFileExists(ci.fileName));
										if (fileExists) {
											radio.audioCacheService.setFlag(uri, true);
										} else {
											radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (radio.playlist != null) {
					AudioCacheService cache = radio.audioCacheService;
				}
			}

			return (Boolean)changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The Boolean result is unboxed in the check below.
		 */
		@SuppressWarnings("boxing")
		@Override
		protected final void onPostExecute(final Boolean result) {
			// A cancelled task skips the redraw.
			if (isCancelled()) {
				return;
			}

			// The list is redrawn only when the walk changed some entry.
			if (result && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
