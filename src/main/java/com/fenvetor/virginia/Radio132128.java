/*
 * Presents a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback by sending intents to a bound AudioService rather than calling its playback methods
 * directly. The playlist is either built at once from resource arrays or, when it can be expanded,
 * loaded and expanded by Radio132128_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the service and registers the receivers, and
 * onStop undoes both. The connection callback reconciles the activity's playlist with the
 * service's and performs any pending auto-play. Ringtone setting, track info lookup and cache
 * actions run from the list's context menu, with permission, dialog and pending-request state kept
 * in fields across callbacks.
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
 * Defines the UI for the Radio132128 activity
 **/
 public class Radio132128 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	// Resource of the application name (used in share texts)
	int appNameRes = -1;

	// Flags to specify what items are visible in the context menu
	private static boolean enabledFlag = true;
	/**
	 * These flags decide both whether onCreateItemContextMenu adds the ringtone, notification,
	 * alarm and share entries and whether onContextItemSelected acts on them, so a false flag
	 * hides an entry and also makes a selection of it do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();

	/**
	 * A pending ringtone request survives the write-settings screen and the storage permission
	 * prompt in these two fields. The type is 1 (ringtone), 2 (notification) or 3 (alarm) and
	 * doubles as the permission request code; the track is a playlist index. -1 in both means
	 * nothing is pending, and each path that finishes, declines or cancels a request puts them
	 * back to -1.
	 */
	private int permissionType = -1;
	private int permissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyToolbarColors may replace this in onCreate and again when the toolbar swatch is ready.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	private boolean titleVisible = false;
	/**
	 * True from a bindService call until onStop. Together with serviceBound it keeps onStart and
	 * playTrack from binding twice, and it lets onStop unbind a connection that hasn't been
	 * delivered yet.
	 */
	private boolean serviceBinding = false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it from
	 * dialog callbacks or lookup results run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The text last passed to setTrackTitle. It is kept even when the title view is missing, so it
	 * can be saved in the bundle and compared against the no_track text when playback stops.
	 */
	private String statusText;
	/**
	 * Read from the default display in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1. Whichever of
	 * onServiceConnected and setupPlaylistAdapter first sees both a playlist and the service
	 * consumes it and resets it to -1, so the track starts once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Creates instances of the RecyclerView and LayoutManager
	 **/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls and sets up the list. It then restores dialog and menu state from
		// the bundle and obtains the playlist, either synchronously or through the playlist
		// manager service.
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio132128_activity_title);

		// Create the play controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is found only before its first inflation. If inflation yields nothing, the
		// placeholder is hidden so no empty space remains.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the ID from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The three buttons are cached lazily here and in updatePlayButtons; each click goes to
		// onClick, which tells them apart by view ID.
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

		// Get a handle to the RecyclerView and ViewManager
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that its own size doesn't depend on the adapter contents, which lets
		// it skip a full relayout when rows change.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved once; share texts fall back to the app name when no track text can be built.
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameResId(this);

		// Set when a track info lookup was still running as the state was saved, which makes the
		// playlist load below use a maximum age of 0.
		boolean gettingInfo = false;
		// A non-null bundle means the activity is being recreated, for example after a rotation;
		// the keys match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Restore information about what's displayed in the track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitle puts the text back into both statusText
			// and the title view.
			if (statusText != null)
				setTrackTitle(statusText);

			// progressRunning carries a refresh spinner that was wanted but not yet shown, so the
			// next onCreateOptionsMenu can show it.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean notificationChosen = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Auto-play from the intent applies only to a fresh creation; after a recreation
			// autoPlayTrack stays -1 so the track is not restarted.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			notificationChosen = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is wanted only on a fresh launch that didn't come from the
		// playback notification.
		autoPlayPending = (savedInstanceState == null && !notificationChosen);

		// Get the playlist
		if (!Radio132128_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine whether we can potentially expand the playlist, and save
			// this for later.
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio132128_track_types, R.array.Radio132128_track_files);

			// This branch runs when the manager isn't already loading or expanding. An expandable
			// playlist is loaded from its saved file with the refresh item shown; any other
			// playlist is built here from the resource arrays.
			if (playlistExpandable)
			{
				// Show the "refresh" menu item
				needRefresh = true;

				// Maximum age passed to the manager: 0 when the track info dialog was showing or
				// loading, otherwise 86400000 ms, which is 24 hours. The answer comes back as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist((showingTrackInfo || gettingInfo) ? 0L : 86400000L);
			}
			else
			{
				// Uses the same folder, source, modes and id as expandPlaylist, so both paths
				// yield playlists with matching settings.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.folder = "Radio132128/radio_playlist_516165_504518_132128";
				Playlist.PlaylistBuilder tracks =
					expander.addTracks(this, R.array.Radio132128_track_files,
						R.array.Radio132128_track_titles,
						R.array.Radio132128_track_descriptions,
						R.array.Radio132128_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle comes from the saved preference; repeat starts OFF.
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, which is sent as the PLAYLIST_ID extra when a
				// download starts playback.
				tracks.id = getClass().getName();
				playlist = tracks.build();

				// setupPlaylistAdapter attaches the list and may start auto-play if the service is
				// already bound.
				setupPlaylistAdapter();
			}
		}
		else // Probably a screen rotation while loading or expanding
		{
			// Reached when the manager is still busy, usually after a rotation. On a fresh start
			// the flags are computed again; after a recreation they come from the bundle restored
			// above.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio132128_track_types,
						R.array.Radio132128_track_files);
				needRefresh = playlistExpandable;
			}

			// The menu doesn't exist yet, so updateRefreshItem only sets progressRunning, and the
			// spinner appears when onCreateOptionsMenu runs.
			if (Radio132128_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// Volume Button Control:
		// Sets the music stream to be the volume control
		// since the app is a media player.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner Ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine the display's rotation (for rotation changes)
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, in which case rotation stays -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyToolbarColors take its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * One preferences file under a fixed name holds PLAYLIST_MODE and REPEAT_MODE. The list
	 * position and current track go to getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvetor.virginia.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then the activity's playlist, then the service's
	 * shuffle mode, then SEQUENTIAL. A saved name that isn't a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode order = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
			order = Playlist.ShuffleMode.valueOf(savedMode);
		if (order == null)
		{
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	private static String getEventName()
	{
		// Gives radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to read the saved playlist file, passing maxAge as its maximum age
	 * in milliseconds. PlaylistManagerReceiver handles the reply and expands the playlist when
	 * nothing was loaded.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent =
			new Intent("com.fenvetor.virginia.Radio132128.PlaylistManager.action.LOAD", null,
									this, Radio132128_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132128_playlist.json");
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Starts the process of expanding the playlist in a background service
	 **/
	private void expandPlaylist()
	{
		// Expansion takes an empty template built with the same settings as onCreate's builder,
		// plus the resource array IDs to fill it from. The result arrives as PLAYLIST_EXPANDED
		// and, because of SAVE_AFTER_EXPANDING, is saved to the same JSON file.
		Intent intent = new Intent("com.fenvetor.virginia.Radio132128.PlaylistManager.action.EXPAND", null,
									getApplicationContext(), Radio132128_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.folder = "Radio132128/radio_playlist_516165_504518_132128";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The template travels through a static setter rather than the intent, so it has to be set
		// before startService hands the intent over.
		Radio132128_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio132128_track_files);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio132128_track_titles);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio132128_track_descriptions);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio132128_track_types);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132128_playlist.json");
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the spinner now, or marks it pending if the menu isn't built yet.
		updateRefreshItem();
	}

	/**
	 * Creates the menu for the action bar
	 **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Runs after onCreate and again whenever the menu is rebuilt, so the refresh item handle
		// is taken afresh each time.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// With sharing enabled, the share item is pinned to the action bar with its icon;
			// otherwise it is removed from the menu.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// needRefresh decides whether a refresh item exists at all. A spinner requested before the
		// menu existed is applied now through updateRefreshItem.
		if (needRefresh)
		{
			// Keep a handle on the "refresh" menu item
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				updateRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles the "prepare" of the menu
	 **/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. When there is no menu item yet,
	 * progressRunning records the request so onCreateOptionsMenu can apply it; progressRunning is
	 * therefore true only while a spinner is wanted but not shown.
	 */
	private void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	/**
	 * Removes the spinner and any pending request for one.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);

		progressRunning = false;
	}

	/**
	 * Handles the selection of a menu item from the action bar
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled, with result still false, fall through to the superclass at the
		// end.
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// goto_current_track only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh:
			{
				// The visible list position is saved first, because the expanded playlist will
				// replace the adapter contents.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.share:
			{
				// The share text is the service's now-playing text plus a shareable URI when the
				// service has a track; otherwise the playlist's current item; otherwise the app
				// name. Example: now-playing text Song with a shareable URI gives listening_to of
				// Song, followed by a space and the URI.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String track = audioService.getNowPlayingText();
					boolean gotTrack = false;
					if (track != null && track.length() > 0)
					{
						// The no_track placeholder is not worth sharing, so it counts as no track.
						if (!track.equals(getString(R.string.no_track)))
						{
							gotTrack = true;
							text = getString(R.string.listening_to, track);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.hasShareableUri())
						{
							if (gotTrack)
								text += " ";

							text += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = buildListeningText(playlist.getCurrentItem());

				// When nothing usable was found the text is empty, so the app name is shared
				// instead.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items are handled only when a playlist exists. With none, result stays
				// false and the superclass gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// Shuffle items leave result false, so after the mode is stored the superclass is
				// offered them too.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// The stop action name and the service class both come from the bound
					// instance, so the intent reaches that same service.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
		}

		return (result ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, which may be the same
	 * object. It then stores the mode under PLAYLIST_MODE with a synchronous commit, so
	 * getPlaylistMode reads it back at once. A null or empty toastText shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{	Playlist actualPlist;
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (audioService != null)
			actualPlist = audioService.getPlaylist();
		else
			actualPlist = null;
		if (actualPlist != null)
			actualPlist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{	SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Follows the same pattern as setPlaylistMode for repeat, going through the service's setter
	 * and storing REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{	SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * One Toast is reused, so rapid taps on the shuffle or repeat indicators replace the text
	 * instead of queueing several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Handles the event when the "back" arrow in the action bar is selected
	 **/
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the clicks on the play controls
	 **/
	@Override
	public void onClick(View view)
	{
		// Handles clicks from the control bar, matched by view ID; play, pause and stop do nothing
		// until the service is bound.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Before the play action, the service gets this playlist and player type 3.
				// Playback starts at the playlist's current index, or at 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// If the service is playing this playlist, the service moves the track. Otherwise only
			// the local selection moves and the list is redrawn; no playback starts.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode and toasts the
			// new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it acts as if
			// the mode were OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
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

	/**
	 * Gets called after the user has responded to a permission request prompt
	 * @param requestCode The request code passed in the request
	 * @param permissions The requested permissions
	 * @param grantResults The user responses
	 **/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone type that requestRingtone passed (1 ringtone, 2
		// notification, 3 alarm). On a grant the saved track is used; a denial, or an empty result
		// from an interrupted prompt, does nothing. The pending fields are cleared after every
		// code, including those handed to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionType = -1;
		permissionTrack = -1;
	}

	/**
	 * Called back after launching an activity for a result
	 * @param requestCode The request code sent in the launch call
	 * @param resultCode The result from the activity
	 * @param intent Extra data supplied by the activity
	 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If writing
		// is now allowed and a request is pending, it continues through requestRingtone; otherwise
		// the pending request is dropped.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionType != -1 && permissionTrack != -1)
						requestRingtone(permissionType, permissionTrack);
				}
				else
				{
					permissionType = -1;
					permissionTrack = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Handles the selection of one of the context menu items
	 **/
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the ID for the selected menu item (and thus the recycler view item).
		int actualIndex = item.getItemId();
		// Each context item's ID is the list position and its group is the action, as set by
		// onCreateItemContextMenu; an ID of -1 belongs to no row.
		if (actualIndex == -1)
			return super.onContextItemSelected(item);

		// Get the context type
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Groups 1 to 3 first need permission to write system settings. Without it the request
			// is parked in the pending fields and the settings screen is offered.
			case 1: // Ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestRingtone(1, actualIndex);
					else
						requestWriteSettings(1, actualIndex);
				}
				break;
			}

			case 2: // Notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestRingtone(2, actualIndex);
					else
						requestWriteSettings(2, actualIndex);
				}
				break;
			}

			case 3: // Alarm sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestRingtone(3, actualIndex);
					else
						requestWriteSettings(3, actualIndex);
				}
				break;
			}

			case 4: // Share
			{
				// Sharing one row uses buildListeningText for that item and falls back to the app
				// name.
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(actualIndex);
						if (audioItem != null)
						{
							String text = buildListeningText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}

			case 6: // Track Info
			{
				// The item waits in pendingItem while showDialog(3) opens the progress dialog;
				// onPrepareDialog for that dialog starts the lookup.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(actualIndex);
					// Only downloadable, non-live items qualify. The play intent is wrapped in a
					// PendingIntent that the cache service fires once the download is ready. Each
					// PendingIntent gets its own code from RequestCodes.next(), so one does not
					// replace another built from an equal intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Start the process of downloading the track
						int requestCode = RequestCodes.next();
						Playlist thisPlaylist = playlist;
						String title = audioItem.title;

						Intent pendingIntent =
							new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
						pendingIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", actualIndex);
						// Uses player type 3, the same type this activity sends with its other
						// play requests.
						pendingIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null)
							pendingIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", thisPlaylist.id);

						pendingIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
							Radio132128_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							pendingIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);

						// Add a callback to load the playlist, just in case we
						// got out of synch with the playlist manager
						Intent loadIntent =
							Radio132128_PlaylistManager.createLoadIntent(this, "Radio132128_playlist.json");

						pendingIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingResult =
							PendingIntent.getService(this, requestCode, pendingIntent, 0);
						// With the cache service bound, the download starts directly. Otherwise
						// the cache service is started with AUTOPLAY and the PendingIntent as
						// extras.
						if (pendingResult != null)
						{
							// Start the download
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingResult);
							}
							else
							{
								// Start the download (and playback)
								Intent intent = new Intent(
									"com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT",
									pendingResult);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// A null PendingIntent means nothing could be scheduled, so only an
							// error toast is shown.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: // Cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null)
					{
						// Caches the track without playing it; live streams and non-downloadable
						// items are again skipped.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}

			case 13: // Cancel Download/caching
			{
				if (playlist != null)
				{
					// Cancelling needs the bound cache service; without it the selection is
					// ignored.
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(actualIndex);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14: // Play
			case 15:
			{
				// Groups 14 and 15 both start the track at this position.
				playTrack(actualIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: // Pause
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Pause and stop act only when this playlist is the service's and the
						// chosen row is its current track; auto-start is turned off first.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}

				break;
			}

			case 17: // Stop
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent =
								new Intent(audioService.getStopAction(), null,
									this,
									audioService.getClass());

							startService(serviceIntent);
						}
					}
				}

				break;
			}

			case 18: // Reset Position
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Resetting sets the cached progress of the row's URI to 0, and for the
						// current track of this playlist it also resets the player. The list
						// redraws only if something changed.
						boolean needUpdate = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.reset();
							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getUri(actualIndex), 0);

							needUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(actualIndex), 0);
							needUpdate = true;
						}

						if (needUpdate)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: // Delete
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(actualIndex);
					if (audioItem != null)
					{
						// The cached copy is deleted through the bound service when there is one,
						// else through a DELETE intent to the cache service.
						if (audioCacheService != null)
							audioCacheService.deleteCached(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				// Unknown groups go to the superclass. Every handled group returns true, even when
				// its enabling flag is off and nothing was done.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Connection to the audio service that is used for all playback
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service, and its get() result is stored as is,
			// which is why the code below checks audioService for null.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Get the current track title and play state (to
			// update the UI appropriately)
			refreshPlaybackUi();

			// A paused track of this playlist resumes the blinking time display.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Update the audio service with our current playlist
			if (playlist != null && audioService != null)
			{
				// A service with no playlist takes this one without starting. If the service
				// already holds the same playlist, the activity adopts the service's instance so
				// its current index and state match what is playing, and the adapter is pointed at
				// it. A different playlist in the service is left alone.
				Playlist thisPlaylist = audioService.getPlaylist();
				if (thisPlaylist == null || thisPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					boolean restoredPos = playlist.isSameAs(thisPlaylist);
					if (restoredPos)
					{
						playlist = thisPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(thisPlaylist);
					}
				}

				// Auto-play is allowed only when the service is stopped, or paused on another
				// playlist. Example: when paused on this playlist, canAutoPlay is false and
				// nothing restarts.
				boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingList);
				// An explicit track from the intent takes priority over first-track auto-play.
				// Both are cleared here whether or not playback started, so a later
				// setupPlaylistAdapter won't repeat it.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private AudioService audioService;
	private boolean serviceBound;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Connection to the cache service. On each connection it selects a cache through switchCache
	 * with audio_cache.dat and then calls loadIfNotMissing with this activity's cache file, in
	 * that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			// Load the appropriate cache
			audioCacheService.loadIfNotMissing("Radio132128_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Disconnection also drops the playlist loader reference.
			playlistLoader = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private PlaylistLoader playlistLoader;
	private MenuItem refreshItem;
	private boolean progressRunning;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick switches the time view between visible and invisible; titleVisible holds the
		// state the next tick applies.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
					titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the progress indicator when playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Shows the position and, while the service is playing, reposts itself one second later,
		// so the loop ends by itself when playback stops. A position of -1 means none is known,
		// and the time shows 0:00.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the loop reposts on
					// the time view.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setTimeText(TimeFormatter.format(currentPosition));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the manager service can expand the playlist. It chooses between the load path and
	 * the built-in playlist, and decides whether onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's playlist. Manager broadcasts replace it, and so does the service's instance
	 * when both hold the same list.
	 */
	private Playlist playlist;
	/**
	 * Track info dialog state, saved and restored through the bundle so the dialog can be rebuilt
	 * after a recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up and the running task; both are null when no lookup is
	 * in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares this URL to skip a metadata request; it is volatile so a write from any
	 * thread is seen on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefresh;
	/**
	 * True until the first track has been auto-played or auto-play has been ruled out.
	 */
	private boolean autoPlayPending;

	/**
	 * Receives playback broadcasts from the audio service and ignores all of them unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else.
				String stateString = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
				intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Playing refreshes the title and time, shows pause instead of play, stops
					// blinking and leaves the time visible.
					case Playing:
					{
						refreshPlaybackUi();

						// Update the play button
						updatePlayButtons(true);

						// Stop blinking if necessary
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}

					// Paused shows the play button and blinks the time.
					case Paused:
					{
						updatePlayButtons(false);

						if (blinker != null)
							blinker.start();

						break;
					}

					// Preparing shows the new title and resets the position to 0:00 before
					// playback begins.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;
					}

					// Stopped resets the position and clears the title, unless it already shows
					// the no_track text.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayButtons(false);

						// Stop blinking
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}

				// The list redraws after each state change so rows can show the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".
				equals(action))
			{
				// Position updates move the seek bar and the time text, or only the text when
				// there is no seek bar.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty title shows no_track. A title that arrives while the service is stopped
				// is blanked unless no_track is showing; for example, when stopped with Song A
				// displayed, an update to Song B yields an empty title.
				String title = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title with the message; a missing message leaves the
				// title as it is.
				String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * A task to synchronize the persistent cache with the current playlist
	 **/
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must point at the activity before the task runs; doInBackground reads the activity's
		 * playlist and services through it from the background thread.
		 */
		Radio132128 radio;

		/**
		 * The background process
		 * @return Whether the list needs to be refreshed
		 **/
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles cache entries with the playlist and returns Boolean true when any entry
			// changed. With no playlist or no bound cache service, nothing is checked and false is
			// returned.
			boolean refreshNeeded = false;
			Playlist thisPlaylist = radio.playlist;
			if (thisPlaylist == null || (radio.audioCacheService == null))
			{
				if (radio.playlist != null)
				{
					AudioCacheService cacheService = radio.audioCacheService;
				}

				return Boolean.valueOf(refreshNeeded);
			}

			// The settings are read once, so a change during the run takes effect on the next run.
			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			int count;
			int index;
			AudioItem currentItem;
			AudioItem item;
			String sourceUri;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			// With the playback service bound, each entry also gets its play state synced; without
			// it, only file existence is checked.
			if (radio.audioService != null)
			{
				// When the service isn't playing this playlist, currentItem is the empty item, so
				// no row counts as current.
				boolean isService =
					radio.playlist.isSameAs(radio.audioService.getPlaylist());
				if (isService)
					currentItem = radio.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();

				count = radio.playlist.size();
				// The loop stops early if the task is cancelled, as onStop does.
				for (index = 0; index < count && !isCancelled(); index++)
				{
					item = radio.playlist.getItem(index);
					if (item == null)
						continue;

					sourceUri = item.uri;
					boolean current = item.matches(currentItem);

					if (radio.audioCacheService.isInCache(sourceUri))
					{
						cacheItem = radio.audioCacheService.getCacheItem(sourceUri);
						// A pinned entry loses its flag when its file is gone or caching is
						// disabled.
						if (cacheItem.pinned)
						{
							// If there is a cached copy, ensure that it still
							// exists. Caching could now be turned off.
							boolean fileExists = false;
							if (cachingEnabled && radio.audioCacheService != null)
							{
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath =
										radio.audioCacheService.getFilePath(
											cacheItem.fileName);
									File cacheFile = new File(filePath);
									if (cacheFile.exists())
										fileExists = true;
								}
							}

							if (!fileExists)
							{
								radio.audioCacheService.setFlag(sourceUri, false);
								refreshNeeded = true;
							}
						}
						else if (cacheItem.state ==
							CacheItem.CacheState.DOWNLOADED)
						{
							// Determine if the file still exists
							boolean fileExists = false;
							if (cachingEnabled && radio.audioCacheService != null)
							{
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
									File cacheFile = new File(filePath);
									if (cacheFile.exists())
										fileExists = true;
								}
							}

							// If it doesn't exist, mark as NONE
							if (fileExists)
								radio.audioCacheService.setFlag(sourceUri, true);
							else
								radio.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);

							refreshNeeded = true;
						}

						// Start downloads if necessary
						state = cacheItem.state;
						// state is read from the cacheItem fetched above. Queued, downloadable,
						// non-live items start downloading when auto-download is on. An item
						// marked playing or streaming that is no longer the service's current item
						// becomes STOPPED.
						if (autoDownload && state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
								radio.audioCacheService.startDownload(item.uri);
						}
						else if (state == CacheItem.CacheState.PLAYING
							|| state == CacheItem.CacheState.STREAMING)
						{
							// If Playing or streaming and the item has changed,
							// mark this as stopped
							if (!isService || !current)
							{
								radio.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
								refreshNeeded = true;
							}
						}
					}

					// Update the play/streaming state for playing/streaming items
					if (isService && current)
					{
						// The current row is set to STREAMING or PLAYING while the service plays,
						// or to PAUSED while it is paused, and each of these marks the list for a
						// redraw.
						if (radio.audioService.isPlaying())
						{
							if (radio.audioService.isStreaming())
							{
								state = CacheItem.CacheState.STREAMING;
								radio.audioCacheService.setState(sourceUri, state);
								refreshNeeded = true;
							}
							else
							{
								state = CacheItem.CacheState.PLAYING;
								radio.audioCacheService.setState(sourceUri, state);
								refreshNeeded = true;
							}
						}
						else if (radio.audioService.isPaused())
						{
							state = CacheItem.CacheState.PAUSED;
							radio.audioCacheService.setState(sourceUri, state);
							refreshNeeded = true;
						}
					}
				}
			}
			else
			{
				// Runs the same file checks as above, without any play-state handling.
				count = radio.playlist.size();
				for (index = 0; index < count && !isCancelled(); index++)
				{
					// See if there is any corresponding data in the cache
					item = radio.playlist.getItem(index);
					if (item != null)
					{
						sourceUri = item.uri;
						if (radio.audioCacheService.isInCache(sourceUri))
						{
							cacheItem = radio.audioCacheService.getCacheItem(sourceUri);
							if (cacheItem.pinned)
							{
								// If there is a cached copy, ensure that it still
								// exists. Caching could now be turned off.
								boolean fileExists = false;
								if (cachingEnabled && radio.audioCacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath =
											radio.audioCacheService.getFilePath(
												cacheItem.fileName);
										File cacheFile = new File(filePath);
										if (cacheFile.exists())
											fileExists = true;
									}
								}

								if (!fileExists)
								{
									radio.audioCacheService.setFlag(sourceUri, false);
									refreshNeeded = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Determine if the file still exists
								boolean fileExists = false;
								if (cachingEnabled && radio.audioCacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
										File cacheFile = new File(filePath);
										if (cacheFile.exists())
											fileExists = true;
									}
								}

								// If it doesn't exist, mark as NONE
								if (fileExists)
									radio.audioCacheService.setFlag(sourceUri, true);
								else
									radio.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);

								refreshNeeded = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(refreshNeeded);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Called after the task is complete
		 * @param result Whether the list needs to be refreshed
		 **/
		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list on the UI thread when something changed and the task wasn't
			// cancelled.
			Boolean needRefresh = (Boolean)result;
			if (!isCancelled() && needRefresh)
			{
				if (radio.recycler != null)
				{
					RecyclerView.Adapter adapter = radio.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles manager replies. A loaded or expanded playlist replaces the activity's, a missing
	 * one triggers expansion, and an expansion error removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			final boolean loaded = "com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_LOADED".
				equals(action);

			if (loaded)
			{
				// Decided before the playlist field changes, so the comparison uses the old list.
				// The explicit setPlaylist below runs only if the service has no playlist or holds
				// the same list as the activity did.
				boolean updatePlaylist = false;
				if (audioService != null)
				{
					Playlist thisPlaylist = audioService.getPlaylist();
					if (thisPlaylist == null || thisPlaylist.isSameAs(playlist))
						updatePlaylist = true;
				}

				// The new list starts with repeat OFF and the saved shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio132128_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after the field is replaced, so it compares the
					// service's list against the new one and carries the service's current track
					// over.
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					// The loaded list is written back to its file through the manager.
					savePlaylist();
					if (updatePlaylist)
					{
						// updatePlaylist can only be true when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Paused playback of this list resumes the blinking time display.
					refreshPlaybackUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if ("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
				equals(action))
			{
				// Nothing loaded, so expand the playlist instead
				expandPlaylist();
			}
			else if ("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
				equals(action))
			{
				// Handled like a load but without saving, since the expand request already asked
				// the manager to save; the spinner is then removed.
				boolean updatePlaylist = false;
				if (audioService != null)
				{
					Playlist thisPlaylist = audioService.getPlaylist();
					if (thisPlaylist == null || thisPlaylist.isSameAs(playlist))
						updatePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio132128_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			}
			else if ("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_SAVED".
				equals(action))
			{
			}
			else if ("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.ERROR".
				equals(action))
			{
				// Only an expansion error needs action, which is removing the spinner; load and
				// save errors are ignored. The STATUS extra must name a PlaylistStatus constant.
				String statusString =
					intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Hands a new playlist to the audio service, keeping the track the service
	 * is on selected in the new list
	 **/
	private void syncServicePlaylist(Playlist newList)
	{
		// If the service has no playlist, it simply takes the new one. If its list equals the new
		// one, only the playback state is copied; if it is a different list altogether, the method
		// returns without touching the service. For the same list in a changed form, the current
		// track is carried over: the old index is kept if it still holds the service's current
		// item, otherwise the new list is searched by item and then by URI. Example: old index 3
		// holds the current item, so the new list's index becomes 3.
		if (audioService != null && newList != null)
		{
			Playlist thisPlaylist = audioService.getPlaylist();
			if (thisPlaylist != null)
			{
				Playlist.prepare();
				if (!thisPlaylist.isEqualTo(playlist))
				{
					if (!thisPlaylist.isSameAs(newList))
						return;

					int rawIndex = thisPlaylist.getCurrentIndex();
					if (rawIndex == -1 ||
						!AudioItem.areSame(thisPlaylist.getItem(rawIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							rawIndex = newList.indexOf(currentItem);
							if (rawIndex == -1)
								rawIndex = newList.indexOfUri(currentItem.uri);
						}
						else
							rawIndex = -1;
					}

					if (newList.isValidIndex(rawIndex))
						newList.setCurrentIndex(rawIndex);
				}

				// The new list takes over the service's playback state.
				newList.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private String buildListeningText(AudioItem item)
	{
		// Examples with title T: artist A, album B, year Y gives "T (A, B, Y)". Album and year
		// only gives "T (B, Y)". No details gives "T". A web link adds a space and the uri. With
		// no title, the uri alone is used and details are skipped. A non-empty result is the
		// formatted listening_to text; a null item gives an empty text.
		String actualTitle = "";
		if (item != null)
		{
			actualTitle = item.title;
			if (actualTitle == null || actualTitle.length() == 0)
			{
				actualTitle = "";
				if (item.uri != null && item.uri.length() > 0)
					actualTitle = item.uri;
			}
			else
			{
				String artist = item.artist;
				boolean haveArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean haveAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					actualTitle += " (";
					if (haveArtist)
					{
						actualTitle += artist;
						if (haveAlbum)
							actualTitle += ", " + album;

						if (haveYear)
							actualTitle += ", " + year;
					}
					else if (haveAlbum)
					{
						actualTitle += album;
						if (haveYear)
							actualTitle += ", " + year;
					}
					else if (haveYear)
						actualTitle += year;

					actualTitle += ")";
				}

				if (item.hasShareableUri())
				{
					if (actualTitle.length() > 0)
						actualTitle += " ";

					actualTitle += item.uri;
				}
			}
		}

		return actualTitle.length() > 0 ? getString(R.string.listening_to, actualTitle) : "";
	}

	/**
	 * statusText is updated even when the title view can't be found, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Selects the track locally. Then, if the adapter has an item at that index and the service is
	 * bound, it asks the service to play it; otherwise only the local selection changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent serviceIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// Dropping the cached title view makes the next refreshPlaybackUi look it up again
				// and set the now-playing title, because that method sets the title only when the
				// view isn't cached.
				trackTitleView = null;
				// If the connection isn't up yet, binding with the play intent lets
				// onServiceConnected refresh the UI once it connects.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackUi();
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same list as the activity's;
	 * playback broadcasts and UI updates depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);

		return result;
	}

	/**
	 * Parks the request in the pending fields and asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50, which returns to
	 * onActivityResult; cancelling or dismissing drops the request.
	 */
	private void requestWriteSettings(final int type, final int track)
	{
		permissionType = type;
		permissionTrack = track;

		String message = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvetor.virginia"));
							startActivityForResult(intent, 50);
							break;
						}

						default:
						{
							permissionType = -1;
							permissionTrack = -1;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionType = -1;
					permissionTrack = -1;
				}
			}
		);
	}

	/**
	 * Assumes a cell radio unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * telephony service also counts as having one.
	 */
	private boolean hasCellRadio()
	{
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setRingtoneFromTrack(int index, int type)
	{
		// The checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a cell radio for the ringtone type only; notification and alarm sounds pass
		// without one. SetRingtoneService does the work and reports through broadcasts to
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					// If it's a stream we can't set a ringtone to that.
					if (item.type.isLiveStream())
					{
						String message =
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones can only be set on devices with a phone radio
					if (!hasCellRadio())
					{
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
							return;
						}
					}

					// The service gets the item, the playlist's asset folder and the ringtone
					// type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
		else
		{
			String message =
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Needs write access to external storage. Without it, the request stays parked and either a
	 * rationale dialog or the system prompt is shown, using the type as request code so
	 * onRequestPermissionsResult knows which sound to set. With access already granted, the sound
	 * is set right away and the pending fields are cleared.
	 */
	private void requestRingtone(final int type, final int track)
	{
		permissionType = type;
		permissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(
										Radio132128.this,
										new String[]
											{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, permissionType);
									break;
								}

								default:
								{
									permissionType = -1;
									permissionTrack = -1;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionType = -1;
							permissionTrack = -1;
						}
					}
				);

				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, type);
				return;
			}
		}

		// The request type (1-3) maps to the ringtone type
		switch (type)
		{
			case 1:
			{
				setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		permissionType = -1;
		permissionTrack = -1;
	}

	/**
	 * Updates the track title, time and play buttons from the audio service
	 */
	private void refreshPlaybackUi()
	{
		// Updates the UI only while the service plays this playlist. A pending run on the time
		// view is removed before posting again, so repeated calls don't add another one there.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// -1 means no position is known.
				int currentPos = audioService.getPosition();
				setTimeText((currentPos != -1) ? TimeFormatter.format(currentPos) : "0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the list position and the playlist state
	 */
	private void savePlaybackState()
	{
		// Get the item at the top of the list (visible)
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, so the top row is saved. The position, the
			// playlist's playback state and its current track go to this activity's private
			// preferences, and setupPlaylistAdapter scrolls back to that position.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1)
				itemIndex = 0;

			// Get the sharedPreferences object
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Store the current index
					editor.putInt("listIndex", itemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio132128_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Sets the playlist on the list adapter and starts the first track automatically
	 * if needed.
	 */
	private void setupPlaylistAdapter()
	{
		// Creates the adapter on the first call and afterwards only swaps its playlist, then
		// scrolls to the saved position. Auto-play runs here only if the service is already bound;
		// otherwise onServiceConnected does it.
		if (recycler == null)
			return;

		// Set the playlist for the adapter
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132128));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Get the sharedPreferences object
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(itemIndex);
		}

		// Determine whether to start the first track automatically. Don't
		// auto start if it's a screen rotation or a notification was clicked
		if (playlist != null && audioService != null)
		{
			// Follows the same rule as onServiceConnected: play only when the service is stopped
			// or paused on another list. The explicit track takes priority and is cleared either
			// way.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// Returning here leaves autoPlayPending false, as it already is.
				if (!autoPlayPending)
					return;

				boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Unbinds the audio service, which will stop the service if necessary
	 **/
	@Override
	protected void onStop()
	{
		// Tears down what onStart set up. The playlist is saved unless the manager is saving or
		// expanding, the sync task is cancelled, the service is unbound and the receivers are
		// unregistered.
		super.onStop();

		// Resave the playlist in the background
		if (playlistExpandable)
		{
			if (!Radio132128_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding covers a bind whose connection hasn't arrived yet, which still has to be
		// unbound.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking and progress updates stop while the screen is away; the next start resumes them.
		blinker.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// The views are looked up again after the next start; a cleared title view also makes
		// refreshPlaybackUi set the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Uses the same static handoff as expandPlaylist: the playlist is set on the manager before
	 * the SAVE intent goes out, and the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.virginia.Radio132128.PlaylistManager.action.SAVE", null,
									this, Radio132128_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132128_playlist.json");
		Radio132128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStart()
	{
		// Binds the service without starting a track and registers the playback, ringtone and
		// playlist receivers with the local broadcast manager. It then refreshes the UI, which
		// does nothing until audioService is set and playing this playlist.
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the service. Don't start the track yet
		if (!serviceBound && !serviceBinding)
		{
			// The START action with player type 3 is only the bind intent; playback starts through
			// later play intents.
			serviceBinding = true;
			Intent serviceIntent =
				new Intent("com.fenvetor.virginia.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.fenvetor.virginia.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.fenvetor.virginia.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.fenvetor.virginia.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.fenvetor.virginia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Get the current track title and play state (to
		// update the UI appropriately)
		refreshPlaybackUi();
	}

	/**
	 * Cancels any pending track info request before the activity goes away
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel any pending requests
		if (pendingTask != null)
		{
			// A lookup still running is cancelled, and the item and service references are dropped
			// before the superclass runs.
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the event when this activity is about to exit
	 **/
	@Override
	protected void onPause()
	{
		super.onPause();

		// Each pause stores the list position so setupPlaylistAdapter can restore it.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Handles the event when the retained instance is created
	 **/
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the state of this activity, e.g. before a rotation.
	 * @param outState The bundle to save to
	 **/
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The dialog's scroll offset is written only while the dialog is showing and its view
		// exists; otherwise restoring reads the default 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		// Save the state of the track info dialog
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The live scroll offset is taken so onPrepareDialog can scroll back to it
					// after recreation.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Handles the event when an instance of this class is being rebuilt with
	 * a saved state after a rotation or something.
	 * @param savedInstanceState The bundle to restore
	 **/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets the layout of this activity
	 **/
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title comes from the activity title string, and the type is the fixed text
		// Radio.
		return getString(R.string.Radio132128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// navChecker decides reachability for the given string.
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Delayed ad loads fill the same content ad container as onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Colors the play controls once the toolbar colors are known.
	 * @param toolbarThemeColor The toolbar background color, or -1 if not set
	 * @param parentThemeColor The theme color to apply to the controls
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarThemeColor, int parentThemeColor)
	{
		// -1 means the toolbar color isn't set, which leaves the controls' background unchanged.
		if (toolbarThemeColor != -1) // Actually set?
		{
			toolbarColor = toolbarThemeColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(parentThemeColor);
	}

	/**
	 * Applies the theme color to items where that is warranted
	 * @param parentThemeColor If -1, the color is taken from the toolbar theme
	 **/
	private void applyToolbarColors(int parentThemeColor)
	{
		// With -1 the toolbar theme's text color is used when a toolbar theme exists; otherwise
		// themeColor keeps its value. Any other value is taken as is.
		if (parentThemeColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			themeColor = parentThemeColor;

		// Apply the theme color to the play, pause and stop buttons
		tintColor = themeColor;
		// tintColor is derived from the toolbar theme and themeColor when a toolbar theme exists.
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		// SRC_IN recolors each control icon to themeColor while keeping its shape; the title and
		// time texts take the same color.
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// Just the clock and track title text
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Play and pause are shown alternately: pause only while this playlist is playing, and play
	 * otherwise, including while another playlist plays.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean hasPlayingTrack = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (hasPlayingTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (hasPlayingTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback for the selection of a list item.
	 * @param position The item position
	 **/
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0)
			return;

		// Start the selected track.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Callback for setting up the context menu for a long click of the list item.
	 * @param menu The context menu the creator will add its items to.
	 * @param position The item position
	 **/
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds the long-press menu. Each entry's ID is the row position and its group is the
		// action number that onContextItemSelected switches on: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. The ringtone entry also requires a cell radio.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneEnabled && hasCellRadio())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; pressing
	 * back or touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener action,
								   DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, action)
			.setNegativeButton(android.R.string.cancel, action)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * Creates the track info dialog and its progress dialog.
	 * @param id The ID of the dialog to create
	 * @return The created dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info from the fields, and dialog 3 is the progress dialog shown
		// during a lookup; other IDs go to the superclass.
		Dialog dialog = null;

		// Depending on the ID, create the dialog
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								// Closing the dialog with OK or by cancelling ends its saved
								// showing state.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel the task
							if (pendingTask != null)
							{
								// removeDialog drops the managed instance, so the next
								// showDialog(3) creates it again.
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});

				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Fills in the track info dialog, or starts loading the track info for the
	 * progress dialog.
	 * @param id The dialog id
	 * @param dialog The dialog to prepare
	 **/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is filled from the saved fields, and dialog 3 starts the lookup for
		// pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each section (artist, album, year, stream status, description) shows its heading,
			// line and text only when its field is non-empty, and is hidden otherwise; an empty
			// title shows track_has_no_title.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String actualTitle;
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							actualTitle = getString(R.string.track_has_no_title);
						else
							actualTitle = trackInfoTitle;

						textView.setText(actualTitle);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (infoView != null)
							infoView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (infoView != null)
						{
							infoView.setText(trackInfoArtist);
							infoView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (infoView != null)
							infoView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (infoView != null)
						{
							infoView.setText(trackInfoAlbum);
							infoView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (infoView != null)
							infoView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (infoView != null)
						{
							infoView.setText(trackInfoYear);
							infoView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (infoView != null)
							infoView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (infoView != null)
						{
							infoView.setText(trackInfoShoutcast);
							infoView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (infoView != null)
							infoView.setVisibility(View.GONE);
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (infoView != null)
						{
							infoView.setText(trackInfoDescription);
							infoView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting lets the new text be laid out before the saved offset is
								// restored.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// Live streams fetch stream metadata unless their URL is the one in lastBadHtml, in
			// which case the info shows at once with empty metadata. Assets and remote files are
			// read by AssetInfoTask and RemoteInfoTask, using a callback that holds this activity
			// and the item.
			if (pendingItem != null)
			{
				// Load the track info in a background thread
				final AudioItem audioItem = pendingItem;
				if (audioItem.type.isLiveStream())
				{
					String url = audioItem.uri;
					if (isNewHtml(url))
					{
						pendingItem = audioItem;

						// Get the Shoutcast metadata in the background
						StreamInfoTask streamTask = new StreamInfoTask(new Radio132128ResultListener(this, audioItem));
						pendingTask = streamTask;
						streamTask.execute(new String[]{url});
					}
					else
						showTrackInfo(audioItem, ShoutcastInfo.empty());

				}
				else
				{
					pendingItem = audioItem;

					TrackInfoCallback callback = new Radio132128TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						// Get the asset file information
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							String filename = audioItem.uri;
							// Asset paths are prefixed with the playlist folder, or with the
							// built-in folder when there is no playlist. Example: folder F and URI
							// a.mp3 open F/a.mp3; an empty folder leaves the URI as it is.
							String audioFolder = playlist != null ? playlist.folder
									: "Radio132128/radio_playlist_516165_504518_132128";
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the lookup is cleared and
							// Radio132128TrackInfoRunnable is posted for the item.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Radio132128TrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						// Get the ID3 information
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// With nothing to look up, the progress dialog is removed in a post, after this
				// prepare callback returns, and a toast tells why.
				if (handler != null)
				{
					handler.post(new Radio132128ErrorRunnable(this));
				}
			}
		}
	}

	private boolean isNewHtml(String url)
	{
		// True unless this is the stream that last returned no metadata
		boolean gettingHtml = false;
		// A null URL counts as not new.
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
				gettingHtml = true;
		}

		return gettingHtml;
	}

	/**
	 * Clears the pending lookup at once and posts the dialog work to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Remove the progress dialog and show the track info dialog
						removeDialog(3);
						String shoutcast = "";
						String actualTitle;
						// Metadata other than the empty instance adds the stream's song title
						// below the item title after a blank line, and builds the status,
						// listener, peak, maximum and bitrate lines. Example: title Station with
						// song Song gives Station, two line separators, then Song. A nonzero
						// status reads as online.
						if (metadata != null && metadata != ShoutcastInfo.empty())
						{

							String lineSeparator =
								System.getProperty("line.separator");
							if (metadata.getSongTitle().length() > 0)
							{
								actualTitle = item.title +
									lineSeparator + lineSeparator +
									metadata.getSongTitle();
							}
							else
								actualTitle = item.title;

							shoutcast =
								getString(metadata.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline);
							shoutcast =
								shoutcast + lineSeparator + getString(
									R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners) + lineSeparator +
									getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineSeparator +
									getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
									lineSeparator + getString(
										R.string.metadata_bitrate,
										metadata.bitrate);
						}
						else
						{
							actualTitle = item.title;
						}

						// Stream info has no artist, album or year, so those sections are hidden.
						// The description comes from the item, and the scroll restarts at the top.
						trackInfoTitle = actualTitle;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = shoutcast;
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Storing the fields and showingTrackInfo before showDialog(2) lets
						// onPrepareDialog fill the dialog and lets a recreation rebuild it.
						showDialog(2);

						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	/** Ends the lookup once its result shows: no task runs and no item waits. */
	void clearTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Nothing else is to be done before the track info dialog shows. */
	void prepareTrackInfoDialog()
	{
	}

}
