/*
 * Drives an audio playlist screen: it obtains a Playlist, shows it in a RecyclerView, and forwards
 * play, pause, seek, skip, shuffle, repeat, cache and ringtone actions to AudioService and
 * AudioCacheService, either through their bound instances or through started-service intents. A
 * non-expandable playlist is built straight from resource arrays. An expandable one comes from
 * Audio93302_PlaylistManager through LOAD, EXPAND and SAVE intents, and the result arrives as a
 * local broadcast. Both services are bound in onStart and unbound in onStop, and the player
 * connection reconciles playlists before running any pending auto-play. Service broadcasts keep
 * the seek bar, title, buttons and blinking time label current, while menus and dialogs handle
 * track info, sharing and permission flows.
 */
package com.obvavik.shelat;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Registered as the OnClickListener of the transport and indicator buttons. It is also passed
 * three times to the PlaylistAdapter constructor in refreshPlaylistView, so the adapter reports
 * row taps to onItemClick and builds row menus through onCreateItemContextMenu.
 */
public class Audio93302 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO stores the pending AudioItem as a Parcelable rather than a flag,
     * and STATE_BAD7_HTML stores lastUrl. If a key differs between the write and the read,
     * recreation silently restores null, false or 0 instead of the saved value.
     */
    private static final String STATE_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_WHEN_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the activity's own getPreferences store, written by saveListPosition.
     * restoreListPosition reads LIST_INDEX_STATE back to scroll the list to the saved row.
     */
    private static final String LIST_INDEX_STATE = "listIndex";
    private static final String CURRENT_TRACK_STATE = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys in the APP_PREFS_NAME preferences that hold ShuffleMode and RepeatMode constant names.
     * loadShuffleMode and loadRepeatMode parse them with valueOf, so a stored string must match an
     * enum constant exactly.
     */
    private static final String PLAYLIST_MODE_STATE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_STATE = "REPEAT_MODE";
    private static final String APP_PREFS_NAME = "com.obvavik.shelat.AudioActivity";
    /**
     * Id given to every Playlist built here: the resource-built list in onCreate and the empty
     * shell that expandPlaylist hands to the manager to fill.
     */
    private static final String PLAYLIST_URL = "Audio93302/playlist_38";
    /**
     * Playlist file named in the LOAD, EXPAND and SAVE intents and in the load intent attached to
     * download-and-play requests. When the cache service connects, CACHE_FILENAME is merged into
     * AUDIO_CACHE_FILENAME.
     */
    private static final String PLAYLIST_FILENAME = "Audio93302_playlist.json";
    private static final String CACHE_FILENAME = "Audio93302_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. Id 2 is the track
     * information dialog and id 3 is the indeterminate progress dialog shown while information is
     * fetched.
     */
    private static final int REQUEST_TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Request code for the system write-settings screen opened by showRequestWriteSettingsDialog.
     * When that screen returns, onActivityResult resumes the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Codes 1 to 3 serve both as pendingRequestCode values and as runtime-permission request
     * codes. Regardless of their names, handleStoragePermissionAndSetRingtone,
     * onRequestPermissionsResult and the context menu all map 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM. A change in one of these places must be made in all
     * three.
     */
    private static final int URI_NOTIFICATION_REQUEST = 1;
    private static final int URI_ALARM_REQUEST = 2;
    private static final int URI_EXTERNAL_STORAGE_REQUEST = 3;
    // Context menu group ids
    private static final int SET_RINGTONE_KEY = 1;
    private static final int SET_NOTIFICATION_KEY = 2;
    private static final int SET_ALARM_KEY = 3;
    private static final int SHARE_ITEM_KEY = 4;
    private static final int SHOW_TRACK_INFO_KEY = 6;
    /**
     * onCreateItemContextMenu adds entries only in groups 1, 2, 3, 4 and 6. onContextItemSelected
     * also handles groups 11 to 19. In every group the row position travels as the menu item id.
     */
    private static final int DOWNLOAD_AND_PLAY_KEY = 11;
    private static final int CACHE_KEY = 12;
    private static final int CANCEL_DOWNLOAD_KEY = 13;
    private static final int PLAY_ITEM_KEY = 14;
    private static final int PLAY_SELECTED_KEY = 15;
    private static final int PAUSE_PLAYING_KEY = 16;
    private static final int STOP_PLAYING_KEY = 17;
    private static final int REWIND_KEY = 18;
    private static final int DELETE_ITEM_KEY = 19;
    /**
     * Milliseconds between progressUpdater runs. The runnable reposts itself at this interval only
     * while the service reports isPlaying, so the seek bar advances about once a second during
     * playback.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;
    /**
     * Fallback names used when the preferences hold no mode yet, so a first launch starts
     * sequential with repeat off.
     */
    private static final String DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();
    private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();
    private static boolean isTelephonyActive = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set in onCreate and then used directly by playTrack, onClick, the receivers and
     * updateSeekBar. These callers depend on audio_main containing R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Service instance taken from the binder in playerConnection. It is null before the first
     * connection and again after onDestroy, so most callers test it first.
     */
    private AudioService audioService;
    private String statusText;
    /**
     * Vertical scroll offset of the description in the track information dialog. It is captured in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever fresh information
     * is loaded.
     */
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched behind the progress dialog. When restored from the
     * bundle, it makes onCreate treat the screen as restoring track info. onPrepareDialog reads it
     * to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running information task. It is cancelled by onDestroy or by cancelling the progress dialog,
     * and cleared when a result is delivered.
     */
    TrackInfoTask pendingTask;
    /**
     * Text shown by the track information dialog. onPrepareDialog hides a section's heading,
     * divider and text when its field is null or empty. All these fields are saved in the bundle,
     * so a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last live-stream URL whose status lookup failed with NO_STATUS_PAGE or BAD_HTML. isNewUrl
     * compares against it, so a later request for the same URL skips StreamInfoTask2 and shows the
     * item without stream status. Declared volatile because the download listener writes it and UI
     * code reads it.
     */
    volatile String lastUrl;
    /**
     * True while the track information dialog is shown. The dialog's OK and cancel handlers clear
     * it. It is saved in the bundle so that onCreate passes a max age of 0 instead of one day to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils, and the share texts use it
     * to get the app name.
     */
    int appNameResId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists; when it
     * is false, onCreateOptionsMenu removes the item and refreshItem stays null.
     */
    private boolean needRefresh;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the spinner once the menu is built. It is saved in the bundle
     * for the same reason.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request to play track 0 once both the service and the playlist are ready. The player
     * connection and refreshPlaylistView clear it after acting, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Ringtone request that waits on the write-settings screen or a permission dialog: the request
     * code (1 to 3) and the playlist row. Both are -1 when nothing waits, and both survive
     * recreation through the bundle. The permission result, negative-button and cancel paths reset
     * them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private MetadataTask trackInfoTask;
    /**
     * serviceBound follows the player connection callbacks. bindRequested is set as soon as
     * bindService is called, so onStop unbinds even before the connection is delivered, and
     * onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context-menu entries and the toolbar share action. All start enabled;
     * the ringtone entry additionally needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Local broadcast receivers created and registered in onStart, then unregistered and nulled in
     * onStop. The null checks pair each registration with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * Set when the cache service connects and cleared in onStop or on disconnect. cacheService
     * itself keeps its value after unbinding, and the code that uses it tests cacheService for
     * null rather than checking this flag.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Visibility flag flipped by the blink runnable. It starts false, so the first run hides the
     * time label.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity. Task callbacks and error paths use
     * it to post dialog changes.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    // Intent extras
    private int autoPlayTrack = -1;
    /**
     * Connects to AudioService and reconciles playlists. An empty service receives this activity's
     * playlist. A matching service list replaces the local one, so both share one object. A
     * different non-empty service list is left untouched. Pending auto-play runs afterwards, so it
     * acts on the settled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the null checks that follow cover
            // a null result.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                // If the service is paused on this playlist, the time label starts blinking, just
                // as the Paused broadcast does.
                if (isPlayingFromPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Example: on a first launch with an idle service, serviceList is null, so the
                // local playlist is installed with start position 0 and auto-resume off. When the
                // screen returns to a playlist that matches the service's, the service copy is
                // adopted, so the adapter highlights the index the service is really playing.
                if (serviceList == null || serviceList.size() == 0) {
                    // New playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(serviceList)) {
                    // Old playlist
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending, and each is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even without a playlist; getShuffleMode and
            // getRepeatMode supply their own fallbacks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connects the download cache service. On connection the service switches to the shared audio
     * cache file, and it is asked to merge this screen's own cache file into that file and then
     * delete it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache(AUDIO_CACHE_FILENAME);
            cacheService.requestMergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };
    /**
     * Runnable driven by the Blinker; each run flips the current-time label between visible and
     * invisible. stopBlinking halts the blinker and forces the label visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (! blinkVisible);
            }
        }
    });
    /**
     * Polls the service position during playback. It returns early once the service or the seek
     * bar is gone (onStop nulls seekBar). A position of -1 is shown as 0:00. It reposts itself
     * only while playback continues, and updateSeekBar makes the first post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }
            int pos = audioService.getPosition();
            String posString = null;
            if (pos != -1) {
                seekBar.setProgress(pos);
                posString = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(pos);
                posString = "0:00";
            }
            setCurrentTimeText(posString);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
            }
        }
    };
    /**
     * Tint colours for the control icons. The initial constant stays in effect until
     * applyToolbarTheme runs at the end of onCreate.
     */
    private int toolbarActiveColor = -536870913;
    private int toolbarInactiveColor = -536870913;

    /**
     * Yields "audio_event" by lower-casing the type constant and appending a suffix.
     */
    private static String getEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only, removed or absent storage counts as unavailable,
     * and setRingtone then reports that with a toast.
     */
    private static boolean isExternalStorageMounted() {
        boolean response = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            response = true;
        }
        return response;
    }

    /**
     * Sets up views and listeners and restores saved state. It then either builds the playlist
     * from resources or asks the playlist manager to load it. The services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio93302_activity_title);
        // Inflates the transport controls in place of the stub. setInflatedId(View.NO_ID) keeps
        // the id declared in music_controls on the inflated root.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View layout = controlsStub.inflate();
            if (layout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up lazily here and again in updatePlayPauseButtons. Each listener
        // is attached only if its view exists in the inflated layout.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the dialog was showing or a fetch was pending. It
        // changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastUrl = savedInstanceState.getString(STATE_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the title text at once, without waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_VISIBLE);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh create. A recreated activity keeps the same
            // intent, so reading it again would replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, this create decides how the playlist is obtained. Otherwise a
        // later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it.
        if (! Audio93302_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93302_track_types, R.array.Audio93302_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a plain create and 0
                // when the info dialog is shown or being restored. needRefresh keeps the refresh
                // item in the menu.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Builds the playlist from the four resource arrays under the fixed id, using the
                // saved shuffle and repeat modes and this class as owner, then shows it at once.
                builder.id = Audio93302.PLAYLIST_URL;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93302_track_files, R.array.Audio93302_track_titles, R.array.Audio93302_track_descriptions, R.array.Audio93302_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Waiting to get back a Playlist that is loading or expanding
            if (savedInstanceState == null) {
                // On a fresh create, expandability is recomputed; on recreation, the values
                // restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93302_track_types, R.array.Audio93302_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager is expanding, the spinner is shown now, or recorded in
            // progressWhenReady until the menu exists.
            if (Audio93302_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Attach ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Tints the controls with theme colours now; onToolbarSwatchReady may tint them again with
        // extracted colours.
        applyToolbarTheme(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 for either colour means no colour was extracted. A dark colour paints the
     * controls background, and the light colour is passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(lightColor);
    }

    /**
     * Sets toolbarActiveColor from lightColor, or from the theme's primary text colour when
     * lightColor is -1. If that attribute does not resolve, the previous value is kept. The
     * transport icons, title and times take the active tint. The shuffle and repeat indicators
     * take the inactive tint until their update methods pick one.
     */
    private void applyToolbarTheme(int lightColor) {
        if (lightColor == -1) {
            // Unable to extract the light vibrant color
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                lightColor = ThemeUtils.getPrimaryTextColor(themedContext);
                toolbarActiveColor = lightColor;
            }
        } else {
            toolbarActiveColor = lightColor;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // text colour when the toolbar theme resolves.
        toolbarInactiveColor = toolbarActiveColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            toolbarInactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, toolbarActiveColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarActiveColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarActiveColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarActiveColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Acts only for expandable playlists. An EXPANDED status runs the expansion again, and a SAVED
     * status reloads the list with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio93302_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check whether it's time to expand the playlist again
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reads the player type, binds both services once per start, registers the three local
     * receivers, and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to AudioService
        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;
            // Both bindings share bindRequested, and onStop unbinds them together, so they must be
            // bound and unbound as a pair.
            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }
        // audioService may still hold the instance from an earlier binding; without one,
        // updateSeekBar shows the idle state.
        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. It then cancels the
     * cache sync task, unbinds, unregisters the receivers, and drops cached views so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (! Audio93302_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask =  null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null titleView makes updateSeekBar fetch the title again. A null seekBar stops
        // progressUpdater at its next run.
        titleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshAction();
    }

    /**
     * Saves the scroll position and current track on every pause, so the next create or refresh
     * can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running information task and drops the references to the pending item and the
     * service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Persists permission, dialog and refresh state. The description scroll offset is read from
     * the live dialog only while it is showing; otherwise the last stored offset is used.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt("PendingRequestCode", pendingRequestCode);
        savedState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingItem != null) {
            savedState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedState.putString(STATE_BAD7_HTML, lastUrl);
        savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroll position of description
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(STATE_PROGRESS_WHEN_VISIBLE, progressWhenReady);
        savedState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        savedState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Inflates the options menu and pins the share action when it is enabled. The refresh item is
     * kept or removed according to needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            // refreshItem is kept so showRefreshAction can attach the spinner. A progressWhenReady
            // flag set before the menu existed is honoured here.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeMenu = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? shuffleSubMenu.findItem(R.id.shuffle_mode_off)
                        : shuffleSubMenu.findItem(R.id.shuffle_mode_on));
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenu = repeatSubMenu.findItem(menuId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow actions. Any item not marked as processed falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // processed stays false for the shuffle entries, so the superclass also receives the
            // selection after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.share: {
                // Builds the share text. If the service has a track, the text is listening_to with
                // the now-playing text (skipped when empty or equal to no_track), followed by the
                // URI for remote items. Otherwise the playlist's current item goes through
                // buildNowPlayingText. An empty result becomes listening_to with the app name.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            // Saves the list position before expanding, so the refreshed list can scroll back to
            // the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", "Audio93302");
                processed = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Handles permission results for request codes 1 to 3 from
     * handleStoragePermissionAndSetRingtone. If the first grant result is granted, the pending
     * track gets the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case URI_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted -- process the selection
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case URI_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted -- process the selection
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case URI_EXTERNAL_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted -- process the selection
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when the write-settings screen returns. If the app may now write settings and a request
     * is pending, the flow continues with the storage-permission step; if it may not, the pending
     * request is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The transport buttons act through intents to the service class. Prev and next drive the
     * service only when it plays this playlist; otherwise they move the local current index and
     * redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The service receives this playlist before the play intent. The intent
                    // carries the current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        // Start AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio93302");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause AudioService
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Stop playback
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Example: while the service plays another playlist, the button calls
                    // playlist.previous(), which only moves the highlighted row here.
                    if (isPlayingFromPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingFromPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // Advance to the next item
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles shuffle and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    /**
     * Builds the row menu. An invalid row gets nothing. The track-info entry appears only when the
     * item exists, and the ringtone entry also needs a phone radio. Every entry carries the row
     * position as its item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (! playlist.isValidIndex(position))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(SHOW_TRACK_INFO_KEY, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // hasTelephony rejects devices that report PHONE_TYPE_NONE, so the ringtone entry does not
        // appear on them.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(SET_RINGTONE_KEY, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(SET_NOTIFICATION_KEY, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(SET_ALARM_KEY, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_ITEM_KEY, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position and the group id names the action. An id of -1, or an
     * unknown group, goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        Intent messageIntent = null;
        switch (type) {
            // Records the item and opens the progress dialog. onPrepareDialog then starts the
            // fetch from pendingItem.
            case SHOW_TRACK_INFO_KEY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            // Each sound type first needs the system write-settings permission. Without it the
            // user is offered the settings screen, and the request resumes in onActivityResult.
            case SET_RINGTONE_KEY:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermissionAndSetRingtone(URI_NOTIFICATION_REQUEST, position);
                    } else {
                        showRequestWriteSettingsDialog(URI_NOTIFICATION_REQUEST, position);
                    }
                }
                break;
            case SET_NOTIFICATION_KEY:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermissionAndSetRingtone(URI_ALARM_REQUEST, position);
                    } else {
                        showRequestWriteSettingsDialog(URI_ALARM_REQUEST, position);
                    }
                }
                break;
            case SET_ALARM_KEY:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermissionAndSetRingtone(URI_EXTERNAL_STORAGE_REQUEST, position);
                    } else {
                        showRequestWriteSettingsDialog(URI_EXTERNAL_STORAGE_REQUEST, position);
                    }
                }
                break;
            case SHARE_ITEM_KEY:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            messageIntent = new Intent(Intent.ACTION_SEND);
                            messageIntent.setType("text/plain");
                            messageIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (messageIntent != null) {
                        startActivity(messageIntent);
                    }
                }
                break;
            // Applies only to non-live items that have a URL. It builds a play intent for the row,
            // attaches a pending load intent for the playlist file, wraps it as a PendingIntent,
            // and hands it to the cache service as the action to run after the download.
            case DOWNLOAD_AND_PLAY_KEY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.hasUrl() && (! audioItem.type.isLiveStream())) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio93302_PlaylistManager.getPrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio93302_PlaylistManager.createLoadIntent(this, Audio93302.PLAYLIST_FILENAME);
                        // Each PendingIntent gets a fresh IdGenerator request code, so separate
                        // downloads do not share one PendingIntent.
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Uses the bound cache service when there is one; otherwise starts the
                            // service with a DOWNLOAD intent that carries the same URI and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio93302");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_KEY:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Caches the item without playing it, after the same live-stream and URL checks as
            // download-and-play.
            case CACHE_KEY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.hasUrl() && (! audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case PLAY_ITEM_KEY:
            case PLAY_SELECTED_KEY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio93302");
                break;
            // Stop and pause apply only when the row is the current item of the playlist the
            // service is playing; both also reset the start position and auto-resume first.
            case STOP_PLAYING_KEY:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case PAUSE_PLAYING_KEY:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // For the playing row, rewind seeks the service to 0 and resets the cached progress.
            // For any other row, only the cache progress is reset, and only if the cache service
            // is present. The list is redrawn when something changed.
            case REWIND_KEY: {
                boolean update = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist())  && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Rewind player
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes a downloaded file, either through the bound service or through a DELETE
            // intent that starts the service.
            case DELETE_ITEM_KEY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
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
     * Negative indexes from the adapter are ignored; any other tap plays that row and logs a Play
     * event.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        // Play the selected item
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Audio93302");
    }

    /**
     * Loads the ad again after the superclass has handled the delayed-load signal.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Creates the information dialog around a view kept in trackInfoView, which onPrepareDialog
     * and onSaveInstanceState both read. It also creates a cancelable progress dialog whose cancel
     * handler stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case REQUEST_TRACK_INFO_DIALOG_ID: {
                // The view is inflated without a parent because the AlertDialog supplies the
                // container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case PROGRESS_DIALOG_ID: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached dialog, so the next showDialog creates
                        // a new instance.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the information dialog, fills each section from the trackInfo fields. For the progress
     * dialog, starts the fetch for pendingItem; that fetch is kicked off each time the dialog is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == REQUEST_TRACK_INFO_DIALOG_ID) {
            // The sections share one rule: a non-empty value shows the heading, divider line and
            // text, while a null or empty value hides all three with GONE. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text, restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == PROGRESS_DIALOG_ID) {
            // pendingItem is read once into a final local for the callbacks. A null item posts a
            // dismissal and an error toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream fetches its status page through StreamInfoTask2 unless this URL
                // already failed. Other items read tags from an asset file or from the stream URL.
                if (item.type.isLiveStream()) {
                    // Load the stream status
                    String url = item.uri;
                    if (isNewUrl(url)) {
                        pendingItem = item;
                        Downloader.DownloadListener receiver = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only NO_STATUS_PAGE and BAD_HTML are recorded in lastUrl, so
                                // only those failures suppress later lookups for the same URL.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastUrl = url;
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(receiver);
                        pendingTask = task;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback onEnded = new TrackInfoCallback() {
                        private String album;
                        private String artist;
                        private String year;

                        // Maps positional results to album, artist and year. Missing trailing
                        // entries leave their fields null, and the dialog hides null sections.
                        public TrackInfoCallback withResults(String... results) {
                            if (results != null && results.length > 0) {
                                album = results[0];
                            }
                            if (results != null && results.length > 1) {
                                artist = results[1];
                            }
                            if (results != null && results.length > 2) {
                                year = results[2];
                            }
                            return this;
                        }

                        // Runs when the tags are read; a null info leaves album, artist and year
                        // null. It closes the progress dialog, fills the fields with the item's
                        // title and description, clears the pending state, and shows the
                        // information dialog.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                withResults(info.album, info.artist, info.year);
                            }
                            removeDialog(PROGRESS_DIALOG_ID);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // Clear pending item
                            pendingItem = null;
                            // Clear pending task
                            pendingTask = null;
                            showingTrackInfo = true;
                            showDialog(REQUEST_TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Asset paths are joined with the playlist folder. Example: folder "sounds"
                    // and uri "a.mp3" open "sounds/a.mp3", while a null or empty folder opens
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onEnded);
                        pendingTask = task;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String filePath = (folder == null || "".equals(folder) ? url : folder + "/" + url);
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // item is shown without tags, posted through the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their URI by StreamInfoTask, which reports
                        // through the same callback.
                        StreamInfoTask task = new StreamInfoTask(onEnded);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, the dialog is dismissed on the next loop pass and an
                // error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(Audio93302.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending state at once, then on the handler's thread closes the progress dialog
     * and fills the info fields. Stream status lines are added only for a non-empty TrackInfo2,
     * while artist, album and year are set to empty strings here in every case.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clear pending task
        pendingTask = null;
        // Clear pending item
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as having no data.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String crlf = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song "Tune" gives "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status text has five lines: online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        String shoutcastText =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + crlf
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                        + crlf
                                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                        + crlf
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                        + crlf
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(REQUEST_TRACK_INFO_DIALOG_ID);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Installs an empty playlist shell in the manager before starting it, then asks the manager to
     * expand the resource arrays into that shell and save the result to the playlist file. The
     * spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager to expand the list
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio93302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93302_PlaylistManager.class);
        // Build a playlist without tracks, to be populated by the PlaylistManager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = Audio93302.PLAYLIST_URL;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio93302_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93302_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93302_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93302_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93302_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or swaps its playlist. It then restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93302);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.matches(servicePlaylist);
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. Example: a service paused on this same playlist is not restarted, but
                // the request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && (! playlistsMatch))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (! playlistsMatch))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the row as current. If the adapter has an item there and the service is bound, it
     * installs the playlist, resets start position and auto-resume, and sends a play intent for
     * that index. Without a service, only the current index changes.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackNumber) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);
            titleView = null;
            // if the service was not running, bind to it now
            if (! serviceBound) {
                // Binding with the same play intent lets the connection callback refresh the
                // controls once the service is up.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the seek bar again. When the service plays this playlist, the bar mirrors it: max,
     * position, total time, title, polling and a seek listener. Otherwise everything is reset to
     * an idle 0:00 state and blinking stops.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingFromPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is refreshed from the service when no title view or status exists
                    // yet, or when the status still reads no_track.
                    if ((titleView == null) || (statusText == null)) {
                        String newTitle = audioService.getNowPlayingText();
                        setTrackTitle(newTitle);
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        String newTitle = audioService.getNowPlayingText();
                        setTrackTitle(newTitle);
                    }
                    int pos = audioService.getPosition();
                    String posString = null;
                    // A -1 from getPosition or getDuration is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);
                    String totalTimeString = null;
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totalTimeString = TimeFormatter.format(total);
                    } else  {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);
                    // Starts the polling loop in progressUpdater, which continues while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist.
                        // While a service exists, the time label follows the thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingFromPlaylist()) {
                                    // Seek to the selected progress
                                    audioService.seekTo(progress);
                                }
                                // Show the current seek time
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the spinner on the refresh item now, or records progressWhenReady so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears the deferred flag, so a menu built afterwards does not show
     * it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obvavik.shelat.Audio93302.PlaylistManager.action.SAVE", null, this, Audio93302_PlaylistManager.class);
        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio93302_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the
     * indicator, stores the mode name, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the local one. A shared or identically ordered list is therefore not shuffled
            // twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null ? (! servicePlaylist.hasSameOrder(playlist)) : true))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_STATE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and give it the inactive tint. SHUFFLE only
     * switches the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is updated and shown.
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
     * Pushes the mode to the service and to the local playlist, then updates the indicator, the
     * preference and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_STATE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes draw the plain repeat icon with the inactive tint. ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS the plain icon; both end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * loadShuffleMode returns null only when getAppPrefs does, so the stored or default preference
     * normally decides. The playlist, the service and SEQUENTIAL are used, in that order, only
     * after that.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(appPrefs.getString(PLAYLIST_MODE_STATE, DEFAULT_PLAYLIST_MODE));
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(appPrefs.getString(REPEAT_MODE_STATE, DEFAULT_REPEAT_MODE));
        }
        return mode;
    }

    /**
     * Preferences file named APP_PREFS_NAME that holds the shuffle and repeat modes. It is
     * separate from the getPreferences store used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * is saved.
     */
    private void restoreListPosition() {
        // Restore the current list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to the saved position
            int listIndex = prefs.getInt(LIST_INDEX_STATE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, with -1 stored as 0. When a playlist exists, it also
     * writes the playlist's player-state name and current index.
     */
    private void saveListPosition() {
        // Save the current list position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_STATE, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt(CURRENT_TRACK_STATE, currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts the manager's LOAD action with the playlist file and maxAgeMillis as extras.
     * PlaylistManagerReceiver handles the broadcast that reports the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the PlaylistManager to load the list
        Intent loadIntent = new Intent("com.obvavik.shelat.Audio93302.PlaylistManager.action.LOAD", null, this, Audio93302_PlaylistManager.class);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist; in every other
     * case the play button is shown. Example: while the service plays another list, play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isPlayingFromPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL never counts as new. Any other URL that differs from lastUrl does, including when
     * lastUrl is null.
     */
    private boolean isNewUrl(String url) {
        boolean differs = ((url != null) && (! url.equals(lastUrl)));
        return differs;
    }

    /**
     * Looks the view up on first use and caches it; the call does nothing while the layout lacks
     * time_current.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Needs currentTimeView to exist. It stops the blinker and leaves the label visible.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText records the title even when the view is missing, so it can be saved and compared
     * with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        String labelType = null;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                labelType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return labelType;
    }

    /**
     * False when either the service or the playlist is missing; otherwise, whether the local
     * playlist matches the service's.
     */
    private boolean isPlayingFromPlaylist() {
        return (audioService == null || playlist == null ? false : playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Devices reporting PHONE_TYPE_NONE count as having no telephony. A missing TelephonyManager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean rc = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            rc = (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true);
        }
        return rc;
    }

    /**
     * Stores the pending request, then asks whether to open the write-settings screen. A negative
     * answer or a cancel clears the pending fields.
     */
    private void showRequestWriteSettingsDialog(final int requestCode, final int pendingTrackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package; its outcome
                        // returns to onActivityResult with WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        Audio93302.this.pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        Audio93302.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                Audio93302.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API level M no runtime grant exists for writing settings, so the method returns true
     * there.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then takes one of three paths: sets the sound at once if the
     * storage permission is held, shows a rationale dialog, or requests the permission. After a
     * request, onRequestPermissionsResult continues the flow.
     */
    private void handleStoragePermissionAndSetRingtone(final int requestCode, final int pendingTrackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Request permission to access external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again once confirmed
                String message = getString(R.string.file_save_permission_request);
                // The positive button reads pendingRequestCode when clicked, so it requests
                // permission with the code stored just above.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93302.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                Audio93302.this.pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                Audio93302.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Audio93302.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Same code-to-type mapping as onRequestPermissionsResult. The pending fields are
                // cleared once the request has been handed on.
                case URI_NOTIFICATION_REQUEST:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case URI_ALARM_REQUEST:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case URI_EXTERNAL_STORAGE_REQUEST:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. The first failing check shows a toast. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String setTypeName = getSetTypeLabel(type);
                        setTypeName = getString(R.string.unable_to_set_live_stream, setTypeName);
                        Toast.makeText(this, setTypeName, Toast.LENGTH_LONG).show();
                    } else if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String setTypeName = getSetTypeLabel(type);
            setTypeName = getString(R.string.unable_to_set_no_external_storage, setTypeName);
            Toast.makeText(this, setTypeName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "Song", album "Live", artist "Band" and no year give "Song (Live, Band)". For
     * a remote item, the URI follows after a space. An item without a title uses its URI alone.
     * The result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                if (useAlbum || useArtist || useYear) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist) {
                            title += ", " + artist;
                        }
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useArtist) {
                        title += artist;
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningText = url;
                }
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the isEqualTo test compares the
        // service's list with the new list itself. When they differ, the service is moved to the
        // new list only if it matches, and its current track is carried across.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: if the service index points at an item other than the one the
                    // service reports as current, the index is looked up again in newPlaylist,
                    // first by item and then by URI. An index that is still invalid leaves
                    // newPlaylist's current index unchanged.
                    int playlistCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (playlistCurrentIndex == -1
                            || (! AudioItem.areSame(servicePlaylist.getItem(playlistCurrentIndex), audioService.getCurrentItem()))) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            playlistCurrentIndex = newPlaylist.indexOf(audioServiceItem);
                            if (playlistCurrentIndex == -1) {
                                playlistCurrentIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            playlistCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistCurrentIndex)) {
                        newPlaylist.setCurrentIndex(playlistCurrentIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a playlist. A service without one receives newPlaylist directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when a cache service reference exists, the name is non-empty, and a file exists at
     * the path the service maps the name to.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getPath(filePath)).exists();
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's playlist; broadcasts that arrive otherwise are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingFromPlaylist()) {
                if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                    // Got playback state change message
                    String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                    // Get the player type
                    intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf rejects a
                    // null or unknown name with an exception.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Paused keeps the track and blinks the time. Playing restarts the seek
                        // bar updates. Preparing shows the new title and resets the time. Stopped
                        // resets the bar and blanks the title unless it already reads no_track.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change, so the row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position messages update the bar and the elapsed time only while seekBar is
                    // set, that is, from updateSeekBar until onStop.
                    if (seekBar != null) {
                        // Update seek bar
                        int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        // Display elapsed time
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                    // Empty text means no track. When the service is stopped, any other text is
                    // blanked unless the title already reads no_track.
                    if ((text == null) || (text.length() == 0)) {
                        // No track playing
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from Audio93302_PlaylistManager. LOADED and EXPANDED install the loaded list
     * with the current modes, NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlistIsPlaying is computed before the playlist is replaced. Without a service it
            // is false; a service with no playlist counts as playing; otherwise the service list
            // must match the old local list.
            if ("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load the playlist
                boolean playlistIsPlaying = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93302_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved straight back through the manager. The expanded
                    // branch does not save here, because the expand request already set
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar, and the blinking for a paused service, are brought up to date
                    // for the newly installed playlist.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingFromPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED result falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load the playlist
                boolean playlistIsPlaying = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93302_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio93302.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. It checks downloaded files,
     * starts queued downloads when online, and marks the playing row's cache state; onPostExecute
     * redraws the list if anything changed. Because doInBackground reads activity fields directly,
     * activity must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio93302 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // playItem is AudioItem.empty() when the service is on another playlist. The
                    // playback-state branch below also requires playlistIsPlaying.
                    AudioItem playItem = (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean sameItem = audioItem.isSameTrack(playItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned item is marked not downloaded unless the device is on Wi-Fi
                            // and the file exists. An unpinned DOWNLOADED item is marked
                            // downloaded again under that same condition, or reset to NONE
                            // otherwise.
                            if (cacheItem.pinned) {
                                if (! (wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading when the device is online, for
                            // non-live items with a URL. PLAYING or STREAMING entries that do not
                            // match the service's current item become STOPPED.
                            if (network && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.hasUrl() && (! audioItem.type.isLiveStream())) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && ((! playlistIsPlaying) || (! sameItem))) {
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing row is marked STREAMING or PLAYING while the service plays,
                        // and PAUSED while it is paused. In any other service state the row is
                        // skipped.
                        if (playlistIsPlaying && sameItem) {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying()) {
                                playbackState =
                                        (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                playbackState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setState(url, playbackState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file checks run, and no playback
                    // states are written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (! (wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Skips the redraw when the task was cancelled or nothing changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (! isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
