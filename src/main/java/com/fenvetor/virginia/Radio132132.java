/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService used for downloads and cached progress. onStart binds the player service and
 * registers local receivers for player state, ringtone results and playlist-manager events, and
 * onStop saves the playlist, unbinds and unregisters them again. The playlist is built straight
 * from resource arrays, or, when expandable, loaded, expanded and saved by
 * Radio132132_PlaylistManager through intents whose results come back as broadcasts that replace
 * the playlist and sync it into the service. Buttons and menus send action intents to the service,
 * and shuffle and repeat modes are kept in shared preferences. Track info lookups run as async
 * tasks behind dialog ids 2 and 3, and setting a ringtone passes through write-settings and
 * storage permission steps whose pending request is held in two fields.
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
 * Serves as the click listener for the control buttons and as both row listeners of
 * PlaylistAdapter, so taps and long presses on rows come back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio132132 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean eventsEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it in from AppInfo.
	 */
	int themeIndex = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in
	 * instance state and compared with the no_track string before the title is blanked on a stop.
	 */
	private String statusText;
	/**
	 * Background swatch from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Taken from the binder in playerConnection and set to null in onDestroy; almost every handler
	 * checks it for null, because controls can be used before the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Tracks the cache service connection; cacheConnection sets it on connect and clears it on
	 * disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop so a running sync cannot touch the views after the activity
	 * stops.
	 */
	private CacheSyncTask syncTask;

	private PlaylistLoader playlistLoader;


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager;
	 * onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;

	// Used for saving permissions while setting ringtone
	private int permissionRequestCode = -1;
	/**
	 * Despite the name, every caller stores the selected row's playlist index here, and
	 * setAudioAsRingtone later receives it as selectedIndex.
	 */
	private int permissionRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
	/**
	 * Reused by showToast, so a quick run of mode changes replaces the visible text instead of
	 * queueing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Set in onCreate to true only for a fresh launch that did not come from a notification;
	 * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
	 * service consumes it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retained;

	/**
	 * Starting value that stays until applyToolbarColors, which onCreate runs, writes a theme
	 * colour or a requested swatch into it.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Together with serviceStarting this keeps onStart from binding twice; onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These three start false and are not changed here, so the ringtone, notification and alarm
	 * entries are not added to the row menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick, so the time label alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean progressBlinkOn = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from lookup callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" extra of a fresh launch, or -1; it is played at most once
	 * and reset after the first place that checks it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only carries a reference to the service; the null checks below cover the
			// case where that reference yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons from the service's state right away instead of
			// waiting for its next broadcast.
			updateNowPlayingUi();

			// When the service is paused on this very playlist, blinking restarts so the paused
			// time is marked again after a rebind.
			if ((audioService != null) && isCurrentPlaylistActive() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkRunnerTimer != null) {
					blinkRunnerTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist svcPlaylist = audioService.getPlaylist();

					// An empty service receives this activity's playlist with auto-start off, so
					// nothing plays just because of the bind.
					if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);

				} else {

					// When the service already holds the same playlist, its instance is adopted so
					// the current index and state shown match what is playing, and the adapter is
					// pointed at it too.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// Auto-play may take over only when the service is idle: stopped, or paused on
				// some other playlist. If it is paused on this playlist, the user's pause is left
				// alone.
				final boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylistActive());
				// An explicit track wins over the start-of-list autoplay; both requests are
				// cleared even when nothing played, so a later rebind does not replay them.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset here; audioService keeps its old reference until onDestroy or
			// the next connection replaces it.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is switched to the shared cache file and this activity's
	 * cache file is loaded from it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio132132_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader with the cache connection makes sure a loader does not outlive
			// the service it was made for.
			playlistLoader = null;
		}
	};

	/**
	 * Each tick toggles the time label; it is started on the Paused state and stopped, with the
	 * label forced visible, on Preparing, Playing, Stopped and in onStop.
	 */
	private BlinkTimer blinkRunnerTimer = new BlinkTimer(new Runnable() {

		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so it dies out by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {

					final int currentPosition = audioService.getPosition();
					// A position of -1 means the service has no position, and "0:00" is shown
					// instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}

				} else {

					// Without a seek bar only the time label is updated, and the next poll is
					// posted on that label instead.
					final int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Row tap handler from PlaylistAdapter; a negative position means no valid row and is ignored.
	 */
	@Override
	public final void onItemClick(final int position) {

		if (position < 0) return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the row position and its group id picks the action, and
	 * onContextItemSelected reads both back. For example, a long press on row 5 gives every entry
	 * id 5, and the share entry group 4.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {

			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on phone-capable devices, matching the check
			// setAudioAsRingtone makes again later.
			if (ringtoneAllowed && isPhoneDevice()) {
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

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132132_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent activity class names come from a string-array resource.
	 */
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is not read; canWriteSettings is asked again, and on success the stored request
	 * is retried, otherwise it is dropped.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {

			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionRingtoneType != -1)) {
					saveAudioWithPermission(permissionRequestCode, permissionRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		}

		// Other request codes fall through to the base class, as does code 50 once handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it with TRACK_INDEX set to the playlist's
	 * current index, or 0 when there is none. Pause and stop only send the service action. Prev
	 * and next drive the service only when it plays this playlist, and otherwise just move the
	 * local cursor and redraw the rows.
	 */
	public final void onClick(final android.view.View v) {
		if (v != null) {
			final int viewId = v.getId();

			if (viewId == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// With no playlist loaded the play request names track 0.
					intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE",
                            3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.stop) {

				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.prev) {

				// When this playlist is not the one playing, the highlighted track is moved
				// locally and nothing starts playing.
				if (isCurrentPlaylistActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {

				if (isCurrentPlaylistActive()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {

				// The shuffle indicator toggles between the two modes and shows a toast for the
				// new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else  if (viewId == R.id.indicator_repeat) {

				// With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK for
				// the service and the saved preference.
				final Playlist.RepeatMode curRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (curRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

    /**
     * Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". For a remote item
     * a space and the uri follow. Without a title only the uri is used, and with neither the result
     * is the empty string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {

                String txt = audioItem.title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean haveArtist = (artist != null) && (artist.length() > 0);
                final boolean haveAlbum = (album != null) && (album.length() > 0);
                final boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesis holds whichever of artist, album and year exist, joined by ", ".
                // For example, album "B" with no artist and year "2001" gives "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {

                    txt += " (";
                    if (haveArtist) {
                        txt += artist;
                        if (haveAlbum) {
                            txt += ", " + album;
                        }
                        if (haveYear) {
                            txt += ", " + year;
                        }
                    } else if (haveAlbum) {
                        txt += album;
                        if (haveYear) {
                            txt += ", " + year;
                        }
                    } else if (haveYear) {
                        txt += year;
                    }
                    txt += ")";
                }

                // Items with a shareable uri get the uri appended after a space, so shared text
                // can be followed back to the source.
                if (audioItem.hasShareableUri()) {
                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += audioItem.uri;
                }

                trackInfo = txt;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                trackInfo = audioItem.uri;
            }
        }

        // An empty result stays empty rather than becoming a bare "listening to" line, so callers
        // can fall back to the app name.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu and the group id selects
	 * the action. Handled groups end with true, unknown groups go to the base class, and an id of
	 * -1 is passed on untouched.
	 */
	public boolean onContextItemSelected(final MenuItem item) {

		final int contextItemId = item.getItemId();
		if (contextItemId != -1) {

			switch (item.getGroupId()) {
				// Track info: the item is parked in gettingTrackItem, and showDialog(3) leads to
				// onPrepareDialog, which starts the lookup for it.
				case 6:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(contextItemId);

						if (selectedItem != null) {
							selectedItem.type.isLiveStream();

							gettingTrackItem = selectedItem;
							showDialog(3);

						}
					}
					break;
				// Groups 1, 2 and 3 are later mapped to ringtone types 1, 2 and 4 in
				// saveAudioWithPermission. Without write-settings permission the user is first
				// asked to grant it, and the request is resumed from onActivityResult.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {

							saveAudioWithPermission(1, contextItemId);
						} else {
							requestWriteSettingsPermission(1, contextItemId);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {

							saveAudioWithPermission(2, contextItemId);
						} else {
							requestWriteSettingsPermission(2, contextItemId);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {

							saveAudioWithPermission(3, contextItemId);
						} else {
							requestWriteSettingsPermission(3, contextItemId);
						}
					}
					break;
				// Sharing builds the listening text for the row; when that is empty it falls back
				// to the app name, so the share sheet always gets some text.
				case 4:

					if (shareAllowed) {

						Intent shareIntent = null;

						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(contextItemId);

							if (audioItem != null) {
								String trackInfo = buildListeningText(audioItem);
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to,
											AppInfo.getAppName(this,
													Radio132132.this.themeIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}

					   } else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Download then play: a PLAY intent for this track is wrapped in a PendingIntent
				// that the cache fires once the file is cached. That intent also carries a
				// PendingIntent to reload the playlist file, so the service can rebuild the
				// playlist if it needs to.
				case 11: {

					if (playlist != null) {

						final AudioItem selectedItem = playlist.getItem(contextItemId);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !(selectedItem.type.isLiveStream())) {

							// Each of the two PendingIntents gets its own request code from
							// RequestCodes.next.
							final int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String title = selectedItem.title;

							// Starts playback once the download is cached
							final Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", contextItemId);
							playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
									Radio132132_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
							}

							final Intent loadIntent = Radio132132_PlaylistManager.createLoadIntent(this,
									"Radio132132_playlist.json");
							playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							// If no PendingIntent could be made, a toast explains the failure and
							// the download is not started.
							if (autoplayIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}

							// A bound cache service is called directly; otherwise the same request
							// is delivered as a DOWNLOAD intent with the autoplay PendingIntent as
							// an extra.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri, false, true, autoplayIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT",
										autoplayIntent);

								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				} break;
				// Plain download with no autoplay, using the same bound-or-intent choice as group
				// 11; live streams and non-downloadable items are skipped.
				case 12: {
					boolean handled = false;

					if (playlist != null) {

						final AudioItem selectedItem = playlist.getItem(contextItemId);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !(selectedItem.type.isLiveStream())) {

							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri);
							} else {
								final Intent downloadIntent = new Intent(
										"com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
							handled = true;
						}
					}

					if (handled) {
						return true;
					}
				} break;
				// Cancelling needs the bound cache service; without it nothing is sent.
				case 13: {
					boolean handled = false;

					if (playlist != null) {

						if (audioCacheService != null) {
							final AudioItem selectedItem = playlist.getItem(contextItemId);
							if (selectedItem != null) {
								String filename = selectedItem.uri;

								audioCacheService.cancelDownload(filename);
								handled = true;
							}
						}
					}

					if (handled) {
						return true;
					}
				} break;

				case 14:
				case 15: {

					playTrackAt(contextItemId);

					getEventName();
					getActivityTitleForAnalytics();
				} break;

				// Pause applies only when the row is the current track of the playlist the service
				// is playing, so pausing some other row does nothing.
				case 16: {

					boolean handled = false;

					if (audioService != null) {

						if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextItemId)) {

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);

                            handled = true;
                        }
                    }

					if (handled) {
						return true;
					}
				} break;

				case 17: {

					boolean handled = false;

					if (audioService != null) {

						if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextItemId)) {

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(intent);

                            handled = true;
                        }
                    }

					if (handled) {
						return true;
					}
				} break;

				// Resetting progress also resets the service when the row is its current track;
				// either way the cached progress for the row's uri is set to 0, which needs the
				// cache service, and the rows are redrawn.
				case 18: {

					boolean updated = false;

					if (audioService != null) {

						if (playlist != null) {

                            if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(contextItemId)) {

                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
								audioService.reset();

								if (audioCacheService != null) {
									audioCacheService.setProgress2(
											playlist.getUri(contextItemId), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {

								audioCacheService.setProgress2(
										playlist.getUri(contextItemId), 0);
								updated = true;
							}

							if (updated) {
								final RecyclerView.Adapter adapter =
										recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				} break;

				// Deleting the cached file uses the bound service when there is one and a DELETE
				// intent otherwise.
				case 19: {
					boolean handled = false;

					if (playlist != null) {

						final AudioItem selectedItem = playlist.getItem(contextItemId);
						if (selectedItem != null) {

							if (audioCacheService != null) {

								audioCacheService.deleteCached(selectedItem.uri);
							} else {

								final Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);

								startService(deleteIntent);
							}
							handled = true;
						}
					}

					if (handled) {
						return true;
					}
				} break;

				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group ends here, so the base class does not see it.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here: the controls are inflated before the buttons are looked up, saved dialog
	 * and refresh state is restored before the playlist is chosen, and the playlist is then
	 * loaded, expanded or built directly from resources.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132132_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id written in the inflated layout instead of giving the new view the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {

				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// AppInfo is consulted only while the field still holds -1.
		if (themeIndex == -1) {
			themeIndex = AppInfo.getAppNameResId(this);
		}

		// trackInfoWasShowing records that a lookup was pending when the activity was destroyed;
		// it later makes the playlist load accept no cached age.
		boolean trackInfoWasShowing = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoWasShowing = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText also puts it back into the title view, so text shown before a
			// rotation survives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean launchedFromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {

			final int specifiedTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			// The extra is honoured only on a fresh create, so a rotation does not replay the
			// requested track.
			if (specifiedTrackIndex >= 0 && savedInstanceState == null) {
				autoPlayTrack = specifiedTrackIndex;
			}

			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = ((savedInstanceState == null) && !launchedFromNotification);

        // When the manager is already loading, no second load is started. On a fresh create the
        // expandable and refresh flags are computed here, and the spinner is shown if an expansion
        // is running.
        if (Radio132132_PlaylistManager.isLoading(this)) {

			if (savedInstanceState == null) {
				playlistExpandable =  needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio132132_track_types,
                        R.array.Radio132132_track_files);
			}

			if (Radio132132_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {

			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132132_track_types,
                    R.array.Radio132132_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, is the max age passed with the
				// load. While the track info dialog was showing or a lookup was pending, 0 is
				// passed instead.
				long expandInterval = (60 * 60 * 24 * 1000);
				if (showingTrackInfo || trackInfoWasShowing) {
					expandInterval = 0;
				}

				loadPlaylist(expandInterval);
			} else {

				// A playlist that cannot be expanded is built straight from the resource arrays.
				// The folder and modes here match those set in expandPlaylist.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio132132/radio_playlist_516165_504518_132132";
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                                R.array.Radio132132_track_files,
                                R.array.Radio132132_track_titles,
                                R.array.Radio132132_track_descriptions,
                                R.array.Radio132132_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation is captured only when a default display is available.
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * The gate used throughout: true only with a bound service whose playlist isSameAs this
	 * activity's, so broadcasts and buttons for another playlist are ignored.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below Android M, write access needs no runtime grant and this returns true.
	 */
	private boolean canWriteSettings() {

		boolean havePermission = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			havePermission = Settings.System.canWrite(this);

		}
		return havePermission;
	}

	/**
	 * Accepts the ringtone types 1, 2 and 4 that the request codes are mapped to; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		final int stringId;
		switch (type) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A device with no TelephonyManager is counted as a phone; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean isPhoneDevice() {

		final TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		return (telephony == null) || (telephony.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress shown during a lookup; other ids go to
	 * the base class.
	 */
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			case 2: {

				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a closed dialog is
								// not rebuilt after a rotation.
								showingTrackInfo = false;
							}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
							})
						.create();
			} break;
			case 3: {

				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(
						R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Cancelling stops the running lookup and removes dialog 3 outright, so the
					// next showDialog(3) builds a fresh one.
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
			} break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced onto the bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	public final void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * A pending lookup is cancelled before teardown, and the service reference is dropped;
	 * unbinding happens earlier, in onStop.
	 */
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text, unless it is the no_track placeholder, plus
	 * the current item's uri when shareable. Otherwise it uses the local current item, and finally
	 * the app name, so the share text is never empty.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		String toastText = null;

		switch (item.getItemId()) {
			case R.id.share: {
				String trackInfo = "";

				if ((audioService != null) && audioService.hasTrack()) {
					String txt = audioService.getNowPlayingText();

					if ((txt != null) && (txt.length() > 0) && !txt.equals(getString(R.string.no_track))) {

						trackInfo = getString(R.string.listening_to, txt);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}

						trackInfo += audioItem.uri;
					}

				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					String txt = buildListeningText(playlist.getCurrentItem());
					trackInfo = txt;
				}

				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);

				handled = true;
			} break;

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
			} break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						null);
			} break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}
			} break;

			// The scroll position and state are saved before the expansion replaces the playlist,
			// so refreshPlaylistView can scroll back to the same row afterwards.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			} break;
			// Only a toast is shown for this item.
			case R.id.goto_current_track: {
				toastText = getString(R.string.no_current_track);
				handled = true;
			} break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				handled = true;
			} break;
		}

		if (toastText != null) {
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The visible row, playback state and current index are written on every pause so they can be
	 * restored later.
	 */
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retained = false;
	}

	/**
	 * Id 2 fills the info sections, each shown with its heading and rule only when its text is
	 * non-empty; showTrackInfo blanks artist, album and year, so after a lookup only title, stream
	 * text and description appear. Id 3 starts the lookup for gettingTrackItem.
	 */
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle :
							getString(R.string.track_has_no_title));
				}

				final View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
				final View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
				final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				final View albumDivider = trackInfoView.findViewById(R.id.album_heading);
				final View albumUnderline = trackInfoView.findViewById(R.id.album_line);
				final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				final View yearDivider = trackInfoView.findViewById(R.id.year_heading);
				final View yearUnderline = trackInfoView.findViewById(R.id.year_line);
				final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				final View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
				final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);


						// The scroll is posted so it runs after the new text has been laid out;
						// trackInfoScrollY is 0 for a new lookup and the saved value after a
						// rotation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			final AudioItem audioItem = gettingTrackItem;

			if (audioItem != null) {

				// A live stream whose uri equals lastBadHtml is shown at once with empty stream
				// info; any other stream starts a StreamInfoTask.
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(audioItem.uri)) {
						gettingTrackItem = audioItem;

						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackLookupListener(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackItem = audioItem;

					// Asset and remote lookups share this callback, which shows the item's own
					// fields with empty stream info.
					final TrackInfoCallback listener =
							new TrackInfoCallback() {
								public void onTrackInfo(TrackInfo trackInfo) {
									showTrackInfo(audioItem, ShoutcastInfo.empty());
								}
							};

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						// Asset paths are relative to the playlist folder when one is set. If the
						// asset cannot be opened, the pending task is dropped and the dialog shows
						// the item's own title and description.
						try {
							String filename = audioItem.uri;
							final String playlistFolder = playlist != null ? playlist.folder
									: "Radio132132/radio_playlist_516165_504518_132132";
							// A non-empty folder is put in front of the asset name; for example,
							// folder "F" and uri "a.mp3" open "F/a.mp3".
							if (!(playlistFolder == null) &&
									!"".equals(playlistFolder)) {
								filename = playlistFolder + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null) {
								handler.post(new EmptyTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			} else {
				// Without an item there is nothing to look up, and the failure runnable is posted
				// instead.
				if (handler != null) {
					handler.post(new TrackInfoFailureRunnable(this));
				}
			}
		}
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {

		final boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	/**
	 * Request codes 1, 2 and 3 come from saveAudioWithPermission and map to ringtone types 1, 2
	 * and 4; permissionRingtoneType supplies the row index. The pending request is cleared at the
	 * end whatever the outcome.
	 */
	public final void onRequestPermissionsResult(final int requestCode,
												 final String[] permissionRequested,
												 final int[] grantResults) {
		boolean handled = false;
		switch (requestCode) {

			case 1: {

				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAsRingtone(permissionRingtoneType, 1);
				}

				handled = true;
			} break;

			case 2: {

				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAsRingtone(permissionRingtoneType, 2);
				}

				handled = true;
			} break;

			case 3: {

				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAsRingtone(permissionRingtoneType, 4);
				}

				handled = true;
			} break;
		}

		if (!handled) {
			super.onRequestPermissionsResult(requestCode,
					permissionRequested, grantResults);
		}

		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	/**
	 * Only expandable playlists are refreshed here: an EXPANDED status leads to a new expansion,
	 * and a SAVED one to a load that accepts files up to one day (86,400,000 ms) old.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.resume();

			final PlaylistStatus status = Radio132132_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				final long oneDay = (1000l * 60l * 60l * 24l);
				loadPlaylist(oneDay);
			}
		}
	}

	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the mark again.
	 */
	public Object onRetainCustomNonConfigurationInstance() {

		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The dialog scroll position is taken
	 * from the live view only while the dialog is showing.
	 */
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();

		// playerType is refreshed on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting is set before binding so another onStart before the connection arrives
		// does not bind a second time.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			final Intent intent = new Intent(
					"com.fenvetor.virginia.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE",
                    3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, keeping registrations one to one.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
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

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService survives onStop, so the old reference can update the UI here before the new
		// connection arrives.
		updateNowPlayingUi();
	}

	protected void onStop() {
		super.onStop();

		// The playlist is saved only when expandable, and a save is not queued while one is
		// already running.
		if (playlistExpandable && !Radio132132_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Blinking and progress updates stop while the screen is away; the next start resumes them.
		blinkRunnerTimer.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a stopped screen does not start a spinner on
		// return.
		hideRefreshProgress();
	}


	/**
	 * A background swatch of -1 leaves the control strip unpainted; the primary swatch is passed
	 * on as the requested colour.
	 */
	protected void onToolbarSwatchReady(int bgSwatchId, int primarySwatchId) {
		if (bgSwatchId != -1) {
			toolbarColor = bgSwatchId;
			LinearLayout musicControlsView =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primarySwatchId);
	}

	/**
	 * -1 asks for the toolbar theme's text colour; if the theme cannot be found, primaryColor
	 * keeps its earlier value. accentColor is the theme's tint of that colour, and play, pause,
	 * stop, title and time are drawn in primaryColor.
	 */
	private void applyToolbarColors(int requestedColor) {

		int primarySwatchResId = requestedColor;

		if (primarySwatchResId == -1) {

			int themeId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				primarySwatchResId = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeId));
				primaryColor = primarySwatchResId;
			}

		} else {
			primaryColor = requestedColor;
		}
		accentColor = primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemedContext(this, themeId),
					primaryColor);
		}

		final ImageView playView	= (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView	= (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}

		final ImageView stopView	= (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {

		}
	}

	/**
	 * Player broadcasts are acted on only while this playlist is the one the service plays;
	 * anything else is dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {

				return;
			}

			if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {

				final String state = intent.getStringExtra(
						"com.fenvetor.virginia.extra.STATE");
				final int playerType = intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE",
						0);

				// The STATE extra must be a PlaybackState name, because Enum.valueOf throws for
				// null or unknown text.
				switch(AudioService.PlaybackState.valueOf(state)) {

					// Preparing shows the new title, switches to the pause button, stops blinking
					// and resets the seek bar and time to zero.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if ((blinkRunnerTimer != null) && (timeCurrentView != null)) {
							blinkRunnerTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:

						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if ((blinkRunnerTimer != null) && (timeCurrentView != null)) {
							blinkRunnerTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnerTimer != null) {

							blinkRunnerTimer.start();
						}
						break;

					// Stopped looks the seek bar up again, since onStop drops it, and zeroes it
					// along with the time label.
					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if ((blinkRunnerTimer != null) &&
								(timeCurrentView != null)) {

							blinkRunnerTimer.stop();

							timeCurrentView.setVisibility(
									View.VISIBLE);
						}

						// A title that is not already the no_track text is blanked when playback
						// stops.
						if ((statusText != null) &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					final int currentPosition = intent.getIntExtra(
							"com.fenvetor.virginia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));

				} else {
					final int currentPosition = intent.getIntExtra(
							"com.fenvetor.virginia.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent.getStringExtra(
						"com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A real text arriving after a stop is blanked,
				// unless the title already shows no_track; for example, a late title broadcast
				// after Stopped leaves the title empty.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {

                        title = "";
                    }
                }
				setTrackTitle(title);
			} else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action =intent.getAction();
			final String ringtoneSetAction = "com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET";
			final String errorAction = "com.fenvetor.virginia.SetRingtoneService.ERROR";

			if (!ringtoneSetAction.equals(action)) {
				errorAction.equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
	 * one and is synced into the service, a missing saved playlist starts an expansion, and an
	 * expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced: it counts as active when the service
				// has no playlist or plays one that isSameAs the old one, so the service follows
				// the swap.
				final boolean playlistWasActive = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						 audioService.getPlaylist().isSameAs(playlist));

				// A new playlist always starts with repeat OFF and the saved shuffle mode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist newPlaylist = Radio132132_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded playlist is saved again at once.
					savePlaylist();

					if (playlistWasActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if ((audioService != null) && isCurrentPlaylistActive() &&
							(audioService.getState() == AudioService.PlaybackState.Paused) &&
							(blinkRunnerTimer != null)) {

						blinkRunnerTimer.start();
					}
				}
			} else if ("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
			} else if ("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The expanded playlist is not saved here, because expandPlaylist asks the manager
				// to save it after expanding.
				final boolean playlistWasActive = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						 audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist expandedPlaylist = Radio132132_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playlistWasActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenvetor.virginia.Radio132132.PlaylistManager.broadcast.ERROR".equals(action)) {

				final String currentStatus = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

				if (currentStatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(currentStatus);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and, when the player is
	 * bound, with what is playing; it reads everything through owner and reports whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio132132 owner;

		protected final Object doInBackground(final Object[] files) {
			boolean updated = false;
			final Playlist playlist = owner.playlist;

			if ((playlist != null) && (owner.audioCacheService != null)) {

				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service is on another playlist, an empty item stands in, so no row
					// counts as the current track.
					final boolean playlistIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem currentAudioItem = playlistIsCurrent ? owner.audioService.getCurrentItem() :
							AudioItem.empty();

					final int length = owner.playlist.size();
					for (int i = 0; (i < length) && !isCancelled(); i++) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String filename = audioItem.uri;
							final boolean isCurrentTrack = audioItem.matches(currentAudioItem);

							if (owner.audioCacheService.isInCache(filename)) {
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);

								// A record with its pinned flag set has the flag cleared when
								// caching is off or its file name is empty or the file is missing.
								if (cacheItem.pinned) {

									if (!cacheEnabled || (owner.audioCacheService == null) || (cacheItem.fileName == null) ||
											(cacheItem.fileName.length() <= 0) ||
											!new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										owner.audioCacheService.setFlag(filename, false);
										updated = true;
									}
								} else {
									// A DOWNLOADED record whose file is gone, or whose caching is
									// off, goes back to NONE; otherwise its flag is set.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										if (!cacheEnabled || (owner.audioCacheService == null) || (cacheItem.fileName == null) ||
												(cacheItem.fileName.length() <= 0) ||
												!new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {

											owner.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
										} else {
											owner.audioCacheService.setFlag(filename, true);
										}

										updated = true;
									}
								}

								final CacheItem.CacheState currentCacheState = cacheItem.state;

								// With auto-download on, queued downloadable tracks are started;
								// live streams are never queued for download.
								if (queueEnabled && (currentCacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
										owner.audioCacheService.startDownload(audioItem.uri);
									}

								} else if ((currentCacheState == CacheItem.CacheState.PLAYING) || (currentCacheState == CacheItem.CacheState.STREAMING)) {

									// Only the current track of the playing playlist may stay
									// PLAYING or STREAMING; any other row is set to STOPPED.
									if (!playlistIsCurrent || !isCurrentTrack) {

										owner.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistIsCurrent && isCurrentTrack) {

								if (owner.audioService.isPlaying()) {

									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										owner.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the file and flag checks run.
					final int length = owner.playlist.size();
					for (int i = 0; (i < length) && !isCancelled(); i++) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String filename = audioItem.uri;

							if (owner.audioCacheService.isInCache(filename)) {
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);

								if (cacheItem.pinned) {
									if (!cacheEnabled || (owner.audioCacheService == null) || (cacheItem.fileName == null) ||
											(cacheItem.fileName.length() <= 0) ||
											!new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										owner.audioCacheService.setFlag(filename, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled || (owner.audioCacheService == null) || (cacheItem.fileName == null) ||
											(cacheItem.fileName.length() <= 0) ||
											!new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {

										owner.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setFlag(filename, true);
									}

									updated = true;
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					final AudioCacheService cacheService = owner.audioCacheService;
				}
			}

			return new Boolean(updated);
		}

		protected final void onCancelled() {

		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			final Boolean wasUpdated = (Boolean)result;

			if (!isCancelled() && wasUpdated && (owner.recyclerView != null)) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Scroll offset of the info dialog, kept across rotation through instance state.
	 */
	int trackInfoScrollY;
	View trackInfoView;

	/**
	 * Texts shown by dialog 2; showTrackInfo sets them and onPrepareDialog reads them.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * The item whose lookup is pending; it is parcelled into the saved state, so an interrupted
	 * lookup is marked as pending again after re-creation.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * A live stream whose uri equals this value skips the network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be open; onPrepareDialog fills the view only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * A null uri gives false, so such a stream is shown without any lookup.
	 */
	private boolean isDifferentFromLastHtml(final String filename) {
		return (filename != null) && !filename.equals(lastBadHtml);
	}

	/**
	 * May be reached from a lookup callback, so pending state is cleared at once while all dialog
	 * work is posted to the UI handler.
	 */
	void showTrackInfo(final AudioItem audioItem,
							   final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			final Runnable showTrackInfoTask = new Runnable() {

				@Override
				public void run() {

					removeDialog(3);

					// Empty or missing stream info leaves only the item's own title and a blank
					// stream section.
					if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					} else {
						final String newLine = System.getProperty("line.separator");

						if (shoutcastInfo.getSongTitle().length() > 0) {
							// A song title is added under the station title after a blank line, so
							// "Station" with song "X" becomes "Station", an empty line, then "X".
							trackTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
						} else {
							trackTitle = audioItem.title;
						}

						// A status of 0 reads as offline and any other value as online, followed
						// by lines for current, peak and maximum listeners and the bitrate.
						String txt = getString(shoutcastInfo.status == 0 ? R.string.metadata_status_offline :
								R.string.metadata_status_online);
						txt += newLine + getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						txt += newLine + getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners);
						txt += newLine + getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners);
						txt += newLine + getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate);

						trackShoutcast = txt;
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isDifferentFromLastHtml(audioItem.uri);
				}
			};
			handler.post(showTrackInfoTask);
		}
	}

	/** Ends the lookup once its result shows: no task runs and no item waits. */
	static void dismissLoadingState(final Radio132132 radio) {
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
	}

	/** New track info opens scrolled to the top. */
	static void refreshTrackDisplay(final Radio132132 radio) {
		radio.trackInfoScrollY = 0;
	}

	/** Nothing else is to be done before the track info dialog shows. */
	static void prepareTrackInfoDialog(final Radio132132 radio) {
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service already holds an equal playlist no index is copied. When it
				// holds a different playlist, nothing changes and the method returns early.
				// Otherwise the current track's index is found in the new playlist.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = svcPlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is still the service's
					// current item. Otherwise the item is searched for in the new list, first as
					// an item and then by uri; for example, a track at index 4 that now sits at
					// index 6 selects 6.
					if ((index == -1) ||
							!AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state, so rows show the right
				// playing marker.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service receives the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent intent = new Intent(
				"com.fenvetor.virginia.Radio132132.PlaylistManager.action.LOAD", null,
				Radio132132.this, Radio132132_PlaylistManager.class);
		// The same file name is used by load, save and expand, so all three act on one stored
		// playlist.
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
				"Radio132132_playlist.json");
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The pending request is stored first and then the user confirms. OK opens the system
	 * write-settings screen for this package with request code 50. Cancel, any other button or
	 * dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
												final int type) {
		permissionRequestCode = requestCode;
		permissionRingtoneType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								String pkgName = "package:com.fenvetor.virginia";
								Intent saveSettingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);

								saveSettingsIntent.setData(Uri.parse(pkgName));
								startActivityForResult(saveSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
	}

	/**
	 * The request is stored first so the permission result can resume it. Without storage
	 * permission the user is asked, after a rationale dialog when Android suggests one. Once
	 * granted, request codes 1, 2 and 3 become ringtone types 1, 2 and 4 and the pending request
	 * is cleared.
	 */
	private void saveAudioWithPermission(final int requestCode,
										 final int type) {
		permissionRequestCode = requestCode;
		permissionRingtoneType = type;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										// The stored code is used, so onRequestPermissionsResult
										// receives 1, 2 or 3 and knows which sound type to set.
										ActivityCompat.requestPermissions(Radio132132.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionRingtoneType = -1;
										break;
									default:
										permissionRequestCode = -1;
										permissionRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(final DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
							}
						});

			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {

			switch (requestCode) {
			case 1:
				setAudioAsRingtone(type, 1);
				break;
			case 2:
				setAudioAsRingtone(type, 2);
				break;
			case 3:
				setAudioAsRingtone(type, 4);
				break;
			}

			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams and ringtones on
	 * devices without phone are refused with a toast; otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setAudioAsRingtone(final int selectedIndex,
			final int ringtoneType) {

		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {

				final AudioItem selectedItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) :
						null;

				if (selectedItem != null) {

					if (selectedItem.type.isLiveStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() &&
							(ringtoneType == 1)) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The mode goes onto this activity's playlist and onto the service's playlist, and is written
	 * under PLAYLIST_MODE so getPlaylistMode returns it on later launches; the toast shows only
	 * for a non-empty message.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode,
			final String message) {

		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		final Playlist targetPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (targetPlaylist != null) {
			targetPlaylist.shuffleMode = playlistMode;
		}

		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The manager takes the playlist from its static slot, so setCurrentPlaylist must come before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.fenvetor.virginia.Radio132132.PlaylistManager.action.SAVE", null,
				Radio132132.this, Radio132132_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
                "Radio132132_playlist.json");

		Radio132132_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity preferences that hold the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.virginia.AudioActivity", 0);
	}

	private void savePlaylistState() {

		if (layoutManager != null) {
			// -1, which means no row is fully visible, is stored as 0; refreshPlaylistView scrolls
			// back to this row.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The service gets the mode through its setter, this playlist directly, and the mode is
	 * written under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * The pause button shows only while playing this activity's playlist; otherwise play shows, so
	 * exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean showPause = false;

		if (playing && isCurrentPlaylistActive()) {
			showPause = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(final String timeText) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text can still be saved
	 * and compared later.
	 */
	private void setTrackTitle(final String trackInfoText) {
		statusText = trackInfoText;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackInfoText);
		}
	}

	/**
	 * Moves the playlist's current index first, then plays only if the adapter has an item at that
	 * row and the service is bound. Dropping trackTitleView lets updateNowPlayingUi fill the title
	 * from the service. When the service is not yet bound, the same intent is also used to bind
	 * it.
	 */
	private void playTrackAt(final int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem newTrack = adapter != null ? (AudioItem)
                adapter.getItem(trackIndex) : null;
		if (newTrack != null) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;

				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Acts only for the active playlist. The title is filled only when no title view is cached,
	 * and any pending progress poll is removed before a new one is posted, so playback never runs
	 * two update loops.
	 */
	private void updateNowPlayingUi() {

		if ((audioService != null) && isCurrentPlaylistActive()) {

			if (audioService.hasTrack()) {

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int currentPosition = audioService.getPosition();
				final String progress = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";

				setTimeText(progress);

				if (audioService.isPlaying() && (timeCurrentView != null)) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {

				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * saved row. Autoplay is handled here as well as in onServiceConnected, because either the
	 * playlist or the service may arrive first.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter == null) {

			final PlaylistAdapter.ItemClickListener itemClickListener = this;
			final PlaylistAdapter.ItemContextMenuListener itemContextListener = this;
			final Playlist currentPlaylist = playlist;
			final int audioListRowLayoutId = R.layout.audio_list_row_radio132132;

			adapter = new PlaylistAdapter(this, itemClickListener, itemContextListener,
                    currentPlaylist, audioListRowLayoutId);

			recyclerView.setAdapter(adapter);
		} else {

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {

			if (autoPlayTrack >= 0) {
				final boolean playlistWasActive = (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistWasActive)) {

					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayOnStart = false;

			} else if (autoPlayOnStart) {

				final boolean playlistWasActive = (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistWasActive)) {

					playTrackAt(0);
				}

				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Before the menu exists the spinner cannot be shown, so the request is kept in
	 * startProgressWhenReady and honoured in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {

		boolean deferred = true;
		if (refreshMenuItem != null) {
			deferred = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		startProgressWhenReady = deferred;
	}

	/**
	 * The manager gets an empty playlist with this activity's folder and modes, plus the resource
	 * array ids to fill it from. It saves the result to the playlist file after expanding. The
	 * progress is hidden on PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.fenvetor.virginia.Radio132132.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio132132_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio132132/radio_playlist_516165_504518_132132";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The empty playlist is placed in the manager's slot before the EXPAND intent is sent, so
		// the manager finds it when it handles the request.
		Radio132132_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio132132_track_files);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio132132_track_titles);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio132132_track_descriptions);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132132_track_types);

		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
				"Radio132132_playlist.json");
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The choice falls through from the saved preference to this playlist's mode, then the
	 * service's, then SEQUENTIAL; a stored name must match a ShuffleMode constant, since valueOf
	 * throws otherwise.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences preferences = getPrefs();
		final String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

}
