/*
 * Shows a playlist of audio tracks with a player bar and keeps it in step with a bound
 * AudioService and AudioCacheService. The playlist is built directly from resource arrays, or,
 * when it needs expanding, it is loaded, expanded and saved by Audio93733_PlaylistManager, which
 * reports back through local broadcasts. onStart binds both services and registers three local
 * receivers, and onStop undoes all of that. Service callbacks and player broadcasts drive the seek
 * bar, time labels, play and pause buttons and list redraws. Shuffle and repeat modes are stored
 * in a shared preferences file and pushed to both this screen's playlist and the service's.
 * Context-menu choices lead to a track-info dialog, sharing, cache downloads and a two-step
 * permission flow for setting ringtones.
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
 * Acts as the click listener for each player control it finds in onCreate, and as the item-click
 * and context-menu listener passed to PlaylistAdapter in refreshPlaylistAdapter, so list taps and
 * long presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio93733 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun;
    /**
     * Created once in the static initializer and shared by all instances; isParentReachable asks
     * it whether the parent screen can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing. It is saved
     * in the bundle and reapplied in onCreate, and several places compare it with the no_track
     * string to decide whether a real title may be overwritten.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playerConnection. It stays null until the
     * connection callback runs and is cleared in onDestroy, so each use is guarded by a null check
     * or by isPlaylistPlaying, which includes one.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null test in onStart
     * prevents a second registration. The ringtone and playlist-manager receivers below follow the
     * same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding; set by cacheConnection on connect and cleared on disconnect and in
     * onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects; the download and delete menu actions fall back to
     * starting AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private Audio93733.CacheUpdateTask cacheUpdateTask;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled by fillTrackInfo or by the metadata
     * callback in onPrepareDialog, saved in onSaveInstanceState and restored in onCreate, so a
     * dialog reopened after rotation shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is set before showDialog(3), cleared
     * when the fetch completes, fails or is cancelled, and saved under GettingTrackInfo so
     * onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status page came back as NO_STATUS_PAGE or BAD_HTML.
     * isNewBadHtml compares against it, so that stream is not fetched again and its dialog opens
     * straight away with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The
     * playlist then comes from Audio93733_PlaylistManager through broadcasts instead of being
     * built in onCreate, and onStop and onRestart save and reload it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and the service are both available;
     * onServiceConnected and refreshPlaylistAdapter each check it and clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu, or null when that item was removed or the menu has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu replays the request once the item exists. Saved across recreation.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. It gates filling the dialog in
     * onPrepareDialog and saving its scroll offset, and the dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives, so
     * code reads the field fresh each time.
     */
    private Playlist playlist;
    private MetadataTask cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name string resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * Ringtone flow state: pendingRequestCode holds the request code (1 ringtone, 2 notification,
     * 3 alarm) and pendingPermissionCode holds the track index. -1 in either means nothing is
     * pending. Both are saved in the bundle, because the flow can leave the activity for a
     * permission prompt or the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the player controls. applyThemeColors replaces these starting values from the
     * toolbar theme; defaultIconColor is used for the play controls, title and times, and
     * activeIconColor for the shuffle and repeat indicators in their off state.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu actions; each is checked both when the menu is built and when
     * an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blinking current-time view, flipped on every blinker tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the info-fetch callbacks use it to swap dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start so that rotation
     * does not replay it; -1 means no request. It is cleared after the first attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for AudioService. On connect it settles on one playlist for activity and service:
     * a non-empty service playlist that matches ours replaces ours, an empty or missing one is
     * given ours, and a non-matching one is left alone. A pending auto-play request runs after
     * that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below guard against it
            // yielding null.
            Audio93733.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio93733.this.serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so they first show
            // whatever the service was already playing.
            Audio93733.this.refreshPlaybackControls();
            // A paused service restarts the blinking current-time display on reconnect.
            if (Audio93733.this.audioService != null && Audio93733.this.isPlaylistPlaying()
                    && Audio93733.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio93733.this.startTitleBlink();
            }
            if (Audio93733.this.playlist != null && Audio93733.this.audioService != null) {
                Playlist servicePlaylist = Audio93733.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means index changes and shuffles made here
                    // act on the same object the service plays from, and the adapter is pointed at
                    // it so the list shows the service's current track.
                    if (Audio93733.this.playlist.matches(servicePlaylist)) {
                        Audio93733.this.playlist = servicePlaylist;
                        Audio93733.this.audioService.startPosition = 0;
                        Audio93733.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio93733.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist yet, so it receives ours.
                    Audio93733.this.audioService.setPlaylist(Audio93733.this.playlist);
                    Audio93733.this.audioService.startPosition = 0;
                    Audio93733.this.audioService.setAutoResume(false);
                }
                // An explicit track index takes priority over the generic auto-play flag. Both are
                // cleared here, so the request fires once. This runs only when the playlist
                // already exists; otherwise refreshPlaylistAdapter handles it after loading.
                if (Audio93733.this.autoPlayTrackIndex >= 0) {
                    Audio93733.this.playTrack(Audio93733.this.autoPlayTrackIndex);
                    Audio93733.this.autoPlayTrackIndex = -1;
                    Audio93733.this.autoPlayPending = false;
                } else if (Audio93733.this.autoPlayPending) {
                    Audio93733.this.playTrack(0);
                    Audio93733.this.autoPlayPending = false;
                }
            }
            // Indicators follow the saved preferences, which take priority over the modes carried
            // by either playlist.
            Audio93733.this.updateShuffleIcon(Audio93733.this.getSavedShuffleMode());
            Audio93733.this.updateRepeatIcon(Audio93733.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio93733.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it calls switchToCache with audio_cache.dat and
     * then requestMergeAndDelete with Audio93733_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio93733.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio93733.this.cacheServiceBound = true;
            Audio93733.this.audioCacheService.switchToCache("audio_cache.dat");
            Audio93733.this.audioCacheService.requestMergeAndDelete("Audio93733_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio93733.this.cacheServiceBound = false;
            // cacheObserver is dropped along with the connection.
            Audio93733.this.cacheObserver = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio93733.this.currentTimeView != null) {
                // The view is set from the current phase and the phase then flips, so consecutive
                // runs alternate between visible and invisible.
                if (Audio93733.this.titleBlinkVisible) {
                    Audio93733.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio93733.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio93733.this.titleBlinkVisible = !Audio93733.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Once-a-second progress poll. It reposts itself through the seek bar only while the service
     * reports playing, so a pause ends the loop, and it does nothing once onStop has nulled
     * seekBar; refreshPlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio93733.this.audioService != null) {
                if (Audio93733.this.seekBar != null) {
                    int position = Audio93733.this.audioService.getPosition();
                    // -1 from getPosition means no position is known, and the time label then
                    // reads 0:00.
                    if (position != -1) {
                        Audio93733.this.seekBar.setProgress(position);
                        Audio93733.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio93733.this.seekBar.setProgress(position);
                        Audio93733.this.setCurrentTimeText("0:00");
                    }
                    if (Audio93733.this.audioService.isPlaying()) {
                        Audio93733.this.seekBar.postDelayed(Audio93733.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name. CacheUpdateTask uses it to confirm that a cached
     * item's file is still on disk.
     */
    private static boolean isCachedFile(Audio93733 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Builds share text for an item. With title Song, artist A and year 1999 it gives Song (A,
     * 1999); with album Alb as well it gives Song (A, Alb, 1999). A remote item appends a space
     * and its uri. With no title the uri alone is used, and a null item gives empty details. The
     * result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        details = hasAlbum ? details + ", " + artist.substring(0, 0) + album : details;
                        details = hasYear ? details + ", " + year : details;
                    } else if (hasAlbum) {
                        details = details + album;
                        details = hasYear ? details + ", " + year : details;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Wires the controls and the list, restores saved state, then chooses how the playlist is
     * obtained. Service binding waits for onStart, so audioService is still null here and any
     * auto-play request is kept for later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio93733_activity_title);
        // Player controls
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls stub is inflated from music_controls; setInflatedId(-1) leaves the inflated
        // root with the id from its own layout. If inflation yields nothing, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play button
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        // Pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous button
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Next button
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Shuffle button
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Repeat button
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it need not request a relayout of its parent.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // A saved pendingItem means a track-info fetch was in progress, which counts as getting
        // track info for the load decision below.
        if (savedInstanceState != null) {
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitleText also sets statusText again.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play comes from the launching intent only on a fresh start; after recreation -1
            // keeps the same track from being restarted.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already expanding, the playlist is either loaded by the manager
        // (expandable case) or built here from resources. While it is expanding, the flags are
        // recomputed only on a fresh start and the spinner is shown if a load is running; the
        // result then arrives by broadcast.
        if (!Audio93733_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93733_track_types, R.array.Audio93733_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The load accepts saved data up to a day old, but 0 is passed instead when a
                // track-info dialog is showing or being fetched.
                this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable case: the playlist is built synchronously from four resource
                // arrays under a fixed id, with shuffle and repeat taken from saved preferences,
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio93733/playlist_44";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93733_track_files, R.array.Audio93733_track_titles, R.array.Audio93733_track_descriptions, R.array.Audio93733_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93733_track_types, R.array.Audio93733_track_files);
            }
            if (Audio93733_PlaylistManager.isLoading(this)) {
                this.showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme instead of a supplied
        // swatch.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Each key written here is read back in onCreate. GettingTrackInfo is written only while a
     * fetch is pending and TrackInfoScrollY only while the info dialog is showing; onCreate falls
     * back to null and 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingPermissionCode", pendingPermissionCode);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is sampled from the live dialog so onPrepareDialog can scroll back to
        // it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio93733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar swatch. A color of -1 leaves the controls background unchanged,
     * while colorActive is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorActive) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(colorActive);
    }

    /**
     * With -1, the toolbar theme's primary text color becomes the default tint; if the theme
     * attribute does not resolve, the previous default is kept. activeIconColor starts as the
     * default and is replaced by ThemeUtils.getSecondaryTextColor for the same theme when the
     * attribute resolves. Shuffle and repeat get the active tint, all other controls and labels
     * the default.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int iconThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (iconThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconThemeId));
                this.defaultIconColor = color;
            }
        } else {
            this.defaultIconColor = color;
        }
        this.activeIconColor = this.defaultIconColor;
        int iconThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconThemeId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconThemeId), this.defaultIconColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Share is shown as an action when shareInMenu is set and removed otherwise. The refresh item
     * is kept only when needRefreshAction is set, and a spinner request made before this point is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenActionReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the radio entries in the shuffle and repeat submenus are checked
     * to match the saved modes: SEQUENTIAL selects the off entry and any other shuffle mode the on
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.repeatMenuIdFromEnum(this.getSavedRepeatMode()));
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled; anything left unhandled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can return to it
                // through refreshPlaylistAdapter.
                this.saveListScrollPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio93733");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers what the service is playing: its now-playing text unless that
                // is the no_track placeholder, plus the uri of a remote item. Without a service
                // track, the playlist's current item is described instead, and if all of that is
                // empty the app name is shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stopping goes through a service intent carrying the service's own stop action
                // rather than a direct call.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Maps a repeat mode to its submenu entry; OFF and any other value map to repeat_mode_off.
     */
    private int repeatMenuIdFromEnum(Playlist.RepeatMode repeatMode) {
        switch (repeatMode) {
            case ONE_TRACK: {
                return R.id.repeat_mode_single;
            }
            case ALL_TRACKS: {
                return R.id.repeat_mode_all;
            }
            default:
                break;
        }
        return R.id.repeat_mode_off;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Only for expandable playlists: when the manager reports EXPANDED the expansion is run again,
     * and when it reports SAVED the saved file is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio93733_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground.
        this.saveListScrollPosition();
        this.retainingConfiguration = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache task, unbinds both services and unregisters the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio93733_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Both connections were bound together in onStart, so they are unbound together; the flag
        // check also covers a bind that has not connected yet.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next refresh look them up again, and a null seekBar
        // also ends the progressUpdater loop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Binds AudioService with its START action and AudioCacheService, each with BIND_AUTO_CREATE,
     * then registers the local receivers for player, ringtone and playlist-manager events. The
     * null checks mean repeated calls register each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Controls are refreshed before the service connects; with audioService still null they
        // show the idle state.
        this.refreshPlaybackControls();
    }

    /**
     * Stops the blinker, cancels any info fetch and drops pendingItem and the service reference
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        titleBlinker.stop();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: 2 shows track details and 3 is the indeterminate progress
     * shown while they are fetched. Both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState reach into it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio93733.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio93733.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running, cancelling just
                // closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio93733.this.infoTask != null) {
                            Audio93733.this.infoTask.cancel(true);
                            Audio93733.this.infoTask = null;
                            Audio93733.this.pendingItem = null;
                            Audio93733.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For 2, each detail section is shown only when its text is non-empty, and otherwise its
     * heading, line and text are hidden. For 3, the fetch for pendingItem is started, and its
     * callbacks later remove dialog 3 and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio93733.this.trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get a status fetch unless their uri is the one that last returned a
                // bad status page, in which case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                Audio93733.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes are remembered; other errors leave
                                // lastBadHtml unchanged, so the next request tries again.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    Audio93733.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is treated as empty tags, so the dialog still opens with
                        // the item's own title and description.
                        final TrackInfo tags = (info != null) ? info : new TrackInfo();
                        final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                        Audio93733.this.infoTask = null;
                        Audio93733.this.pendingItem = null;
                        // Dialog changes are posted to handler so they run on the thread that owns
                        // it.
                        if (Audio93733.this.handler != null) {
                            Audio93733.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio93733.this.removeDialog(3);
                                    // The fetched title is used when non-empty; otherwise the
                                    // playlist's title is shown.
                                    Audio93733.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio93733.this.trackInfoArtist = artist;
                                    Audio93733.this.trackInfoAlbum = album;
                                    Audio93733.this.trackInfoYear = year;
                                    Audio93733.this.trackInfoShoutcast = "";
                                    Audio93733.this.trackInfoDescription = item.description;
                                    Audio93733.this.trackInfoScrollY = 0;
                                    Audio93733.this.showingTrackInfo = true;
                                    Audio93733.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // music and uri a.mp3 open music/a.mp3, while an empty or null folder uses
                        // the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio93733.this.removeDialog(3);
                                    Audio93733.this.fillTrackInfo(item, TrackInfo2.empty());
                                    Audio93733.this.trackInfoScrollY = 0;
                                    Audio93733.this.showingTrackInfo = true;
                                    Audio93733.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by its uri.
                StreamInfoTask remoteTask = new StreamInfoTask(metadataCallback);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to describe, the progress dialog is removed and an error toast is
            // shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio93733.this.removeDialog(3);
                        Toast.makeText(Audio93733.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Single handler for all control buttons, dispatched on the view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio93733");
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // While the service holds our playlist, previous and next are sent to the service;
            // otherwise only the local index moves and the list is redrawn, with no playback
            // started.
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
            // playlist's.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode currentRepeat = this.getSavedRepeatMode();
        switch (currentRepeat) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio93733");
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as hasTelephony reports.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                    // pendingItem.
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Setting a sound takes two permissions: write-settings is asked for first
                    // when missing, and its result in onActivityResult continues into the storage
                    // permission step.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = this.buildNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Play after download: a play intent for this track, carrying the playlist
                        // id, manager key prefix, title and a second PendingIntent that loads the
                        // saved playlist file, is wrapped in a PendingIntent with a fresh request
                        // code and handed to the cache service as the autoplay intent of the
                        // download.
                        int requestCode = IdGenerator.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio93733_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio93733_PlaylistManager.createLoadIntent(this, "Audio93733_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise an explicit DOWNLOAD intent carries the same uri and
                            // autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio93733");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    // Plain download without autoplay; only downloadable, non-live items qualify.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio93733");
                break;
            case 16:
                // Pause and stop apply only when the chosen track is the current one in a playlist
                // the service also holds.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Restart from the beginning: the current track is also seeked to 0, while any
                    // other track only has its stored progress reset, which needs the cache
                    // service. The list is redrawn when something changed.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteDownload(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The index is set on the playlist before the adapter lookup so the list and the service see
     * the new current track. Nothing is sent unless the adapter has an item at that index and the
     * service is connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view lets refreshPlaybackControls write the new track's
            // title.
            this.trackTitleView = null;
            // If the connection is not up, the play intent is reused to bind again and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackControls();
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped; most control decisions use this rather than the playback state.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The write-settings permission exists only from API 23; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reports whether there is a phone radio; a missing TelephonyManager counts as present.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Types 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm constants, and any
     * other value throws. Request code 3 is translated to type 4 before it gets here.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = this.getString(R.string.alarm_sound);
            }
        }
        return typeName;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and a phone radio for ringtones. Each failure shows a toast. Once all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Storage step of the ringtone flow. Without storage permission, a rationale dialog or the
     * system prompt is shown and the answer returns to onRequestPermissionsResult under the same
     * request code; with it, the sound is set at once, request code 3 becoming type 4.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                // Any answer except positive drops the pending request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Audio93733.this.pendingRequestCode = -1;
                                Audio93733.this.pendingPermissionCode = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field when the button is
                                // pressed, which still holds this flow's code.
                                ActivityCompat.requestPermissions(Audio93733.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio93733.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio93733.this.pendingRequestCode = -1;
                                Audio93733.this.pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio93733.this.pendingRequestCode = -1;
                        Audio93733.this.pendingPermissionCode = -1;
                    }
                };
                this.showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            // When no rationale is needed the system prompt is requested directly, and the pending
            // fields stay set until its result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, 4);
                break;
            }
            default:
                break;
        }
        // Clearing the pending fields after acting marks the flow finished.
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Write-settings step, used when the app may not change system settings. OK opens the system
     * write-settings screen for this package with request code 50; the pending fields stay set
     * across that trip so onActivityResult can resume from them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio93733.this.pendingRequestCode = -1;
                        Audio93733.this.pendingPermissionCode = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                        Audio93733.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio93733.this.pendingRequestCode = -1;
                        Audio93733.this.pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio93733.this.pendingRequestCode = -1;
                Audio93733.this.pendingPermissionCode = -1;
            }
        };
        this.showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Codes 1 to 3 belong to the ringtone flow and reuse the track index stored in
     * pendingPermissionCode, with code 3 mapped to type 4; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults means the request was interrupted. The pending fields
                // are cleared whatever the outcome.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsRingtone(this.pendingPermissionCode, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsRingtone(this.pendingPermissionCode, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsRingtone(this.pendingPermissionCode, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if the permission is now granted, the flow
        // continues into the storage step with the saved request code and track index; otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One Toast is kept and only its text replaced, so quick messages such as repeated shuffle
     * taps replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void restoreListScrollPosition() {
        // getPreferences is private to this activity class; listIndex is written by
        // saveListScrollPosition and defaults to the top of the list.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int lastIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    private void saveListScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The player state name and
            // current index are saved alongside it.
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, its name is
     * fixed in code.
     */
    private SharedPreferences getPreferences4() {
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist travels through Audio93733_PlaylistManager's static slot rather than the
     * intent, so setCurrentPlaylist must come before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93733.PlaylistManager.action.SAVE", null, this, Audio93733_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93733_playlist.json");
        Audio93733_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Swaps the refresh item for a progress view when the item exists; otherwise leaves
     * progressWhenActionReady set so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        this.progressWhenActionReady = progressWhenReady;
    }

    /**
     * Restores the normal refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.progressWhenActionReady = false;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = this.getPreferences4();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw; null is
            // returned only when no preferences object is available.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling when SHUFFLE is chosen,
     * then updates the icon, stores the name and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from ours or we
            // have none, so a playlist already in the order just produced is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True when the uri is non-null and is not the one last recorded as bad.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The info is compared with TrackInfo2.empty() using !=, so only that value skips the
        // status text. With data, the title becomes the item title, two line separators and the
        // song title, followed by status, listener, peak, maximum and bitrate lines.
        if (info != null && info != TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            // A status of 0 shows as offline and any other value as online.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
            shoutcast = shoutcast + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf;
            shoutcast = shoutcast + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crlf;
            shoutcast = shoutcast + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crlf;
            shoutcast = shoutcast + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked for every item passed here; only the title,
        // stream-status text and description carry content.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task state at once, then posts the dialog swap to handler: the progress dialog is
     * removed before the info dialog is filled and shown.
     */
    private void showTrackInfo(final AudioItem itemIn, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio93733.this.removeDialog(3);
                    Audio93733.this.fillTrackInfo(itemIn, info);
                    Audio93733.this.trackInfoScrollY = 0;
                    Audio93733.this.showingTrackInfo = true;
                    Audio93733.this.showDialog(2);
                    Audio93733.this.isNewBadHtml(itemIn.uri);
                }
            });
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void mergePlaylists(Playlist newPlaylist) {
        // If the service holds a playlist that differs from ours but matches the new one, its
        // current track is located in the new playlist: by its current index if that still points
        // at the item being played, else by the item, else by its uri. Example: service index 3
        // but playing an item now at 5 gives 5. A non-matching playlist ends the merge.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new playlist takes the service's playback state so the list can show it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position and handles a pending auto-play once both playlist and service exist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // This activity serves as the context and as both listeners of the adapter.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio93733));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlayList = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. The request is consumed either way, so it fires at most
                // once.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlayList) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean samePlayList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlayList) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to LOAD the saved playlist file, accepting it up to maxAgeMillis old; the
     * results handled here are PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio93733.PlaylistManager.action.LOAD", null, this, Audio93733_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93733_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Places a playlist built without resources, carrying the fixed id, saved modes and this class
     * as owner, in the manager's static slot, then starts EXPAND with the four resource array ids
     * and a request to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio93733.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio93733_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio93733/playlist_44";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getSavedShuffleMode();
        playlistBuilder.repeatMode = this.getSavedRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio93733_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93733_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93733_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93733_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93733_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio93733_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service holds our playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaylistPlaying;
        if (isPlaying && this.isPlaylistPlaying()) {
            isPlaylistPlaying = true;
        } else {
            isPlaylistPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saved preference first, then our playlist's mode, then the service's, and finally
     * SEQUENTIAL; the fallbacks apply only when readShufflePref returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = this.readShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPreferences4();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same order as getSavedShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the service and on our playlist, then updates the icon, stores the name in
     * preferences and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with the default color; SEQUENTIAL and any other value restore the
     * shuffle drawable in the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                default: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in the default
     * tint, while OFF and other values use the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Rebuilds the player bar from the service. When the service holds our playlist the bar is
     * enabled and loaded from the track; otherwise it is disabled, reset to no_track with 0:00
     * times, and the list is redrawn.
     */
    private void refreshPlaybackControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar spans the track duration, so its progress can be passed
                    // straight to seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when the cached view was cleared, as playTrack
                    // and onStop do, or when no real title is showing; otherwise an error message
                    // or other status text stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    String currentTime;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    int dur = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    this.setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds our playlist; the
                        // time label follows the drag either way.
                        if (fromUser && Audio93733.this.audioService != null) {
                            if (Audio93733.this.isPlaylistPlaying()) {
                                Audio93733.this.audioService.seekTo(progress);
                            }
                            Audio93733.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                // In the idle state the time label shows steadily.
                this.showTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The three text setters look their views up lazily and do nothing when the layout lacks them.
     */
    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void setTrackTitleText(String s) {
        // statusText is updated first so the text survives even when the view is not found.
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void showTitleBlink() {
        // Stops blinking and leaves the time visible; it needs the view to have been looked up
        // already.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static {
        firstRun = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Reconciles the cache service's records for each playlist item with what is on disk and what
     * the player is doing. The activity field has to be assigned before execute, as doInBackground
     * reads the playlist and both services through it.
     */
    final class CacheUpdateTask
    extends AsyncTask<Object, Object, Boolean> {
        Audio93733 activity;

        CacheUpdateTask() {
        }

        // Brings the cache states of the playlist's items in line with the files and the player
        @Override
        protected final Boolean doInBackground(Object... params) {
            // The loops stop early when cancelled. storageAvailable comes from NetworkState.isWifi
            // and downloadAllowed from NetworkState.isOnline; a cached file counts only when the
            // first is true.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays a different playlist, comparisons run against
                    // AudioItem.empty(), so no item is treated as current.
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Pinned items whose file check fails are marked not downloaded.
                                // Unpinned items in DOWNLOADED are marked downloaded again when
                                // the file check passes and reset to NONE when it fails.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && Audio93733.isCachedFile(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Audio93733.isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when online and eligible; PLAYING
                                // or STREAMING items that are not the current track of our
                                // playlist become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player skips the item without marking a change.
                            if (playlistPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player connected only the disk checks run, with the same rules
                    // as above.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && Audio93733.isCachedFile(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Audio93733.isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            RecyclerView.Adapter adapter;
            // Redraws only after a run that was not cancelled and changed something.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null && (adapter = this.activity.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = true;
            if ("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying stays true when the service exists and its playlist is missing or
                // matches the one shown before replacement; in that case the new playlist is
                // handed to the service below.
                if (Audio93733.this.audioService == null || Audio93733.this.audioService.getPlaylist() != null && !Audio93733.this.audioService.getPlaylist().matches(Audio93733.this.playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio93733.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio93733.this.getSavedShuffleMode();
                // The loaded playlist is read from the manager's static slot, given the saved
                // modes, merged with the service, shown, and saved back.
                Playlist playlist = Audio93733_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio93733.this.playlist = playlist;
                    Audio93733.this.playlist.repeatMode = repeatMode;
                    Audio93733.this.playlist.shuffleMode = shuffleMode;
                    Audio93733.this.mergePlaylists(Audio93733.this.playlist);
                    Audio93733.this.refreshPlaylistAdapter();
                    Audio93733.this.updateShuffleIcon(Audio93733.this.getSavedShuffleMode());
                    Audio93733.this.updateRepeatIcon(Audio93733.this.getSavedRepeatMode());
                    Audio93733.this.savePlaylist();
                    if (wasPlaying) {
                        // wasPlaying being true implies audioService was non-null in the check
                        // above.
                        Audio93733.this.audioService.setPlaylist(Audio93733.this.playlist);
                        Audio93733.this.audioService.startPosition = 0;
                    }
                    Audio93733.this.refreshPlaybackControls();
                    if (Audio93733.this.audioService != null && Audio93733.this.isPlaylistPlaying() && Audio93733.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio93733.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is expanded from resources instead.
                Audio93733.this.expandPlaylist();
                return;
            }
            if ("com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without a save here because EXPAND was sent with
                // SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist arrived.
                if (Audio93733.this.audioService == null || Audio93733.this.audioService.getPlaylist() != null && !Audio93733.this.audioService.getPlaylist().matches(Audio93733.this.playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio93733.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio93733.this.getSavedShuffleMode();
                Playlist playlist = Audio93733_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio93733.this.playlist = playlist;
                    Audio93733.this.playlist.repeatMode = repeatMode;
                    Audio93733.this.playlist.shuffleMode = shuffleMode;
                    Audio93733.this.mergePlaylists(Audio93733.this.playlist);
                    Audio93733.this.refreshPlaylistAdapter();
                    Audio93733.this.updateShuffleIcon(Audio93733.this.getSavedShuffleMode());
                    Audio93733.this.updateRepeatIcon(Audio93733.this.getSavedRepeatMode());
                    if (wasPlaying) {
                        Audio93733.this.audioService.setPlaylist(Audio93733.this.playlist);
                        Audio93733.this.audioService.startPosition = 0;
                    }
                }
                Audio93733.this.hideRefreshAction();
                return;
            }
            if (!"com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the spinner; a missing status is ignored,
                // while an unknown name makes valueOf throw.
                String statusStr = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio93733.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player events are ignored unless the service holds our playlist.
            if (!Audio93733.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows the pause button early and resets the time while the track
                    // loads.
                    case Preparing: {
                        if (Audio93733.this.audioService != null) {
                            Audio93733.this.setTrackTitleText(Audio93733.this.audioService.getNowPlayingText());
                        }
                        Audio93733.this.updatePlayPauseButtons(true);
                        Audio93733.this.showTitleBlink();
                        if (Audio93733.this.seekBar != null) {
                            Audio93733.this.seekBar.setProgress(0);
                        }
                        Audio93733.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the bar and clears a real title to empty text; the
                        // no_track placeholder stays.
                        if (Audio93733.this.seekBar == null) {
                            Audio93733.this.seekBar = (SeekBar)Audio93733.this.findViewById(R.id.seekbar);
                        }
                        if (Audio93733.this.seekBar != null) {
                            Audio93733.this.seekBar.setProgress(0);
                        }
                        Audio93733.this.setCurrentTimeText("0:00");
                        Audio93733.this.updatePlayPauseButtons(false);
                        Audio93733.this.showTitleBlink();
                        if (Audio93733.this.statusText != null && !Audio93733.this.statusText.equals(Audio93733.this.getString(R.string.no_track))) {
                            Audio93733.this.setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing reloads the whole bar, which also starts the progress poll again.
                    case Playing: {
                        Audio93733.this.refreshPlaybackControls();
                        Audio93733.this.updatePlayPauseButtons(true);
                        Audio93733.this.showTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio93733.this.updatePlayPauseButtons(false);
                        Audio93733.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Audio93733.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio93733.this.seekBar != null) {
                    // Positions pushed by the service move the bar between polls as well.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio93733.this.seekBar.setProgress(position);
                    Audio93733.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the player is stopped and a
                // real title is showing, new text is replaced by empty text.
                if (text != null && text.length() != 0) {
                    if (Audio93733.this.audioService != null && Audio93733.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio93733.this.statusText != null
                            && !Audio93733.this.statusText.equals(Audio93733.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio93733.this.getString(R.string.no_track);
                }
                Audio93733.this.setTrackTitleText(text);
                return;
            }
            if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // The error message, when present, replaces the title text.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio93733.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

}
