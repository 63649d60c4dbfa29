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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own click listener for the player control buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so every user action on the screen lands in a method of
 * this class. isPlayingThisPlaylist compares the shown playlist with the one the bound
 * AudioService holds. Most controls command the service only when the two match, and otherwise
 * move the local playlist cursor.
 */
public class Audio95398 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids matched in onContextItemSelected. The group id selects the action and
     * the menu item id carries the track index. onCreateItemContextMenu adds the literal groups 1
     * to 4 and 6 alongside these.
     */
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_CACHE_AND_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Ids for the activity's managed dialogs. showDialog creates each one through onCreateDialog
     * and runs onPrepareDialog on every show, and that is where the info lookup for
     * DIALOG_GETTING_TRACK_INFO starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    /**
     * Keys in the preferences file returned by getPrefs(). Modes are stored with the enum's name()
     * and read back with valueOf, so a stored string that no longer names a constant makes valueOf
     * throw.
     */
    private static final String PREF__REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF__PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. The item under
     * GettingTrackInfo is saved only while a lookup is pending, so its presence on restore tells
     * onCreate that a lookup was in progress.
     */
    private static final String PREF__GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF__LAST_BAD7_HTML = "LastBad7Html";
    private static final String PREF__SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF__TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF__TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF__TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF__TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF__TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF__TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF__TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF__PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String PREF__NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF__PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF__STATUS_TEXT = "StatusText";
    /**
     * Shared by all instances of the screen; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the app-name resource id as unresolved. onCreate fills it once via AppUtils, and
     * the share paths use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Feature switches checked both when the track context menu is built and when its choices are
     * handled. shareMenuEnabled instead decides whether the toolbar share action is kept or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * A ringtone request waiting on a permission. The type is the menu group (1 ringtone, 2
     * notification, 3 alarm), not the ringtone type, and the index is the track. -1 means nothing
     * is pending. Both values survive recreation through the saved state and are reset once the
     * request succeeds, is refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Starting tints for the controls. applyToolbarTheme replaces them when the toolbar theme
     * attribute resolves or a swatch color arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * covers the gap between bindService and the connection, and onStop uses either flag to decide
     * whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask metadataLoader;
    private boolean cacheBound;
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content of the track info dialog, filled by setTrackInfo and kept in the saved state so a
     * recreated activity can show the same dialog again. trackInfoScrollY holds the dialog's
     * scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to tell the placeholder from a real title before
     * overwriting it.
     */
    private String statusText;
    /**
     * Non-null only while a track info lookup is pending. It is cleared by showTrackInfo, by the
     * progress dialog's cancel handler, by an asset open failure and by onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private CacheSyncTask cacheTask;
    private MenuItem refreshItem;
    /**
     * Compared with a track uri by isNewHtml. A live stream whose uri equals this value skips the
     * network lookup and shows empty info. Declared volatile so a write from another thread is
     * seen here.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup, cancelled by the progress dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask infoLoader;

    /**
     * Created together with the activity, so it posts to the main thread's looper. Info results
     * and failures are posted through it so that views and dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The list shown in the recycler. onServiceConnected can replace it with the service's own
     * instance, and the playlist receiver with the manager's list, so other code reads the field
     * each time rather than keeping a copy.
     */
    private Playlist playlist;
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the service are available, or -1 for none. It
     * comes from the AutoPlayTrack extra only on a fresh creation. onServiceConnected or
     * refreshPlaylistView, whichever first sees both the playlist and the service, consumes it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Binding to AudioService. On connect it syncs the playlist between the screen and the
     * service, consumes any pending auto-play request and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. The result can be
            // null, so the steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync below, so the controls first reflect whichever list
            // the service already had; updateSeekBar disables them when that list doesn't match
            // this screen's.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // There are three cases. If the service holds a matching non-empty list, the screen
            // adopts that instance so both share one cursor. If the service holds no list or an
            // empty one, it gets this screen's list. If it holds a different non-empty list,
            // nothing changes, isPlayingThisPlaylist stays false and the other list keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over resets startPosition and turns auto resume off, the same
                        // pair playTrackAt and the pause, stop and reset menu actions use.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Unlike refreshPlaylistView, this path plays the requested track whatever state
                // the service is in. A pending autoPlayTrack wins over autoPlayFirst, and both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Called last so that, if no mode is stored, the indicators fall back to the list that
            // was just synced.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService, made and released together with the audio binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is put in place before requestMergeAndDelete receives the
            // per-screen file name.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio95398_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;

    /**
     * Flashes the elapsed time while playback is paused. Each tick applies blinkVisible and then
     * flips it: starting from false, the view goes INVISIBLE, then VISIBLE, and so on. The tick
     * timing lives in Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * stopBlinking doesn't reset this flag; it forces the view VISIBLE instead, so a later blink
     * resumes from whatever phase was left.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
     * true, so a pause or stop ends the loop, and updateSeekBar starts it again on the next
     * Playing state. A position of -1 is passed to the bar as is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService service = Audio95398.this.audioService;
            if (service == null) {
                return;
            }

            SeekBar bar = Audio95398.this.seekBar;
            if (bar != null) {

                int currentPos = service.getPosition();
                if (currentPos != -1) {
                    bar.setProgress(currentPos);
                    Audio95398.this.setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    bar.setProgress(currentPos);
                    Audio95398.this.setCurrentTimeText("0:00");
                }

                if (service.isPlaying()) {
                    bar.postDelayed(this, 1000);
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95398_activity_title);
    }

    /**
     * Empty override, so the base activity's handling of this callback is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order of steps matters. The controls stub must be inflated before the buttons are looked
     * up, and the recycler and layout manager must exist before any playlist is shown. Saved state
     * is restored before the playlist load chooses between the cached list and a fresh one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio95398_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout, and
            // onToolbarSwatchReady later looks that root up as R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are null on a new instance; updatePlayPauseButtons uses the same lazy lookup.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is assumed present here, since later code calls recyclerView.getAdapter()
        // without a null check. setHasFixedSize tells the recycler that content changes don't
        // alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Get the saved state data (if there is any)
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean(PREF__SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREF__LAST_BAD7_HTML);

            // A saved item means a track info lookup was pending. gettingTrackInfo then makes the
            // load below use a maximum age of 0 instead of the one-day cached list.
            trackInfoItem = savedInstanceState.getParcelable(PREF__GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(PREF__TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF__TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF__TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF__TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF__TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF__TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF__TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(PREF__STATUS_TEXT);
            // The restored title is applied right away so the header isn't blank until the service
            // reports.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PREF__PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(PREF__NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF__PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh creation. After recreation the value is -1, so a
            // rotation doesn't restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Create the playlist, or load it from file
        if (!Audio95398_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager service. Fixed ones are built here from four
            // parallel resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95398_track_types, R.array.Audio95398_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before
                // widening to long. While a track info dialog is shown or being fetched, the age
                // is 0 instead.
                boolean useCachedPlaylist = (showingTrackInfo || gettingTrackInfo) ? false : true;
                long maxAgeMillis = useCachedPlaylist ? (1000 * 60 * 60 * 24) : 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string that expandPlaylist gives its builder.
                builder.id = "Audio95398/playlist_51";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio95398_track_files, R.array.Audio95398_track_titles, R.array.Audio95398_track_descriptions, R.array.Audio95398_track_types);
                // Modes come from getShuffleMode and getRepeatMode, which prefer the stored
                // preferences.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh creation recomputes these flags; after a recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95398_track_types, R.array.Audio95398_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The menu doesn't exist yet, so showRefreshItem only sets progressPending, and
            // onCreateOptionsMenu shows the spinner later.
            if (Audio95398_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading an ad, if one should be shown
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Set the initial theme colors on the player controls
        applyToolbarTheme(-1);
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis under the
     * MAX_AGE_MILLISECS extra. The answer comes back as a broadcast: PLAYLIST_LOADED replaces the
     * list and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio95398.PlaylistManager.action.LOAD", null, this, Audio95398_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95398_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked on restart. An EXPANDED status is expanded again, a
        // SAVED one is reloaded with the one-day age, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio95398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The share item is either forced into the toolbar with its own icon or removed. The refresh
     * item is kept only when refreshNeeded, and a spinner requested earlier is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Reset on every menu creation so a reference from an older menu is not reused. It stays
        // null when refresh is removed, and showRefreshItem then only sets progressPending.
        refreshItem = null;
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, result);

        return result;
    }

    /**
     * Builds the two managed dialogs. showDialog calls this once per id until removeDialog drops
     * it, and onPrepareDialog fills the dialogs in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Each creation inflates a new info view, and the field then points at it for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later state save
                                // no longer marks the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        ;
                result = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while the lookup started by onPrepareDialog
                // runs.
                ProgressDialog infoDialog = new ProgressDialog(this);
                result = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop the loader if it's running
                        if (infoLoader != null) {
                            // cancel(true) also interrupts the worker thread. removeDialog drops
                            // the managed dialog, so the next lookup gets a fresh one and
                            // onPrepareDialog runs again. When infoLoader is already null, the
                            // dialog is only cancelled and stays registered.
                            infoLoader.cancel(true);
                            infoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Runs on every showDialog. It both fills the info dialog from the trackInfo fields and starts
     * a new lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is true, which showTrackInfo
                // sets just before it shows the dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    String description;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        description = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(description);
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows one pattern: heading, divider and text are shown
                    // when the value is non-empty, and all three are set to GONE otherwise.
                    // setTrackInfo always leaves artist, album and year empty, so those sections
                    // stay hidden for any result it produces.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
                            // trackInfoScrollY comes from a saved state, or is 0 for a new lookup.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Local copy of the pending item. The branches below either start the matching
                // lookup or, on failure, post a result.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // A live stream skips the lookup when its uri equals lastBadHtml. The dialog
                    // is then shown with TrackInfo2.empty(), which setTrackInfo treats as no
                    // result.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            // The callback receives the activity and the item, and the task runs
                            // on the track uri.
                            Audio95398StreamInfoCallback callback = new Audio95398StreamInfoCallback(this, trackInfoItem);
                            StreamInfoTask2 loader = new StreamInfoTask2(callback);
                            infoLoader = loader;
                            loader.execute(new String[]{trackInfoItem.uri});
                        }
                        else {
                            showTrackInfo(trackInfoItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = trackInfoItem;
                        Audio95398AssetInfoCallback callback = new Audio95398AssetInfoCallback(this, trackInfoItem);
                        // Asset tracks are read from the app's assets through a file descriptor;
                        // other non-live tracks go to StreamInfoTask with their uri.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(callback);
                            infoLoader = loader;
                            try {
                                String trackUrl = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the path: folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The catch then clears the loader and the pending
                                // item and posts Audio95398TrackInfoFailure for the item.
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio95398TrackInfoFailure(this, trackInfoItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask loader = new StreamInfoTask(callback);
                            infoLoader = loader;
                            loader.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, ClearTrackInfo is posted. Posting lets this callback
                    // return before that runnable runs.
                    if (handler != null) {
                        handler.post(new ClearTrackInfo(this));
                    }
                }
        }
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start the Audio Service
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bindService while the first connection is still
            // pending. onStop resets it after unbinding.
            bindRequested = true;

            Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            // Both bindings rest on one flag, so onStop always unbinds both.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for audio service broadcasts
        if (audioReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts
            // sent inside this process. Each is created once and kept until onStop.
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start listening for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start listening for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is still null here, this call shows the idle state, and
        // onServiceConnected repeats it once the connection arrives.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and the cursor before the screen may be stopped or destroyed.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable && !Audio95398_PlaylistManager.isSaving(this)) {
            // Expandable lists are written back unless the manager is already saving, so a second
            // save is not queued.
            savePlaylist();
        }

        if (cacheTask != null) {
            // Stops the cache sync task; its doInBackground checks isCancelled between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding and resetting bindRequested happen once a bind was requested, connected or not.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            // unbindService doesn't deliver onServiceDisconnected, so the flags are cleared here
            // by hand.
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for audio service broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening for SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist manager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped; setTitleText and updateSeekBar look them up again.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so the next menu creation doesn't restore the spinner.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Stops the blinker and any running lookup and drops the service reference before the base
        // class finishes.
        blinker.stop();
        // Cancel any pending info task
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        this.trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
        // -1 means no action bar color, so the controls keep their background. The status bar
        // color is passed on, and -1 there again selects the theme colors.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(statusBarColor);
    }

    // Every time new audio service data is available, update the display
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // We only care if this playlist is the one we're playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the progress and shows the play button. A real title is
                    // blanked ("Song" becomes ""), while the no_track placeholder or a null
                    // statusText is left as it is.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing re-runs updateSeekBar, which sets the duration and starts the
                    // once-a-second progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each can show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int newPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Otherwise, if the service is
                // stopped and the title isn't the placeholder, the title is blanked: with the
                // service stopped and "Song" shown, any new text gives "". A null statusText keeps
                // the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }

            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and statusText; a null message leaves both
                // unchanged.
                String messageText = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTitleText(messageText);
                }
            }
        }
    }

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
     * Applies the playlist manager's results. A loaded or expanded list replaces the field, is
     * handed to the service and redrawn. A failed load falls back to expansion, and errors only
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is false when there is no service or
                // the service holds a list that doesn't match. It is true when the service holds
                // no list, so in that case the service also receives the new list below.
                boolean sameAsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    sameAsPlaying = false;
                }

                // Read before the swap, so the stored modes, or the old list's modes when none are
                // stored, carry over onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio95398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistChange may already pass the list to the service; the
                    // sameAsPlaying step below sets it again with startPosition 0.
                    applyPlaylistChange(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded list, with the modes just applied, back through the
                    // manager.
                    savePlaylist();

                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls refresh after the swap, and a service paused on this list
                    // resumes the blink.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // by expansion.
                expandPlaylist();
            }

            else if ("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked for with SAVE_AFTER_EXPANDING.
                boolean sameAsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    sameAsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio95398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                hideRefreshItem();
            }

            else if ("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.obvavik.shelat.Audio95398.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the
                    // spinner; other statuses leave it spinning.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group type (1 to 3) passed by applyWithStoragePermission,
        // mapped to ringtone types 1, 2 and 4 as there. An empty grantResults, as from an
        // interrupted request, counts as denied. The pending fields are cleared on every path,
        // including codes handed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The grant is re-checked with canWriteSettings rather than read from resultCode.
                // If it holds and both pending values are set, the request continues to the
                // storage permission step; otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so the expanded list can scroll back to it
                // through refreshPlaylistView.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio95398");
                result = true;
                break;

            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                // The share text comes from the service's track when it has one, else from the
                // playlist's current item via describeTrack, else a listening_to line with the app
                // name. A remote track's uri is appended after a space: title "Song" and uri U
                // give listening_to("Song") + " " + U.
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when there is a playlist, and they show no toast.
                // Without a playlist the item falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // These cases leave result false, so after the mode changes the item also goes to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a startService command carrying the service's stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, checks the submenu entries that match the current modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                menuItem = shuffleSubMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = repeatSubMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        // Saved only while a lookup is pending; onCreate treats its presence as that signal.
        if (trackInfoItem != null) {
            outState.putParcelable(PREF__GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(PREF__LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(PREF__SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise nothing
        // is written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(PREF__TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PREF__TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PREF__TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PREF__TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PREF__TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PREF__TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREF__TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PREF__PROGRESS_PENDING, progressPending);
        outState.putBoolean(PREF__NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PREF__PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PREF__STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the content ad when the base activity signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int resourceId = view.getId();

        // When the service is playing this list, prev and next are sent to it as commands.
        // Otherwise only the local cursor moves and the rows are redrawn, and nothing plays.
        if (resourceId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Go to previous track
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (resourceId == R.id.play) {
            // Hands the current list to the service and starts it at the list's cursor; with no
            // playlist the index is 0. With audioService null, nothing happens.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95398");
            }
        }
        else if (resourceId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (resourceId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (resourceId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Go to next track
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (resourceId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resourceId == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {

                case OFF: // Turn it on for one track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK: // Turn it on for all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS: // Turn it off completely
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio95398");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each menu item's id is the track index and its group is the action, so
        // onContextItemSelected reads both from the chosen item. An invalid index yields an empty
        // menu. The info entry needs an item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem;
        Intent intent;
        final int itemIndex = item.getItemId();
        // -1 carries no track index, so the base class handles the item.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The item is stored before showDialog because onPrepareDialog reads trackInfoItem to
        // start the lookup.
        if (groupId == 6) { // Track info
            if (playlist != null) {
                trackItem = playlist.getItem(itemIndex);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

            // Ringtone, notification and alarm choices first need the write-settings grant and
            // then storage access. The group number travels as the type through both steps.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4: // Share File
                if (shareEnabled) {
                    intent = null;

                    if (this.playlist != null) {
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String message = describeTrack(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case GROUP_DOWNLOAD_TO_CACHE:
                if (playlist != null) {
                    trackItem = playlist.getItem(itemIndex);
                    // Live streams and items that can't be downloaded are skipped. A bound cache
                    // service is called directly; otherwise the download is sent as an intent with
                    // AUTOPLAY false.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The PLAY pending intent handed to the cache service names the track
                        // index and playlist id. It also nests a second pending intent that sends
                        // the manager a load request for the playlist file.
                        int requestCode = IdGenerator.next();

                        // Create an intent for the playlist we're interested in
                        Playlist currentPlaylist = this.playlist;

                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio95398_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }

                        // Pending intent that loads the playlist
                        Intent loadIntent = Audio95398_PlaylistManager.createLoadIntent(this, "Audio95398_playlist.json");
                        // With flags 0, PendingIntent.getService returns an existing PendingIntent
                        // whose request code matches and whose Intent is equal under filterEquals,
                        // which ignores extras; that earlier one keeps its old extras. Drawing a
                        // fresh IdGenerator.next() code for each PendingIntent keeps them apart,
                        // provided the codes differ.
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // Enqueue for download and play
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio95398");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_REMOVE_FROM_CACHE:
                // Needs a bound cache service; without one the choice is consumed and nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case GROUP_DELETE_FROM_CACHE:
                // Deletion works with or without the binding, falling back to a DELETE intent.
                if (playlist != null) {
                    trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_PLAY_TRACK:
            case GROUP_CACHE_AND_PLAY_TRACK:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95398");
                break;

            case GROUP_PAUSE_TRACK:
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playingThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playingThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                    // For the current track, reset rewinds playback and the cached progress. For
                    // any other row only the cached progress is reset, and only while the cache
                    // service is bound.
                    if (playingThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private boolean isNewHtml(String html) {
        // Compares a track uri with lastBadHtml, despite the name; null never counts as new.
        return (html != null && !html.equals(lastBadHtml)) ? true : false;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Clears the pending lookup at once, then posts the UI steps to the main thread. The
        // progress dialog is removed before the info dialog is shown, and the scroll offset is
        // reset so a new result opens at the top.
        infoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastInfo;
        // The result is compared by reference with TrackInfo2.empty(). Any other result adds
        // the status block and appends its description to the title after two line separators, for
        // example "Song", a blank line, then the description.
        if (result != null && result != TrackInfo2.empty()) {
            String newLineString = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + newLineString + newLineString + result.getSongTitle()
                    : item.title;
            // Five lines joined by the platform line separator: online or offline by status != 0,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLineString)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                    .append(newLineString)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(newLineString)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(newLineString)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, which hides their sections in
        // onPrepareDialog; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void applyWithStoragePermission(final int type, final int index) {
        // The pending fields are set first because every path below may finish later in a
        // callback. If access is already granted, the service starts at once. Otherwise a
        // rationale dialog or a direct request follows, using the type (1 to 3) as the request
        // code for onRequestPermissionsResult.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    // Declining, like any button other than OK, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio95398.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Menu types 1..3 map to ringtone types 1, 2 and 4
            switch (type) {

                case 1:
                    startRingtoneService(index, 1);
                    break;

                case 2:
                    startRingtoneService(index, 2);
                    break;

                case 3:
                    startRingtoneService(index, 4);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Creates the adapter on first use and swaps the list in afterwards. It then restores the
     * saved scroll position and consumes any auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95398));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaying = playlist.matches(audioService.getPlaylist());
                // The request plays only when the service is stopped, or paused on a different
                // list. A service playing another list, or paused on this one, is left alone, and
                // the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean sameAsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrackAt(0);
                }
            }
            // autoPlayFirst is cleared whenever both the playlist and the service exist.
            autoPlayFirst = false;
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when no title view is found, so the text still reaches the
        // saved state.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forces the view VISIBLE because the blinker may have stopped on a hidden phase. This
        // only happens once currentTimeView has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this list; one button is shown and the
        // other set to GONE.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean hasCachedFile(String path) {
        // Needs a bound cache service to turn the stored file name into a path. An empty or null
        // name counts as not cached.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Seeds the manager with a list built from only this screen's id, source and modes. It then
     * asks the manager to fill that list from the four resource arrays and save the result, and
     * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio95398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95398_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio95398/playlist_51";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio95398_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95398_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95398_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95398_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95398_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95398_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio95398.PlaylistManager.action.SAVE", null, this, Audio95398_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95398_playlist.json");
        // The list travels through the manager's static holder, which is set before the service
        // starts; the intent carries only the file name.
        Audio95398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateSeekBar() {
        // Looks the bar up again on every call because onStop drops the cached reference. With no
        // service, or another list playing, all controls go to the idle state and the title shows
        // no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is taken only when no real title is set: a missing view, a
                // null statusText or the no_track placeholder.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentText;
                // A position of -1 from the service shows 0:00, and the duration gets the same
                // fallback.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);
                int duration = audioService.getDuration();
                String totalText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalText);

                if (audioService.isPlaying()) {
                    // The progress loop starts only while the service plays; from there
                    // progressUpdater keeps itself going.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call. A user drag seeks the service only while this
            // list plays, but the time label follows the drag whenever audioService is set.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // isPlaying decides between play and pause here; updatePlayPauseButtons also requires
            // this list to be the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void showRefreshItem() {
        // With no refresh item yet, the request is remembered in progressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        progressPending = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row (0 when there is none), the list's player state
            // and its cursor in this activity's own preferences; commit writes synchronously.
            // restoreListPosition reads back only the row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track position
    private void applyPlaylistChange(Playlist newPlaylist) {
        // When the service already holds a playlist and it equals this screen's current one, the
        // new list is handed over as is, apart from copying the playback state. Otherwise the
        // service's list must be the same list as the new one, or the method returns early and the
        // service keeps what it has. Only in that second case is the cursor carried across: the
        // service's own index is kept if it still points at the item being played; if not, the
        // playing item is looked up in the new list, first as an item and then by URL. An index
        // the new list can't hold is ignored, so the new list keeps its own cursor.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void playTrackAt(final int index) {
        // Moves the cursor first, then reads the item through the adapter. Without that item, or
        // without a service, only the cursor moves; otherwise the service gets the list and a play
        // command for the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view will be looked up again on the next update.
            titleView = null;
            // When not bound, the play intent itself is used to bind, and onServiceConnected then
            // refreshes the controls. When bound, the controls refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the list, retints the indicator, stores the mode
        // under REPEAT_MODE and shows the message when it isn't empty.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF__REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the Playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the audio service's playlist
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the mode too. It is shuffled only when its order differs from
        // the screen's, so a list already in the screen's order isn't shuffled again; with no
        // screen list it is shuffled outright.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
                else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Finally, save the shuffle mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF__PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode type) {
        int color;

        // Update the player controls to respect the current mode
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            // SHUFFLE keeps the current drawable and only tints it with the active color.
            // SEQUENTIAL resets the drawable and tints it with the inactive color.
            switch (type) {

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns null only when getPrefs() does; otherwise an unset preference
        // reads as SEQUENTIAL. The playlist and service fallbacks below are therefore reached only
        // when no preferences are available.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString(PREF__PLAYLIST_MODE, defaultValue);
            // valueOf throws if the stored string names no ShuffleMode constant.
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode type) {
        int color;

        // Update the player controls to respect the current mode
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {

            switch (type) {

                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode: the stored preference first (OFF when unset), then
        // the playlist, then the service.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString(PREF__REPEAT_MODE, defaultValue);
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named file, unlike the getPreferences store used for the list position, which belongs
        // to this activity class alone.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    private void applyToolbarTheme(int color) {
        // -1 takes the active color from the toolbar theme's primary text color when the theme
        // attribute resolves; otherwise activeColor keeps its previous value. The inactive color
        // is derived from the active one. Transport controls and labels get the active color, and
        // the mode indicators get the inactive one here; updateShuffleIndicator and
        // updateRepeatIndicator apply the active color to enabled modes.
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private boolean hasPhoneRadio() {
        boolean result = true;

        // Without a TelephonyManager the device is assumed to have a radio; PHONE_TYPE_NONE means
        // it has none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        boolean result = true;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            result = false;
        }

        return result;
    }

    private String getTypeLabel(int type) {
        int typeResId;
        // Accepts the ringtone types 1, 2 and 4, not menu group numbers; any other value throws
        // IllegalArgumentException.
        switch (type) {

            case 1:
                typeResId = R.string.ringtone;
                break;

            case 2:
                typeResId = R.string.notification_sound;
                break;

            case 4:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Below API 23 there is no runtime write-settings grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this) ? true : false;
        }

        return result;
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Stores the pending request, then asks for confirmation. OK opens the system
        // write-settings screen for this package, and onActivityResult continues under
        // REQUEST_WRITE_SETTINGS.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument; the
        // back key or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startRingtoneService(final int index, final int type) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and for type 1 a phone radio. Each failure shows a toast naming the problem;
        // success passes the item, folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;

            if (playlist != null) {
                trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    // A live stream cannot be used as a sound
                    if (trackItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneRadio() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The shared toast is made once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String describeTrack(AudioItem trackItem) {
        // Formats "title (album, artist, year)" using only the parts present: title "Song", album
        // "Blue" and artist "Ann" give "Song (Blue, Ann)". A remote item appends its uri after a
        // space, and with no title the uri alone is used. The result is always wrapped in
        // listening_to, even when the message is empty.
        String message = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (trackItem.isRemote()) {
                    message = (title.length() > 0 ? title + " " : title) + trackItem.uri;
                }
                else {
                    message = title;
                }
            }
            else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    message = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Reconciles the cache service's per-track states with the files on disk and with playback,
     * off the main thread. owner must be set before execute, since doInBackground reads the
     * playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95398 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean updated = false;

            if (playlist != null && owner.cacheService != null) {
                // Connectivity is read once for the whole pass.
                boolean hasWiFi = NetworkState.isWifi();
                boolean hasCellular = NetworkState.isOnline();

                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead;
                    // playingThisPlaylist is then false, which already keeps every row out of the
                    // current-track branch below.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A pinned item keeps its downloaded flag only on Wi-Fi with its
                                // file present. An unpinned DOWNLOADED item is confirmed under the
                                // same condition or otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(hasWiFi && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWiFi && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item is requested again while online if it is
                                // downloadable and not live. A PLAYING or STREAMING item that
                                // isn't this list's current track is set to STOPPED.
                                if (hasCellular && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays and PAUSED while it is paused. A stopped service
                            // leaves the state unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setState(url, cacheState);
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the file and pin checks run.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(hasWiFi && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWiFi && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // updated reports whether any state was written, which decides the redraw.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the task wasn't cancelled and
            // something changed.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
