/*
 * Shows a list of audio tracks and lets the user control playback, which runs in a bound
 * AudioService, while a second bound AudioCacheService handles downloads and their state. onCreate
 * either builds the playlist from resource arrays or asks Audio132629_PlaylistManager to load or
 * expand it; the result comes back as a local broadcast. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * When the player service connects, the activity's playlist is reconciled with the service's copy,
 * and later state, position and title broadcasts keep the seek bar, times, title and play/pause
 * buttons current. Long-pressing a row offers actions such as track info (dialogs 2 and 3),
 * setting the track as a system sound after permission checks, sharing, and download management,
 * while shuffle and repeat modes are stored in shared preferences and pushed to both playlist
 * copies.
 */
package com.obvavik.shelat;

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

/**
 * The activity is its own click, row-tap and row context-menu listener, and refreshList passes it
 * three times to the PlaylistAdapter constructor, so all three kinds of events come back here.
 */
public class Audio132629 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app-name string resource has not been looked up yet; onCreate fills it once,
     * and both share paths use it when they need the app name as fallback text.
     */
    int appNameResId = -1;
    /**
     * Set only by onToolbarSwatchReady, when it gets a primary dark color other than -1, and then
     * used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and it is compared with the no_track string to decide whether a title
     * should be cleared or replaced by the service's text.
     */
    private String statusText;

    /**
     * Together with permissionTrackIndex, records which "set as" action (menu group 1, 2 or 3) is
     * waiting on a permission or settings screen; -1 in both means nothing is pending. Both are
     * saved in the instance state so the action can resume after the activity is recreated.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index of the track waiting for the pending "set as" action; reset to -1 together with
     * permissionRequestCode whenever the action finishes or is declined.
     */
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The three receiver fields are non-null exactly while registered: onStart creates and
     * registers each one only if its field is null, and onStop unregisters it and sets the field
     * back to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Assigned in onCreate; onStart and onStop use it, so it has to be set before the first
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop, so a cache sync started while visible does not outlive the
     * stopped activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Taken from the binder in playerConnection; null until the first connection and again after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. The context-menu download actions call it directly
     * when it is set and otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private static boolean enabled = true;
    /**
     * One Toast reused by showToast, so quick taps on the shuffle or repeat buttons replace the
     * text shown instead of queuing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Starting tints for the control icons; applyThemeColor overwrites both from the theme or the
     * toolbar swatch, and updateShuffleIcon and updateRepeatIcon pick between them.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. onStart checks it so a bind still
     * waiting for its callback is not repeated, and onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Mirrors serviceBound for the cache service connection; cleared by its disconnect callback
     * and by onStop.
     */
    private boolean cacheBound;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whether the track arrays need expanding by the playlist manager. It decides whether the
     * playlist is loaded and saved through the manager or built straight from resources, and it is
     * kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * The refresh item of the current options menu, or null when the menu is not built yet or the
     * refresh item was removed; showRefreshAction and hideRefreshAction put or clear a progress
     * view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu existed, so onCreateOptionsMenu can show the
     * progress view once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable and saved
     * in the instance state.
     */
    private boolean needsRefresh;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * These switches gate both whether each context-menu entry is added and whether selecting it
     * does anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen; cleared by the dialog's OK and cancel
     * listeners and saved so the dialog can be filled again after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view, saved in onSaveInstanceState
     * and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2; an empty or null string hides that
     * section, and all of them survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running lookup for dialog 3, cancelled when the progress dialog is cancelled and in
     * onDestroy; showTrackInfo clears it when a lookup finishes.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose status page could not be used; isNewHtml compares against
     * it so that stream is not fetched again. Declared volatile, so a write from any thread is
     * visible to others.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info dialog 3 is fetching; it is parcelled into the instance state and, when
     * present on restore, makes onCreate pass a zero max age to loadPlaylist.
     */
    AudioItem pendingItem;
    private Playlist playlist;

    /**
     * Each run of the blinker runnable flips the current-time view between visible and invisible;
     * this flag holds which way the next run goes.
     */
    private boolean blinkVisible = false;
    /**
     * Started while playback is paused so the current time blinks; resetBlinker stops it and
     * leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on its thread; lookup callbacks post dialog work through it so the
     * dialog calls run there.
     */
    private final Handler handler = new Handler();

    private MetadataTask metadataTask;
    /**
     * Set from the default display's rotation in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Ask for the first track to play once the service and playlist are ready; onCreate sets it to
     * false and the connection callback and refreshList clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. Taken only on a fresh
     * start, and reset to -1 once the connection callback or refreshList acts on it.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Refreshes the seek bar and current-time text from the service, then reposts itself one
     * second later only while the service is playing, so the loop ends by itself after a pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connection the service's playback state is shown first, then the two playlists are
     * reconciled, and only after that is any requested auto-play started, so playTrack works
     * against the playlist the service now holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes out of the binder's reference holder and can still be
            // null, which is why every step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set only once connected. onStop unbinds when this or bindRequested is true, and
            // bindRequested keeps onStart from binding twice while the bind is pending.
            serviceBound = true;

            // Redraws the seek bar, times, title and buttons from the service before the playlist
            // is touched.
            refreshPlaybackUi();

            // A service that is paused on this playlist makes the current time blink at once,
            // without waiting for the next state broadcast.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlist copies; when the service holds some other non-empty
            // playlist, neither copy is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    // Resets the start offset and turns auto-resume off before anything is played
                    // from the handed-over list.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service has the same playlist, so use the service's copy
                    playlist = servicePlaylist;
                    // After adopting the service's copy, the activity and the service share one
                    // Playlist object, so the current index and shuffle order change in both at
                    // once; the adapter is pointed at that object too.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // Start playing the requested item
                    playTrack(autoPlayTrack);
                    // A specific requested track takes priority over the pending first-track
                    // request, and each request is used only once.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start playing the first item in the playlist
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache connection switches the service to the common cache file and then asks it to merge
     * and delete this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");

            String filename = "Audio132629_cache.dat";

            cacheService.requestMergeAndDelete(filename);
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the metadata task when the cache service goes away.
            metadataTask = null;
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio132629_PlaylistManager for this activity's playlist: loaded, not
     * loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is worked out before the playlist field is replaced, because afterwards
                // matches would compare against the new list. The service counts as following this
                // screen if it has no playlist or is on the old one.
                boolean isActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The saved repeat and shuffle modes are read first and forced onto the loaded
                // playlist, so whatever modes the file held are replaced by the user's current
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio132629_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the new list's current index to the service's current track before the
                    // list is shown, saved or handed over.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // The loaded list is written back through the manager right away, with the
                    // modes just applied.
                    savePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the playback controls against the new list and starts the blinking
                    // time if the service is paused on it.
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case but without saving, since expandPlaylist already
                // asked the manager to save after expanding; the refresh progress is hidden
                // afterwards even when no playlist came back.
                boolean isActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio132629_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name, and valueOf throws for
                // any other text. Only ERROR_EXPANDING has an effect: it stops the refresh
                // progress.
                String statusString =
                        intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the player service's broadcasts about state, position, title, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started from another screen does not change this one.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // The STATE extra has to hold a PlaybackState constant name, since valueOf throws
                // for anything else. Paused starts the blink, Playing redraws everything (which
                // restarts the progress loop), Preparing shows the new title at zero, and Stopped
                // resets the bar.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }

                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlinker();

                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetBlinker();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                // On Stopped the title is blanked only when it shows something other than the
                // no_track text, so the no_track message stays.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetBlinker();

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, which moves the bar to the start.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // An empty or missing text is shown as no_track. A non-empty text is blanked while
                // the service is stopped and the title shows something other than no_track, so a
                // stale track name does not come back after stopping.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                String errorMessage =
                        intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132629_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names read from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        String[] resourceNames =
              getResources().getStringArray(R.array.activity_000_classes);

        return resourceNames;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A primaryDarkColor of -1 means none is available, so the controls bar keeps its background;
     * swatchColor is passed on to applyThemeColor, where -1 means the colors come from the theme.
     */
    protected void onToolbarSwatchReady(int primaryDarkColor, int swatchColor) {
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;

            // Theme the music controls bar
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the dominant color to the activity
        applyThemeColor(swatchColor);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info alert, wrapped around a view kept in
     * trackInfoView for onPrepareDialog to fill; id 3 is an indeterminate progress dialog shown
     * while the info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
        case 2:
            LayoutInflater inflater =
                    LayoutInflater.from(this);
            // Inflated with no parent because the dialog builder attaches it; the field keeps it
            // for onPrepareDialog and onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            Dialog dialog = dialogBuilder.setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            result = dialog;
            break;
        case 3:
            // Cancelling the progress dialog cancels the running lookup, forgets the pending item
            // and removes the dialog so the next showDialog(3) builds a new one; when no lookup is
            // running, the cancel does none of this.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            result = progressDialog;
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /**
     * Runs on every showDialog: for id 2 it copies the saved trackInfo fields into the view, and
     * for id 3 it starts the lookup for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // The view is filled only while showingTrackInfo is set; otherwise whatever it held
            // last stays.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A missing title is replaced by the track_has_no_title text, while the other
                    // sections are hidden instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, stream-status and description sections below follow one
                // rule: a non-empty value shows the heading, divider and text, and an empty or
                // null value sets all three to GONE.
                View headingRow;
                View divider;

                headingRow = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingRow = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingRow = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingRow = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown,
                        // and the scroll is posted so it runs after the dialog's next layout pass.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingRow != null) {
                        headingRow.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Copied into a final local so the callbacks below refer to this item even if
            // pendingItem is changed or cleared before they run.
            final AudioItem finalPendingItem = pendingItem;

            if (finalPendingItem != null) {
                // Live streams fetch a status page with StreamInfoTask2 unless their URL equals
                // lastBadHtml, in which case the dialog opens straight away with empty info.
                if (finalPendingItem.type.isLiveStream()) {
                    if (isNewHtml(finalPendingItem.uri)) {
                        pendingItem = finalPendingItem;
                        Downloader.DownloadListener liveCallback = new Downloader.DownloadListener() {
                            // A null result still opens the dialog, with the empty info instance.
                            public void onDownloaded(TrackInfo2 trackInfo) {
                                if (trackInfo != null) {
                                    showTrackInfo(finalPendingItem, trackInfo);
                                } else {
                                    showTrackInfo(finalPendingItem, TrackInfo2.empty());
                                }
                            }

                            // Only NO_STATUS_PAGE and BAD_HTML record the URL, so a later request
                            // for the same stream skips the fetch; other error codes are not
                            // recorded.
                            public void onError(String url, int code) {
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Stored in infoTask so cancelling dialog 3 or destroying the activity can
                        // cancel it.
                        StreamInfoTask2 liveTask = new StreamInfoTask2(liveCallback);
                        this.infoTask = liveTask;
                        liveTask.execute(finalPendingItem.uri);
                    } else {
                        showTrackInfo(finalPendingItem, TrackInfo2.empty());
                    }
                } else {
                // For files and other non-live items, the dialog first opens with the item's own
                // title and description, and the artist, album and year tags are added when they
                // arrive.
                pendingItem = finalPendingItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    public void onTrackInfo(TrackInfo tags) {
                        showTrackInfo(finalPendingItem, TrackInfo2.empty());
                        // Posted after showTrackInfo's runnable, which clears these fields;
                        // dialog 2 is made again from them.
                        if (tags != null) {
                            // The posted runnable rebuilds dialog 2 from scratch with the tag
                            // fields filled; a null tags result leaves the dialog as first shown.
                            handler.post(new Runnable() {
                                public void run() {
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    removeDialog(2);
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                  // Bundled assets are read from an asset file descriptor. When the playlist has a
                  // folder, the path is folder plus "/" plus the item's URI, so folder "music" and
                  // URI "a.mp3" give "music/a.mp3".
                  if (finalPendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                      // Assets may live in the playlist's folder
                      String path = finalPendingItem.uri;
                      String folder = playlist != null ? playlist.folder : null;

                      if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                      }

                      assetTask.execute(getAssets().openFd(path));
                      } catch (IOException ioe) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // dialog is still shown with empty info.
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                    if (handler != null) {
                      handler.post(new Runnable() {
                        public void run() {
                          showTrackInfo(finalPendingItem, TrackInfo2.empty());
                        }
                      });
                    }
                    }
                  } else {
                    // Items that are neither live streams nor assets get their tags from
                    // StreamInfoTask, passing the item's URI.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(finalPendingItem.uri);
                  }
                }
            } else if (handler != null) {
                // With no pending item, for example after a restore where none was saved, the
                // progress dialog is removed and a toast says the info is unavailable.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio132629.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        }
    }

    /**
     * Builds the options menu from its resource, then keeps or removes the share and refresh items
     * depending on the activity's flags.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced onto the action bar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            // Keeping this reference is what lets showRefreshAction and hideRefreshAction put a
            // progress view on the item later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Applies a progress request that came in before the menu existed.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio entry that matches the saved modes each time the menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode =
                menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleModeOrDefault();
                // SEQUENTIAL checks the "off" entry and any other shuffle mode checks "on".
                MenuItem modeItem =
                        shuffleSubMenu.findItem((currentMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                              R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode =
                menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatModeOrDefault();
                // Starts as the "off" entry, so it has a valid id before the switch runs.
                int resourceId = R.id.repeat_mode_off;

                switch (currentMode) {
                case OFF:
                    resourceId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(resourceId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets result; when result is false the item also goes to the superclass.
     * The shuffle entries always return false, and the repeat entries return true only when a
     * playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        // Saves the scroll position, then has the manager expand the playlist again, which also
        // shows the progress view, and logs the refresh.
        case R.id.refresh:
            saveListState();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio",
                               "Refresh",
                               "Audio132629");

            result = true;
            break;
        // Share text comes from the service when it has a track: the now-playing text unless it is
        // empty or the no_track text, with the URI of a remote item appended after a space.
        // Without a service track, the playlist's current item is used; if the text is still
        // empty, it names the app.
        case R.id.share:
            String listeningText = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += currentItem.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
              // Used only when the playlist has a current index; -1 means no current track.
              listeningText = buildListeningText(playlist.getCurrentItem());
            }

            if (listeningText.length() == 0) {
                listeningText =
                      getString(R.string.listening_to,
                                AppUtils.getAppName(this, appNameResId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);

            result = true;
            break;
        // Stop is sent as a service intent with the service's own stop action rather than as a
        // direct method call.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }

            result = true;
            break;
        default:
            result = false;
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Code 50 is the one requestWriteSettings passes to the system settings screen. If writing
     * settings is now allowed, the pending "set as" action is retried; otherwise the pending
     * values are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setTrackAs(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from setTrackAs, which passes its menu group as the code; they
     * map to ringtone types 1, 2 and 4 as in setTrackAs. On denial nothing is set, and the pending
     * values are cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services once per start and registers any receiver that is not registered yet,
     * then redraws the controls.
     */
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both checks are needed: serviceBound covers a completed bind, and bindRequested covers a
        // bind whose callback has not arrived yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; the cache service is
            // bound alongside with a plain intent.
            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");

            playerFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            playerFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();

            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio132629.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the connection callback on a fresh bind; with no service yet it shows the
        // no-track state, and the connection callback redraws once the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Sets up views, restores saved state, then gets the playlist: built from resources, loaded or
     * expanded by the manager, or left to arrive by broadcast if the manager is already busy. The
     * broadcast manager is taken first because onStart needs it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio132629_activity_title);

        // Inflate the Extended Controls toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                // Nothing was inflated, so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons uses them
        // on each state change; the other buttons are only wired to this listener.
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // All rows have the same size, so the list is marked as fixed size, and a vertical linear
        // layout manager is used; refreshList adds the adapter once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve RecyclerView performance by indicating to
        // the layout manager that all items are the same size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Get the app name's string resource id
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean autoUpdate = false;

        // Restores permission, track-info, title and menu state; a saved pending item sets
        // autoUpdate, which later stops loadPlaylist from asking for a refresh by age.
        if (savedInstanceState != null) {
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                autoUpdate = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back before the service connects, so the title line is not
            // blank meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh start, so recreating the activity after
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // The playlist is set up here only when the manager is neither loading nor expanding;
        // otherwise the running job's broadcast delivers it.
        if (!Audio132629_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                  Playlist.isExpandable(this,
                                        R.array.Audio132629_track_types,
                                        R.array.Audio132629_track_files);

            if (playlistExpandable) {
                boolean expired = true;

                // When a track-info dialog or lookup is being restored, the max age passed is 0
                // instead of one day.
                if (showingTrackInfo || autoUpdate) {
                    expired = false;
                }

                // Load the playlist
                needsRefresh = true;
                loadPlaylist(expired ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id that expandPlaylist gives its builder.
                builder.id = "Audio132629/playlist_87";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                     R.array.Audio132629_track_files,
                                     R.array.Audio132629_track_titles,
                                     R.array.Audio132629_track_descriptions,
                                     R.array.Audio132629_track_types);
                // The built playlist takes the saved shuffle and repeat modes and records this
                // class as owner before the list view is filled.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // When the manager is busy, expandability is worked out only on a fresh start; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable =
                      Playlist.isExpandable(this,
                                            R.array.Audio132629_track_types,
                                            R.array.Audio132629_track_files);
            }

            // An expansion already running shows the progress view again, or sets the flag so the
            // menu shows it once built.
            if (Audio132629_PlaylistManager.isExpanding(this)) {
                // Show the Refresh action and progress indicator
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad
        AdManager.loadContentAd(this,
                             (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is stored only when a default display is returned.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
          displayRotation = display.getRotation();
        }

        // Apply the theme color to this activity
        applyThemeColor(-1);
    }

    /**
     * Stores the first fully visible row and the current track through saveListState each time the
     * activity leaves the foreground.
     */
    public void onPause() {
        super.onPause();

        // Remember the current list position and track
        saveListState();

        // Cleared here so the flag only stays set between a retain request and the next pause.
        retainingInstance = false;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Writes all saved fields; the scroll offset of dialog 2 is read from the live view only while
     * it is showing, otherwise the last stored value stays in the field.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionTrackIndex", permissionTrackIndex);

        // The pending item is stored only when present, so its absence on restore means no lookup
        // was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change before handing back the
     * superclass's object.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves, cancels the cache task, unbinds both services, unregisters the receivers and drops
     * cached views, in that order.
     */
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so a second save is
        // not queued on top of a running job.
        if (playlistExpandable &&
              !Audio132629_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            // Stop any running cache sync task
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together because onStart always binds them together.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes refreshPlaybackUi take the title from the service
        // again after the next connection.
        trackTitleView = null;
        seekBar = null;

        // Hide the Refresh action and progress indicator
        hideRefreshAction();
    }

    /**
     * Stops the blinker and cancels any running lookup before the service reference is dropped.
     */
    public void onDestroy() {
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from stopped, an expandable playlist asks the manager for its last status:
     * EXPANDED runs the expansion again, and SAVED reloads the file with a one-day max age.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio132629_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show a banner ad
        AdManager.loadContentAd(this,
                             (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Play and pause buttons act only while the service reference is set. Prev and next go to the
     * service when it is playing this playlist, otherwise they move the local cursor, or warn when
     * there is no playlist.
     */
    public void onClick(View view) {
        int id;
        int nextIndex;

        if (view != null) {
            id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first and plays from the
                    // playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    nextIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", nextIndex);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                                       "Play",
                                       "Audio132629");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive being true ensures audioService is non-null in this branch.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    // When not active, only the local list moves and the rows redraw; playback
                    // does not start.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

                switch (repeatMode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, which covers RecyclerView's -1 for a row no longer in
        // the adapter.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio",
                               "Play",
                               "Audio132629");
        }
    }

    /**
     * The group id of each entry says which action it is and the item id holds the row position;
     * onContextItemSelected decodes both. Only valid rows get a menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item, and the header
                // shows its title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only where hasPhoneService says a phone is present.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id; unhandled groups
     * go to the superclass, and every handled group returns true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        // An item id of -1 carries no row, so the menu item is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Track info stores the item and opens dialog 3, whose prepare step starts the lookup.
        case 6:
            // Show the track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(index);

                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;
        // Groups 1 to 3 check whether system settings can be written; if they can, the track is
        // set at once, otherwise the settings permission is requested first, with the action kept
        // pending.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAs(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAs(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAs(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
            }
            break;
        // Sharing a row builds its text with buildListeningText; a missing item or playlist shows
        // an error toast and nothing is shared.
        case 4:
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                String listeningText = null;

                if (playlist != null) {
                  AudioItem nextItem = playlist.getItem(index);

                    if (nextItem != null) {
                        listeningText = buildListeningText(nextItem);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (listeningText != null) {
                    if (listeningText.length() == 0) {
                        listeningText =
                              getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                    }

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                }

                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        // Download then play: for a downloadable item that is not a live stream, a play intent is
        // wrapped in a PendingIntent and handed to the cache service, which can start playback
        // once the file is ready.
        case 11:
            if (playlist != null) {
                AudioItem nextItem = playlist.getItem(index);

                if (nextItem != null && nextItem.isDownloadable()) {
                    if (!nextItem.type.isLiveStream()) {
                        // A new request code per call keeps this PendingIntent apart from earlier
                        // ones, since PendingIntent.getService with an equal intent and the same
                        // code returns the existing one.
                        int requestCode = IdGenerator.next();
                        String trackTitle = nextItem.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio132629_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent lets the player service reload this activity's
                        // playlist from its JSON file; it is sent inside the play intent as an
                        // extra.
                        Intent loadIntent =
                                Audio132629_PlaylistManager.createLoadIntent(this, "Audio132629_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                                                                    IdGenerator.next(),
                                                                                    loadIntent,
                                                                                    0);

                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent startPlayback = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (startPlayback != null) {
                            // The bound cache service is called directly; without it, the same
                            // download with auto-play is requested by starting AudioCacheService
                            // with an intent.
                            if (cacheService != null) {
                                cacheService.download(nextItem.uri, false, true, startPlayback);
                            } else {
                                Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", nextItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", startPlayback);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio",
                                               "Play",
                                               "Audio132629");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Download only: same checks as group 11 but without auto-play.
        case 12:
            if (playlist != null) {
                AudioItem nextItem = playlist.getItem(index);
                if (nextItem != null &&
                      nextItem.isDownloadable() &&
                      !nextItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(nextItem.uri);
                    } else {
                        Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", nextItem.uri);
                        intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem nextItem = playlist.getItem(index);

                if (nextItem != null) {
                    cacheService.cancelDownload(nextItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the row and log it.
        case 14:
        case 15:
            playTrack(index);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio",
                               "Play",
                               "Audio132629");
            break;
        case 16:
            // Pause the item's track
            if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                // Pause and stop act only when the row is the service's current track on this same
                // playlist.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent =
                      new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
            break;
        case 17:
            // Stop the item's track
            if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent =
                      new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
            break;
        case 18:
            // Reset the item's track
            boolean updateList = false;

            if (audioService != null && playlist != null) {
                // Resetting the current track seeks the player to 0 and also zeros the cached
                // progress; for any other row only the cached progress is zeroed, which needs the
                // cache service.
                if (playlist.matches(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }

                    updateList = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    updateList = true;
                }

                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deleting a download goes to the bound cache service, or falls back to starting it with a
        // DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem nextItem = playlist.getItem(index);
                if (nextItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteDownload(nextItem.uri);
                    } else {
                        Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", nextItem.uri);

                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one; most playback controls and every receiver broadcast depend on it.
     */
    private boolean isPlaylistActive() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * False for a null URL or for the URL last recorded as failing, so a stream whose status page
     * failed is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name; the cache service turns the name into a
     * path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
              new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons, so it has to tell them apart by the which
     * argument; a cancel goes to the separate listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Checks the storage permission, then sets the track as a ringtone, notification or alarm sound
    private void setTrackAs(int requestCode, int index) {
        // Stored first so the permission result, or the rationale dialog's buttons, can resume the
        // same action and row.
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        // Without write access to external storage, either a rationale dialog comes first or the
        // permission is requested directly, and the action resumes in onRequestPermissionsResult
        // under the same code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
              != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio132629.this,
                                          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                          permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // The group number doubles as the request code, which onRequestPermissionsResult maps
            // back to a ringtone type.
            ActivityCompat.requestPermissions(this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Group 1 becomes type 1, group 2 type 2 and group 3 type 4, the same mapping
        // getRingtoneTypeName uses for its names.
        switch (requestCode) {
        case 1:
            setRingtone(index, 1);
            break;
        case 2:
            setRingtone(index, 2);
            break;
        case 3:
            setRingtone(index, 4);
            break;
        default:
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending action, then offers to open the system screen where the user can let this
     * package write settings; the answer comes back to onActivityResult under code 50.
     */
    private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks storage, playlist, row and item type in turn, each with its own toast, and only then
     * asks SetRingtoneService to do the work, passing the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    // Live streams cannot be used as a sound, and the toast names the requested
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1, the ringtone, needs a phone; notification and alarm sounds go
                    // ahead without one.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }

    /**
     * Maps type 4 to the alarm-sound name, 1 to ringtone and 2 to notification sound; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        if (ringtoneType != 4) {
            switch (ringtoneType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resourceId = R.string.alarm_sound;
        }

        return getString(resourceId);
    }

    /**
     * Empty or null messages are skipped; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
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
     * SEQUENTIAL shows the shuffle icon with the inactive tint and SHUFFLE the active tint; any
     * other value falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint;

            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveTint;
                break;
            case SHUFFLE:
                tint = activeTint;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the icon, stores
     * the mode name under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // The local list is reshuffled each time SHUFFLE is set, even if it was already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled unless hasSameOrder(playlist) holds, so one list is
            // not shuffled twice. With no local playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                  (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the next getSavedShuffleMode reads the new value.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int tint;

            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeTint;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = activeTint;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the icon, stores the name under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Makes the new playlist follow the service's current track before handing it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. Otherwise the list is
        // always handed to the service at the end, whether or not its index could be synced.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list is not equal to the activity's current one, the index is
                // synced only if the service's list matches the new one; if not, the method
                // returns before the hand-over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only when the item at it is the
                    // same as the service's current item; otherwise the current item is searched
                    // for in the new list, first as an item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 ||
                          !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state, which saveListState later
                // writes to preferences.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A dominant color of -1 takes the active tint from the toolbar theme's primary text color;
     * any other value is used directly. The inactive tint starts equal to the active one and is
     * replaced by the theme's secondary text color when the theme attribute resolves.
     */
    private void applyThemeColor(int dominantColor) {
        if (dominantColor == -1) {
            // Get the dominant color from the theme
            int resolvedAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // If the toolbar theme attribute does not resolve, the active tint keeps its previous
            // value.
            if (resolvedAttrId != 0) {
                // Set the dominant color to the color of the primary icon
                dominantColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resolvedAttrId));
                activeTint = dominantColor;
            }
        } else {
            activeTint = dominantColor;
        }

        inactiveTint = activeTint;

        // Get the inactive color from the theme
        int resolvedAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolvedAttrId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resolvedAttrId), activeTint);
        }

        // Play, pause, prev, next and the time and title texts take the active tint; shuffle and
        // repeat start inactive until their update methods set them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * The text is recorded in statusText even when there is no title view, so it still reaches the
     * instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * These setters look their view up once and cache it; a missing view is skipped silently.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Looks up and caches the seek bar if needed, sets it to 0 and writes "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Pause is shown only when the caller says playing and this playlist is the active one;
     * otherwise play is shown. Exactly one of the two is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean animating) {
        boolean playing = (animating && isPlaylistActive());

        // Turn the play and pause buttons on and off as needed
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
     * The lookup fields are cleared at once, while the dialog change is posted to the handler so
     * it runs on that thread after any callback in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String trackInfoText;
                    // The empty check is by reference: only the instance TrackInfo2.empty() returns
                    // counts as empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // With real info, the title gets the stream's song title after a blank
                        // line, and the status text lists online state, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline +
                                  trackInfo.getSongTitle();
                        }
                        trackInfoText = getString(
                              trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                              + newline +
                              getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners)
                              + newline +
                              getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                              + newline +
                              getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                              newline +
                              getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }
                    // The stream-status section gets this text; artist, album and year are blanked
                    // so the tag callback can fill them, and the description comes from the item.
                    trackInfoShoutcast = trackInfoText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 opens from the fields just set, with the scroll reset to the top.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds a share line from an item: the title followed by any album, artist and year in
     * brackets, then the URI for a remote item. A title with no album, artist or year stays as it
     * is.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;

                String myArtist = item.artist;
                String year = item.year;

                boolean hasAlbum =
                      album != null && album.length() > 0;
                boolean hasArtist =
                      myArtist != null && myArtist.length() > 0;
                boolean hasYear =
                      year != null && year.length() > 0;

                // For example, title "Song" with album "Best" and artist "Band" gives "Song (Best,
                // Band)", and with only an artist it gives "Song (Band)".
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

                listeningTo = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // An item without a title falls back to its URI; with neither, the listening text
                // is built around an empty string.
                listeningTo = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * If the refresh item exists, a progress view is put on it now; otherwise progressWhenReady is
     * set so onCreateOptionsMenu puts it on later.
     */
    private void showRefreshAction() {
        boolean waitForMenuItem = true;

        if (refreshMenuItem != null) {
            waitForMenuItem = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

        progressWhenReady = waitForMenuItem;
    }

    /**
     * Removes the progress view if present and drops any waiting request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * A named file shared by these mode settings, separate from getPreferences, which stores the
     * scroll position and current track.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity",
                                    android.app.Activity.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when the key is missing; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                  prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * getSavedRepeatMode returns null only when the preferences object is null, and only then do
     * the playlist, the service or OFF supply the mode.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when the key is missing; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                  prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Same fallback chain as getRepeatModeOrDefault: playlist, then service, then SEQUENTIAL,
     * reached only when the saved value is null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter the first time, after that only repoints it at the current playlist,
     * then restores the scroll position and handles any waiting auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Create the new adapter
            recyclerView.setAdapter(
                  new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132629));
        } else {
            // Refresh the playlist of the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // An auto-play request starts only if the service is stopped, or paused on another
            // playlist, so it does not interrupt playback of this list; the request is used up
            // either way.
            if (autoPlayTrack >= 0) {
                // Start playing the requested item if the service is starting,
                // or paused on another playlist
                boolean matchingPlaylists =
                      playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                      (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // Start playing the first item if the service is starting,
                // or paused on another playlist
                boolean matchingPlaylists =
                      playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                      (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(0);
                }
            } else {
                // Returning here leaves pendingAutoPlay as it is when nothing was requested.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Asks the manager to load the JSON playlist file; the result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long refreshInterval) {
        Intent loadIntent =
              new Intent("com.obvavik.shelat.Audio132629.PlaylistManager.action.LOAD",
                         null,
                         this,
                         Audio132629_PlaylistManager.class);

        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio132629_playlist.json");
        // The given interval is sent as the maximum age, in milliseconds.
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);

        startService(loadIntent);
    }

    /**
     * Gives the manager a starting playlist carrying the id, source, saved modes and owner class,
     * then asks it to expand the resource arrays into it and save the result; PLAYLIST_EXPANDED or
     * ERROR reports back.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
              new Intent("com.obvavik.shelat.Audio132629.PlaylistManager.action.EXPAND",
                         null,
                         getApplicationContext(),
                         Audio132629_PlaylistManager.class);

        // Set the current playlist so the service can expand it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio132629/playlist_87";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        // The manager is handed the playlist through a static setter rather than through the
        // intent.
        Audio132629_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio132629_track_files);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio132629_track_titles);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio132629_track_descriptions);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio132629_track_types);
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                                "Audio132629_playlist.json");
        playlistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);

        // The progress view is shown as soon as the request is sent and removed by the EXPANDED or
        // ERROR broadcast, or by onStop.
        startService(playlistIntent);

        // Show the Refresh action and progress indicator
        showRefreshAction();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent =
              new Intent("com.obvavik.shelat.Audio132629.PlaylistManager.action.SAVE",
                         null,
                         this,
                         Audio132629_PlaylistManager.class);

        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio132629_playlist.json");
        Audio132629_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(android.app.Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index when there is a playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible =
                  layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(android.app.Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist index first, then looks up the item through the adapter; without an
     * adapter or item, or without a service, nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        // The service gets this playlist, a zero start position and auto-resume turned off before
        // the play intent names the track.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes the next refreshPlaybackUi take the title
                // from the service.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind, and the
                // connection callback redraws; otherwise the controls redraw now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent,
                                playerConnection,
                                Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Redraws the controls from the service when it plays this playlist, or puts everything in the
     * no-track state otherwise; the seek bar lookup gates all of it.
     */
    private void refreshPlaybackUi() {
        // Get the views
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                // Update the progress bar and the state buttons
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title
                    if (trackTitleView == null ||
                          statusText == null ||
                          statusText.equals(getString(R.string.no_track))) {
                        // The service's title replaces the shown one only when the title view is
                        // not cached, no text is recorded, or it shows no_track, so an error
                        // message already shown stays.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0 and "0:00"; the same holds for a duration of -1
                    // in the total time.
                    int position = audioService.getPosition();
                    String timeString;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();

                    timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                    setTotalTimeText(timeString);

                    // Starts the one-second progress loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each redraw. A drag by the user seeks only
                // while this playlist is active, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The play and pause buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No active playlist: the bar is disabled and zeroed, the times reset, the title
                // shows no_track, and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only acts once the current-time view has been cached, so the blinker is left alone before
     * that.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Background check that matches the cache service's per-track states with the files on disk
     * and with what the player service is doing. The activity field must be set before execute,
     * since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio132629 activity;

        /**
         * The result is the Boolean from doInBackground; the list redraws only when something
         * changed and the task was not cancelled.
         */
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
            return;
        }

        /**
         * Returns whether any cache entry was changed; the loop stops early once the task is
         * cancelled.
         */
        protected Object doInBackground(Object[] parameters) {
            boolean changed = false;
            Playlist activePlaylist = activity.playlist;

            if ((activePlaylist != null) && (activity.cacheService != null)) {
                // actualInCache below can only be true on Wi-Fi, so off Wi-Fi every check treats
                // the file as missing; auto-downloads need the device to be online.
                boolean allowDownloads = NetworkState.isWifi();
                boolean autoDownloads = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean matchingPlaylist =
                          activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track so no row counts as playing.
                    AudioItem trackItem = matchingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean matchingTrack =
                                  item.isSameTrack(trackItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Pinned entries lose their downloaded flag when the file is not
                                // confirmed. Non-pinned DOWNLOADED entries are marked downloaded
                                // again or reset to NONE, and either way count as a change.
                                if (cacheItem.pinned) {
                                    boolean actualInCache =
                                          (allowDownloads &&
                                                activity.cachedFileExists(cacheItem.fileName));

                                    if (!actualInCache) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean actualInCache =
                                          (allowDownloads &&
                                                activity.cachedFileExists(cacheItem.fileName));

                                    if (actualInCache) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when online, if the item is
                                // downloadable and not a live stream.
                                if (autoDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) &&
                                                (!matchingPlaylist || !matchingTrack)) {
                                    // Entries still marked playing or streaming are set to STOPPED
                                    // unless they are the service's current track on this
                                    // playlist.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays, or to PAUSED when it is paused.
                            if (matchingPlaylist && matchingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(url,
                                          activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; no playback state is
                    // written.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned entry whose file is confirmed is skipped without
                                // counting as a change.
                                if (cacheItem.pinned) {
                                    boolean actualInCache =
                                          (allowDownloads &&
                                                activity.cachedFileExists(cacheItem.fileName));

                                    if (actualInCache) {
                                        continue;
                                    } else {
                                        activity.cacheService.setDownloaded(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean actualInCache =
                                          (allowDownloads &&
                                                activity.cachedFileExists(cacheItem.fileName));

                                    if (actualInCache) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither pinned nor DOWNLOADED are left
                                    // alone and do not count as a change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }
    }
}
