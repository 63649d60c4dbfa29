/*
 * Shows one fixed audio playlist, binds to a playback service and a cache service, and keeps the
 * seek bar, title, play/pause buttons and shuffle/repeat icons in step with local broadcasts from
 * the player. On create, the playlist is either built straight from resource arrays or, when it is
 * expandable, requested from the playlist manager service as a saved JSON file; a
 * PLAYLIST_NOT_LOADED reply leads to expandPlaylist. PlaylistManagerReceiver installs each loaded
 * or expanded playlist and reconciles it with whatever the player service already holds. onStart
 * binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so the service fields are usable only between those calls. Shuffle and repeat
 * choices persist in shared preferences and are pushed to both the local and the service playlist,
 * while context menu groups drive ringtone setting, sharing, track info dialogs and cache actions.
 */
package com.obvavik.shelat;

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
import android.view.SubMenu;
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

public class Audio92866 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, meaning not yet resolved; onCreate looks it up once through AppUtils, and the
     * share paths use it to name the app when nothing better can be shared.
     */
    int appNameResId  =-1;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
	 * "StatusText", and comparisons against the no_track string decide whether the service's
	 * now-playing text may replace it.
	 */
	private String trackTitle;
    private int toolbarColor;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) of a permission request that is still in
	 * flight; -1 means none. It is saved across recreation so onActivityResult can resume the
	 * request.
	 */
	private int permissionRequestType  =-1;
    /**
     * Playlist index that the pending permission request applies to; -1 means none, and
     * onActivityResult retries only when both this and the request type are set.
     */
    private int permissionTrackIndex = -1;

    /**
     * Read from preferences in onStart; the play intents built in this class always pass player
     * type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Item whose track info is being fetched. It is saved as a parcelable, so a recreated activity
     * sees that a fetch was interrupted and treats track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Running track info fetch; cancelled when the progress dialog is cancelled or in onDestroy,
     * and cleared when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info download reported an error, so hasNewTrackHtml can
     * skip asking the same URI again. Declared volatile so a write from a callback on another
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Playlist shown in the list. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and may
     * be swapped for the service's own instance in onServiceConnected when the two match.
     */
    private Playlist playlist;

    /**
     * Set from the binder's reference in onServiceConnected and set to null in onDestroy; it can
     * be null before binding completes, so nearly every use checks it first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;

    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded through the
     * manager service; it decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onCreate clears it,
     * and each auto-play path clears it after use.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the text instead of
     * queuing several toasts.
     */
    private Toast trackToast = null;

    /**
     * Colour used for enabled controls. It is overwritten by applyToolbarTheme, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the swatch accent.
     */
    private int activeIconColor  =-536870913;
    /**
     * Colour for shuffle and repeat indicators in their off state; applyToolbarTheme derives it
     * from the active colour through the toolbar theme's secondary text colour.
     */
    private int inactiveIconColor  =-536870913;
   
    /**
     * Set by cacheConnection on connect and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound  =false;
    /**
     * Set as soon as bindService is called, before any connection callback, so onStart does not
     * bind twice and onStop still unbinds when the connection has not arrived yet.
     */
    private boolean bindRequested  =false;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Local broadcast manager used to register and unregister all three receivers, so only
     * broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	
	private static boolean legacyMode  =true;
	
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up; it is cleared by the dialog's OK and cancel, and a
	 * saved true value makes onCreate load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields hold the text of dialog 2. They are filled by the fetch callbacks and
	 * saved and restored, so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
    /**
     * Found in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
    /**
     * Each enable flag gates both the matching entry in onCreateItemContextMenu and its handling
     * in onContextItemSelected; all of them start true.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise it removes the
	 * item.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Shared across instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Visibility that the next blinker tick applies to currentTimeView; it flips after every tick,
     * so the time alternates between shown and hidden while paused.
     */
    private boolean titleBlinkVisible  =false;

    // Toggles the current time display while playback is paused
    private Blinker blinkController  =new Blinker(new Runnable() {
		// Does nothing until setCurrentTimeText has looked up currentTimeView, so an early start
		// of the blinker is harmless.
		public void run() {
		    if (currentTimeView != null) {
		        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
		        titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * owns the views and can touch dialogs and fields.
     */
    private final Handler mainHandler  =new Handler();

    private int rotation  =-1;
    
    /**
     * Reconciliation task for cache state; onStop cancels and clears it.
     */
    private Audio92866.CacheSyncTask cacheTask;
	/**
	 * loadShuffleMode falls back to SEQUENTIAL when the key is absent, so mode is null only when
	 * getPrefs returns null; then the local playlist, the service, and finally SEQUENTIAL are
	 * tried in that order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode==null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (playerService != null) {
				mode = playerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup order as getShuffleMode: the preference first, which defaults to OFF, then the
	 * local playlist, the service, and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode==null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (playerService != null) {
				mode = playerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

    /**
     * One private preferences file holds both the REPEAT_MODE and PLAYLIST_MODE keys; it is
     * separate from getPreferences, which stores the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the REPEAT_MODE name that setRepeatMode writes and defaults to OFF. Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode name written by setShuffleMode, with SEQUENTIAL as the
     * default; a stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Builds an empty playlist shell with id, source, current modes and owner class, places it in
     * the manager's static slot, then sends EXPAND with the four resource array ids and the JSON
     * file name. The reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio92866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio92866_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio92866.this);
        builder.id = "Audio92866/playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio92866_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio92866_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio92866_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio92866_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio92866_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio92866_playlist.json");
        // Asks the manager to save the expanded result under the same file name that
        // loadPlaylistWithin reads, which is why the PLAYLIST_EXPANDED branch does not call
        // savePlaylistFile.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner keeps running until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop
        // stops it.
        startRefreshAnimation();
    }

    /**
     * True only when both exist and the shown playlist matches the service's playlist. It is true
     * for paused and stopped playback too, and it guards most UI updates so playback started from
     * another screen does not move this seek bar.
     */
    private boolean isCurrentPlaylistPlaying() {
        return
            (playerService != null)
            &&
            (playlist != null)
            &&
            playlist.matches(playerService.getPlaylist());
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
     * expandPlaylist; for example, onRestart passes DAY_IN_MILLIS, which is 86,400,000 ms.
     */
    private void loadPlaylistWithin(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.obvavik.shelat.Audio92866.PlaylistManager.action.LOAD", null, Audio92866.this, Audio92866_PlaylistManager.class);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio92866_playlist.json");
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll and, once both the playlist and the service exist, runs any
     * pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio92866);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Run after the adapter has the new rows, so the saved index refers to the current list.
        restoreListScroll();

        if (playlist != null) {
            if (playerService != null) {
                // A track from the AutoPlayTrack extra plays only if the service is stopped, or
                // paused on a different playlist, so a paused track of this playlist is not
                // restarted. The request is cleared either way; for example, AutoPlayTrack 3 while
                // the service is paused elsewhere calls playTrack(3).
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.matches(playerService.getPlaylist());
                    if (playerService.isStopped() || (playerService.isPaused() && !same)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean same = playlist.matches(playerService.getPlaylist());
                    if (playerService.isStopped() || (playerService.isPaused() && !same)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private ServiceConnection playerConnection  =new ServiceConnection() {
		// The binder carries a reference to the service, so playerService can still come out null;
		// every later step checks it.
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
			playerService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The seek bar is refreshed first so it reflects the service's current track, and the
			// blinker starts when this playlist is loaded but paused.
			updateSeekBar();
			if (playerService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

            if (playlist != null) {
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    // When the service has no tracks, it receives this playlist with start
                    // position 0 and auto-resume off, so connecting does not start playback by
                    // itself.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                    } else {
                        // When the service already holds a matching playlist, its instance is
                        // adopted so the current index and player state are shared, and the
                        // adapter is pointed at it; a non-matching service playlist is left alone.
                        if ( playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            playerService.startPosition = 0;
                            playerService.setAutoResume(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Unlike refreshPlaylistView, this path plays the requested track without
                    // checking whether the service is stopped or paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are redrawn because getShuffleMode and getRepeatMode can now fall back to the
            // service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

	    // Only the flag is cleared; playerService keeps its reference until onDestroy.
	    public void onServiceDisconnected(ComponentName className) {
	    	serviceBound = false;
	    }
	};

    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" store and asked to
     * merge in and delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection  =new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio92866_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending metadata task is dropped because the cache service it relied on is gone.
            pendingCacheTask = null;
        }
    };

    private MetadataTask pendingCacheTask;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, otherwise -1; it is consumed once, by
     * refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack  =-1;
	/**
	 * Moves the playlist's current index, looks the item up through the adapter, and only when the
	 * service is bound hands it the playlist and sends a play intent with TRACK_INDEX. Nothing is
	 * sent if the adapter is missing or returns no item.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Depends on recyclerView having been set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }

        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                playerService.setAutoResume(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar's title check pass, so the
                // service's now-playing text replaces the old title.
                titleView = null;

                // If the connection has been lost, the same intent is used to bind again so
                // onServiceConnected refreshes the screen; otherwise the seek bar is refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
	}

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
	
	/**
	 * Stores the type and index, explains the need, and on OK opens the system screen for managing
	 * write settings for this package with request code 50. onActivityResult then retries; a
	 * negative answer or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        permissionRequestType = ringtoneType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(permissionsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setRingtoneWithPermission(final int ringtoneType, int trackIndex) {
        // Stored first so the rationale dialog and onRequestPermissionsResult, which receives
        // ringtoneType as its request code, can find the track index later.
        permissionRequestType = ringtoneType;
        permissionTrackIndex = trackIndex;

        // Without storage permission, it shows a rationale dialog when the platform asks for one,
        // or else requests the permission directly; either way, request code 1, 2 or 3 maps back
        // to the ringtone kind in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter; the field was set at
                                // the top of the method and keeps the same value.
                                ActivityCompat.requestPermissions(Audio92866.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With permission already held, the kind maps to a RingtoneManager type, for example 2
            // to TYPE_NOTIFICATION; an unknown kind does nothing, and the pending request is
            // cleared in every case.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony.
     * Each failure shows a toast and returns; otherwise the item, the playlist folder and the type
     * go to SetRingtoneService.
     */
    private void setRingtoneOrSound(int index, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for types other than the three RingtoneManager constants;
            // every caller in this class passes one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

		if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type is refused on devices without a phone; notification and
                // alarm sounds continue.
                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
             } else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so the result stays true;
	 * from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result  =true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = (Settings.System.canWrite(this));
		}
		return result;
	}
	
	/**
	 * Returns true when no TelephonyManager is available, or when its phone type is anything other
	 * than PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
    	TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Swaps the refresh menu item's view for the progress layout. If the menu has not been created
	 * yet, it sets a flag that onCreateOptionsMenu replays.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
	}
	
	/**
	 * Clears the action view if the item exists and always drops the pending flag, so a later menu
	 * creation does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
	}

    /**
     * The text is stored before the view lookup, so it survives being saved in onSaveInstanceState
     * even when the layout has no title view.
     */
    private void setTrackTitle(String text) {
        trackTitle = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The lookup also caches currentTimeView, which the blinker and resetTitleBlink need before
     * they can act.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * While the service reports playing, copies its position into the seek bar and the current
     * time label once a second. It reschedules itself only while playing, so the loop ends on
     * pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater  =new Runnable() {
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // Posted through the seek bar, so the next tick runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar every time. When this playlist is loaded in the service, it enables
     * the bar and fills in duration, title, position and total time, starts the ticker and
     * installs a drag listener. Otherwise it resets the bar, both time labels, the title and the
     * play buttons, and redraws the rows.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
		    if ((playerService != null) && isCurrentPlaylistPlaying()) {
		    seekBar.setEnabled(true);
			    // Without a loaded track the bar stays enabled at 0, and the labels keep their
			    // previous text.
			    if (playerService.hasTrack()) {
			        seekBar.setMax(playerService.getDuration());
				       // The title is replaced only when no view is cached, no title is set, or it
				       // shows the no_track placeholder, so a title set by a broadcast is not
				       // overwritten on every refresh.
				       if ((titleView == null) || (trackTitle == null) || (trackTitle.equals(getString(R.string.no_track)))) {
                        setTrackTitle(playerService.getNowPlayingText());
				       }
	
                    int timeMilliSeconds = playerService.getPosition();
                    String position;
                    if (-1 != timeMilliSeconds) {
                        seekBar.setProgress(timeMilliSeconds);
                        position = TimeFormatter.format(timeMilliSeconds);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
				       setCurrentTimeText(position);

                    // A duration of -1 means unknown and shows 0:00 as the total.
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

				       if (playerService.isPlaying()) {
					        seekBar.postDelayed(progressUpdater, 1000L);
				       }
				       
			        } else {
			        seekBar.setProgress(0);
			        }
		
			        // fromUser is false for the ticker's and broadcasts' own setProgress calls, so
			        // only a drag seeks, and only while this playlist is loaded in the service.
			        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						    if (fromUser && (playerService != null)) {
							    if (isCurrentPlaylistPlaying()) {
									playerService.seekTo(progress);
								}
                            setCurrentTimeText(TimeFormatter.format(progress));
						    }
							}
	
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
	
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						
					});
		        
		    // updatePlayPauseButtons checks the current playlist again, so the pause button shows
		    // only for this playlist's playback.
		    updatePlayPauseButtons(playerService.isPlaying());

	    } else {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
		        resetTitleBlink();
	            // Rows are redrawn so they drop any playing or paused marks.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
		}
	}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver {
	    /**
	     * Ignores every broadcast while the service holds a different playlist. Otherwise,
	     * STATE_CHANGED updates the controls per playback state, POSITION_CHANGED moves the bar,
	     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message.
	     */
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        if (!isCurrentPlaylistPlaying()) {
	            return;
	        }
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(stateExtra)) {
	                // Stopped resets the bar and time and stops blinking; the title is blanked
	                // unless it already shows the no_track placeholder.
	                case Stopped:
	                    if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
                        setCurrentTimeText("0:00");
	                    updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
	                    break;
	                // Preparing already shows the pause button and the now-playing text, with the
	                // time at 0:00, before audio starts.
	                case Preparing:
	                    if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
	                    }
	                    updatePlayPauseButtons(true);
	        		    resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
	                    break;
					// Playing runs a full updateSeekBar, which also restarts the once-a-second
					// ticker.
					case Playing:
					    updateSeekBar();
	                    updatePlayPauseButtons(true);
	        		    resetTitleBlink();
					    break;
					// Paused shows the play button and starts blinking the current time label.
					case Paused:
					       updatePlayPauseButtons(false);
					       if (blinkController != null) {
					        blinkController.start();
					       }
					       break;
					default:
						break;
					}
	            // Rows are redrawn after every state change so their playing, paused and stopped
	            // marks follow the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	                
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only once the seek bar has been found; SEEK_POSITION is in milliseconds,
                // defaults to 0, and is formatted by TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. When the service is stopped and the title is
                // not the placeholder, the title is blanked instead, matching the Stopped case.
                if ( (nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (playerService != null) {
                    if ((playerService.getState() == AudioService.PlaybackState.Stopped) && (trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
			} else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
	            String errorMesage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
	            if (errorMesage != null) {
                    setTrackTitle(errorMesage);
	            }
			}
	        }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
			}
	        }
	}

    // Try to find the playlist item that's currently playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service after carrying over its place. When the service holds a
        // different list that does not match, it returns without handing anything over. For a
        // matching one, the service's index is kept if it points at the service's current item;
        // otherwise that item is looked up in newPlaylist, first as an item and then by URI.
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist before calling, so this compares the service's
                // playlist with the new one; when they are equal, no index needs carrying over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Take the current position over from the playlist being played
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but item 4 is not the item it is playing,
                    // and that item is found at 7 in newPlaylist, so 7 becomes newPlaylist's
                    // current index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem loadedItem = playerService.getCurrentItem();
                        if (loadedItem != null) {
                            index = newPlaylist.indexOf(loadedItem);
                            if (index == -1) {
                                String streamUrl = loadedItem.uri;
                                index = newPlaylist.indexOfUri(streamUrl);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows can mark the current track as
                // playing or paused.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs each playlist the manager loads or expands, reconciles it with the service and
         * refreshes the controls. A failed load starts an expansion, and an expansion error stops
         * the spinner.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no playlist or
                // one that matches the playlist shown until now.
                boolean isPlaying = ((playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot; a null result leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio92866_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist == null) {
                    return;
                }
	            playlist = loadedPlaylist;
	            // The preference-derived modes override whatever modes the saved file held.
	            playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncWithServicePlaylist(playlist);
                refreshPlaylistView();
			    updateShuffleIcon(getShuffleMode());
			    updateRepeatIcon(getRepeatMode());
                // Writes the playlist back through the manager, which also leaves it in the
                // manager's slot.
                savePlaylistFile();
                // If the service was playing the old version of this list, it switches to the new
                // instance with start position 0.
                if (isPlaying) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                }
                // Refreshed after the handover so the bar reflects the playlist the service now
                // holds, and the blinker restarts if paused.
                updateSeekBar();
                if (playerService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        if (playerService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
	        } else if ("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // Expand the playlist
                expandPlaylist();
			} else if ("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here and the
                // spinner stops even when no playlist came back.
                boolean isPlaying = ((playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio92866_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
			        updateShuffleIcon(getShuffleMode());
			        updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
			} else if (!"com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // STATUS names a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
	            // which is stopping the refresh spinner.
	            String sStatus = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
	            if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
	                switch (status) {
	                case ERROR_EXPANDING:
	                    stopRefreshAnimation();
	                    break;
	                default:
	                    break;
	                }
	            }
			}
	        }
	}

    /**
     * Needs a bound cache service and a non-empty file name; the file is checked at the path the
     * cache service builds from that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles cache entries for every playlist item with the files on disk
     * and the player's state. It returns whether any entry changed, so onPostExecute redraws the
     * rows only then; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio92866 activity;

        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isOnline();
                if (activity.playerService != null) {
                    boolean same = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When the service is playing a different playlist, AudioItem.empty() is used
                    // as the current item, so no row counts as the current track.
                    AudioItem currentItem = same ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // at the next item.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Pinned entries are marked not downloaded when their file check
                                // fails.
                                if (cacheItem.pinned) {
                                    boolean fileFound = wifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileFound) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is marked downloaded again when
                                    // its file is found and reset to NONE otherwise; changed is
                                    // set either way.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = wifi && activity.cachedFileExists(cacheItem.fileName);
                                        if (fileFound) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when NetworkState reports
                                // online, and only for downloadable items that are not live
                                // streams.
                                if (mobile && (state == CacheItem.CacheState.QUEUED)) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))) {
                                    if (!same || !currentTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (same && currentTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a player service, only the file check runs; playback states are not
                    // touched.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileFound = wifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileFound) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = wifi && activity.cachedFileExists(cacheItem.fileName);
                                        if (fileFound) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Redraws the rows only when the task was not cancelled and doInBackground reported a
         * change.
         */
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            if (!isCancelled() && changedResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }
	
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio92866_activity_title);
	}
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}
	
	/**
	 * Class names of possible parent screens come from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (album, artist, year)" with the empty parts left out and the URI appended for
     * remote items, then wraps it in listening_to. Example: title Song, no album, artist Band,
     * year 1999 and a remote URI U give "Song (Band, 1999) U"; with no title, only the URI is
     * used.
     */
    private String formatNowPlayingText(AudioItem item) {
        String result = "";
        String title = "";

        if (item != null) {
            title =  item.title;
            if ( (title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                if (item.uri != null && (item.uri.length() > 0)) {
                    // No title, use the source stream name
                    result = item.uri;
                }
            }
        }

        // Even with no item or no URI, result is formatted into listening_to, with an empty string
        // as the argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * A primary colour of -1 means the swatch has none, and the controls bar keeps its background;
     * the accent is passed on to applyToolbarTheme either way.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * With accent -1, the toolbar theme's primary text colour becomes the active colour; the
     * inactive colour is that theme's secondary text colour, derived from the active one. Play,
     * pause, prev, next and the labels get the active colour, and shuffle and repeat get the
     * inactive colour until their update methods run.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeId);
                accentColor = ThemeUtils.getPrimaryTextColor(theme);
                activeIconColor = accentColor;
            }
        } else {
            activeIconColor = accentColor;
        }
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeId);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(theme, activeIconColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeIconColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeIconColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeIconColor);
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then obtains the playlist:
     * by loading or expanding through the manager, by building it from resources, or, while the
     * manager is busy, by waiting for its broadcast. Finally sets the volume stream, ad, rotation
     * and colours.
     */
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio92866_activity_title);

        // Setting the inflated id to -1 (NO_ID) lets the inflated controls root keep the id from
        // its own layout; a null inflate result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control registers this activity as its click listener, so onClick dispatches on
        // the view id.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size is safe to declare because rows change without the list resizing; the layout
        // manager is kept for saving and restoring the scroll.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores the pending permission request, the track info dialog content, the title, and
        // the spinner and refresh-menu flags.
        if (savedInstanceState != null) {
            permissionRequestType = savedInstanceState.getInt("PermissionRequestType", -1);
            permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, so track info counts as pending
            // even though the dialog was not showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so recreation after
            // rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it, and a plain
        // playlist is built straight from the four resource arrays and shown at once.
        if (!Audio92866_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio92866_track_types, R.array.Audio92866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, at most one day old unless track info is pending
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // With track info showing or pending, 0 is passed instead of one day (86,400,000
                // ms) as the maximum age.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylistWithin(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio92866.this);
                builder.id = "Audio92866/playlist_36";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio92866_track_files, R.array.Audio92866_track_titles,
                    R.array.Audio92866_track_descriptions, R.array.Audio92866_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its result arrives through PlaylistManagerReceiver;
            // the flags are recomputed only on a fresh start, because a restored bundle already
            // holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio92866_track_types, R.array.Audio92866_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio92866_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

        // Initial colours use accent -1, so the toolbar theme's text colours apply until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected void onUserLeaveHint() {
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Binds the player and the cache service together, once per start, registers the three local
	 * receivers if they are not already registered, and refreshes the seek bar. Broadcasts sent
	 * while the activity is stopped are therefore not seen.
	 */
	public void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent carries player type 0 and binds with BIND_AUTO_CREATE. Both
            // bindings sit under one bindRequested flag, which is why onStop unbinds both
            // together.
            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio92866.this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		if (serviceReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        serviceReceiver = new AudioServiceReceiver();
	        if (serviceReceiver != null) {
	            broadcastManager.registerReceiver(serviceReceiver, intentFilter);
	    	}
		}
		
		if (ringtoneReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
	    	intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	    	}
		}
		
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction("com.obvavik.shelat.Audio92866.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		updateSeekBar();
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pins or removes the share item, keeps the refresh item only when needRefreshAction is set,
     * and replays a spinner request made before the menu existed. It then defers to the parent's
     * three-argument overload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        if (menuItem != null) {
	            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (menuItem != null) {
	                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                menuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
		} else {
			menu.removeItem(R.id.share);
		}
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressPending) {
	            startRefreshAnimation();
	        }
    	} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
    /**
     * Applies the mode to the service and the local playlist, redraws the icon and commits it to
     * preferences synchronously; toastText may be null or empty to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    	if (playerService != null) {
    		playerService.setRepeatMode(mode);
    	}
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat drawable in the inactive colour, ONE_TRACK shows the repeat-one
     * drawable in the active colour, and ALL_TRACKS shows the repeat drawable in the active
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
	    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (imageView != null) {
		    switch (mode) {
		    case OFF:
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    case ONE_TRACK:
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    case ALL_TRACKS:
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	            // This call replaces the filter set on the previous line, so ALL_TRACKS ends up in
	            // the active colour.
	            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
		    default:
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
		    }
	    }
	}

	/**
	 * mustExit stays true only for items this method does not fully handle, which are then passed
	 * to the parent; the shuffle items set their mode and still reach the parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mustExit = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            mustExit = false;
            break;
        case R.id.refresh:
        	{
                // The scroll is saved before expanding, so refreshPlaylistView returns to the same
                // rows when the expanded playlist arrives.
                saveListScroll();
            	
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio92866");
        	}
            mustExit = false;
            break;
        case R.id.stop:
        	{
            	if (playerService != null) {
    	            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
    	            startService(intent);
            	}
			}
            mustExit = false;
            break;
        case R.id.share:
        	{
                // Uses the service's now-playing text plus a remote URI when the service has a
                // track, else the formatted current item of this playlist, else the app name in
                // listening_to.
                String text = "";
                if ((playerService != null) && playerService.hasTrack()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                        text = formatNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
			}
            mustExit = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
                mustExit = false;
            }
        	break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                mustExit = false;
            }
        	break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                mustExit = false;
            }
        	break;
        default:
            break;
        }

		if (mustExit) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Dialog 2 shows track info, and both its OK and cancel clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog shown while info is fetched.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
        switch(id) {
        case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
	            .setTitle(R.string.audio_context_menu_track_info)
	            .setView( trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    showingTrackInfo = false;

	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialogInterface) {
	                    showingTrackInfo = false;

	                }
	            })
	            .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
            // creates it again and onPrepareDialog starts a fresh fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
		        	if (pendingTask != null) {
		        		pendingTask.cancel(true);
		        		pendingTask = null;
		        		pendingItem = null;
		                removeDialog(3);
		        	}
					
				}
			});
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
	}
	
    /**
     * Dialog 2 is filled from the trackInfo fields, and each optional section hides its heading,
     * divider and text when its field is empty. Preparing dialog 3 starts the fetch for
     * pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View heading;
        ScrollView scrollView;
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set, so the dialog keeps its previous
                // content otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(R.string.track_has_no_title);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	                            if (heading != null) {
	                                heading.setVisibility(View.VISIBLE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.VISIBLE);
	                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
	                            if (heading != null) {
	                                heading.setVisibility(View.GONE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.GONE);
	                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	                            if (heading != null) {
	                                heading.setVisibility(View.VISIBLE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.VISIBLE);
	                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
	                            if (heading != null) {
	                                heading.setVisibility(View.GONE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.GONE);
	                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	                            if (heading != null) {
	                                heading.setVisibility(View.VISIBLE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.VISIBLE);
	                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
	                            if (heading != null) {
	                                heading.setVisibility(View.GONE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.GONE);
	                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	                            if (heading != null) {
	                                heading.setVisibility(View.VISIBLE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.VISIBLE);
	                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
	                            if (heading != null) {
	                                heading.setVisibility(View.GONE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.GONE);
	                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	                            if (heading != null) {
	                                heading.setVisibility(View.VISIBLE);
	                            }
	                            if (line != null) {
	                                line.setVisibility(View.VISIBLE);
	                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final ScrollView finalScrollView  =scrollView;
                                    // The scroll is posted so it runs after layout, when the
                                    // description height is known.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            finalScrollView.scrollTo( 0, trackInfoScrollY);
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
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                    }
                }
        		break;
        	// Live streams fetch station info unless this URI failed last time, in which case
        	// empty info is shown at once. Other items read tags, from an asset file descriptor
        	// for assets or from the stream URI otherwise.
        	case 3:
        		final AudioItem item = pendingItem;
        		if (item != null) {
            		if (item.type.isLiveStream()) {
            			if (hasNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener streamOutcome = new Downloader.DownloadListener() {
                                public void onError(String sourceUri, int code) {
                                    // Only the failing URI is recorded, so the next attempt for
                                    // the same stream skips the download.
                                    lastBadHtml = sourceUri;
                                }
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamOutcome);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
            			} else {
            				showTrackInfo(item, TrackInfo2.empty());
            			}
            		} else {
            		    pendingItem = item;
                        TrackInfoCallback outcome = new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                // A null result is treated as empty tags, so the dialog still
                                // opens with the item's own title.
                                TrackInfo tags = (info != null) ? info : new TrackInfo();
                                onComplete(tags.title, tags.album, tags.artist, tags.year);
                            }
                            public void onComplete(final String title, final String album, final String artist, final String year) {
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            // The tag title wins when it is non-empty; otherwise
                                            // the playlist item's title is shown.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(outcome);
                            pendingTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set, for example folder audio and uri a.mp3 give audio/a.mp3.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog still opens, showing
                                // the item's own title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(outcome);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
            		}
        		} else {
        			// Without a pending item, the progress dialog is removed and an error toast is
        			// shown instead.
        			if (mainHandler != null) {
        				mainHandler.post(new Runnable() {
							public void run() {
				                removeDialog(3);
				                Toast.makeText(Audio92866.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
        			}
        		}
        		break;
        	default:
        		break;
        }
    }
	
	/**
	 * True for a non-null URI that differs from the last URI whose download failed.
	 */
	private boolean hasNewTrackHtml(String html) {
		boolean result = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Clears the pending fetch, then on the main handler removes the progress dialog and shows
	 * dialog 2. With real info, the stream's song title goes under the item title, separated by a
	 * blank line, and the station block lists status, listeners, peak, maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as no info.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String lineEnd  =System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }
	
	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String message) {
        if ( (message != null) && (message.length() > 0)) {
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (trackToast != null) {
                trackToast.setText(message);
                trackToast.show();
            }
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the current shuffle mode; any mode other than
		// SEQUENTIAL checks shuffle_mode_on.
		MenuItem sub = menu.findItem(R.id.shuffle_mode);
		if (sub != null) {
			SubMenu submenu = sub.getSubMenu();
			if (submenu != null) {
				MenuItem subItem  =submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Checks the repeat entry for the current mode; an unknown mode checks repeat_mode_off.
		sub = menu.findItem(R.id.repeat_mode);
		if (sub != null) {
			SubMenu submenu = sub.getSubMenu();
			if (submenu != null) {
				MenuItem subItem  =null;
				switch (getRepeatMode()) {
				case OFF:
					subItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					subItem = submenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subItem = submenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					subItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * Saves the permission request, the pending item, the last failed URI, the track info fields,
     * the menu flags and the title; the dialog's scroll position is read only while it is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PermissionRequestType", permissionRequestType);
		outState.putInt("PermissionTrackIndex", permissionTrackIndex);
        if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView  =trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		 super.onRestoreInstanceState(savedInstanceState);

	}
    
    /**
     * Request 50 comes back from the write settings screen; if writing is now allowed, the stored
     * request is retried through the storage permission check, otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() ) {
                if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestType, permissionTrackIndex);
				}
			} else {
                // User chose not to grant the "Modify system settings" permission, so just
                // reset the request type and track index and do nothing
                permissionRequestType = -1;
                permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Request codes 1, 2 and 3 are the ringtone kinds passed by setRingtoneWithPermission; a grant
     * sets the stored track. Other codes go to the parent, and the pending request is cleared in
     * every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds both services, unregisters the receivers and stops the spinner.
	 */
	public void onStop(){
		super.onStop();

        if (playlistExpandable) {
            if (!Audio92866_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together because onStart binds them together under
        // bindRequested.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}

    /**
     * The manager takes the playlist from its static slot, so that slot is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.obvavik.shelat.Audio92866.PlaylistManager.action.SAVE", null, Audio92866.this, Audio92866_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio92866_playlist.json");
        Audio92866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, and the playlist's player state and current track, so
     * restoreListScroll can return to the same position.
     */
    public void onPause() {
		super.onPause();
		
        saveListScroll();

        retainingConfig = false;
	}

    /**
     * Stops the blinker and cancels any running fetch, and drops the service reference so no later
     * callback uses it.
     */
    public void onDestroy() {
        blinkController.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        playerService = null;
        super.onDestroy();
	}

    public void onResume() {
		super.onResume();
	}
	
	/**
	 * For an expandable playlist, the manager's stored status decides what happens: EXPANDED
	 * expands again, and SAVED reloads a file no older than one day.
	 */
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio92866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithin(DateUtils.DAY_IN_MILLIS);
            }
        }

	}
	
/*
** --------------------------------------------------------------------------------------------------------------------------
** Listeners
** --------------------------------------------------------------------------------------------------------------------------
*/
	public void onClick(View view) {
		// Dispatches on the view id. Play and pause go to the service, prev and next go to the
		// service only while this playlist is loaded there, shuffle toggles, and repeat cycles
		// from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
                    // The service receives this playlist before the play intent, and the track
                    // index is the playlist's current index, or 0 without a playlist.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
	    			startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio92866");
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
		            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService( intent);
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
		            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService( intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
	    			startService(intent);
				} else {
                    // While another playlist is loaded in the service, prev and next only move
                    // this list's selection and redraw the rows.
                    if (playlist != null) {
		                playlist.previous();
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
	                } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	        }
			} else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
		            Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService( intent);
                } else {
		            if (playlist != null) {
		                playlist.next(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
	                } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
                }
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
			    Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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
	}
	
	/**
	 * SHUFFLE reshuffles the local list. The service's list is shuffled only when its order
	 * differs from the local one, so a playlist adopted from the service is not shuffled twice;
	 * the mode is then saved to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
	    Playlist servicePlaylist  =null;
	    if (playerService != null) {
	        servicePlaylist = playerService.getPlaylist();
		}
	    if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
			    if (playlist != null) {
	                if (!servicePlaylist.hasSameOrder(playlist)) {
	                    servicePlaylist.shuffle();
	                }
			    } else {
                    servicePlaylist.shuffle();
                }
			}
		}
		updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
	}
    
    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the inactive colour; SHUFFLE only
     * recolours the current drawable in the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
	    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (button != null) {
		    switch (mode) {
            case SEQUENTIAL:
	            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
	            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
	            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
		    }
	    }
	}
    
    /**
     * When both buttons are found, exactly one is visible: pause while this playlist is the one
     * playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Acts only once the time view has been found; stopping the blinker can leave the time hidden,
     * so it is made visible again.
     */
    private void resetTitleBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses this activity's own preferences file; without a saved listIndex it scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
     * case is stored as 0.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
	
    /**
     * Negative positions are ignored; any other tap plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio92866");
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position, which onContextItemSelected reads back;
        // the track info entry needs an item, and the ringtone entry needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item  =playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (contextRingtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position,0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (contextNotificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (contextAlarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	/**
	 * The item id is the row position and the group id chooses the action; a position of -1 and
	 * unknown groups go to the parent.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
	    int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent  =null;
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    if (contextRingtoneEnabled) {
                        // Write settings permission is checked first; setRingtoneWithPermission
                        // then checks storage permission before setting the sound.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 17:
                    // Stop the track when it is the one being played
                    if (playerService != null) {
                        // Stop acts only when the row is the current track of the playlist the
                        // service holds.
                        if (playlist != null) {
                            if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                playerService.startPosition = 0;
                                playerService.setAutoResume(false);
                                intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause the track when it is the one being played
                    if (playerService != null) {
                        // Pause applies the same check as stop: the row must be the service's
                        // current track of this playlist.
                        if (playlist != null) {
                            if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                playerService.startPosition = 0;
                                playerService.setAutoResume(false);
                                intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item  =playlist.getItem(position);
                        if (item != null) {
                            // Without a bound cache service, the delete request is sent as an
                            // intent to start the service.
                            if (cacheService == null) {
                                String uri = item.uri;
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
                                startService(intent);
                            } else {
                                cacheService.deleteDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 18:
                    // Reset the playback progress
                    if (playerService != null && playlist != null) {
                        // Records whether any progress was reset, so the rows are redrawn only
                        // then.
                        boolean button = false;
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            button = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                button = true;
                            }
                        }
                        if (button) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6:
                    {
                        AudioItem item  =(playlist != null) ? playlist.getItem(position) : null;
                        if (item != null) {
                            // Setting pendingItem before showDialog(3) lets onPrepareDialog start
                            // the fetch for this row.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            AudioItem item  =playlist.getItem(position);
                            if (item != null) {
                                String text = formatNowPlayingText(item);
                                // The share text comes from formatNowPlayingText; the app name
                                // fallback applies only if that text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio92866.this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio92866.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio92866.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
					break;
                case 12:
                    // Download into the cache
                    if (playlist != null) {
                        AudioItem item  =playlist.getItem(position);
                        if (item != null) {
                            // Only downloadable items that are not live streams are queued, either
                            // directly on the bound service or through a DOWNLOAD intent.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                String uri = item.uri;
                                if (cacheService == null) {
                                    intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(uri);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    // Download into the cache and play once done
                    if (playlist != null) {
                        AudioItem item  =playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                // Builds a play intent for this row and wraps it in a
                                // PendingIntent with a fresh IdGenerator request code, so each
                                // download gets its own PendingIntent instead of reusing one with
                                // matching intent and code. A second PendingIntent carries a
                                // playlist load request, and the cache service receives the play
                                // PendingIntent with the download.
                                int code = IdGenerator.next();

                                Playlist cachePlaylist  =playlist;
                                String name  =item.title;
                                intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                if (cachePlaylist != null) {
                                    intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", cachePlaylist.id);
                                }
                                intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio92866_PlaylistManager.getActionPrefix());
                                if ((name != null) && !name.isEmpty()) {
                                    intent.putExtra("com.obvavik.shelat.extra.TITLE", name);
                                }

                                Intent loadIntent = Audio92866_PlaylistManager.buildLoadIntent(this, "Audio92866_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent playPendingIntent  =PendingIntent.getService(this, code, intent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio92866");
                                } else {
                                    Toast.makeText(Audio92866.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one this entry does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem item  =playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }

                    break;
                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio92866");
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

}
