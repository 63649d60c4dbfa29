/*
 * Runs the audio playlist screen: it shows a track list, the play, pause, previous and next
 * controls, a seek bar and the shuffle and repeat indicators, and hands playback to AudioService.
 * The playlist comes from one of two places. It is either built at once from resource arrays, or
 * it is loaded, expanded and saved by Audio137033_PlaylistManager, which answers through local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three receivers, and
 * onStop undoes all of that, so every service reference is valid only between those calls. Shuffle
 * and repeat modes live in shared preferences and are copied into both the local and the service
 * playlist. Track long-presses lead to track info dialogs, sharing, downloads, and a multi-step
 * permission flow for setting ringtones.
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls
 * back into it for row clicks and row context menus.
 */
@SuppressWarnings({"deprecation", "WeakerAccess", "ResultOfMethodCallIgnored", "PointlessBooleanExpression",
        "unused"})
public class Audio137033 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Shared default for the four context-menu feature flags and for shareVisible; each instance
    // copies the value into its own fields when it is constructed.
    private static boolean defaultEnabled = true;
    // One checker shared by all instances; isParentReachable asks it whether the "material" parent
    // can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Last status bar color from the toolbar swatch; onToolbarSwatchReady paints the music
    // controls container with it.
    private int toolbarColor;
    // -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
    // the share fallbacks use it to build the "listening to" text.
    int appNameResId = -1;
    // The ringtone request code (1 ringtone, 2 notification, 3 alarm) that is waiting for a
    // permission, or -1 when none is waiting; it is saved across recreation so the permission flow
    // can resume.
    private int pendingRequestCode = -1;
    // Playlist position of the track waiting for a ringtone permission, or -1; it is always set
    // and cleared together with pendingRequestCode.
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    // Refreshed from PodcastPreferences in every onStart; the field starts as STREAM.
    private PlayerType playerType = PlayerType.STREAM;
    // A single Toast is reused by showToast, so a new message replaces the text of the one on
    // screen instead of queueing behind it.
    private Toast toast = null;
    // Default icon and text color until applyThemeColor computes the theme colors; it is used for
    // the controls and for active mode indicators.
    private int activeIconColor = 0xDFFFFFFF;
    // Color for an inactive shuffle or repeat indicator; applyThemeColor first copies
    // activeIconColor here, then replaces it with the theme's secondary text color when a toolbar
    // theme exists.
    private int inactiveIconColor = 0xDFFFFFFF;
    // True only between onServiceConnected and the next disconnect or onStop; it guards against
    // binding twice.
    private boolean serviceBound = false;
    // Set when bindService is called and cleared only in onStop, so onStart does not start a
    // second bind while a connection is still on its way.
    private boolean serviceBinding = false;
    // Together with the next three flags, decides which entries onCreateItemContextMenu adds and
    // whether onContextItemSelected acts on them.
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    // Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
    private boolean shareVisible = defaultEnabled;
    // Kept as a field because saveListPosition and restoreListPosition use it to record and
    // restore the first fully visible row.
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    // The refresh menu item, or null before the menu exists or when refresh has been removed;
    // showRefreshItem and hideRefreshItem put a progress action view on it and take it off again.
    private MenuItem refreshItem;
    // Set to true when the activity is asked for a non-configuration instance and cleared in
    // onPause.
    private boolean retainedInstance;
    // True when the playlist must be built by the playlist manager instead of straight from
    // resources; it is saved so a recreated activity does not recompute it while the manager is
    // busy.
    private boolean playlistExpandable;
    // Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
    // either in onServiceConnected or in refreshList, depending on which has both a playlist and a
    // service first.
    private int autoPlayTrack = -1;
    // Asks for track 0 to be played once the service and playlist are both ready; it is a weaker
    // request than autoPlayTrack and is cleared whenever either one is consumed.
    private boolean autoPlayPending;
    // View references
    private TextView titleView;
    // View fields are looked up lazily by the setters that use them; onStop nulls titleView and
    // seekBar so the next update finds them again.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // The receivers are created and registered in onStart and unregistered and nulled in onStop; a
    // null receiver means it is not registered.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // Blink phase of the current-time view: the blinker runnable flips it on each run, and true
    // means the next run makes the view visible.
    private boolean titleBlinkOn = false;
    // Created while the activity is constructed on the main thread, so every runnable posted here
    // runs on the UI thread.
    private final Handler handler = new Handler();
    // Saved state
    private boolean progressWanted;
    // The last text passed to setTrackTitle, kept even when the title view is missing so it can be
    // saved and restored with the instance state.
    private String statusText;
    // Whether the refresh menu item is kept; it is saved as NeedRefreshAction.
    private boolean refreshNeeded;
    // onStop cancels this task and drops the reference so no sync outlives the bound cache
    // service.
    private CacheSyncTask cacheTask;
    // The running track-info lookup (StreamInfoTask2, AssetInfoTask or StreamInfoTask); it is
    // cancelled when the progress dialog is cancelled and in onDestroy.
    TrackInfoTask iconTask;
    // Obtained from the binder in onServiceConnected and nulled in onDestroy; every use checks it
    // for null because the bind may not have finished.
    private AudioService audioService;
    // Set when the cache service connects and cleared on disconnect and in onStop.
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    // Cleared when the cache service disconnects.
    private MetadataTask cacheObserver;
    // Content view of the track info dialog (id 2); onPrepareDialog fills it, and
    // onSaveInstanceState reads the scroll position from it.
    private View trackInfoView;
    // The track info fields below hold what dialog 2 shows; they are saved and restored so the
    // dialog can be filled again after recreation.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The track whose info is being fetched while progress dialog 3 is shown; onPrepareDialog(3)
    // reads it, and a restored non-null value counts as an info dialog being open.
    AudioItem pendingTrack;
    // URL of the last live stream whose status page failed with NO_STATUS_PAGE or BAD_HTML.
    // isNewHtml compares against it, so that stream is not fetched again and gets an empty info
    // dialog. The field is volatile so a write from any thread is visible to the UI thread.
    volatile String lastHtml;
    // True while dialog 2 should be on screen; the dialog's OK and cancel handlers clear it, and
    // it is saved across recreation.
    boolean showingTrackInfo;
    // Screen rotation recorded in onCreate; it stays -1 when there is no default display.
    private int displayRotation = -1;

    // Connection to AudioService. On connect it reconciles the activity's playlist with the
    // service's and then runs any pending auto-play request.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // result may be null, and then the playlist steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Shows the service's current track and position, or the idle state when the service
            // is not playing this playlist.
            updateSeekBar();
            // A paused session of this playlist shows a blinking current time, the same as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Reconciles the two playlists. A non-empty service list that matches this one
            // replaces the local object. An empty or missing service list is replaced by the local
            // one. A non-empty service list that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this assignment the activity and the service share one Playlist
                    // object, so index and state changes made by the service show in the list
                    // without copying.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over resets the service's start position to 0 and turns
                        // auto-resume off, as every other hand-over in this file does.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play yet, so it takes the activity's list; this
                    // also makes isPlayingThisPlaylist true from now on.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack wins over autoPlayPending. For example, an intent with
                // AutoPlayTrack=3 plays track 3 once here, and both requests are then cleared so a
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist is loaded yet, so the indicators show the saved modes
            // from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to AudioCacheService. On connect, the service is told which cache file to use and
    // is given this screen's own cache file name.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // switchToCache is called before requestMergeAndDelete, in that order.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio137033_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the cache observer together with the connection.
            cacheObserver = null;
        }
    };

    // Builds the analytics event name from the lower-cased activity type and the "_event" suffix.
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Order matters here. Views and the track list must exist before state is restored, because
    // restoring the title and refreshList touch them, and the playlist is loaded or built only
    // after the saved flags are read back.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this process; the receivers registered in onStart use the
        // same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio137033_activity_title);

        // The music controls are inflated from a ViewStub; if inflation returns null, the stub is
        // hidden so it takes no space.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the root id set in its own layout file instead
            // of one taken from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View music = musicControls.inflate();
            if (music == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Get the play and pause buttons
        if (playButton == null) {
            // The buttons may already have been found, so each is looked up only when its field is
            // null, and it is wired to onClick only when it exists in this layout.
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

        // Get the previous and next buttons
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get the shuffle mode and repeat mode indicators, and set their click listeners
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager; the adapter
        // is attached later by refreshList.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved only once per instance, because the field starts at -1.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore the track info dialog state
        boolean showingInfo;
        // Restores every key written by onSaveInstanceState; the defaults of -1 mean no permission
        // request is waiting.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            // showingInfo starts from the saved dialog flag and is forced to true when a track
            // info fetch was in progress; it only chooses the max age of the load below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrack lets onPrepareDialog(3) start the fetch again when the
            // managed progress dialog is shown again.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText also puts it back into the title view through setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressWanted and refreshNeeded come back so onCreateOptionsMenu can show the
            // refresh spinner again.
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // Get arguments set by the launching intent
        Intent intent = getIntent();
        // The AutoPlayTrack extra counts only on a fresh start; after recreation it is ignored, so
        // a rotation does not restart playback.
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any earlier auto-play-from-start request is dropped when the activity is created.
        autoPlayPending = false;

        // When the manager is not already loading, the playlist is prepared now. An expandable
        // playlist is loaded from the saved JSON; any other playlist is built straight from the
        // resource arrays.
        if (!Audio137033_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137033_track_types,
                    R.array.Audio137033_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist is accepted up to one day old (86,400,000 ms). When a track
                // info dialog is open or being fetched, the max age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once with a fixed id, the saved shuffle
                // and repeat modes, and this class as owner, so the service can match it on later
                // launches.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio137033/playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio137033_track_files,
                        R.array.Audio137033_track_titles,
                        R.array.Audio137033_track_descriptions,
                        R.array.Audio137033_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter and, when the service is already bound, handles auto-play.
                refreshList();
            }
        } else {
            // The manager is busy: playlist stays null until a PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast arrives. Only on a fresh start are the flags computed
            // here; after recreation they come from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio137033_track_types,
                        R.array.Audio137033_track_files);
            }
            // An expand still running in the manager keeps the refresh indicator active across
            // recreation.
            if (Audio137033_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or marks it as wanted if the menu does not exist yet.
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation the activity was created in; the default display may be null, and
        // then the field stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // With -1 the icon colors are taken from the toolbar theme; onToolbarSwatchReady may later
        // replace them.
        applyThemeColor(-1);
    }

    // Binds both services and registers the receivers; every step is undone in onStop, so the two
    // methods must stay paired.
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start so changes made elsewhere take
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBinding) {
            // Marking the bind as in progress before calling bindService keeps a second onStart
            // from binding again before onServiceConnected arrives.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so both connections are unbound
            // together in onStop.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track change and error broadcasts from the
        // audio service all go to AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Ringtone success and error broadcasts are registered on the same local broadcast
        // manager.
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
        // manager go to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // At this point the service is usually not connected yet, so this shows the idle state;
        // onServiceConnected calls it again with live data.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // On return from the stopped state, an expandable playlist is brought up to date from the
    // manager's status: EXPANDED starts a new expand, SAVED reloads the saved file with a one-day
    // max age, and any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result = Audio137033_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // INSTANCE STATE

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept over a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Writes the keys that onCreate reads back; the key names must stay the same in both places.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        // The item is stored only while a fetch is running, so onCreate sees null otherwise.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view only while the info
        // dialog is showing; otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playback cursor before the activity can be
        // stopped or killed.
        saveListPosition();
        retainedInstance = false;
    }

    // Undoes onStart: it saves the playlist, stops the cache sync, unbinds both services,
    // unregisters the receivers and resets the blinking and the spinner.
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio137033_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling with interruption lets CacheSyncTask's loop stop at its next isCancelled
        // check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when bound or binding. The binding flag is cleared too, so the next onStart can
        // bind again.
        if (serviceBound || serviceBinding) {
            // Both connections are unbound in one step because onStart binds them together;
            // resetting serviceBinding here lets the next onStart bind again.
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Stopping the blinker could leave the time view in its hidden phase, so it is made
        // visible explicitly.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The view references are dropped so they are looked up again after restart; playTrack
        // nulls titleView for the same reason.
        titleView = null;
        seekBar = null;
        // Removes the spinner and clears progressWanted so a stale spinner is not shown after the
        // restart.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Any track info lookup still running is cancelled so it cannot show a dialog on a
        // destroyed activity.
        if (iconTask != null) {
            iconTask.cancel(true);
            iconTask = null;
        }
        // pendingTrack and the service reference are released before the superclass is destroyed.
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    // BUILD UI
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // statusBarColor -1 means there is no swatch, so the music controls keep their layout
    // background; the title text color is always passed on to applyThemeColor.
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor) {
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            // The container is looked up by the music_controls id and cast to LinearLayout.
            LinearLayout musicContainer = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicContainer != null) {
                musicContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        // -1 again means the icon color falls back to the toolbar theme's primary text color.
        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // After the superclass handles the delayed load, the content ad is reloaded into the same
    // container onCreate used.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Applies a theme color to colorize the UI.
     *
     * @param color theme color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        // With -1 the active color comes from the toolbar theme's primary text color. If no
        // toolbar theme resolves, activeIconColor keeps its previous value and color stays -1.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // The colors are read from a context themed with the toolbar theme, so they match
                // the toolbar instead of the activity theme.
                this.activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                color = this.activeIconColor;
            }
        } else {
            // An explicit color from the swatch is used as it is.
            this.activeIconColor = color;
        }
        // inactiveIconColor starts equal to the active color and is replaced only when a toolbar
        // theme exists.
        this.inactiveIconColor = this.activeIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // activeIconColor is passed to getSecondaryTextColor as its second argument.
        if (toolbarThemeId != 0)
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.activeIconColor);

        // Transport buttons and time texts get the active color; SRC_IN tints the icon's shape
        // with the filter color.
        ImageView playBtn = (ImageView) this.findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) this.findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTxt = (TextView) this.findViewById(R.id.track_title);
        if (titleTxt != null) {
            titleTxt.setTextColor(activeIconColor);
        }
        TextView currentTimeTxt = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTxt != null) {
            currentTimeTxt.setTextColor(activeIconColor);
        }
        ImageView prevBtn = (ImageView) this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start with the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them for the current modes.
        ImageView shuffleImg = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    // MENU

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The refresh item exists only when refreshNeeded is set. If a spinner was asked for before
    // the menu existed (progressWanted), it is attached now, because refreshItem has just been
    // assigned.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareVisible is set, the share item is pinned as an always-shown toolbar action
        // with the share icon; otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem must be set before showRefreshItem runs, or the spinner would only be marked
        // as wanted again.
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted)
                showRefreshItem();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's three-argument variant so it can add its
        // own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Runs before each display of the menu, so the checked radio items always show the saved modes
    // even if they were changed from the indicators.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = subMenu.findItem(itemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                // Each repeat mode is mapped to its submenu item; an unknown mode checks "off".
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem selected = subMenu.findItem(itemId);
                if (selected != null)
                    selected.setChecked(true);

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // itemHandled starts as true and is cleared for the cases that should also reach the
    // superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            // This item only shows a message that there is no current track; it does not scroll
            // the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Builds the text to share. With a service track it is the now-playing text, plus the
            // URI for a remote item. Without one it is the local current track's label. If both
            // are empty, the app name is used.
            case R.id.share: {
                String statusText = "";
                // Only the bound service's view of playback is used here, even when it is playing
                // a different playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceStatusText = audioService.getNowPlayingText();
                    if (serviceStatusText != null && serviceStatusText.length() > 0) {
                        // The placeholder "no track" text is not shared as if it were a title.
                        if (!serviceStatusText.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, serviceStatusText);
                        }
                    }
                    // For a remote item the URI is appended after a space. For example,
                    // now-playing "Song A" and URI u become the listening_to text for "Song A",
                    // then " ", then u.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so the label is built only
                    // for a selected track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        statusText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                // Fallback: the listening_to text with the app name resolved in onCreate.
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                // Plain-text ACTION_SEND lets any app that accepts text receive the message.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
            }
            break;
            // Shuffle mode commands
            case R.id.shuffle_mode_off: {
                // The shuffle items change the mode but return unhandled, so the superclass also
                // gets the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
            }
            break;
            // Repeat mode commands
            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists; otherwise the item
                // falls through to the superclass and no mode is saved.
                if (playlist != null) {
                    Playlist.RepeatMode stateMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(stateMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode stateMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(stateMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode stateMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(stateMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            // Refresh
            case R.id.refresh: {
                // Before a manual refresh the scroll position is saved, so refreshList can return
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio137033");
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping is done by sending the service its own stop action as a start
                    // command, built from the service's class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Unknown items go to the superclass through the return below.
            default: {
                itemHandled = false;
            }
        }
        // Handled items return true; everything else gets the superclass's answer.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    // Routes taps on the transport buttons and mode indicators; the previous and next buttons only
    // use the service when it is playing this playlist.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands this activity's playlist to the service first, so pressing play
            // takes playback over from any other playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The play action carries the playlist's current index, or 0 without a
                    // playlist, and player type 0.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio137033");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the previous command goes to the service;
                // otherwise only the local cursor moves and the rows are redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next works the same way as previous; the local step is recorded as a MANUAL
                // advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows a toast for the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for each step.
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
            }
        }
    }

    // DIALOGS

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs: 2 is the track info dialog and 3 is the progress dialog
        // shown while info is fetched. onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs before every showing.
        Dialog dialog;
        switch (id) {
            // Track info
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress while the track info is retrieved
            case 3: {
                // The progress dialog is indeterminate because the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the
                // next request creates it again; nothing happens when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (iconTask != null) {
                            iconTask.cancel(true);
                            iconTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // For id 2 this fills the info view from the trackInfo fields. For id 3 it starts the lookup
    // for pendingTrack, so every showDialog(3) starts a new fetch.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "no title" string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line and text) is shown only when its
                // value is non-empty and hidden with GONE otherwise, so empty sections take no
                // space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for freshly fetched info and holds the
                            // saved offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // A null pendingTrack means there is nothing to fetch; the branch at the end then
            // removes the dialog and shows an error toast.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                // Live streams use the status page lookup (StreamInfoTask2) instead of tag
                // reading.
                if (trackItem.type.isLiveStream()) {
                    // The status page is fetched only for a URL other than the last failed one;
                    // the failed one goes straight to an empty info dialog below.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                // Success passes the stream info to showTrackInfo, which posts the
                                // dialog switch to the handler.
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two error codes record the URL, so later requests for
                                // that stream skip the download; other codes leave lastHtml
                                // unchanged.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastHtml = url;
                                }
                            }
                        });
                        // The task is recorded before it runs so a cancel of the progress dialog
                        // can reach it.
                        iconTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // The same stream failed before, so an empty info dialog with just the item's
                    // title and description is shown without a new request.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrack = trackItem;
                // One callback serves both asset and remote tag lookups. It closes the progress
                // dialog, copies the tags, and shows dialog 2 with the scroll reset to the top.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is treated as a TrackInfo with no tags.
                        TrackInfo tags = info != null ? info : new TrackInfo();
                        iconTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        // The tag title is used when non-empty; otherwise the item's own title is
                        // shown.
                        trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : trackItem.title;
                        trackInfoArtist = tags.artist;
                        trackInfoAlbum = tags.album;
                        trackInfoYear = tags.year;
                        // Tag-based info has no stream status, so the status section is cleared
                        // and hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are read through an AssetFileDescriptor; every other non-live track is
                // read from its URI.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    iconTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is put before the asset name, for example
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; otherwise the uri is
                        // used as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task state is cleared and the info
                        // dialog is posted with only the item's own title and description.
                        e.printStackTrace();
                        iconTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                // Remote and file tracks read their tags from the URI with StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                iconTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Posted so the dialog is removed after onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio137033.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Clears the lookup state at once, then posts the switch from the progress dialog to the
    // filled info dialog to the UI thread.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        iconTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The fields are filled before showDialog(2), because onPrepareDialog reads
                    // them.
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the dialog fields from live stream info. Artist, album and year are always blanked, so
    // only the title, status and description sections can appear.
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Only a real info object fills the status block; the shared empty instance, checked by
        // identity, or null gives just the title.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed under the stream title after a blank line. For
            // example, "Radio X" with song "Tune" gives "Radio X", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The status block has five lines: online or offline (status not 0 means online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // PLAYLIST

    /**
     * Gets the saved shuffle mode.
     *
     * @return the shuffle mode if it could be obtained, otherwise null
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Get the player's shuffle mode.
     * <p>
     * Returns the shuffle mode saved in shared preferences. If it can't be read, falls back to the
     * playlist's mode, then to the audio service's mode, and finally to sequential.
     * </p>
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Because loadShuffleMode supplies a default for a missing key, the fallbacks below are
        // reached only when getPrefs returns null.
        Playlist.ShuffleMode stateMode = loadShuffleMode();
        if (stateMode == null) {
            if (playlist != null) {
                stateMode = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    stateMode = audioService.getShuffleMode();
                else
                    stateMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return stateMode;
    }

    /**
     * Sets the player's shuffle mode.
     * <p>
     * If the shuffle mode is being changed to Playlist.ShuffleMode.SHUFFLE, shuffles the track list.<br />
     * Notifies the shuffle mode indicator that the mode has changed, and saves the new mode to shared preferences.
     * </p>
     * <p>
     * If the audio service is running, updates the audio service's shuffle mode.
     * </p>
     *
     * @param shuffleMode - the new shuffle mode
     * @param message     - a status message to be shown to the user (can be null)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Update player and/or audio service
        if (playlist != null) {
            // The local list takes the new mode, and turning shuffle on reorders it at once;
            // turning it off only changes the flag, with no reordering here.
            playlist.shuffleMode = shuffleMode;

            // If we're setting the shuffle mode to Playlist.ShuffleMode.SHUFFLE, shuffle the items
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local variable hides the field: from here on, playlist means the service's list,
        // and this.playlist means the activity's own.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            // The service's list is updated too, so the change applies to current playback even
            // when the service plays another list.
            playlist.shuffleMode = shuffleMode;

            // If we're setting the shuffle mode to Playlist.ShuffleMode.SHUFFLE, shuffle the items
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's track list unless it already has the order of the player's list
                if (this.playlist != null && playlist.hasSameOrder(this.playlist))
                    ;
                else
                    playlist.shuffle();
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        // The mode is saved with commit, which writes synchronously, so the next getShuffleMode
        // call reads the new value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast to notify the user
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Paints the shuffle indicator for the given mode: the shuffle icon in the inactive color for
    // SEQUENTIAL, or the existing drawable in the active color for SHUFFLE.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                // SHUFFLE keeps whatever drawable the button has and only switches to the active
                // color.
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                // Any other mode gets the plain icon in the inactive color and returns early.
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Loads the most recently used repeat mode from shared preferences.
     *
     * @return the last repeat mode used if it could be read from shared preferences, otherwise null
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Works like loadShuffleMode: a missing key gives OFF, and an unknown stored name makes
        // valueOf throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Gets the repeat mode to be used by the audio player.
     * <p>
     * Returns the repeat mode saved in shared preferences. If it can't be read, falls back to the
     * playlist's mode, then to the audio service's mode, and finally to OFF.
     * </p>
     *
     * @return the player mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode stateMode = loadRepeatMode();
        if (stateMode == null) {
            if (playlist != null) {
                stateMode = playlist.repeatMode;
            } else {
                if (audioService != null)
                    stateMode = audioService.getRepeatMode();
                else
                    stateMode = Playlist.RepeatMode.OFF;
            }
        }
        return stateMode;
    }

    /**
     * Sets the repeat mode.
     * <p>
     * Notifies the repeat mode indicator that the state has changed, and saves the new mode to shared preferences.
     * </p>
     * <p>
     * If the audio service is running, updates the audio service's repeat mode.
     * </p>
     *
     * @param stateMode the new repeat mode
     * @param message   - a status message to be shown to the user (can be null)
     */
    private void setRepeatMode(Playlist.RepeatMode stateMode, String message) {
        // Update the audio service
        if (audioService != null) {
            // The service is told first, so the current session uses the new mode even when it
            // plays another playlist.
            audioService.setRepeatMode(stateMode);
        }

        // Set the repeat mode
        if (playlist != null) {
            // The local list keeps the mode too, so it is still set when the list is handed to the
            // service later.
            playlist.repeatMode = stateMode;
        }
        // Update the repeat mode indicator
        updateRepeatIndicator(stateMode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved with commit, so the indicators and menu read the new mode at once.
                editor.putString("REPEAT_MODE", stateMode.name());
                editor.commit();
            }
        }

        // Show a toast to notify the user
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Shows the repeat mode: the one-track icon for ONE_TRACK, and the plain repeat icon for the
    // other modes, in the active color unless the mode is OFF.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                // ONE_TRACK swaps in the repeat-one icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                // An unknown mode falls back to the plain icon in the inactive color and returns
                // early.
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Repaints both indicators from the saved modes; it is called after the service connects and
    // after a new playlist arrives.
    private void updateModeIndicators() {
        // Reads the modes through the same getters the menus use, so preferences always win over
        // the playlist's own modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Shows the current playlist in the list and, when both a playlist and a service exist, runs
    // any waiting auto-play request.
    private void refreshList() {

        // Exit if there is no UI.
        if (this.trackList == null)
            return;
        // Create a new adapter if necessary (used when the list is first loaded), otherwise update track info in existing adapter
        if (this.trackList.getAdapter() == null) {
            // The first call creates the adapter with this activity as item click and context menu
            // listener and with the row layout for this screen; later calls only swap the
            // playlist.
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio137033));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, or to row 0 if none was saved.
        restoreListPosition();
        // Without a service the auto-play requests stay pending, and onServiceConnected handles
        // them later.
        if (playlist != null && audioService != null) {
            // If one of the tracks should be played, start playing it
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. && binds tighter than ||, so a stopped service always qualifies and a
                // paused one only qualifies if it is paused on another playlist.
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when nothing was played, for example while the
                // service is busy with another list.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is waiting, so the flag below is left as it is.
                return;
            }
            // Reached after either request, so a start-from-zero request is also cleared.
            autoPlayPending = false;

        }
    }

    /**
     * Makes the audio service use the given playlist, keeping the service's current track if it is in the list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track. If the
        // service's list differs from this screen's list, it is replaced only when it matches the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison uses the playlist field; both callers assign newPlaylist to that
                // field first.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it points at the service's
                    // current item; otherwise the current item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The search is by item first, then by URI, so a track that was
                            // rebuilt with the same URI is still found.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The new list's current index changes only for an index that is valid there;
                    // -1 leaves it as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows show playing or
                // paused correctly after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or after the reconciliation above; the start
            // position is reset as in every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "SameParameterValue"})
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so no lookup is started for it.
        return url != null && !url.equals(lastHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // A file counts as present only when the cache service is bound, the cache entry has a
        // non-empty file name, and that file exists at the service's path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Builds the "listening to" text for a track: its title, the details in parentheses and,
     * if the track has a web address, that address.
     */
    private String buildTrackLabel(AudioItem item) {
        // The result is always wrapped in the listening_to string, even when the label is empty.
        String label = "";
        if (item != null) {
            String title = item.title;
            // With a title, details are added in parentheses: artist, album and year joined by ",
            // ". For example, title "T", artist "A", year "Y" gives "T (A, Y)", and album "B"
            // alone gives "T (B)".
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their URI after the label, separated by a space.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI is used as the label; an empty URI leaves it empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    // Negative positions, such as a row with no adapter position, are ignored.
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio137033");
    }

    // Builds the long-press menu for a row. The group id names the action and the item id is the
    // track position, which is how onContextItemSelected finds the track again.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gives an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; it is offered only when the item exists, and its title is
                // then used as the menu header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1, 2 and 3 are ringtone, notification sound and alarm sound; the ringtone
            // entry also needs a device with a phone radio.
            if (ringtoneEnabled && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            // Group 4 shares the track's label.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Dispatches by group id; the item id carries the track position, and -1 goes straight to the
    // superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        MenuItem selection = item;
        int position = selection.getItemId();
        if (position != -1) {
            boolean audioServiceRunning = false;

            // Groups 6 and 1 to 4 come from onCreateItemContextMenu; groups 11 to 19 are handled
            // here as well.
            switch (selection.getGroupId()) {
                // Track info
                case 6:
                    // Track info records the item and shows the progress dialog;
                    // onPrepareDialog(3) then starts the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone
                case 1:
                    // Setting a sound first needs the system write-settings permission, then
                    // storage access. Without the first, the settings screen is opened and the
                    // flow continues in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(1, position);
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                // Notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(2, position);
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                // Alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(3, position);
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share
                case 4:
                    // Shares the track's listening_to label as plain text, or shows a toast when
                    // there is no playlist or no item.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String fileTitle = buildTrackLabel(audioItem);
                                String linkText = fileTitle.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : fileTitle;
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, linkText);
                            } else {
                                Toast.makeText(Audio137033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio137033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download, then play
                case 11:
                    // Group 11 downloads a non-live downloadable track and plays it when the
                    // download finishes.
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets a new request code from IdGenerator. Intents
                            // that differ only in extras are otherwise treated as the same
                            // PendingIntent, and with flags 0 the existing one would be returned
                            // with its old extras.
                            int pendingAutoPlayIntentCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String autoPlayTitle = audioItem.title;
                            // The play intent is built explicitly for AudioService with the track
                            // index, player type 0, playlist id, manager action prefix and, if
                            // present, the title.
                            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio137033_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.obvavik.shelat.extra.TITLE", autoPlayTitle);
                            }
                            // A load intent for the saved JSON is attached as a PendingIntent, so
                            // the playlist can be loaded again at play time.
                            Intent loadIntent = Audio137033_PlaylistManager.createLoadIntent(this, "Audio137033_playlist.json");
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // If no PendingIntent can be created, a toast reports that the audio
                            // service could not be started and no download begins.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingAutoPlayIntentCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // The bound cache service is called directly with the play intent;
                                // otherwise the DOWNLOAD action is sent as a service command with
                                // AUTOPLAY set and the play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio137033");
                            }
                        }
                    }
                    break;
                // Download
                case 12:
                    // Group 12 downloads without playing, either directly or through the DOWNLOAD
                    // action with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancel download
                case 13:
                    // Group 13 cancels a download, but only through the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play from the beginning or from the current position
                case 14:
                // Groups 14 and 15 both play the track from the position the service chooses.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio137033");
                    break;
                // Pause
                case 16:
                    // Pause (16) and stop (17) act only on the track the service is playing from
                    // this playlist.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind
                case 18:
                    // Rewind (18) seeks the current track of this playlist to 0 and clears its
                    // stored progress. For any other track only the stored progress is cleared,
                    // and only when the cache service is bound.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            audioServiceRunning = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            audioServiceRunning = true;
                        }
                        // Rows are redrawn only when something changed, so the progress display
                        // matches.
                        if (audioServiceRunning) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete the downloaded file
                case 19:
                    // Group 19 deletes the downloaded file, either through the bound cache service
                    // or through the DELETE action.
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Groups not handled here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection as consumed, even when its checks let it
            // do nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Stops the blinking and leaves the current time visible; nothing happens while the time view
    // has not been found yet.
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Starts the blinking of the current time used for the paused state.
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Zeros the seek bar, looking it up first when needed, and resets the current time text.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Polls the service once a second while it plays. Each run reschedules itself on the seek bar,
    // so the loop ends when playback stops or the seek bar is dropped in onStop.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position; the time then reads "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentTimeText = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentTimeText);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next poll is scheduled only while playing, so a paused or stopped
                    // service ends the loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Removes the spinner action view; clearing progressWanted keeps onCreateOptionsMenu from
    // putting it back.
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWanted = false;
    }

    // Exactly one of play and pause is visible. Pause appears only when playing is true and the
    // service is playing this playlist.
    void updatePlayControls(final boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Moves the cursor to trackIndex and asks the service to play that track. Nothing else happens
    // when the adapter has no item at that index or the service is not bound yet.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves before the item lookup, so the selection changes even if playback
            // cannot start.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        if (playlistAdapter != null)
            trackItem = playlistAdapter.getItem(trackIndex);
        if (trackItem != null) {
            if (audioService != null) {
                // The service gets the activity's playlist first, so the index in the intent
                // refers to this list.
                audioService.setPlaylist(playlist); // store the playlist in the service
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing titleView makes updateSeekBar take the new now-playing text from the
                // service.
                titleView = null;  // force update of title text
                // When the connection has dropped, binding again with the play intent restores the
                // link; otherwise the seek bar and controls are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Looks the total-time view up on first use and sets its text.
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Brings the seek bar, times, title and controls in line with the service. The live state is
    // shown only while the service plays this playlist; otherwise everything is reset to idle.
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop drops the reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar is only zeroed, but it stays enabled and gets the
                // listener below.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view was just looked up again,
                    // when nothing was shown, or when it shows the "no track" text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String serviceStatusText = audioService.getNowPlayingText();
                        setTrackTitle(serviceStatusText);
                    }
                    // A position of -1 shows 0 and "0:00"; the duration is formatted the same way
                    // when it is not -1.
                    int position = audioService.getPosition();
                    String currentTimeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    int total = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (total != -1) {
                        totalTimeText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalTimeText);
                    // The one-second progress poll starts only when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Handle SeekBar change events
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user seek. While another playlist plays, the drag only
                    // changes the time text and the service is left alone.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser)
                            return;

                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Show the timecode even if we're not playing this playlist
                            String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTimeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The controls follow the service's playing flag, filtered through
                // isPlayingThisPlaylist inside updatePlayControls.
                boolean playing = audioService.isPlaying();
                updatePlayControls(playing);
            } else {
                // Idle state: disabled bar, zero times, "no track" title, no blinking, and rows
                // redrawn without any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // Stores the text before touching the view, so it is saved even when the title view is
    // missing.
    void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge - the maximum age (in milliseconds) of the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.obvavik.shelat.Audio137033.PlaylistManager.action.LOAD", null, this,
                Audio137033_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137033_playlist.json");
        // maxAge is sent as a long, for example DAY_IN_MILLIS, or 0 when an info dialog is
        // involved.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
    // and shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio137033.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio137033_PlaylistManager.class);

        // An empty playlist with the same fixed id, source, saved modes and owner is set as the
        // manager's current playlist before the request, so the expanded result carries these
        // settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio137033/playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio137033_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137033_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137033_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio137033_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137033_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137033_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler below does
        // not call savePlaylist.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    // Hands the current playlist to the manager through its static setter, then asks it to write
    // the JSON file.
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio137033.PlaylistManager.action.SAVE", null, this,
                Audio137033_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137033_playlist.json");
        Audio137033_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // With a menu item present, the spinner is attached at once. Otherwise progressWanted records
    // the request and onCreateOptionsMenu attaches it later.
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void setCurrentTimeText(final String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Each run flips the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps the
    // view's space, so the layout does not jump while blinking.
    private final Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    final TextView blinkView = currentTimeView;
                    if (blinkView != null) {
                        if (titleBlinkOn)
                            blinkView.setVisibility(View.VISIBLE);
                        else
                            blinkView.setVisibility(View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    // Checks the conditions for using a track as a sound before handing it to SetRingtoneService.
    // Each failed check shows a toast naming the sound type.
    private void setRingtoneFromItem(int position, int type) {
        // The sound is copied through external storage, so an unmounted storage stops the request
        // first.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio137033.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            // An invalid position leaves selectedItem null and leads to the "could not get item"
            // toast.
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
                // Live streams have no file to use as a sound.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(Audio137033.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!isCellularPhone() && type == 1) {
                    // Type 1 (ringtone) is refused on a device without a phone radio.
                    Toast.makeText(Audio137033.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the sound type (1, 2
                    // or 4).
                    Intent intent = new Intent(Audio137033.this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio137033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio137033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Empty or null text is ignored; otherwise the shared Toast is created once and its text
    // replaced.
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Named preferences shared by every instance hold the shuffle and repeat modes, while list
    // positions use the activity's own preferences.
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    // Saves the scroll row and the playback cursor in the activity's private preferences; nothing
    // is saved without a layout manager.
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE); // 0 = private mode
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    // With a playlist, its player state name and current index are saved as well.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Only the scroll row is read back here; the player state and current track saved with it are
    // not used in this method.
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE); // 0 = private mode
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    // True only when the service is bound and its playlist matches the activity's; most playback
    // controls depend on it.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
    }

    // Maps a sound type to its display name; only 1, 2 and 4 are valid and any other value throws
    // IllegalArgumentException.
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // Records the request, then explains why the write-settings permission is needed; OK opens the
    // system screen, and any other answer clears the pending request.
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings screen for this package; request code
                                // 50 is picked up in onActivityResult.
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            // The negative button uses this same listener (see showConfirmDialog),
                            // so cancel lands here and clears the pending state.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside tap clears the request the
                        // same way.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows a dialog requesting confirmation of an action, using the specified listeners
     * to handle the confirmation or cancellation.
     *
     * @param message          - text displaying the action to be confirmed
     * @param confirmListener  - listener to handle the confirmation
     * @param cancelListener   - listener to handle the cancellation
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to confirmListener, which tells them apart by the which argument;
        // dismissing the dialog calls cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the settings permission is granted at install time, so this always
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Records the request, then makes sure storage writing is allowed. When it already is, the
    // sound is set at once; otherwise the answer arrives in onRequestPermissionsResult.
    private void handleStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Without the permission, a rationale dialog is shown when the system suggests one;
        // otherwise the permission is requested at once with the sound request code as request
        // code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation asynchronously. After the user confirms, try the request again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is pressed.
                                        ActivityCompat.requestPermissions(Audio137033.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (pendingRequestCode) {
                case 1:
                    setRingtoneFromItem(pendingTrackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(pendingTrackIndex, 2);
                    break;
                case 3:
                    // Alarm requests use request code 3 but sound type 4.
                    setRingtoneFromItem(pendingTrackIndex, 4);
                    break;
            }
            // The request is cleared after running so a later permission result cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // True only when external storage reports MEDIA_MOUNTED.
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // phone radio.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Codes 1 to 3 set the sound only when the first result is a grant; a denial does nothing.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Codes map to sound types as in handleStoragePermission: 1 to 1, 2 to 2, 3 to 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
            }
            break;
            // Any other code goes to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including ones forwarded to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Code 50 returns from the write-settings screen. If the permission is now granted and a
    // request is still waiting, the flow continues with the storage check; otherwise the request
    // is dropped.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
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

    // Applies the manager's answers. A loaded or expanded playlist replaces the local one, takes
    // the saved modes, and reaches the service only when the service is not busy with a different
    // list.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService turns false when there is no service, or when its non-null list does
            // not match this screen's old list.
            boolean updateService = true;
            if ("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static holder, not from the
                // intent.
                Playlist loadedPlaylist = Audio137033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service; the
                    // updateService block below then sets it again with start position 0.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saving right after loading keeps the manager's file in step with the modes
                    // just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the seek bar, and restarts the paused blink, now that the playlist
                    // may match the service's.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is built from the resource arrays.
                expandPlaylist();
                return;
            }
            // Same steps as LOADED without saving, and the spinner is hidden even when no playlist
            // came back.
            if ("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio137033_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            // Only ERROR broadcasts reach the body; an ERROR_EXPANDING status ends the refresh
            // spinner.
            if (!"com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshItem();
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

    // Updates the player UI from audio service broadcasts; broadcasts are ignored while the
    // service plays some other playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each playback state sets the controls, the blinking and the progress, and then the
            // rows are redrawn to show the row states.
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows the pause button in advance, and zeros
                    // the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, but leaves the "no track" text
                    // in place.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updateSeekBar, which also starts the
                    // one-second poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown on the bar and as text.
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes "no track". A non-empty text is blanked when the
                // service is stopped and a real title is shown, so a stopped player does not show
                // a new title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line; without a message the
                // title stays as it is.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the downloaded files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads everything through it.
         */
        Audio137033 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed; onPostExecute
         * uses that to decide whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist trackPlaylist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if (trackPlaylist != null && activity.audioCacheService != null) {
                // NetworkState.isWifi() decides whether cached files count as present;
                // NetworkState.isOnline() decides whether queued downloads start.
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isOnline();
                // With a bound audio service the playing state is also written into the cache
                // entries; without one only the downloaded state is checked.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item is compared, so no track here
                    // counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            // Only tracks with a cache entry have their stored state checked.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry loses its downloaded mark when the isWifi flag is
                                // false or its file is missing.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is marked downloaded again when
                                    // its file is present, and reset to NONE otherwise; either way
                                    // it counts as a change.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched above, after the
                                // writes to the service.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when online, and only for
                                // downloadable non-live tracks.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that is not current
                                    // in this playlist's session is turned into STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry gets STREAMING or PLAYING while the
                            // service plays, or PAUSED when it is paused.
                            if (playingThis && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // When the service is neither playing nor paused, the
                                        // current track's state is left as it is.
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, each entry's downloaded state is only checked
                    // against the file.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry with its file present is skipped and counts
                                    // as no change.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every pinned or downloaded entry that got this far was rewritten
                                // and counts as a change.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground; the list is redrawn only when the task was
         * not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
