/*
 * An Android screen that lists a fixed set of audio tracks, drives playback through a bound
 * AudioService and tracks download/cache state through a bound AudioCacheService. onCreate builds
 * the controls and the playlist: small playlists are built directly from resource arrays,
 * expandable ones are requested from Audio111537_PlaylistManager and arrive later as local
 * broadcasts. onStart binds both services and registers three local-broadcast receivers, and
 * onStop undoes all of that in the same grouping, so the service fields are only live between
 * those two callbacks. Playback state flows back from the service through AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons. Per-track actions (track
 * info, set as ringtone/notification/alarm, share, cache, play) go through a context menu whose
 * item id carries the playlist position, and shuffle and repeat modes are persisted in shared
 * preferences.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the click listener for its own transport buttons and both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this activity as all three listeners, so row taps and row
 * long-presses come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio111537 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle key for lastBadHtml, so a stream URL whose status page already failed stays skipped
     * after the activity is recreated.
     */
    private static final String BAD_HTML_SAVE_KEY = "LastBad7Html";

    /**
     * Keys in this activity's own preferences; saveListPosition writes all three, while
     * restoreListPosition reads back only the list index to scroll to.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Category, actions and label passed to Analytics.logEvent on play and on refresh.
     */
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";
    private static final String ANALYTICS_PLAY_ACTION = "Play";
    private static final String ANALYTICS_REFRESH_ACTION = "Refresh";
    private static final String ANALYTICS_LABEL = "Audio111537";

    /**
     * Bundle key for the parcelled trackInfoItem while a track-info lookup is in progress; finding
     * it on restore makes onCreate treat track info as being restored, which changes the max age
     * passed to loadPlaylist to 0.
     */
    private static final String GET_TRACK_INFO_BUSY_KEY = "GettingTrackInfo";

    private static boolean sEnabled = true;

    /**
     * Shared across instances and used by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111537_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases the category and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * playlistName evaluates to "Audio111537/playlist_8" and becomes the id of every playlist this
     * screen builds, in onCreate and in expandPlaylist.
     */
    static final String SAMPLE_LIST_KEY = "Audio111537";
    static final int SAMPLE_PLAYLIST_KEY = 8;
    static final String playlistName = SAMPLE_LIST_KEY + "/playlist_" + SAMPLE_PLAYLIST_KEY;
    /**
     * Resolved once in onCreate; -1 means not resolved yet. Used for the app-name fallback in
     * share messages.
     */
    int appNameResId = -1;

    /**
     * File the playlist manager loads from, saves to and expands into; passed on every load, save
     * and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio111537_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SELECTED_TRACK = "com.obvavik.shelat.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obvavik.shelat.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.obvavik.shelat.extra.FROM_URI";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, forwarded as the max-age extra when loading the saved
     * playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // We don't have to do anything right at the moment
        }

    }

    /**
     * Handles AudioService playback broadcasts registered in onStart; LocalBroadcastManager
     * delivers them on the main thread, so views are touched directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds a playlist matching this
            // screen's, so playback started elsewhere does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
            // throws for an unknown name and for null.
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateKey)) {
                    // Passing true shows the pause button while the track is still loading, and
                    // the position resets to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Clears the title on stop unless it already shows the no-track placeholder,
                    // which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // refreshPlayerUi re-reads duration and position from the service and restarts
                    // the one-second progressUpdater loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Pausing starts the blinking current-time label; every other state calls
                    // stopTimeBlink so the label ends up visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Redraws rows after any state change so the playing/paused marking in the list
                // follows the service; recyclerView is set in onCreate and is assumed non-null
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and label only while the seek bar is
                // attached; onStop nulls it, so broadcasts after stop are dropped.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // when the service is already stopped and the title is not the placeholder,
                // matching what the Stopped case does.
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // When stopped, the final text is cleared unless it already shows "No track"
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and a non-null error message replaces
                // the title; TRACK_CHANGED is registered in onStart but produces no change here.
                String msg = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
            }
        }
    }

    /**
     * Extra names for the intent that setAsSound sends to SetRingtoneService: the track, its
     * playlist folder and the sound type.
     */
    private static final String AUDIO_ITEM = "com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Sound request and track position held across the write-settings and storage-permission round
     * trips; -1 means nothing pending. Both are saved in onSaveInstanceState and cleared on every
     * decline, cancel or completion.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so rapid shuffle/repeat taps replace the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Last toolbar swatch color, also used as the music controls background.
     */
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Default tints until applyColorTheme replaces them: activeTint colors the transport controls
     * and enabled modes, inactiveTint colors shuffle/repeat when they are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Local broadcast manager used to register and unregister all three receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding goes true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * covering the window before the connection callback.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask cacheLink;
    /**
     * The playlist shown in the list; null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver, so most handlers check it first.
     */
    private Playlist playlist;

    /**
     * Feature switches, all on: the first four gate context-menu entries and their handlers,
     * shareAsAction decides whether share appears as an always-visible toolbar action or is
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved in the instance
     * state and compared against the no-track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * Phase flag for the blink runnable; flipped after each toggle.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so background callbacks post through it before
     * touching views or dialogs.
     */
    private final Handler uiHandler = new Handler();

    // Context Menu identifiers
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * Context-menu group ids: the group selects the action in onContextItemSelected and the item
     * id carries the playlist position.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_GET_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_CACHED = 15;      // same as play
    private static final int GROUP_ID_PLAYER_PAUSE = 16;
    private static final int GROUP_ID_PLAYER_STOP = 17;
    private static final int GROUP_ID_PLAYER_RESET = 18;
    private static final int GROUP_ID_REMOVE_FROM_CACHE = 19;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Applies the current phase and then flips it: starting from false the first run hides
            // the label, the next shows it, and so on for as long as the Blinker keeps calling.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reschedules itself only when isPlaying()
     * is true, so pausing or stopping ends the loop, and onStop nulling seekBar ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; that value goes to the seek bar as is,
                    // where the progress bar clamps it to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Acquired before anything else because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio111537_activity_title);

        // Set up playback graphics
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // its own layout declares, which onToolbarSwatchReady looks up to recolor the bar. A null
        // result hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached and each is optional, so a layout without
        // one of them still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) shuffleIndicatorButton.setOnClickListener(this);

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) repeatIndicatorButton.setOnClickListener(this);

        // No null check: the rest of the class calls recyclerView.getAdapter() directly, so
        // audio_main must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Restore state - audio service connection(s) are done in OnStart
        boolean restoreTrackInfo;
        // Restores everything onSaveInstanceState wrote. restoreTrackInfo becomes true when the
        // info dialog was showing or a lookup was still in progress.
        if (savedInstanceState != null) {
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            restoreTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString(BAD_HTML_SAVE_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO_BUSY_KEY);
            if (trackInfoItem != null)
                restoreTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Sets the title text early; the title view is looked up lazily inside setTrackTitle.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(RESTART_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(IS_REFRESH_Present_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        } else {
            restoreTrackInfo = false;
        }

        // Initialize pending actions
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay track comes from the launching intent only on a fresh start, so
            // recreating the activity after rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_KEY, -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // Set up default playlist from the resources in this app
        if (!Audio111537_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded asynchronously by the playlist manager; the result
            // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
            // playlist stays null until then.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio111537_track_types,
                    R.array.Audio111537_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally accepts a saved playlist up to 24 hours old; when track info is being
                // shown or restored, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !restoreTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with shuffle and repeat taken from the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = playlistName;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio111537_track_files,
                        R.array.Audio111537_track_titles,
                        R.array.Audio111537_track_descriptions,
                        R.array.Audio111537_track_types);
                // fromResources returns a builder, and the source, modes and owner are set on that
                // returned builder before build().
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates or updates the adapter and scrolls to the saved position now that the
                // playlist exists.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, typically after recreation; only a fresh launch
            // recomputes the expandable flag, since a restore already read it from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio111537_track_types, R.array.Audio111537_track_files);
            }
            // If the spinner is requested before the menu exists, startRefreshAnimation defers it
            // until onCreateOptionsMenu.
            if (Audio111537_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Map volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts loading the content ad into its container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check what the current orientation is
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyColorTheme derive the tint from the toolbar theme.
        applyColorTheme(-1);
    }

    private int lastRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // -1 means no swatch was found; the controls background is then left unchanged, but the
        // icons are still re-tinted with the given text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) musicControlLayout.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(textColor);
    }

    private void applyColorTheme(int color) {

        // -1 is the sentinel for "derive from theme"; as an ARGB int it also equals opaque white,
        // so a caller passing white gets the theme color instead.
        if (color == -1) {
            // No color passed in - derive it from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeTint = color;
        }

        // inactiveTint starts equal to activeTint and is replaced by the theme's secondary text
        // color only when the toolbar theme attribute resolves (non-zero).
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        // Transport buttons, title and time labels get the active tint; shuffle and repeat start
        // with the inactive tint until updateShuffleIcon and updateRepeatIcon set them for the
        // current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.track_title);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeTint);

        timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeTint);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next= (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle= (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        timeCurrent = (TextView) findViewById(R.id.time_total);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeTint);
    }

    /**
     * Checks the cache state of every playlist item in the background and
     * refreshes the list afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Outer activity whose playlist and services are read from the background thread.
         */
        Audio111537 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles every playlist item's cache record with the files on disk and with what the
         * audio service is playing, and returns true when any record changed.
         */
        @Override
        protected Object doInBackground(Object[] args) {

            // Network state is sampled once per run so every item is judged against the same Wi-Fi
            // and online values.
            Playlist currentPlaylist = activity.playlist;
            boolean updateUi = false;
            // Needs both a playlist and a bound cache service; without them the run returns false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();
                // With the audio service available, play states can be corrected as well as
                // download states.
                if (activity.audioService != null) {
                    // Figure out what, if anything is currently playing
                    boolean isSamePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison below is made
                    // against AudioItem.empty() rather than against that playlist's track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel(true) stops the
                    // scan early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A pinned item stays downloaded only while on Wi-Fi with its file
                                // present; otherwise it is marked not downloaded, even if the file
                                // exists but the device is on mobile data.
                                if (cacheItem.pinned) {
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }

                                // The state is read from the cacheItem object fetched earlier in
                                // this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once online, but live streams and
                                // non-downloadable items are left queued.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isSamePlaylist || !isCurrentItem)) {
                                    // The audio service must have died - reset the state
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    // A non-current item still marked PLAYING or STREAMING is
                                    // reset to STOPPED.
                                    updateUi = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the record alone via continue.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(key, newState);
                                updateUi = true;
                            }
                        }
                    }
                }
                else {
                    // If the audio service isn't running then we don't care what is playing
                    int count = activity.playlist.size();
                    // Without a service, only the downloaded/pinned checks run; play states are
                    // left as they are.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                // If it is cached, make sure its state is valid
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Same pinned rule as above, but here an item kept as downloaded
                                // skips to the next item without flagging a change.
                                if (cacheItem.pinned) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    // Unpinned items that are not in DOWNLOADED state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to Boolean, which onPostExecute unboxes.
            return updateUi;
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean needsUpdate = (Boolean) result;

            // Runs on the main thread; the list is redrawn only when the background pass changed
            // something.
            if (!isCancelled() && needsUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, resolved by the
     * cache service, exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getPath(path)).exists();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity to inflate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        // With shareAsAction the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareAsAction) {
            shareItem = menu.findItem(R.id.share);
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
        // menu existed (startProgressWhenReady) starts now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument helper with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh action item, null when the menu has not been built or refresh was removed;
     * startRefreshAnimation and stopRefreshAnimation test it.
     */
    private MenuItem refreshMenuItem;
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Set when a spinner is requested before the menu exists; consumed in onCreateOptionsMenu and
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    private static final String RESTART_PROGRESS_KEY = "StartProgressWhenActionReady";
    /**
     * Whether the refresh action is shown; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private static final String IS_REFRESH_Present_KEY = "NeedRefreshAction";
    /**
     * Whether the playlist is expanded by the manager rather than built from resources; controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private static final String STATUS_TEXT_KEY = "StatusText";

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, so the checked radio items always follow the saved modes;
        // any shuffle mode other than SEQUENTIAL checks the "on" item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Starts as the "off" entry, which covers OFF and any mode not listed in the
                // switch.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  id = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // Shows a toast and reports the item as handled.
            case R.id.goto_current_track:
                // NOTE: no current track index!
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Builds share text from the service's now-playing text and URL if it has a track,
            // else from the playlist's current item, else a generic message with the app name.
            // Example: now-playing "Song A" with URL u gives the listening_to text for "Song A", a
            // space, then u.
            case R.id.share:

                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, trackTitle);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (msg.length() > 0) msg += " ";
                        msg += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Falls back to the playlist's own current item when the service has no track.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;

            // Saves the scroll position first because expanding replaces the playlist and
            // refreshPlaylistView restores that saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_CATEGORY, ANALYTICS_REFRESH_ACTION, ANALYTICS_LABEL);
                handled = true;
                break;

            // handled stays false for the shuffle items, so after the mode is changed the item is
            // also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sends the stop action to the service class as a start command; handled is true even
            // without a service.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                break;
        }
        // Unhandled items go to the base class.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onDelayedAdLoad() {
        // Base handling first, then the content ad is requested again.
        super.onDelayedAdLoad();

        // Get ads loading in background
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {

        super.onStart();

        // Reads the player type on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together under the audio flags; onStop releases both, so binding
        // here again after a stop is safe.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null,  this, AudioService.class);
            // The start intent carries player type 0.
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop nulls them, so each start registers
        // fresh instances exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for load, not-loaded, saved, expanded and error results from the playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls with whatever service reference is available; the connection
        // callback refreshes again once it is bound.
        refreshPlayerUi();
    }

    /**
     * Registered for SetRingtoneService's success and error broadcasts; onReceive reads the action
     * and changes no state.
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
     * Bundle/intent key for the track index to play automatically.
     */
    private static final String AUTOPLAY_KEY = "AutoPlayTrack";

    /**
     * Track to play once the service and playlist are both ready; consumed by onServiceConnected
     * or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME; the result comes back as a
     * broadcast rather than a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio111537.PlaylistManager.action.LOAD", null, this,
                Audio111537_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file holding the shuffle and repeat modes, separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    private void saveListPosition() {

        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (for example with an empty list) is stored as 0.
            if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Writes the first fully visible row together with the playlist's player state
                    // and current index.
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so a refresh right after this call reads the
                    // new position.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int firstVisiblePos = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePos);
        }
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The index is moved even if no row exists at that position or the service is missing.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so position is an adapter position; recyclerView must
        // be non-null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        // The service is given this screen's playlist each time, starts from the beginning and
        // does not auto-resume.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The service's own play action carries the chosen track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_SELECTED_TRACK, position);
            startService(intent);

            // Clearing titleView makes refreshPlayerUi's title check true, so the title is
            // rewritten from the service's now-playing text.
            titleView = null;

            // When not bound, binding with the same intent lets onServiceConnected refresh the UI;
            // when bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Obtains the service instance through ServiceBinder's reference; a null result is
            // tolerated by refreshPlayerUi and the checks below.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled so the controls reflect the
            // service immediately.
            refreshPlayerUi();

            // Resuming onto a paused track of this playlist restores the blinking time display.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist lastPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces the local object, so
                // this screen and the service share one instance with the service's current index
                // and state.
                if ((lastPlaylist != null) && (lastPlaylist.size() != 0)) {
                    // If the service holds a different playlist, it is left in place and the local
                    // playlist is kept.
                    if (playlist.matches(lastPlaylist)) {
                        playlist = lastPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(lastPlaylist);
                    }
                } else {
                    // The service was started the first time, so we had to create it
                    audioService.setPlaylist(playlist);
                    // The service has no playlist or an empty one, so it receives ours with a
                    // fresh start position and no auto-resume.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay track from the launching intent takes priority over playing
                // the first track; both are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    // Plays the first track when a first-track autoplay is pending.
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Icons are updated after the playlist may have been replaced by the service's.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // The binder is assumed non-null here, since switchToCache is called on the result
            // without a check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            // The cache service is switched to the shared cache file, and this screen's own cache
            // file is then handed to requestMergeAndDelete.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the metadata link.
            cacheServiceBound = false;
            cacheLink = null;
        }
    };

    /**
     * Bundle keys for the track-info dialog contents; onSaveInstanceState writes them and onCreate
     * reads them back.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View infoDialogView;
    /**
     * Last track-info result, kept so the dialog can be rebuilt with the same text and scroll
     * offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * The single stream URL whose status page most recently failed; volatile so a write from the
     * download callback is seen by later reads on other threads.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // The framework calls this once per id until removeDialog discards the dialog;
        // onPrepareDialog runs on every showDialog.
        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                // Inflated once per dialog instance and kept in infoDialogView for
                // onPrepareDialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is
                            // not refilled after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            // Indeterminate progress shown while a lookup runs; the lookup itself starts in
            // onPrepareDialog.
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the dialog cancels the running task, clears the pending item
                        // and discards the dialog, so the next request builds and prepares it
                        // afresh.
                        if (infoTask != null) {
                            // Cancel the task and reset the UI
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = infoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs on every showDialog, so each call refills the info dialog and, for the progress
        // dialog, starts a new lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                // Filled only while showingTrackInfo is set.
                if (showingTrackInfo && (infoDialogView != null)) {
                    TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (title != null) {
                        String t;
                        // Empty or missing titles show the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            t = trackInfoTitle;
                        else
                            t = getString(R.string.track_has_no_title);
                        title.setText(t);
                    }

                    View artistHeader = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    // Each section (heading, divider, text) is shown only when its value is
                    // non-empty and hidden with GONE otherwise; album, year, stream status and
                    // description follow the same pattern.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    View albumHeader = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView album = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    View yearHeader = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView year = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeader = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView text = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll offset is applied through post so it runs after the
                            // dialog has laid out the description; it is 0 for new results and the
                            // saved offset after recreation.
                            final ScrollView scrollview = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine!= null) descriptionLine.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // Captured as final so the callbacks below use the item this lookup started with.
                final AudioItem item = trackInfoItem;
                // With no item the progress dialog is removed and a toast is shown, posted because
                // this runs while the dialog is still being prepared.
                if (item == null) {
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio111537.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                } else if (item.type.isLiveStream()) {
                    // Live streams fetch a status page only when the URL is not the last one that
                    // failed; a known-bad URL shows the dialog at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // Success calls showTrackInfo with the parsed stream info.
                        StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A missing status page or unparseable HTML records the URL in
                                // lastBadHtml, so isNewHtml rejects it on the next request.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                    lastBadHtml = url;
                            }
                        });
                        // Kept so cancelling the progress dialog or destroying the activity can
                        // cancel the fetch.
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // Shared by the asset and stream lookups below; it resets the task state at
                    // once and posts the dialog update to the UI thread.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result becomes an empty TrackInfo, and a missing tag title
                            // falls back to the playlist item's title.
                            final TrackInfo tags = (info != null) ? info : new TrackInfo();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = ((tags.title != null) && (tags.title.length() > 0)) ? tags.title : item.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor; the path gains the
                    // playlist folder when one is set, e.g. folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                            // AssetManager.openFd throws IOException for a missing asset and for
                            // an asset stored compressed.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ex) {
                            // On failure the dialog still opens, showing only what the playlist
                            // knows about the track.
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what the playlist itself knows about the track
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                        }
                    }
                    else {
                        // Any other track is read from its URI by a StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;

            default:
                break;
        }
    }

    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Any info other than the TrackInfo2.empty() object (compared by reference) fills the
        // stream status block; otherwise only the item's own title and description are used.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String sep = System.getProperty("line.separator");
            // With a song title the heading becomes the item title, a blank line, then the song,
            // e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + sep + sep + info.getSongTitle()) : item.title;
            // Five lines joined by the platform line separator: online/offline by whether status
            // is non-zero, current and unique listeners, peak, maximum, and bitrate.
            shoutcast = getString(
                    (info.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + sep
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + sep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + sep
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + sep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Stream tracks carry no artist, album or year, so those fields are cleared.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Task and pending item are cleared right away so onSaveInstanceState no longer records a
        // lookup in progress.
        infoTask = null;
        trackInfoItem = null;
        // The dialog swap is posted because the download callback may arrive while the progress
        // dialog is still being prepared.
        if (uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
    }

    @Override
    public void onDestroy() {
        // Stops the blinker, cancels any track-info lookup and drops the service reference;
        // unbinding has already happened in onStop.
        blinker.stop();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or the single URL recorded as bad; any other URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio111537_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds both connections whenever a bind was made or is pending, and resets all three
        // flags.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        // Every receiver registered in onStart is unregistered and nulled, so the next onStart
        // registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; a null seekBar also ends the
        // progressUpdater loop.
        titleView = null;
        seekBar = null;
        // The spinner is removed; an expansion finishing while stopped is picked up in onRestart.
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position is saved on every pause so restoreListPosition has a current value.
        saveListPosition();

        // Reset on pause; set again only when the framework retains the instance.
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are re-checked after the activity comes back from being
        // stopped.
        if (playlistExpandable) {
            // Time may have passed so we should reload the playlist
            AdManager.refresh();

            // The manager's last status decides what to do: EXPANDED runs the expansion again,
            // SAVED reloads the file with the 24-hour max age, and any other status does nothing.
            PlaylistStatus status = Audio111537_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This screen's own cache file, handed to requestMergeAndDelete when the cache service
     * connects.
     */
    private static final String CACHE_FILENAME = "Audio111537_cache.dat";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set while the framework retains state across a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Pending permission work survives recreation, so a permission result after rotation still
        // knows which track and sound type to set.
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

        // The item is saved only while a lookup is in progress; on restore its presence marks
        // track info as being restored.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GET_TRACK_INFO_BUSY_KEY, trackInfoItem);
        savedInstanceState.putString(BAD_HTML_SAVE_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate defaults it to 0.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        // Saved even when empty so the dialog can be refilled without another lookup.
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Restores the deferred spinner, refresh visibility, playlist kind and title on
        // recreation.
        savedInstanceState.putBoolean(RESTART_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(IS_REFRESH_Present_KEY, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the system write-settings screen: with the permission now granted and a
        // pending request, the flow continues to the storage check.
        if (requestCode == SET_SYSTEM_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    requestStorageAndSet(pendingRequestType, pendingTrackIndex);
            }
            else {
                // Without the permission the pending request is discarded.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes: 50 is for the write-settings screen; 1 to 3 are both the pending request type
     * and the storage permission request code, mapping to ringtone, notification and alarm.
     */
    private static final int SET_SYSTEM_PERMISSION_CODE = 50;
    private static final int FILE_WRITE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_WRITE_PERMISSION_CODE = 2;
    private static final int ALARM_WRITE_PERMISSION_CODE = 3;

    // Sound types accepted by SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Sound type values sent to SetRingtoneService and mapped to labels by getSoundTypeLabel.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private boolean canWriteSettings() {
        // On API 23 and later writing system settings needs Settings.System.canWrite; earlier
        // versions always return true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsAndSet(final int requestType, int trackIndex) {

        // The request is remembered before asking so onActivityResult can continue it.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        // Confirming opens the system screen for this package; the negative button, dismissal or
        // cancel clears the pending request.
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, SET_SYSTEM_PERMISSION_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void requestStorageAndSet(int requestType, int trackIndex) {

        // Pending values are set first because onRequestPermissionsResult reads pendingTrackIndex.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Without storage permission, a rationale dialog is shown first when the platform asks for
        // one; otherwise the permission is requested directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending request type, so the result
                                    // callback knows which sound to set.
                                    ActivityCompat.requestPermissions(Audio111537.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already granted: the request type is mapped to its sound type and applied
            // at once, and the pending request is cleared.
            switch (requestType) {
                case FILE_WRITE_PERMISSION_CODE:
                    setAsSound(trackIndex, TYPE_RINGTONE);
                    break;

                case NOTIFICATION_WRITE_PERMISSION_CODE:
                    setAsSound(trackIndex, TYPE_NOTIFICATION);
                    break;

                case ALARM_WRITE_PERMISSION_CODE:
                    setAsSound(trackIndex, TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The request code identifies the sound type requested in requestStorageAndSet; an
        // interrupted request delivers empty result arrays, which the length checks cover.
        switch (requestCode) {

            case FILE_WRITE_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_WRITE_PERMISSION_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_WRITE_PERMISSION_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not and for any request
        // code.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View v) {

        // A null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        switch (id) {

            case R.id.play:

                // Play gives the service this screen's playlist and starts from its current index
                // (0 without a playlist); nothing happens while no service reference exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_SELECTED_TRACK, position);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_EVENT_CATEGORY, ANALYTICS_PLAY_ACTION, ANALYTICS_LABEL);
                }
                break;

            // Pause and stop are forwarded to the service class as start commands with the
            // service's own actions.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service holds this playlist it moves to the previous track; otherwise only
            // the local selection moves and the list is redrawn, or a toast reports the missing
            // playlist.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Next mirrors previous, advancing the local playlist with reason MANUAL when the
            // service is not on this playlist.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles shuffle; any mode other than SEQUENTIAL counts as on and switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatState = resolveRepeatMode();

                switch (repeatState) {

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                } // end switch
                break;

            default:
                break;
        } // end switch
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item id -1 is not a track entry and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and the item id is the playlist position set in
        // onCreateItemContextMenu.
        int groupId = item.getGroupId();
        switch (groupId) {

            // Storing the item before showDialog matters: onPrepareDialog reads trackInfoItem to
            // start the lookup.
            case GROUP_ID_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Setting a sound first needs write-settings permission where required, then storage
            // permission; both paths end in setAsSound.
            case GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSet(FILE_WRITE_PERMISSION_CODE, itemId);
                    else
                        requestWriteSettingsAndSet(FILE_WRITE_PERMISSION_CODE, itemId);
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSet(NOTIFICATION_WRITE_PERMISSION_CODE, itemId);
                    else
                        requestWriteSettingsAndSet(NOTIFICATION_WRITE_PERMISSION_CODE, itemId);
                }
                break;

            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSet(ALARM_WRITE_PERMISSION_CODE, itemId);
                    else
                        requestWriteSettingsAndSet(ALARM_WRITE_PERMISSION_CODE, itemId);
                }
                break;

            // Shares the selected row's text, falling back to the app-name message when the text
            // is empty, with toasts for a missing item or playlist.
            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Live streams and non-downloadable items are ignored for download-and-play.
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents use fresh request codes so an existing
                        // PendingIntent with older extras is not reused, which flags 0 would
                        // otherwise do.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        // The play intent names the track, playlist id, manager action prefix,
                        // optional title and a PendingIntent that reloads the playlist file; the
                        // download runs it when done.
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_SELECTED_TRACK, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio111537_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio111537_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent carrying the same URI and autoplay data starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(ANALYTICS_EVENT_CATEGORY, ANALYTICS_PLAY_ACTION, ANALYTICS_LABEL);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_ID_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Caching without playing goes through an intent when the cache service is
                        // not bound, or a direct call when it is.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case GROUP_ID_CACHE_CANCEL:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_CACHED:
                // Both play groups start playback of that row and log a play event.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_CATEGORY, ANALYTICS_PLAY_ACTION, ANALYTICS_LABEL);
                break;

            case GROUP_ID_PLAYER_PAUSE:
                // Pause and stop act only on the row the service is currently on within this
                // playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_ID_PLAYER_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_ID_PLAYER_RESET:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the stored progress resets;
                    // for any other row only the stored progress resets, and only with a bound
                    // cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when progress was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removal goes through the bound cache service, or through a DELETE intent when not
            // bound.
            case GROUP_ID_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the event.
        return true;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    private void refreshPlayerUi() {

        // The seek bar is looked up again on every refresh because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full controls only when the service is on this playlist; otherwise the controls are
            // disabled and reset.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                // Make sure the seekbar is enabled
                seekBar.setEnabled(true);

                // The seek bar range is the track's duration, and positions use the same units.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when the view was dropped, no text is recorded, or it
                    // shows the no-track placeholder, so custom status or error text is kept
                    // otherwise.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Force an update to the current position - the service might be busy so we
                    // can't depend on it sending out progress broadcasts on time.
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    // -1 means no known position; the bar and label then show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    // An unknown duration (-1) shows as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled; the service seeks only while it holds this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button visibility follows the service's current play state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No track is available to update (but still display the button)
                seekBar.setEnabled(false);
                // Disabled bar, zero times, the no-track title and a steady time label.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn so no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar may have been cleared by onStop, so it is looked up again before resetting.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlayingNow) {

        // Pause shows only when playing and the service holds this playlist; in every other case
        // play shows, so exactly one of the two is visible.
        boolean showInPlaylist = false;
        if (isPlayingNow && isPlayingCurrentPlaylist())
            showInPlaylist = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showInPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showInPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTimeBlink() {
        // The Blinker runs the blink runnable declared above.
        if (blinker != null)
            blinker.start();
    }

    private void stopTimeBlink() {
        // The label is forced visible after stopping because the blink may have stopped in its
        // hidden phase; without a cached label nothing is done.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is saved and compared later.
        statusText = title;
        // The view is looked up lazily and cached until onStop or playTrack clears it.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalText);
    }

    private void startRefreshAnimation() {
        // Replaces the refresh action with the progress layout; without the menu item the request
        // is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet, so start once it is
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the plain refresh icon and drops any deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {

        // Built with the application context.
        Intent intent = new Intent("com.obvavik.shelat.Audio111537.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio111537_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying this screen's id and saved modes
        // before the expand request, which fills it from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistName;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio111537_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111537_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111537_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111537_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111537_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Saving after expanding means the manager writes the file itself, so the
        // PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylist() {

        // The manager saves whatever setCurrentPlaylist gave it, so the playlist must be handed
        // over before the service starts.
        Intent intent = new Intent("com.obvavik.shelat.Audio111537.PlaylistManager.action.SAVE", null, this,
                                   Audio111537_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        // Make sure the playlist manager has our latest playlist so it can be saved correctly
        Audio111537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {

        // Does nothing until the list view exists.
        if (recyclerView == null) return;

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio111537);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll is restored each time the list content is replaced.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // The autoplay track plays only when the service is stopped, or paused on a different
            // playlist, so current playback is never interrupted; the request is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an autoplay track, nothing more happens unless the first track was
                // requested.
                if (!playFirstOnConnect) return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Cleared after either branch so the first track is started at most once.
            playFirstOnConnect = false;
        }
    }

    private void updateModeIcons() {
        // Sets both indicator icons from the resolved modes.
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Saved preference first; because getString falls back to SEQUENTIAL, the playlist,
        // service and default values are used only when no preferences object is returned.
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
        SharedPreferences prefs = getAudioPreferences();
        // Enum.valueOf throws when the stored text is not a ShuffleMode name.
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // The local playlist takes the mode and is reshuffled when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist lastPlaylist = null;
        if (audioService != null) {
            lastPlaylist = audioService.getPlaylist();
        }

        if (lastPlaylist != null) {
            lastPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no local playlist or its
            // order differs from the local one, so an already shuffled shared order is not
            // shuffled again.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !lastPlaylist.hasSameOrder(playlist)))
                lastPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        // The mode is saved under PLAYLIST_MODE_KEY with a synchronous commit.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // A toast appears only for taps on the indicator; menu selections pass a null message.
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once and reused for every later message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {

            // SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any
            // other mode reset the drawable and use the inactive tint.
            switch (mode) {

                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // Same order as resolveShuffleMode: saved preference, then playlist, then service, then
        // OFF, with the stored default OFF.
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
        SharedPreferences prefs = getAudioPreferences();
        // Enum.valueOf throws when the stored text is not a RepeatMode name.
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service and the local playlist both take the new mode, and it is saved under
        // REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
        // drawable and ALL_TRACKS the plain drawable, both with the active tint.
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {

            switch (mode) {

                case OFF:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setAsSound(int position, int ringtoneType) {

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Invalid positions are treated like a missing item.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot become sounds, and devices without telephony cannot set
                    // a ringtone, though notification and alarm sounds still work there.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == TYPE_RINGTONE)) {
                        // A Wi-Fi only device can still set notification and alarm sounds
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, its playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(AUDIO_ITEM, item);
                        intent.putExtra(AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int ringtoneType) {
        int labelRes;
        // Maps each sound type to its label string; any value other than 1, 2 or 4 throws, e.g. 3
        // gives "Invalid type: 3".
        if (ringtoneType != TYPE_ALARM) {
            switch (ringtoneType) {
                case TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a
        // missing manager also counts as having it.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Applies playlist manager results to this screen and to the service.
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service takes the loaded
                // playlist if it has none or its playlist matches the current one.
                boolean autoplay = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().matches(playlist)))) {
                    autoplay = true;
                }

                // Saved modes are re-read so the loaded playlist keeps the user's shuffle and
                // repeat choice rather than what the file stored.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loaded = Audio111537_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded; // Must be BEFORE syncPlaylist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist compares the service's playlist with this.playlist, so the
                    // field must already hold the loaded one.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save playlist back to file after updating it
                    savePlaylist();

                    // Only sets the playlist and start position on the service; no playback is
                    // started.
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // Restores the blinking time when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without an explicit save because the expand request
                // already asked the manager to save.
                boolean autoplay = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().matches(playlist))) {
                    autoplay = true;
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loaded = Audio111537_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Update our own playlist and the service with the one we just got back from the manager
                    playlist = loaded; // Must be BEFORE syncPlaylist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was returned.
                stopRefreshAnimation();
            }
            else if (!"com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; the status extra must be a PlaylistStatus name, and
                // only ERROR_EXPANDING stops the spinner.
                String key = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (key != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(key);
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

    private void syncPlaylist(Playlist incoming) {
        // Make sure the playlist currently loaded into the service is the same one
        // we have in the UI before continuing.
        if ((audioService != null) && (incoming != null)) {
            // A service without a playlist simply receives the incoming one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Because callers assign this.playlist first, this compares the service's playlist
                // with the incoming one; an unrelated service playlist leaves the service
                // untouched through the early return.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(incoming)) {
                        return;
                    }

                    // The playlists are the same, but the "current" position may be different
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted unless it is -1 or its item is not
                    // what the service is actually playing; then the playing item is looked up in
                    // the incoming playlist by item, then by URI.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Use the item that's actually playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = incoming.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = incoming.indexOfUri(item.uri);
                        } else
                            currentIndex = -1;
                    }
                    // Only a valid index is copied, so an unfound track (-1) leaves the incoming
                    // index as it was.
                    if (incoming.isValidIndex(currentIndex))
                        incoming.setCurrentIndex(currentIndex);
                }
                // The incoming playlist takes over the service's playback state.
                incoming.playerState = audioService.getState();
            }

            // Update the service's playlist after checking its state, so we don't
            // clobber what we want to compare it against.
            audioService.setPlaylist(incoming);
            // Replacing the service's playlist comes last so the comparisons above still see the
            // old one.
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_EVENT_CATEGORY, ANALYTICS_PLAY_ACTION, ANALYTICS_LABEL);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, and every entry's item id is that position.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(GROUP_ID_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text from the item. For title "T", artist "A" and year "Y" the inner
        // text is "T (A, Y)", followed by a space and the URI when the item has one.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts appear in artist, album, year order, separated by ", ", and the
                // parentheses are added only when at least one part exists.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += (artist);
                        if (hasAlbum)
                            s += (", " + album);
                        if (hasYear)
                            s += (", " + year);
                    } else if (hasAlbum) {
                        s += (album);
                        if (hasYear)
                            s += (", " + year);
                    } else if (hasYear) {
                        s += (year);
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (item.hasUrl()) {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            } else {
                // Without a title the URI alone is used, or empty text when there is none.
                s = (item.uri != null && item.uri.length() > 0)
                        ? item.uri : "";
            }
        }
        // The result always goes through the listening_to format string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Keys for the shuffle and repeat modes in the audio preferences file.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Requests that the first track start once the service is connected; false from onCreate on
     * and cleared after use.
     */
    private boolean playFirstOnConnect;
    /**
     * The list view and its layout manager, set in onCreate; saveListPosition and
     * restoreListPosition go through the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

}
