/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either builds the playlist straight from four resource
 * arrays or asks Radio132103_PlaylistManager to load it from a JSON file. The result comes back as
 * a local broadcast to PlaylistManagerReceiver, which passes it to the list adapter and, through
 * syncServicePlaylist, to the service. onStart binds the service and registers three local
 * broadcast receivers, and onStop undoes both. AudioServiceReceiver updates the title, time label,
 * seek bar and buttons, but only while the service plays this activity's playlist. The per-track
 * context menu opens track info dialogs, sets ringtones after permission checks, shares text and
 * manages cached downloads.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Through these the list rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio132103 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. It is then passed to
	 * AppInfo.getAppName when a share has no track text.
	 */
	int themeIndex = -1;
	/**
	 * Holds the text last given to setTrackTitle, even when no title view exists. It is saved and
	 * restored as "StatusText" and compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	/**
	 * Replaced when the playlist manager delivers a loaded or expanded list. onServiceConnected
	 * also swaps in the service's own instance when the two are the same playlist, so both then
	 * share one current index and state.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheStatusHolder;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * While a permission dialog or the system settings screen is open, this holds the request type
	 * (1 to 3) and pendingRingtoneType holds the track index. -1 in either means nothing is
	 * pending, and every outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A single Toast is reused by showToast, so each new message replaces the text of the current
	 * one instead of queueing another toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default colour is white with 0xdf alpha. applyToolbarColors overwrites both values from the
	 * theme or the toolbar swatch.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
	 * bindService is called. Together they stop onStart and playTrack from binding twice, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The context menu adds only the entries whose flag is true, and onContextItemSelected checks
	 * the same flags again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when that item was
	 * removed. showRefreshProgress remembers a spinner request made before the menu exists.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean showRefreshProgress;
	private boolean needRefreshAction;

	/**
	 * Track info dialog state. showingTrackInfo is true while the dialog is up. pendingTrackItem
	 * is the item whose details are being fetched, and trackInfoTask is the fetch in flight so it
	 * can be cancelled. All three survive recreation through onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares URIs against this value, and it is saved under "LastBad7Html". Being
	 * volatile, a write from one thread is visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Flipped on each BlinkTimer tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so work posted here runs on the UI thread.
	 * showTrackInfo and onPrepareDialog rely on that.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the track arrays need expanding by the playlist manager. It is saved as
	 * "PlaylistIsExpandable" and governs refresh handling in onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification, and cleared once
	 * auto-play has been considered.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private int displayRotation = -1;

	/**
	 * View references are looked up lazily with findViewById. onStop nulls trackTitleView and
	 * seekBar, and playTrack nulls trackTitleView, so the next update finds the views again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
	 * state. -1 means none, and it is consumed at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Text shown in the track info dialog. It is filled by showTrackInfo and by the track info
	 * helper classes, and saved in the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Receives the audio service's local broadcasts, registered in onStart and unregistered in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored while the service is playing some other playlist, or
			// while no service or playlist exists yet.
			if (!isPlaybackActive())
				return;
			if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
				final int playerType = intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for any other string.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the service's now-playing text and the pause button, and resets
				// the position to 0 and "0:00".
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					// Stopping the blink can leave the label in its invisible phase, so it is
					// forced visible straight after.
					if (blinkTask != null) {
						if (timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so a stop that arrives after a restart looks the view
					// up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						if (timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// The title is blanked only when it shows something other than the no_track
					// text, so a "no track" message stays on screen.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlaybackUi refreshes the position and restarts the once-a-second
					// progress updater.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTask != null) {
						if (timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the time label blinks until a later Preparing, Stopped or
					// Playing broadcast stops it.
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				}
				// Every state change redraws all rows, so the row markers follow the new state.
				// recyclerView is assumed to be set, which onCreate does.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0. The same value drives both the seek bar and the
					// label text from TimeFormatter.format.
					final int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text becomes the no_track string. Otherwise, when the service
				// is stopped and the title currently shows something other than no_track, the
				// title is set to "". For example, a stopped player that still shows "Song A" gets
				// a blank title rather than new text.
				String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action))
				;
			else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				final String text = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Always returns "radio_event": the fixed word is already lower case apart from its first
	 * letter, so lower-casing gives "radio".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Returns the saved PLAYLIST_MODE, else the current list's or service's mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// Only setPlaylistMode writes this key here, and it stores mode.name(). A stored string
		// that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preference file, unlike the activity-private file from getPreferences that holds
		// the list position. setPlaylistMode and setRepeatMode store their modes here.
		return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on the first call with the radio row layout; later calls only give the
	 * existing adapter the current playlist. It then scrolls to the saved row and runs any pending
	 * auto-play once. A null recyclerView makes the whole method do nothing.
	 */
	private void updateListAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132103));
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by saveListState. With nothing saved the default 0 scrolls to
			// the top.
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
        if (playlist != null && audioService != null) {
			// An explicit track from the launch intent wins over plain auto-play. Playback starts
			// only if the service is stopped or is paused on a different playlist, so a
			// running session is not interrupted. Both flags are cleared either way, so auto-play
			// fires at most once.
			if (autoPlayTrack >= 0) {
				// Example: the service is paused on another activity's playlist and autoPlayTrack
				// is 2, so track 2 starts here. If the service is already playing anything,
				// nothing starts, but the flags are still cleared.
				final Playlist audioPlaylist = audioService.getPlaylist();
				final boolean matchingPlaylist = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				final Playlist audioPlaylist = audioService.getPlaylist();
				final boolean matchingPlaylist = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
					playTrack(0);
				autoPlayOnStart = false;
			}
        }
	}

	/**
	 * Records the first fully visible row plus the playlist's playback state name and current
	 * index. It runs on every pause and before a manual refresh, so updateListAdapter can later
	 * scroll back to the same row.
	 */
	private void saveListState() {
		if (layoutManager == null)
			return;
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1) comes back when no row is fully visible, for example in an empty list,
		// and is stored as 0 instead.
		if (firstVisibleItem == RecyclerView.NO_POSITION)
			firstVisibleItem = 0;
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", firstVisibleItem);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before the activity goes further
		// into pausing.
		editor.commit();
	}

	/**
	 * Builds a playlist descriptor with the folder, modes and the class name as id, and hands it
	 * to the manager through its static slot. It then starts the EXPAND action with the four track
	 * resource array ids and asks for a save afterwards. The result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner is shown until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenvetor.virginia.Radio132103.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio132103_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio132103/radio_playlist_516165_504518_132103";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The static slot must be filled before startService, because the manager's work starts
		// from that intent.
		Radio132103_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132103_track_files);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132103_track_titles);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132103_track_descriptions);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132103_track_types);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132103_playlist.json");
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
	}

	/**
	 * The playlist is passed through the manager's static slot rather than the intent; only the
	 * file name travels as an extra.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.fenvetor.virginia.Radio132103.PlaylistManager.action.SAVE", null,
				this, Radio132103_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132103_playlist.json");
		Radio132103_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the JSON playlist file and passes maxAgeMillisecs on as the
	 * MAX_AGE_MILLISECS extra. PLAYLIST_LOADED hands the list to PlaylistManagerReceiver, while
	 * PLAYLIST_NOT_LOADED makes it start expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		final Intent intent = new Intent("com.fenvetor.virginia.Radio132103.PlaylistManager.action.LOAD", null,
				this, Radio132103_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132103_playlist.json");
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then persists it so getDefaultPlaylistMode returns it. A null or empty toastText
	 * shows no toast, which is how the menu items call it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sends the mode to the service, sets it on the local playlist and stores it under
	 * "REPEAT_MODE". A toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Plays the track at the specified index by starting the AudioService.
	 * @param index the track index
	 */
	private void playTrack(final int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is checked through the adapter. When it returns null the method stops without
		// starting playback, but the playlist's current index has already moved.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null? adapter.getItem(index) : null;
		if (audioItem == null)
			return;
		// Nothing plays until the service has connected. Callers that run before
		// onServiceConnected get no playback, and the auto-play flags are handled again on
		// connect.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the view reference makes updatePlaybackUi take the now-playing text from the
			// service again.
			trackTitleView = null;
			// If the service is not bound yet, the connection callback updates the UI; otherwise
			// it is updated at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls, resumes blinking if the service is
	 * paused on this playlist, reconciles the two playlists and then performs any pending
	 * auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlaybackActive()) {
					final AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				// Get the playlist that the AudioService has loaded.
				final Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the local playlist without
				// starting playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// We have a local playlist that the AudioService hasn't loaded yet. Load it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioPlaylist)) {
					// Use the copy of the playlist that the AudioService has loaded.
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}
				// Auto-play is allowed when the service is stopped, or paused on a different
				// playlist. Examples: stopped gives true, paused on this list gives false, playing
				// anything gives false.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * On connect it keeps the cache service, calls switchCache with the shared cache file name and
	 * then loadIfNotMissing with this activity's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio132103_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusHolder = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Each tick alternates the time label's visibility. It is started when the service is paused
	 * on this playlist, and every stop is paired with a call that makes the label visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position once and posts itself again after 1000 ms while the service is
	 * playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00". The
	 * repost goes to the seek bar when present, otherwise to the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Background pass that brings the cache entries of the playlist's tracks in line with the
	 * cache settings and the service's current track. It returns a Boolean that is true when any
	 * entry changed, and onPostExecute then redraws the list. It reads everything through the
	 * activity field.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made during the pass takes
				// effect on the next run.
				final boolean keeping = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() is used as the
					// comparison item for the current track.
					final boolean sameAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = sameAudioPlaylist?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						// Cancellation is checked once per track, so a cancel from onStop ends the
						// loop before the next item.
						if (isCancelled())
							break;
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						final String uri = audioItem.uri;
						final boolean current = audioItem.matches(currentAudioItem);
						if (activity.audioCacheService.isInCache(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								// Clear the keep flag unless keeping is enabled and the kept file exists.
								boolean keepIt = false;
								if (keeping) {
									if (activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										final File trackFile = new File(filePath);
										if (trackFile.exists())
											keepIt = true;
									}
								}
								if (!keepIt) {
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item whose file still exists is flagged keep,
									// otherwise its cache state is cleared.
									boolean dontDeleteIt = false;
									if (keeping) {
										if (activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											final File trackFile = new File(filePath);
											if (trackFile.exists())
												dontDeleteIt = true;
										}
									}
									if (dontDeleteIt) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// Auto download is enabled and this cache item is queued. Start a
								// download.
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.startDownload(audioItem.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// The cache item is marked playing, but it isn't the service's
								// current track, so stop it.
								if (!sameAudioPlaylist || !current) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item on this playlist gets its live state:
						// STREAMING or PLAYING while playing, PAUSED while paused. Any other state
						// leaves the entry unchanged.
						if (sameAudioPlaylist && current) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service there is no current track to compare, so only the keep
					// flags and DOWNLOADED entries are reconciled and play states are left alone.
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled())
							break;
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						final String uri = audioItem.uri;
						if (activity.audioCacheService.isInCache(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								// Clear the keep flag unless keeping is enabled and the kept file exists.
								boolean keepIt = false;
								if (keeping) {
									if (activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										final File trackFile = new File(filePath);
										if (trackFile.exists())
											keepIt = true;
									}
								}
								if (!keepIt) {
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}

							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item whose file still exists is flagged keep,
									// otherwise its cache state is cleared.
									boolean dontDeleteIt = false;
									if (keeping) {
										if (activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											final File trackFile = new File(filePath);
											if (trackFile.exists())
												dontDeleteIt = true;
										}
									}
									if (dontDeleteIt) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			// The flag is boxed because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, or a pass with no changes, leaves the list as it is.
			final Boolean cacheDelta = (Boolean)result;
			if (!isCancelled() && cacheDelta) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		Radio132103 activity;
	}

	/**
	 * onStop cancels and clears this task.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * On API 23 and later the user must grant WRITE_SETTINGS through system settings; earlier
	 * versions return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this))
				return true;
			return false;
		}
		return true;
	}

	// Returns true if there is no TelephonyManager or the device has a phone type.
	private boolean isPhoneDevice() {
		final TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telMan == null)
			return true;
		// Devices whose telephony reports PHONE_TYPE_NONE, such as Wi-Fi-only tablets, return
		// false. The ringtone menu entry is then hidden and startSetRingtone refuses the ringtone
		// type.
		if (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	/**
	 * type is one of the PERMISSION_SET_* codes (1 to 3) and trackIndex is the playlist position.
	 * With storage permission already granted it starts at once and clears the pending values.
	 * Otherwise it shows a rationale dialog or asks the system directly, using type as the request
	 * code, and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		pendingRingtoneType = trackIndex;
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// The codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
			// 3 to TYPE_ALARM. Any other value starts nothing but still clears the pending values.
			switch (type) {
			case PERMISSION_SET_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM_SOUND:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
			return;
		}
		final boolean displayRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (displayRationale) {
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored code equals type, so onRequestPermissionsResult finds
								// the matching case.
								ActivityCompat.requestPermissions(Radio132103.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								return;
							case Dialog.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								return;
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								return;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
			);
		}
		else {
			final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// No rationale is needed, so the system permission prompt appears directly.
			ActivityCompat.requestPermissions(this, permissions, type);
		}
	}

	/**
	 * Stores the pending type and index, then asks before opening the system screen that lets this
	 * package change settings. The return lands in onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS, which resumes with the stored values.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvetor.virginia"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							return;
						case Dialog.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							return;
						default:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		// Cancelling with back or a touch outside goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, permission granted and both values pending means the ringtone
		// flow continues with the storage permission step. Without the permission, the pending
		// values are dropped. Other request codes go straight to the base class.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1
							&& pendingRingtoneType != -1) {
						setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
					}
				}
				else {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its label text for the error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks run in this order, each ending with a toast: external storage mounted, a playlist
	 * exists, the index is valid, the item is not a live stream, and a ringtone is only set on a
	 * phone device. Notification and alarm sounds are allowed without telephony. The work is then
	 * handed to SetRingtoneService with the item, the folder and the type.
	 */
	private void startSetRingtone(final int index, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem audioItem = playlist != null && playlist.isValidIndex(index)?
				playlist.getItem(index) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * statusText is updated even when the view is missing, so the value can still be saved and
	 * restored.
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	private void setTimeText(final String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is read from the service only
	 * when its view reference was cleared. A position of -1 shows "0:00", and the pending progress
	 * updater is removed before it is posted again so only one chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaybackActive()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else
					setTimeText("0:00");
				// Without a track the label reads "0:00", but the buttons still follow the
				// service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this playlist. For example, playing=true while the service plays another list
	 * still shows play.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False whenever the service or the playlist is null, even if audio is playing.
	 */
	private boolean isPlaybackActive() {
		if (audioService != null && playlist != null) {
			final boolean playback_active = playlist.isSameAs(audioService.getPlaylist());
			return playback_active;
		}
		return false;
	}

	// Hands the new playlist to the AudioService, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		final Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			Playlist.prepare();
			// At the call sites the field playlist already refers to newPlaylist. When the
			// service's list is not equal to it but is the same playlist, the current track is
			// carried over. Otherwise, if it is a different playlist, the method returns without
			// handing anything to the service.
			if (!audioPlaylist.isEqualTo(playlist)) {
				if (!audioPlaylist.isSameAs(newPlaylist))
					return;
				// The service's index is kept when it still points at the service's current item.
				// If not, the item is looked up in the new list, first by item and then by URI.
				// Example: the current track moved from position 3 to position 5 after a reload,
				// so indexOf finds 5.
				int serviceIndex = audioPlaylist.getCurrentIndex();
				if (serviceIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(serviceIndex),
						audioService.getCurrentItem())) {
					final AudioItem audioServiceItem = audioService.getCurrentItem();
					if (audioServiceItem != null) {
						serviceIndex = newPlaylist.indexOf(audioServiceItem);
						if (serviceIndex == -1)
							serviceIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
					}
					else
						serviceIndex = -1;
				}
				if (newPlaylist.isValidIndex(serviceIndex))
					newPlaylist.setCurrentIndex(serviceIndex);
			}
			// The new list takes the service's playback state, so list markers stay right after
			// the swap.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Posts the work to the main-thread handler, so callers on any thread can use it. It closes
	 * the status progress dialog, builds the title and stream details, and shows the track info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		final Runnable showTask = new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_STATUS);
				final String NEWLINE = System.getProperty("line.separator");
				String shoutcast = "";
				// Example with stream details: title "Station" and song "Tune" give "Station", a
				// blank line, then "Tune". An empty song title keeps just "Station". A nonzero
				// status reads as online.
				if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
					trackInfoTitle = item.title;
				else {
					if (shoutcastInfo.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + NEWLINE;
						trackInfoTitle += NEWLINE + shoutcastInfo.getSongTitle();
					}
					else
						trackInfoTitle = item.title;
					shoutcast = getString(shoutcastInfo.status != 0? R.string.metadata_status_online
							: R.string.metadata_status_offline) + NEWLINE;
					shoutcast += getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NEWLINE;
					shoutcast += getString(R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners) + NEWLINE;
					shoutcast += getString(R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners) + NEWLINE;
					shoutcast += getString(R.string.metadata_bitrate,
							shoutcastInfo.bitrate);
				}
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are blanked, so onPrepareDialog hides their sections for
				// this dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(item.uri);
			}
		};
		if (handler != null)
			handler.post(showTask);
	}

	private boolean isNewBadHtml(final String newHtml) {
		// With lastBadHtml still null, any non-null URI counts as new. A null URI never does.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Called by the track info helpers: the lookup is over, so nothing is left pending.
	 */
	void clearTrackInfoLoading() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called by the track info helpers: a new track info dialog opens at the top.
	 */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info helpers before the dialog opens; dialog 2 needs nothing more.
	 */
	void prepareTrackInfoDialog() {
	}

	private void applyToolbarColors(final int finalColor) {
		// -1 means no swatch colour was supplied, so the icon colour comes from the toolbar
		// theme's text colour. If the theme has none, the previous value stays.
		if (finalColor == -1) {
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			toolbarIconColor = finalColor;
		toolbarTintColor = toolbarIconColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			// The tint is derived from the themed context and the icon colour. Only the icon
			// colour is applied to the views below.
			toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		final TextView textView1 = (TextView)findViewById(R.id.track_title);
		if (textView1 != null)
			textView1.setTextColor(toolbarIconColor);
		final TextView textView2 = (TextView)findViewById(R.id.time_current);
		if (textView2 != null)
			textView2.setTextColor(toolbarIconColor);
		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Swaps the refresh icon for an indeterminate progress view. If the menu does not exist yet,
	 * it only records the request; onCreateOptionsMenu then calls it again.
	 */
	private void updateRefreshMenuItem() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		else {
			showRefreshProgress = true;
			return;
		}
		showRefreshProgress = false;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		showRefreshProgress = false;
	}

	/**
	 * The order matters here. The controls stub must be inflated before the buttons are looked up.
	 * The saved state must be restored before the playlist is requested, because it decides the
	 * load's maximum age.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio132103_activity_title);
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The radio controls layout replaces the stub. NO_ID keeps the id that the inflated
			// layout sets on its own root.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// The layout must contain this view, because later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
			themeIndex = AppInfo.getAppNameResId(this);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A non-null saved pendingTrackItem means a fetch was in flight, so it also counts as
			// restoring track info.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		final Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Both auto-play requests apply only to a fresh creation, so recreating after rotation
			// does not start playback again. Launches from the notification never auto-play the
			// first track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is idle, an expandable playlist is loaded from its saved JSON file,
		// and a plain one is built at once from the four resource arrays.
		if (!Radio132103_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio132103_track_types,
					R.array.Radio132103_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Example: a fresh start passes 86,400,000 ms (24 hours). A restart that shows or
				// restores track info passes 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AUTOMATIC_REFRESH_MILLISECS : 0L);
			}
			else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio132103/radio_playlist_516165_504518_132103";
				final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio132103_track_files, R.array.Radio132103_track_titles,
						R.array.Radio132103_track_descriptions, R.array.Radio132103_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateListAdapter();
			}
		}
		else {
			// The manager is already busy and its broadcast will deliver the list. Only a fresh
			// creation recomputes the expandable flags, and an ongoing expansion shows the
			// spinner.
			if (savedInstanceState == null)
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio132103_track_types, R.array.Radio132103_track_files);
			if (Radio132103_PlaylistManager.isExpanding(this))
				updateRefreshMenuItem();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources standardResources = getResources();
		return standardResources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int titleTextColor) {
		// -1 means the swatch has no colour, so the controls keep their background. The title
		// colour is passed on as-is, and -1 there means the theme default.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132103_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// If the playlist manager has finished expanding or saving, pick up the playlist.
		if (playlistIsExpandable) {
			AdManager.resume();
			switch (Radio132103_PlaylistManager.readStatus(this)) {
			case EXPANDED:
				expandPlaylist();
				break;
			case SAVED:
				loadPlaylist(AUTOMATIC_REFRESH_MILLISECS);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the row position for updateListAdapter to restore.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set while a configuration change retains the instance, and onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is shown.
		// Otherwise no offset is written and a restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		final int id = view.getId();
		// Play hands the playlist to the service and sends the play action with the current index,
		// or 0 without a playlist. No service means nothing happens.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist. Otherwise the
			// local selection moves and the list is redrawn, and with no playlist an error toast
			// shows.
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored preference first, so it flips whatever mode was last
			// saved, not only the mode on the current list.
			if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int option = item.getItemId();
		boolean handled = true;
		// Items that set handled to false, such as the shuffle items, the repeat items without a
		// playlist and unknown ids, are also offered to the base class. Its result is returned.
		switch (option) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.refresh:
			// The list position is saved before refreshing, so updateListAdapter scrolls back to
			// it when the expanded list arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.share: {
			String text = "";
			// With a current track in the service, the share text is "listening to" plus the
			// now-playing text, then a shareable URI. Without one, it is built from the local
			// current item. An empty result becomes "listening to" plus the app name.
			if (audioService != null && audioService.hasTrack()) {
				final String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			}
			break;
			default:
				handled = false;
				break;
		}
		if (handled)
			return true;
		if (super.onOptionsItemSelected(item))
			return true;
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When kept, the share item always shows as an action with the share icon.
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				updateRefreshMenuItem();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and menu through its three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START action with PLAYER_TYPE 3 is only bound here, not started. The null checks
		// below pair with onStop's resets, so each receiver is registered once per start.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.fenvetor.virginia.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Shows the service state at once if the service is still referenced from an earlier
		// connection. Otherwise onServiceConnected updates the UI later.
		updatePlaybackUi();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the PERMISSION_SET_* type. A grant starts the matching ringtone type
		// for the stored track index, and a denial does nothing. The pending values are cleared on
		// every result.
		switch (requestCode) {
		case PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Handles the playlist manager's broadcasts for this activity's playlist, registered between
	 * onStart and onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced, so it compares the service with the
				// old list. It is true when the service has no playlist or holds the same one.
				final boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						(audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)));
				// Every loaded list is reset to repeat OFF and given the stored shuffle mode,
				// whatever the file held.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist loadedPlaylist = Radio132103_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					// Saving straight after loading writes the list back with these modes applied.
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// After a load, the blink resumes if the service is paused on this playlist.
					if (audioService != null) {
						if (isPlaybackActive()) {
							final AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}
				}
			}
			else if ("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handles an expanded list like a loaded one but skips the save. The spinner is
				// hidden even when no list arrived.
				final boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						(audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist loadedPlaylist = Radio132103_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if ("com.fenvetor.virginia.Radio132103.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant. Only an expansion error needs
				// the spinner hidden; other errors change nothing here.
				final String statusString = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on each stop, unless the manager is saving or expanding at
		// that moment.
		if (playlistIsExpandable &&
				!Radio132103_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding covers a bind that has not connected yet too, since serviceBinding is set as
		// soon as bindService is called.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so the next start looks them up again. Blinking stops with
		// the label forced visible, and any pending progress update is removed.
		trackTitleView = null;
		seekBar = null;
		// Blinking and progress updates stop while the screen is away; the next start resumes them.
		blinkTask.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running track info fetch is cancelled so it cannot call back into a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		ProgressDialog progressDialog;
		switch (id) {
		// The track info view is inflated once and kept in trackInfoView. onPrepareDialog fills it
		// and onSaveInstanceState reads its scroll position. Both OK and cancel clear
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
			final DialogInterface.OnClickListener infoClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			builder.setPositiveButton(android.R.string.ok, infoClickListener);
			final DialogInterface.OnCancelListener cancelInfoListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			builder.setOnCancelListener(cancelInfoListener);
			dialog = builder.create();
			return dialog;
		// Progress dialog shown while track details are fetched. Cancelling it cancels the fetch,
		// forgets the pending item and removes the dialog, but only when a task is running.
		case DIALOG_STATUS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_STATUS);
					}
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs before each showing, so a reused dialog always gets fresh text and a new fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
		case DIALOG_TRACK_INFO:
			final View artistHeading;
			final View artistLine;
			final TextView artistText;
			final View albumHeading;
			final View albumLine;
			final TextView albumText;
			final View yearHeading;
			final View yearLine;
			final TextView yearText;
			final View shoutcastHeading;
			final View shoutcastLine;
			final TextView shoutcastText;
			final View descriptionHeading;
			final View descriptionLine;
			final TextView descriptionText;
			// A track info dialog restored while the flag is false, or before its view exists, is
			// left as it was.
			if (!showingTrackInfo || trackInfoView == null)
				break;
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			artistLine = trackInfoView.findViewById(R.id.artist_line);
			artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// The same rule applies to artist, album, year, stream details and description: the
			// heading, divider and text are visible only when the text is non-empty, and gone
			// otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			albumHeading = trackInfoView.findViewById(R.id.album_heading);
			albumLine = trackInfoView.findViewById(R.id.album_line);
			albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			yearHeading = trackInfoView.findViewById(R.id.year_heading);
			yearLine = trackInfoView.findViewById(R.id.year_line);
			yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			descriptionLine = trackInfoView.findViewById(R.id.description_line);
			descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the content height is
						// known. It happens only when a description is shown.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
			break;
		case DIALOG_STATUS:
			// Starts the fetch that matches the item. A live stream uses StreamInfoTask when its
			// URI differs from lastBadHtml, and is otherwise shown at once without details. An
			// asset uses AssetInfoTask, and anything else uses RemoteInfoTask with the URI.
			final AudioItem audioItem = pendingTrackItem;
			// Nothing to fetch, so an error toast replaces the progress dialog. This is posted
			// because the dialog is still being prepared.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Radio132103ErrorRunnable(this));
				}
				break;
			}
			if (audioItem.type.isLiveStream()) {
				if (isNewBadHtml(audioItem.uri)) {
					pendingTrackItem = audioItem;
					final StreamInfoTask.DownloadListener streamListener = new Radio132103ResultListener(this, audioItem);
					final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(audioItem.uri);
				}
				else
					showTrackInfo(audioItem, ShoutcastInfo.empty());
				break;
			}
			pendingTrackItem = audioItem;
			final TrackInfoCallback infoListener = new Radio132103TrackInfoCallback(this, audioItem);
			// Assets are opened relative to the playlist folder when it is non-empty, for example
			// "<folder>/<uri>". An IOException drops the request and shows the item's own
			// title and description.
			if (audioItem.isAsset()) {
				final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
				trackInfoTask = assetInfoTask;

				try {
					String res = audioItem.uri;
					final String assetFolder = playlist != null ? playlist.folder
							: "Radio132103/radio_playlist_516165_504518_132103";
					if (assetFolder != null && !"".equals(assetFolder))
						res = assetFolder + "/" + res;
					final AssetFileDescriptor assetFd = getAssets().openFd(res);
					assetInfoTask.execute(assetFd);
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(new Radio132103TrackInfoRunnable(this, audioItem));
					}
				}
				break;
			}
			// Any non-asset, non-live item is fetched by URI; the callback then clears the pending
			// state and shows the dialog.
			final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
			trackInfoTask = remoteInfoTask;
			remoteInfoTask.execute(audioItem.uri);
			break;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the row position and its group id the action, which
	 * onContextItemSelected relies on. An invalid position builds no menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also requires telephony, matching the check in startSetRingtone.
		if (canSetRingtone && isPhoneDevice())
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (canSetNotificationSound)
			menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (canSetAlarmSound)
			menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position; -1 marks an entry not built by onCreateItemContextMenu.
		final int originalPosition = menuItem.getItemId();
		if (originalPosition == -1)
			return super.onContextItemSelected(menuItem);
		final int menuGroup = menuItem.getGroupId();
		switch (menuGroup) {
		// Setting pendingTrackItem before showDialog is required, because the status dialog's
		// prepare step reads it to start the fetch. Without a playlist or item the menu still
		// reports the selection as handled.
		case MENU_TRACK_INFO:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(originalPosition);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_STATUS);
				}
			}
			return true;
		case MENU_RINGTONE:
			// The WRITE_SETTINGS grant is checked first, then the storage permission inside
			// setRingtoneWithPermission.
			if (canSetRingtone) {
				if (canWriteSettings())
					setRingtoneWithPermission(PERMISSION_SET_RINGTONE, originalPosition);
				else
					requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, originalPosition);
				return true;
			}
			break;
		case MENU_NOTIFICATION_SOUND:
			if (canSetNotificationSound) {
				if (canWriteSettings())
					setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, originalPosition);
				else
					requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, originalPosition);
				return true;
			}
			break;
		case MENU_ALARM_SOUND:
			if (canSetAlarmSound) {
				if (canWriteSettings())
					setRingtoneWithPermission(PERMISSION_SET_ALARM_SOUND, originalPosition);
				else
					requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, originalPosition);
				return true;
			}
			break;
		case MENU_START_PLAYBACK:
		case MENU_PLAY:
			playTrack(originalPosition);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case MENU_PAUSE:
			// Pause and stop act only when this row is the service's current track on this same
			// playlist; otherwise the case breaks.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(originalPosition)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(originalPosition)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		case MENU_RESET:
			if (audioService == null || playlist == null)
				break;
			// For the service's current track the service is reset and the cached progress set to
			// 0. For any other track only the cached progress is reset, which needs a bound cache
			// service. The list redraws when something changed.
			boolean updateCache = playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(originalPosition);
			if (updateCache) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				audioService.reset();
				if (audioCacheService != null) {
					final String uri = playlist.getUri(originalPosition);
					audioCacheService.setProgress2(uri, 0);
				}
			}
			else if (audioCacheService != null) {
				final String uri = playlist.getUri(originalPosition);
				audioCacheService.setProgress2(uri, 0);
				updateCache = true;
			}
			if (updateCache) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
			break;
		case MENU_SHARE:
			if (canShare) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(originalPosition);
					if (audioItem != null) {
						String text = formatNowPlaying(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case MENU_DOWNLOAD:
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(originalPosition);
			// Only downloadable non-live items qualify. Without a bound cache service, the
			// download is requested by intent with AUTOPLAY false.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					final String uri = audioItem.uri;
					audioCacheService.startDownload(uri);
				}
				else {
					final String uri = audioItem.uri;
					final Intent audioServiceIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					audioServiceIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", uri);
					audioServiceIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
					startService(audioServiceIntent);
				}
				return true;
			}
			break;
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist == null)
				break;
			audioItem = playlist.getItem(originalPosition);
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// Two separate request codes keep the play and reload PendingIntents distinct. The
				// play intent carries the track index, playlist id, manager prefix and title, plus
				// a PendingIntent that reloads this playlist file, and runs after the download.
				final int requestCode = RequestCodes.next();
				final Playlist playlistCopy = playlist;
				final String title = audioItem.title;
				final Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", originalPosition);
				playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
				if (playlistCopy != null)
					playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", playlistCopy.id);
				playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
						Radio132103_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
				final Intent playlistLoadIntent = Radio132103_PlaylistManager.createLoadIntent(this,
						"Radio132103_playlist.json");
				final PendingIntent loadBroadcast = PendingIntent.getService(this,
						RequestCodes.next(), playlistLoadIntent, 0);
				playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", loadBroadcast);
				final PendingIntent autoPlayIntent = PendingIntent.getService(this,
						requestCode, playIntent, 0);
				// If the PendingIntent cannot be created, a toast explains and the selection still
				// counts as handled.
				if (autoPlayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
				if (audioCacheService != null) {
					final String uri = audioItem.uri;
					audioCacheService.downloadFile(uri, false, true, autoPlayIntent);
				}
				else {
					final String uri = audioItem.uri;
					final Intent audioServiceIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					audioServiceIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", uri);
					audioServiceIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
					audioServiceIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(audioServiceIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service; there is no intent fallback as there is for
			// download and delete.
			if (playlist == null || audioCacheService == null)
				break;
			audioItem = playlist.getItem(originalPosition);
			if (audioItem != null) {
				audioCacheService.cancelDownload(audioItem.uri);
				return true;
			}
			break;
		case MENU_DELETE:
			if (playlist == null)
				break;
			audioItem = playlist.getItem(originalPosition);
			if (audioItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteCached(audioItem.uri);
				}
				else {
					final String uri = audioItem.uri;
					final Intent audioServiceIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					audioServiceIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", uri);
					startService(audioServiceIntent);
				}
				return true;
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Cases that break also reach this line and report the selection as handled. Only the
		// default case and the -1 id defer to the base class.
		return true;
	}

	private void showToast(final String msg) {
		// Null or empty messages are dropped without a toast.
		if (msg == null || msg.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, then adds a shareable
	 * URI. With title "Song", no artist, album "Live" and year "1999", it gives "Song (Live,
	 * 1999)". Without a title, the URI alone is used. A non-empty result goes through the
	 * listening_to string; otherwise the result is empty.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = audioItem.title;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum)
							nowPlaying += ", " + album;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else {
						if (hasAlbum) {
							nowPlaying += album;
							if (hasYear)
								nowPlaying += ", " + year;
						}
						else if (hasYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				nowPlaying = audioItem.uri;
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the saved playlist file.
	 */
	private static final long AUTOMATIC_REFRESH_MILLISECS = 86400000L;
	/**
	 * Request code for the system screen opened by requestWriteSettingsPermission, checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Used both as the type stored in permissionRequestCode and as the requestPermissions request
	 * code.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the row position.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_START_PLAYBACK = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;
	/**
	 * Ids passed to showDialog, matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_STATUS = 3;
}
