/*
 * Shows a radio or audio playlist as a list with play, pause and stop controls, and drives
 * playback through an AudioService that is bound in onStart and unbound in onStop. The playlist is
 * either built straight from resource arrays or, when it can be expanded, loaded, expanded and
 * saved as a JSON file by a playlist manager service that reports back through local broadcasts.
 * Broadcasts from the audio service update the title, time text, seek bar and the play/pause
 * buttons, and a blink timer flashes the time while paused. A long press on a row can offer track
 * info, sharing, and setting the track as ringtone, notification or alarm sound; those three first
 * pass through the write-settings and storage permission steps. Shuffle and repeat choices are
 * stored in shared preferences and applied to both the local playlist and the service's playlist.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.fenvetor.virginia.AndromoActivity.ParentChecker;
import com.fenvetor.virginia.Playlist.AdvanceReason;
import com.fenvetor.virginia.Playlist.PlaylistBuilder;
import com.fenvetor.virginia.Playlist.PlaylistSource;
import com.fenvetor.virginia.Playlist.RepeatMode;
import com.fenvetor.virginia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and is also passed to the adapter
 * as item-click and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio132123 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * -1 means not resolved yet; onCreate replaces it with AppInfo.getAppNameResId, and the value
	 * is later handed to AppInfo.getAppName to build the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Static, so all instances share one checker; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Codes 1 to 3 serve twice: as the runtime permission request code and as the selector in
     * saveWithPermission and onRequestPermissionsResult that picks the RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Result code for the system write-settings screen, kept apart from 1 to 3 so onActivityResult
     * can tell it from the permission codes.
     */
    private static final int REQUEST_WRITE_PERMISSION = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they live
	 * in a separate id space from the request codes above.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * A pending ringtone request that must survive the asynchronous permission dialogs: the code
	 * holds a REQUEST_SET_* value and the type field holds the list position; -1 in both means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starting colors only; applyToolbarColors overwrites both as soon as onCreate runs.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    
    /**
     * A cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called and stays set until onStop, so onStart does not bind twice while a connection is
	 * still pending.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set by cacheConnection; when it is null, most cache actions in the context menu fall back to
	 * starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
    private PlaylistLoader cacheLink;
	
	/**
	 * The list on screen; playbackConnection may replace it with the service's own instance when
	 * the two match, so later index and mode changes act on both at once.
	 */
	private Playlist playlist;
	
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry; while it is null,
	 * updateRefreshProgress defers the spinner through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null checks in onStart keep
	 * each receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;

	private TextView titleView;
	/**
	 * The last text given to the title view; it is saved with the instance state, and the Stopped
	 * handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

    /**
     * These flags decide which context-menu rows are added, and onContextItemSelected checks them
     * again before acting on a choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private int swatchColor;

    /**
     * Set when a refresh spinner is wanted before the menu exists; onCreateOptionsMenu sees it and
     * starts the spinner once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry stays in the menu; it is saved in the instance state.
     */
    private boolean refreshNeeded;
	
	/**
	 * True when the track resources describe a playlist the manager service must expand; this
	 * switches between the load/expand path and the build-in-place path.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh launch that did not come from a notification; it is consumed by
	 * refreshList or by the service connection, which start track 0 if the service is free.
	 */
	private boolean autoPlayPending;
	
	private boolean retainedInstance;
	
	/**
	 * Each timer tick sets the visibility from blinkVisible and then flips it, so consecutive
	 * ticks alternate between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity, so work posted from lookup callbacks runs on the thread that
	 * built the activity.
	 */
	private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display is returned.
     */
    private int screenRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 for none; when set, it takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds "title (artist, album, year)" from only the fields that are present; for example,
	 * title "Song", artist "A" and year "1999" give "Song (A, 1999)". URL items get their uri
	 * added after a space. With no title the uri alone is used. With neither, the result is an
	 * empty string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String output = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String nowPlaying = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Artist, album and year are joined with ", " inside the parentheses; for example,
                // album "B" and year "2001" with no artist give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                }

                // Only items that report a shareable uri get the address appended; other items
                // produce just the title part.
                if (audioItem.hasShareableUri()) {
                    String shortcast = audioItem.uri;

                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += shortcast;
                }

                output = nowPlaying;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                output = audioItem.uri;
            }
        }

		// A non-empty result is wrapped in the listening_to format; an empty one stays empty so
		// callers can substitute text built from the app name.
		return output.length() > 0 ? getString(R.string.listening_to, output) : "";
	}
	
    /**
     * Both values are stored first so the asynchronous permission result can find the list
     * position later; when storage write is already granted, the ringtone is set at once and the
     * pending values are cleared.
     */
    private void saveWithPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestType = index;

        // Check to see if we have permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This check is true when the user has refused before, so the explanation dialog is
            // shown and the system request waits for its OK button.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this same listener to both buttons, so the
                        // which value is the only way to tell OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio132123.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, cancel);
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can pick the
                // ringtone kind from it.
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside the three constants sets nothing, but the pending values are still
            // cleared below.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge as its max-age
     * extra; onCreate passes 0 when a track-info dialog or lookup is being restored and a day
     * otherwise, and onRestart passes a day. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132123.PlaylistManager.action.LOAD", null, this, Radio132123_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132123_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler so it runs on
     * the handler's thread even when a lookup callback calls in from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
    	pendingTask = null;
    	pendingItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
		    		removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					
		    		// The empty marker is compared by reference, so only the shared
		    		// ShoutcastInfo.empty() instance skips the stream section.
		    		if ((si != null) && (si != ShoutcastInfo.empty())) {
					    String separator = System.getProperty("line.separator");

		    			// When the stream reports a song, the title becomes the item title, two
		    			// line separators, then the song; for example, "Station", a blank line,
		    			// then "Song".
		    			trackInfoTitle = (si.getSongTitle().length() > 0) ? (item.title + separator + separator + si.getSongTitle()) : item.title;
		    					
		    			// The status text picks online for any non-zero status and offline for
		    			// zero, followed by current and unique listeners, peak, maximum and
		    			// bitrate, one per line.
		    			shoutcast =
				    		getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
			    			getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + separator +
		    				getString(R.string.metadata_peak_listeners, si.peakListeners) + separator +
		    				getString(R.string.metadata_max_listeners, si.maxListeners) + separator +
		    				getString(R.string.metadata_bitrate, si.bitrate);
		    		} else {
		    			trackInfoTitle = item.title;
		    		}
		    
		    		trackInfoShoutcast = shoutcast;
		    		
		    		// The artist, album and year rows are emptied so onPrepareDialog hides them in
		    		// this dialog.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = item.description;
		    		
		    		trackInfoScrollY = 0;
		    		
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
    }
    
	/**
	 * Applies the mode to the local playlist and to the service's playlist, then stores the enum
	 * name under PLAYLIST_MODE so getPlaylistMode can read it back with valueOf; the toast appears
	 * only when a message is given.
	 */
	private void setPlaylistMode(ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		
		if (serviceList != null) {
			serviceList.shuffleMode = shuffle;
		}
		
    	SharedPreferences settings = getPrefs();
    	
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null) {
	            editor.putString("PLAYLIST_MODE", shuffle.name());
	            editor.commit();
        	}
        }

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
    /**
     * The service is told through setRepeatMode, while the local playlist field is written
     * directly; the enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
    	if (audioService != null)
    		audioService.setRepeatMode(repeat);

    	if (playlist != null)
			playlist.repeatMode = repeat;
		
    	SharedPreferences settings = getPrefs();
    	
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null) {
	            editor.putString("REPEAT_MODE", repeat.name());
	            editor.commit();
        	}
        }

		if ((message != null) && (message.length() > 0))
			showToast(message);
    }
	
    /**
     * The track info helpers' hooks: clearTrackInfo ends the lookup, refreshTrackInfoView starts
     * the dialog at the top and updateTrackInfoControls has nothing to do, since onPrepareDialog
     * fills the views.
     */
    void clearTrackInfo() {
    	pendingTask = null;
    	pendingItem = null;
    }

    void refreshTrackInfoView() {
    	trackInfoScrollY = 0;
    }

    void updateTrackInfoControls() {
    }

    /**
     * The same click listener serves OK and Cancel, and callers switch on which; the cancel
     * listener covers a back press or a tap outside the dialog, which reaches neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positive)
			.setNegativeButton(android.R.string.cancel, positive)
			.setOnCancelListener(cancel)
			.create()
			.show();
    }

	/**
	 * The pause button shows only while the service plays this playlist, and the play button shows
	 * otherwise, so exactly one of the two is visible whenever both views exist; views are looked
	 * up lazily.
	 */
	private void updateControls(boolean isPlaying) {
		boolean isCurrent = (isPlaying && isPlayingThisPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null) {
    		if (isCurrent) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
    	
		if (pauseButton != null) {
    		if (isCurrent) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * True when the uri is non-null and differs from lastHtml; while lastHtml is null, any
	 * non-null uri counts as new. onPrepareDialog uses this to choose between a stream lookup and
	 * the empty info.
	 */
	private boolean hasNewHtml(String html) {
    	boolean ret = ((html != null) && !(html.equals(lastHtml)));
    	return ret;
	}
	
    /**
     * Stores the request, then explains and, on OK, opens the system write-settings screen for
     * this package; onActivityResult resumes from the stored code and position when the screen
     * returns with REQUEST_WRITE_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestType = index;

        // Showing an explanation.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        }, cancel);
    }

	/**
	 * One Toast is reused, so a quick second toggle replaces the visible text instead of queueing
	 * another toast.
	 */
	private void showToast(String message) {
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
	 * A color of -1 means take the theme's toolbar text color, and if the theme has none the
	 * previous field value is kept; the parameter shadows the field, so the field is written
	 * explicitly. The tint is only stored, while play, pause, stop, title and time views all get
	 * the plain color.
	 */
	private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarColor = toolbarColor;
            }
        } else {
        	this.toolbarColor = toolbarColor;
		}

        toolbarTint = this.toolbarColor;
        
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
        	img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
        	img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null)
        	txt.setTextColor(this.toolbarColor);
        
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null)
        	txt.setTextColor(this.toolbarColor);

        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
        	img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);        	
        }
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and, for the ringtone type only, a cellular device; any failure shows a toast,
	 * and success hands item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		// Only persist if we have external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG
						).show();
					} else if (!isCellularDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Warn that the ringtone cannot be set if the external storage is not mounted.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily because onStop does not null it and the controls come from
	 * an inflated stub.
	 */
	private void setTimeText(String text) {
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		
		if (timeView != null) {
			timeView.setText(text);
		}
	}

    /**
     * Moves the local current index, fetches the item from the adapter and, when the service
     * exists, hands over the playlist and starts it with the play action and TRACK_INDEX. Without
     * a bound service the same intent is bound; otherwise the screen refreshes at once.
     */
    private void playTrack(int position) {
    	if (playlist != null)
			playlist.setCurrentIndex(position);
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackInfo = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        
		if (trackInfo != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Player type 3 matches the PLAYER_TYPE extra every intent in this class sends.
				audioService.playerType = 3;

				// Autostart is switched off so the service plays only on the explicit play intent
				// sent next.
				audioService.setAutoStart(false);
		
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
	
				startService(intent);
	
				// Clearing the cached title view makes updateNowPlaying write the new track's
				// title, since it only sets the title while this field is null.
				titleView = null;
				
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) { 
    	statusText = text;
		
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and every caller in this class passes one of the three.
	 */
	private String getTypeLabel(int type) {
		String msg = "";
		
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				msg = getString(R.string.alarm_sound);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				msg = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				msg = getString(R.string.ringtone);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return msg;
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

	/**
	 * Seeds the manager with an empty playlist carrying folder, shuffle mode, repeat OFF and the
	 * class name as id, then sends the four track resource arrays so the manager can expand and
	 * save the result. The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132123_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Radio132123/radio_playlist_516165_504518_132123";
        
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;

        builder.id = getClass().getName();

        Radio132123_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132123_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132123_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132123_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132123_track_types);

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132123_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        updateRefreshProgress();
	}

    /**
     * Creates the adapter on the first call and swaps its playlist later, then scrolls to the row
     * that savePrefs stored under listIndex. Autoplay runs only when both playlist and service
     * exist; otherwise the flags stay for playbackConnection.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132123));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
	            adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        
        if (settings != null) {
            int lastIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    	
		if ((playlist != null) && (audioService != null)) {
			// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays;
			// if the service is playing, or paused on this same playlist, nothing starts, but the
			// request is still dropped.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			} else {
				// With neither an autoplay index nor a pending autoplay, the method ends here and
				// leaves the service untouched.
				if (!autoPlayPending)
					return;

				boolean same = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}

			// Reached after either branch, so an explicit autoplay index also cancels the default
			// start of track 0.
			autoPlayPending = false;
		}
    }
    
    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132123_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource, not from code.
     */
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here: if the permission is now granted and a
     * request is pending, saveWithPermission continues with the storage step; otherwise the
     * pending request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1))
                    saveWithPermission(permissionRequestCode, permissionRequestType);
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Play hands the playlist to the service and starts it at the local current index, or 0
	 * without a playlist. Prev and next go to the service while it plays this playlist, and
	 * otherwise only move the local index and redraw the list. Shuffle toggles between two modes,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
		
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
		        }
            } else if (id == R.id.pause) {
        		if (audioService != null) {
        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        			
        			startService(intent);
        		}
            } else if (id == R.id.stop) {
        		if (audioService != null) {
        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			
        			startService(intent);
        		}
            } else if (id == R.id.prev) {
        		// isPlayingThisPlaylist implies audioService is non-null, so the service is not
        		// null-checked again here.
        		if (isPlayingThisPlaylist()) {
        			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        			
        			startService(intent);
        			return;
        		}
        		 
        		if (playlist != null) {
	        		playlist.previous();
	        		
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
            } else if (id == R.id.next) {
        		if (isPlayingThisPlaylist()) {
        			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

        			startService(intent);
                    return;
        		}
	        		 
        		if (playlist != null) {
		    	    playlist.advance(AdvanceReason.MANUAL);
		    	    
		    	    RecyclerView.Adapter adapter = recyclerView.getAdapter();            	
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getPlaylistMode();

				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// With no playlist the cycle starts from OFF, so a tap sets ONE_TRACK, which
				// reaches the service and the preferences.
				RepeatMode mode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
        		
	        	switch (mode) {
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
        	}
		}
    }

    /**
     * The item id carries the list position and the group id the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info, and 11 to 19 cache actions. A case that breaks still
     * falls to the return true after the switch; only unknown groups or position -1 go to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int id = item.getGroupId();

			AudioItem audioItem;

            switch (id) {
                case 1:	// Ringtone
					// Changing a system sound needs the write-settings permission first (on API 23
					// and later); only after that is storage permission checked in
					// saveWithPermission.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
						}
					}
					break;
					
                case 2:	// Notification
                	if (notificationAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
						}
                	}
					break;
					
                case 3:	// Alarm
                	if (alarmAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SET_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
						}
                	}
					break;
					
                case 4:	// Share
                	if (shareAllowed) {
					    audioItem = null;

					    if (playlist != null) {
		                    audioItem = playlist.getItem(position);
		
		                    Intent intent = null;

		                    if (audioItem != null) {
		                        // The share text comes from describeNowPlaying; when that is
		                        // empty, the listening_to text with the app name is used instead.
		                        String shareText = describeNowPlaying(audioItem);

		                        if (shareText.length() == 0) {
		                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
		                        }

		                        intent = new Intent(Intent.ACTION_SEND);
		                        intent.setType("text/plain");
		                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
		                    } else {
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    }
		
		                    if (intent != null) {
		                        startActivity(intent);
		                    }
					    } else {
					        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					    }
                	}
                    break;

                case 6: // Info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                        	boolean canGetInfo = audioItem.type.isLiveStream();

                        	// Only the item is stored here; showing the progress dialog runs
                        	// onPrepareDialog, which starts the actual lookup for pendingItem.
                        	pendingItem = audioItem;
                        	showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:	// CACHE_PLAY
                	if (playlist != null) {
	                	audioItem = playlist.getItem(position);

						if (audioItem != null) {
		                	// Caching needs a downloadable item that is not a live stream; other
		                	// items return true with nothing done.
		                	boolean canCache = audioItem.isDownloadable();
		                	canCache &= !audioItem.type.isLiveStream();

							if (canCache) {
								// Each PendingIntent gets a fresh request code from
								// RequestCodes.next, so a second download does not match and reuse
								// an earlier PendingIntent.
								int notificationId = RequestCodes.next();

								Playlist list = playlist;
								String title = audioItem.title;

                                Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                                
                                if (list != null) {
                                	playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", list.id);
                                }

                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132123_PlaylistManager.getActionPrefix());

	                            if ((title != null) && !title.isEmpty())
	                                playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);

                                Intent loadIntent = Radio132123_PlaylistManager.createLoadIntent(this, "Radio132123_playlist.json");
                                // The play intent carries a PendingIntent for a playlist load so
                                // the service can reload this playlist file when the download
                                // starts playback.
                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, notificationId, playIntent, 0);

                                if (pi != null) {
	                        		if (cacheService != null) {
	                                    cacheService.downloadFile(audioItem.uri, false, true, pi);
	                        		} else {
		                                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
		                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
		                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pi);
		
		                                startService(downloadIntent);
	                        		}
                                } else {
                                	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                	return true;
                                }

			                	getEventName();
			                	getActivityTitleForAnalytics();
						  	}

		                	return true;
	                	}	
                	}
					break;

                case 12:	// CACHE_DOWNLOAD
                	if (playlist != null) {
	                	audioItem = playlist.getItem(position);
	
						if (audioItem != null) {
		                	boolean canCache = audioItem.isDownloadable();
		                	canCache &= !audioItem.type.isLiveStream();

		                	if (canCache) {
		                    	if (cacheService != null) {
		                    		// Download only: no autoplay intent is attached, unlike the
		                    		// CACHE_PLAY case.
		                    		cacheService.startDownload(audioItem.uri);
		                    	} else {
		                            Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                            downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
		                            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
		            
		                            startService(downloadIntent);
		                    	}
		                	}
		                	
		                	return true;
	                	}
					}
					break;

                case 13:	// CACHE_CANCEL
                	// Cancelling needs a bound cache service; there is no intent fallback as in
                	// the other cache cases.
                	if ((playlist != null) && (cacheService != null)) {
	                	audioItem = playlist.getItem(position);

						if (audioItem != null) {
                    		cacheService.cancelDownload(audioItem.uri);
                    		return true;
	                	}
					}
					break;

                case 14:	// PLAY_CACHED
                case 15:
                	playTrack(position);

                	getEventName();
                	getActivityTitleForAnalytics();
                	return true;

                case 16:	// CONTINUE_CACHE_PLAY
                	if ((audioService != null) && (playlist != null)) {
        	    		boolean same = playlist.isSameAs(audioService.getPlaylist());

        	    		// Only acts when the service holds this playlist and this row is its
        	    		// current track; then a pause action is sent with autostart off.
        	    		if (same && playlist.isCurrentIndex(position)) {
        	    			audioService.playerType = 3;
        	    			
        	    			audioService.setAutoStart(false);
        	    			
        	    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		
        	    			startService(intent);
        	    			return true;
        	    		}
                	}
					break;

                case 17:	// CANCEL_CACHE_PLAY
                	if ((audioService != null) && (playlist != null)) {
        	    		boolean same = playlist.isSameAs(audioService.getPlaylist());

        	    		if (same && playlist.isCurrentIndex(position)) {
        	    			audioService.playerType = 3;
        	    			audioService.setAutoStart(false);
        	    			
        	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		
        	    			startService(intent);
        	    			return true;
        	    		}
                	}
					break;

                case 18:	// RESTART_CACHE
                	if ((audioService != null) && (playlist != null)) {
						boolean needUpdate = false;
						boolean same = playlist.isSameAs(audioService.getPlaylist());

						// For the track currently loaded in the service, the player is reset
						// before its cache progress is set to 0; for any other track only the
						// progress is reset, and only when the cache service is bound.
						if (same && playlist.isCurrentIndex(position)) {
	    			    	audioService.playerType = 3;
	    			    	audioService.setAutoStart(false);
	    			    	
	    			   		audioService.reset();

	                    	if (cacheService != null)
	                    		cacheService.setProgress2(playlist.getUri(position), 0);
	                    	
	                    	needUpdate = true;
                    	} else if (cacheService != null) {
	                    	cacheService.setProgress2(playlist.getUri(position), 0);
	                    	needUpdate = true;
						}
						
						if (needUpdate) {
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();            	
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();

		                        return true;
		                    }
	   		            }
                	}
					break;

                case 19:	// CACHE_DELETE
                	if (playlist != null) {
	                	audioItem = playlist.getItem(position);

						if (audioItem != null) {
	                    	if (cacheService != null) {
	                    		cacheService.deleteCached(audioItem.uri);
	                    	} else {
	                            Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                            deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
	            
	                            startService(deleteIntent);
	                    	}
	
	                    	return true;
						}
					}
					break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: toolbar title, control stub, buttons, list, volume stream, ad
     * and rotation, then restores saved state and decides autoplay. Finally it gets a playlist:
     * loaded through the manager when expandable, built in place otherwise, or left to the
     * manager's broadcast when it is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Radio132123_activity_title);
    	
	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.radio_controls);
	    	// -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
	    	stub.setInflatedId(-1);
	    	
	    	if (stub.inflate() == null) {
	    		stub.setVisibility(View.GONE);
	    	}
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list size does not depend on its contents, so RecyclerView can skip relayout of
        // itself on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // On a fresh instance the field is still -1 here, so the app name resource id is always
        // filled in.
        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        // Volume keys control the music stream on this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		    screenRotation = display.getRotation();
		
        Intent intent = getIntent();

        // These keys must match the ones written in onSaveInstanceState, or restored dialogs and
        // titles come back empty.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		
        if (intent != null) {
            // The launch extra is read only on a fresh start, so recreating the activity after
            // rotation does not restart the same track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		// Both a restored instance and a launch from a notification mean playback was already
		// chosen, so no default start is queued.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		
        if (!Radio132123_PlaylistManager.isLoading(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio132123_track_types, R.array.Radio132123_track_files);
	        
	        if (playlistExpandable) {
	        	refreshNeeded = true;
	        	// A max age of 0 is passed while a track-info dialog or lookup is being restored,
	        	// and a day otherwise.
	        	loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
	        } else {
		        PlaylistBuilder builder = new PlaylistBuilder(this);
		        builder.folder = "Radio132123/radio_playlist_516165_504518_132123";
		
	            builder = builder.addTracks(this, R.array.Radio132123_track_files, R.array.Radio132123_track_titles, R.array.Radio132123_track_descriptions, R.array.Radio132123_track_types);
		        
		        builder.source = PlaylistSource.AUTOMATIC;
		        builder.shuffleMode = getPlaylistMode();
		        builder.repeatMode = RepeatMode.OFF;

                builder.id = getClass().getName();

		        // The finished playlist is shown at once; refreshList also handles autoplay if the
		        // service is already bound.
		        playlist = builder.build();
		
		        refreshList();
	        }
        } else {
    		// While the manager is busy, the list arrives later by broadcast; on a recreated
    		// instance the restored flags are kept instead of being recomputed.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132123_track_types, R.array.Radio132123_track_files);
    			refreshNeeded = playlistExpandable;
    		}

        	if (Radio132123_PlaylistManager.isExpanding(this))
        		updateRefreshProgress();
        }

		// Opaque white is passed, so the theme-derived branch for -1 is not used at startup.
		applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo so it is not reopened after
     * recreation. The progress dialog's cancel stops a running lookup.
     */
    protected Dialog onCreateDialog(int id) {
	    switch(id) {
			case DIALOG_TRACK_INFO:
		    	LayoutInflater inflator = LayoutInflater.from(this);
    			
	    		trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
		    	
		    	return new android.support.v7.app.AlertDialog.Builder(this)
		    			.setTitle(R.string.audio_context_menu_track_info)
		    			.setView(trackInfoView)
		    		   	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    	   		public void onClick(DialogInterface dialogInterface, int i) {
			    	   			showingTrackInfo = false;
		    	            }
		    	        })
		    	       	.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	        	public void onCancel(DialogInterface dialogInterface) {
	    	   					showingTrackInfo = false;
		    	            }
		    	        })
		    		 	.create();

    		case DIALOG_GETTING_TRACK_INFO:
	    	    ProgressDialog progress = new ProgressDialog(this);

	    	    progress.setMessage(getString(R.string.getting_track_info));
	    	    progress.setIndeterminate(true);

	    	    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	        @Override
	    	        public void onCancel(DialogInterface dialogInterface) {
	    	        	// Cancelling only acts while a lookup task exists; the dialog is removed
	    	        	// rather than dismissed so the activity drops it from its managed dialogs.
	    	        	if (pendingTask != null) {
	    	        	    pendingTask.cancel(true);
	    	        	    pendingTask = null;
	    	        	    pendingItem = null;
	    	        	    
	    	        	    removeDialog(DIALOG_GETTING_TRACK_INFO);
	    	        	}
	    	        }
	    	    });

	    	    return progress;
    	}
    	
    	return super.onCreateDialog(id);
    }

    /**
     * The share entry is forced into the toolbar with its icon when enabled, and the refresh entry
     * is kept only while refreshNeeded; a spinner requested before the menu existed is started
     * here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	
	        if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
	            if (item != null) {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
	        
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
	        refreshItem = menu.findItem(R.id.refresh);
	        
	        if (startProgressWhenReady)
	            updateRefreshProgress();
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    /**
     * Cancels any running lookup before teardown; unbinding has already happened in onStop.
     */
    protected void onDestroy() {
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	
    	pendingItem = null;
    	
    	audioService = null;
    	
    	super.onDestroy();
    }

    /**
     * Shuffle entries leave handled false, so the superclass also receives them; repeat entries
     * count as handled only with a playlist. Share prefers the service's now-playing text plus a
     * shareable uri, then the local current item, then the app name.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
	    		setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
		    	    setRepeatMode(RepeatMode.OFF, null);
		    	    handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
		    		setRepeatMode(RepeatMode.ONE_TRACK, null);
		    		handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
		    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
		    		handled = true;
				}
				break;
				
			case R.id.share:
				String shareText = "";
				
				if ((audioService != null) && audioService.hasTrack()) {
					String nowplaying = audioService.getNowPlayingText();

					// The no_track placeholder is left out, so an idle service falls through to
					// the uri or the app-name text.
					if ((nowplaying != null) && (nowplaying.length() > 0) && !nowplaying.equals(getString(R.string.no_track))) {
						shareText += getString(R.string.listening_to, nowplaying);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.hasShareableUri()) {
						if (shareText.length() > 0)
							shareText += " ";
						
						shareText += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();

					shareText = describeNowPlaying(audioItem);
				}
				
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;
				
			case R.id.refresh:
				// The list position is saved before expanding so the restored scroll position
				// survives the list being replaced.
				savePrefs();

				expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
				handled = true;
				break;	

			case R.id.stop:
				handled = true;
				
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		
					startService(intent);
				}
				break;
        }

        if (!handled)
        	handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The list position, playback state and current track are written each time the activity
     * pauses.
     */
    protected void onPause() {
        super.onPause();

        savePrefs();

        retainedInstance = false;
    }

    /**
     * For the info dialog, each of artist, album, year, stream and description shows its heading,
     * divider and text only when non-empty, and hides all three otherwise. For the progress dialog
     * it starts the lookup that matches the item: stream info, asset file info or remote info.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		
	    switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (txt != null) {
						String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						
						txt.setText(title);
					}

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        
                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
					
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        
                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (txt != null)
                            txt.setVisibility(View.GONE);
					}

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        
                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
					
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        
                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (txt != null)
                            txt.setVisibility(View.GONE);
					}
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        
                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
					
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        
                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (txt != null)
                            txt.setVisibility(View.GONE);
					}

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
					
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (txt != null)
                            txt.setVisibility(View.GONE);
					}

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before layout the
                                // ScrollView has no content height and the restored offset would
                                // be clamped to the top.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            
                        }
					
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        
                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (txt != null)
                            txt.setVisibility(View.GONE);
					}
				}
	    		return;

	    	case DIALOG_GETTING_TRACK_INFO:
	    		final AudioItem item = pendingItem;
	    		
	    		// No item to look up, for example after the lookup state was cleared, so an error
	    		// runnable is posted instead.
	    		if (item == null) {
	        		if (handler != null)
	        			handler.post(new TrackInfoErrorRunnable(this));
	        			
	        		return;
	    		}
	    		
	    		// For live streams the lookup runs only when the uri differs from lastHtml;
	    		// otherwise the dialog opens with the empty stream info.
	    		if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;

						TrackInfoLookupListener listener = new TrackInfoLookupListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
											
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					
					return;
	    		}
	    		
                pendingItem = item;

                TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
	    		
	    		if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                    	String filename = item.uri;
                        String folder = playlist != null ? playlist.folder
                                : "Radio132123/radio_playlist_516165_504518_132123";

                        // Assets are opened under the playlist folder; for example, folder "a/b"
                        // and uri "t.mp3" give "a/b/t.mp3", and an empty folder gives just
                        // "t.mp3".
                        String path = (folder != null) && !"".equals(folder) ? (folder + "/" + filename) : filename;

                        AssetFileDescriptor assetInfo = getAssets().openFd(path);
                    	
                    	task.execute(new AssetFileDescriptor[] {assetInfo});
                    } catch (IOException e) {
                    	// If the asset cannot be opened, the pending lookup is dropped and a
                    	// fallback runnable shows what the item itself provides.
                    	e.printStackTrace();
        				
            			pendingTask = null;
    	    			pendingItem = null;
        	    		
                        if (handler != null)
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                    
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    
                	task.execute(new String[] {item.uri});
                }
	    }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the ringtone type and the stored position supplies the row; a denial
     * does nothing further, and every path clears the pending request afterwards.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * When the playlist is expandable, the stored manager status decides the next step: EXPANDED
     * expands again and SAVED reloads the file with a day's max age.
     */
    protected void onRestart() {
    	super.onRestart();

    	if (playlistExpandable) {
			AdManager.resume();

    		PlaylistStatus status = Radio132123_PlaylistManager.readStoredStatus(this);
    		
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the info dialog is open, its scroll offset is read live from the view; all keys here
     * mirror the reads in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null)
	        savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	
        	if (sv != null) {
        		trackInfoScrollY = sv.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is active or pending, registers the three
     * receivers, then refreshes the display; updateNowPlaying does nothing until the service is
     * bound.
     */
    protected void onStart() {
    	super.onStart();

    	playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
		}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

		updateNowPlaying();
    }

    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving, so two saves are not
        // started at once.
        if (playlistExpandable && !Radio132123_PlaylistManager.isSaving(this))
            savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding also covers a bind that has not connected yet, because serviceBinding stays
		// set until here.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking and progress updates stop while the screen is away; the next start resumes them.
		blinkTimer.stop();
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}

		// Dropping the cached views makes the next start look them up again and lets
		// updateNowPlaying rewrite the title.
		titleView = null;
		seekBar = null;
		
		stopRefreshProgress();
    }

    /**
     * A swatch of -1 means none is available, so the control bar keeps its background, while the
     * spot color still reaches applyToolbarColors.
     */
    protected void onToolbarSwatchReady(int swatch, int spotColor) {     
        if (swatch != -1) {
        	swatchColor = swatch;
            
        	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            
            if (layout != null)
            	layout.setBackgroundColor(swatchColor);
        }

        applyToolbarColors(spotColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an adapter reporting no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Menu entries use the action as group id and the row position as item id, matching the
     * decoding in onContextItemSelected; the ringtone entry also needs a cellular device, the same
     * check setRingtone makes.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem = null;

        if ((playlist != null) && playlist.isValidIndex(position))
            audioItem = playlist.getItem(position);

        if (playlist != null && playlist.isValidIndex(position)) {
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (isCellularDevice()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state. Pinned
     * entries whose file is missing are unpinned; downloaded entries are pinned when the file
     * exists and reset to NONE otherwise; and, when the service is bound, queued entries start
     * downloading, and the current track gets its playing state. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio132123 activity;
        
    	protected final Object doInBackground(Object[] params) {
    	    boolean modified = false;
    	    
    	    if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
        			boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());

        			// When the service plays another playlist, the empty item is used, so no row
        			// matches and no row keeps a playing state.
        			AudioItem item = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
			
			        int n = activity.playlist.size();
			        
			        // isCancelled is checked on every pass, so the cancel in onStop ends the scan
			        // early.
			        for (int i = 0; !isCancelled() && (i < n); ++i) {
	                    AudioItem audioItem = activity.playlist.getItem(i);
	
	                    if (audioItem != null) {
	                        String fileName = audioItem.uri;
	                        boolean match = audioItem.matches(item);

	                        if (activity.cacheService.isInCache(fileName)) {
	                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

		    	                if (cacheItem.pinned) {
		    	                    // With caching turned off, inPlace is false, so every pinned
		    	                    // entry is unpinned.
		    	                    boolean inPlace = useCache && activity.cachedFileExists(cacheItem.fileName);
		    	                    
		    	                    if (!inPlace) {
		    	                        activity.cacheService.setFlag(fileName, false);
		       	                        modified = true;
		    	                    }
		    	                    
		    	                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    	                    boolean inPlace = useCache && activity.cachedFileExists(cacheItem.fileName);

		    	                    if (inPlace) {
		    	                        activity.cacheService.setFlag(fileName, true);
		    	                    } else {
		    	                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
		    	                    }
		    	                    
 	                                modified = true;
		    	                }
		    	                
                                CacheItem.CacheState state = cacheItem.state;
                                
                                if (cacheQueued && (state == CacheItem.CacheState.QUEUED)) {
		                        	boolean canCache = audioItem.isDownloadable();
		                        	canCache &= !audioItem.type.isLiveStream();

		                        	if (canCache) {
		                        		activity.cacheService.startDownload(audioItem.uri);
		                        	}
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!same || !match)) {
 	                                activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
	                        }
	                        
     	                    if (same && match) {
     	                    	CacheItem.CacheState newState = CacheItem.CacheState.NONE;
     	                    	
     	                        if (activity.audioService.isPlaying()) {
                               	    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
     	                        } else if (activity.audioService.isPaused()) {
                               	    newState = CacheItem.CacheState.PAUSED;
     	                        } else {
     	                        	// Neither playing nor paused: the row's state is left as it is
     	                        	// and modified is not set for it.
     	                        	continue;
     	                        }
     	                        
 	                            activity.cacheService.setState(fileName, newState);
                                modified = true;
     	                    }

	                    }
			        }
			        
                } else {
			        int n = activity.playlist.size();

			        for (int i = 0; !isCancelled() && (i < n); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
	                        String fileName = audioItem.uri;
	
	                        if (activity.cacheService.isInCache(fileName)) {
	                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
	
		    	                if (cacheItem.pinned) {
		    	                    boolean inPlace = useCache && activity.cachedFileExists(cacheItem.fileName);
		    	                    
		    	                    if (!inPlace) {
		    	                        activity.cacheService.setFlag(fileName, false);
		    	                        modified = true;
		    	                    }
		    	                    
		    	                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    	                    boolean inPlace = useCache && activity.cachedFileExists(cacheItem.fileName);
		
		    	                    if (inPlace) {
		    	                        activity.cacheService.setFlag(fileName, true);
		    	                    } else {
		    	                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
		    	                    }
		    	                    
		    	                    modified = true;
		    	                }
	                        }
                        }
                    }
                }
	        } else {
	            if (activity.playlist != null) {
	                AudioCacheService cache = activity.cacheService;
	            }
	        }
	        
	        return new Boolean(modified);
		}

		protected final void onCancelled() {
		}
	
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
		
			// A cancelled task or a scan with no changes leaves the list as it is.
			if (!isCancelled() && modified && (activity.recyclerView != null)) {
		        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        
		        if (adapter != null)
		        	adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
    /**
     * Ignores every broadcast while the service holds another playlist. State changes update
     * title, buttons, seek bar, time and blinking, and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    
    	    if (!isPlayingThisPlaylist())
    	    	return;
    	    
    	    if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
	    	    String status = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
	    	    intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
	    	    
	            // valueOf throws when the state extra is null or not an exact PlaybackState name.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
	            
		    	switch (state) {
        	   		case Preparing:
						if (audioService != null)
        	   		        setTrackTitle(audioService.getNowPlayingText());
        	   		    
        	            updateControls(true);

           		        if ((blinkTimer != null) && (timeView != null)) {
                        	blinkTimer.stop();

           		        	timeView.setVisibility(View.VISIBLE);
            		    }

           		        if (seekBar != null) {
               		        seekBar.setProgress(0);
           		        }

       			        setTimeText("0:00");
						break;

			        case Stopped:
				        if (seekBar == null)
				        	seekBar = (SeekBar)findViewById(R.id.seekbar);

				        if (seekBar != null) {
				            seekBar.setProgress(0);
			       	    }

		        	    setTimeText("0:00");
		        	    updateControls(false);
                
           			    if ((blinkTimer != null) && (timeView != null)) {
		        		    blinkTimer.stop();
			        	
				            timeView.setVisibility(View.VISIBLE);
           			    }
		               	  
           			    // The title is blanked on stop unless it already shows the no_track text.
           			    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
		            	    setTrackTitle("");
						}
           			    break;
           			    
           			 case Playing:
     	     		    // updateNowPlaying restarts the one-second progress loop while the service
     	     		    // is playing.
     	     		    updateNowPlaying();

          	            updateControls(true);

		                if ((blinkTimer != null) && (timeView != null)) {
		            	    blinkTimer.stop();
		
		                	timeView.setVisibility(View.VISIBLE);
		        	    }
                        break;
                        
                    case Paused:
				        updateControls(false);
				        
                        if (blinkTimer != null) {
                    	    blinkTimer.start();
				        }
				        
                        break;
    	        }

    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();            	
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

    			return;
    	    }
    	    
    	    // The seek bar is moved only when it has been looked up; the time text is updated
    	    // either way from the same extra, defaulting to 0.
    	    if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
    	    	int progress;
    	    	
    	    	if (seekBar != null) {
	    	        progress = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
    	    	    
	        		seekBar.setProgress(progress);
       	   		    setTimeText(TimeFormatter.format(progress));
    			} else {
	    	        progress = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
	        		setTimeText(TimeFormatter.format(progress));
    			}

	        	return;
    	    }
    	    
    	    if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String title = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
	            
		        // An empty text shows no_track; a real text that arrives while the service is
		        // stopped and the title is not no_track blanks the title instead.
		        if (title == null || title.length() == 0)
		        	title = getString(R.string.no_track);
		        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
		            title = "";

                setTrackTitle(title);
                return;
            }

    	    if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

    	    if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
			    String msg = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
    		
			    if (msg != null) {
				    setTrackTitle(msg);
				}
            }
        }
	}
    
    /**
     * A loaded or expanded playlist replaces the local one with repeat OFF and the stored shuffle
     * mode, is synced to the service and redrawn. A missing file starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one the same as the current local list.
				boolean autoplay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeat = RepeatMode.OFF;
            	ShuffleMode shuffle = getPlaylistMode();

                Playlist list = Radio132123_PlaylistManager.getLoadedPlaylist();

                if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is written straight back to the file through the manager.
                    savePlaylist();
					
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

            		if (audioService != null && isPlayingThisPlaylist()) {
            			if (audioService.getState() == AudioService.PlaybackState.Paused) {
            				if (blinkTimer != null) {
				                blinkTimer.start();
            			    }
            		    }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

            	RepeatMode repeat = RepeatMode.OFF;
            	ShuffleMode shuffle = getPlaylistMode();
                
                Playlist list = Radio132123_PlaylistManager.getLoadedPlaylist();

                if (list != null) {           	
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

                    refreshList();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws when the status extra is not an exact PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                                
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * The info dialog's contents, kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can refill the views after recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item and task of a lookup in progress; both stay null when none is running, and the item
	 * is saved so a restored progress dialog can restart it.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Declared volatile, so a write from any thread is seen by later reads on the main thread in
	 * hasNewHtml.
	 */
	volatile String lastHtml;

	private View trackInfoView;

	/**
	 * True from showTrackInfo until the dialog's OK or cancel; it is saved so the dialog can be
	 * refilled after recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * On connect it takes the service from the binder, switches to audio_cache.dat and then calls
	 * loadIfNotMissing with this screen's cache file. On disconnect cacheService is left set, and
	 * only the flag and cacheLink are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = ((ServiceBinder)service);
			cacheService = ((AudioCacheService)binder.serviceRef.get());
			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");

			cacheService.loadIfNotMissing("Radio132123_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLink = null;
		}
	};
	
	/**
	 * Takes the service from the binder, refreshes the display and starts blinking when paused on
	 * this playlist. If the service already holds a matching non-empty list, that instance is
	 * adopted so both share one index and state; otherwise the service gets the local list.
	 * Pending autoplay runs last.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = ((ServiceBinder)service);
			audioService = ((AudioService)binder.serviceRef.get());
			serviceBound = true;

	        updateNowPlaying();

	        if (audioService != null && isPlayingThisPlaylist()) {
	            if (audioService.getState() == AudioService.PlaybackState.Paused) {
	                if (blinkTimer != null) {
		                blinkTimer.start();
	                }
	            }
	        }

			if ((playlist != null) && (audioService != null)) {
				Playlist list = audioService.getPlaylist();

				if ((list != null) && (list.size() != 0)) {
					if (playlist.isSameAs(list)) {
						playlist = list;

						audioService.playerType = 3;
						
						audioService.setAutoStart(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
				            ((PlaylistAdapter)adapter).setPlaylist(list);
					}
				} else {
					// A service with no playlist or an empty one receives the local playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoStart(false);
			
		    	}

				// Pending autoplay runs as soon as the service is bound, if it is stopped or paused
				// on another playlist, and both autoplay values are then cleared.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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

		// Only the flag is cleared; audioService stays set until onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Writes the position to the seek bar and the time text, then reposts itself every 1000 ms
	 * while the service is playing; a position of -1 shows "0:00". The loop is posted on the seek
	 * bar when one exists and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
			        int seek = audioService.getPosition();

        		    if (seek != -1) {
		        	    seekBar.setProgress(seek);
		        	    setTimeText(TimeFormatter.format(seek));
		        	
		    	    } else {
		        	    seekBar.setProgress(seek);
		        	    setTimeText("0:00");
		    	    }

			        if ((audioService != null) && audioService.isPlaying())
        		        seekBar.postDelayed(progressUpdater, 1000);
				} else {
			        int seek = audioService.getPosition();

        		    if (seek != -1) {
		        	    setTimeText(TimeFormatter.format(seek));
		    	    } else {
		        	    setTimeText("0:00");
		    	    }

			        if ((audioService != null) && audioService.isPlaying())
        		        timeView.postDelayed(progressUpdater, 1000);
    			}
	   	   	}
	    }
	};

	/**
	 * The playlist goes to the manager through the static setLoadedPlaylist, not the intent, so it
	 * must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvetor.virginia.Radio132123.PlaylistManager.action.SAVE", null, this, Radio132123_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132123_playlist.json");
        
        Radio132123_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

    /**
     * The stored preference wins; without one the mode comes from the local playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private ShuffleMode getPlaylistMode() {
		SharedPreferences settings = getPrefs();
		String stored = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode mode = (stored != null) ? ShuffleMode.valueOf(stored) : null;

		if (mode == null) {
		   	if (playlist != null) {
		   		mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else
				mode = ShuffleMode.SEQUENTIAL;
		}

    	return mode;
    }

    // Hands the playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service's list differs from the local playlist but is the same list as
                // the one given, the current item is found again in the new list. Example: the
                // service plays the track that was at index 4, and the new list holds it at 5, so
                // index 5 is selected.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    // A service list from another playlist is left alone, and the new list is not
                    // handed to the service.
                    if (!serviceList.isSameAs(list))
                        return;

                    int index = serviceList.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = list.indexOf(item);

                            if (index == -1)
                                index = list.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }

                // The service's playback state is copied so the list shows the right play state
                // for its current row.
                list.playbackState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Resolves the cache-relative name through the bound cache service; with no service, or a null
     * or empty name, it reports false.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the first fully visible row, 0 when none is, which refreshList reads back for
     * scrolling, together with the playlist's state and current index.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == RecyclerView.NO_POSITION)
                lastIndex = 0;
            
    	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	    
    	    if (settings != null) {
        	    SharedPreferences.Editor editor = settings.edit();
        	    
        	    if (editor != null) {
        	        editor.putInt("listIndex", lastIndex);
        	        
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
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean same = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		
		return same;
	}
	
	/**
	 * Writes the title only while titleView is null, sets the time from the service position and,
	 * while playing, removes any queued progressUpdater before posting one so only one loop runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
        	if (audioService.hasTrack()) {
        		if (titleView == null) {
       				setTrackTitle(audioService.getNowPlayingText());
        		}

				int position = audioService.getPosition();
			
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
        	
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}

	}

    /**
     * Shows the spinner in the refresh entry when it exists; otherwise the flag defers it until
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
    	boolean start = false;
    	
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	    } else {
	    	start = true;
	    }
	    
	    startProgressWhenReady = start;
    }

    private void stopRefreshProgress() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
	    }

	    startProgressWhenReady = false;
    }
	
    /**
     * Before API 23 no user grant exists for writing system settings, so the check reports true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }
    
    /**
     * A device whose telephony service is missing is treated as cellular; only a phone type of
     * NONE counts as non-cellular.
     */
    private boolean isCellularDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellularDevice = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        
        return isCellularDevice;
    }
}
