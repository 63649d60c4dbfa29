/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar (play/pause,
 * previous/next, seek bar, shuffle and repeat toggles) and drives playback by binding to
 * AudioService and sending it action intents. The playlist is built straight from resource arrays,
 * or, when it is expandable, through Audio76134_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts install the result and hand it to the service. Both services are bound in onStart and
 * unbound in onStop, together with the three local receivers. audioService is set when the
 * connection arrives and cleared only in onDestroy, so every use checks it for null. Per-track
 * context menu groups lead to ringtone setting after a two-step permission flow, sharing, a
 * track-info dialog and cache downloads. Shuffle and repeat modes are stored in SharedPreferences,
 * and the stored values override whatever the playlist or service carries.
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
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. refreshList passes "this" for both adapter roles, so row taps arrive in
 * onItemClick and row menus are built by onCreateItemContextMenu.
 */
public class Audio76134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate, which runs before onStart, so it is ready when onStart registers the
     * receivers and when onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The three receivers are non-null only between onStart and onStop. onStart's null checks keep
     * a receiver from being registered twice, and onStop nulls each one after unregistering it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private SetRingtoneReceiver ringtoneReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioServiceReceiver audioServiceReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved in the bundle and reapplied by
     * the scrollTo posted in onPrepareDialog, so a rotated dialog reopens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the dialog's contents. They are filled by showTrackInfo or the
     * TrackInfoCallback and saved in the bundle, so onPrepareDialog can rebuild the dialog after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo", and on restore its presence sets restoringTrackInfo so the playlist is
     * loaded with a zero max age.
     */
    AudioItem infoItem;
    /**
     * The running background fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once its callback delivers.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because download callbacks may write it. It holds the uri of the last live stream
     * whose info fetch came back empty, so isNewHtml turns false for that uri and the next request
     * shows local fields without going to the network.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. While true, onServiceConnected or refreshList starts track 0 and then
     * clears it.
     */
    private boolean playFirstPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null when the menu has no refresh action. showRefreshItem and
     * hideRefreshItem swap its action view for the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found; it is also kept across
     * recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable,
     * so a refresh can re-expand it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The OK button and cancel clear it, and it is saved
     * so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own instance in
     * onServiceConnected when the two match, or by the manager's playlist when a LOADED or
     * EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch color last applied to the music controls background.
     */
    private int swatchColor;
    /**
     * Last text put on the title line, kept even when the view is missing. It is saved in the
     * bundle and compared against the no_track string in several places to decide whether to
     * replace the title.
     */
    private String statusText;
    /**
     * -1 marks the app-name resource as not yet looked up; onCreate fills it through AppUtils.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingPermissionType
     * holds the playlist position, both carried across the settings screen and the permission
     * dialog; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast so repeated messages replace one another.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same value until applyToolbarTheme derives the real highlight and
     * dimmed tints.
     */
    private int highlightColor = 0xdfffffff;
    private int dimmedColor = 0xdfffffff;
    /**
     * bindPending is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it may still
     * point at the service after onStop.
     */
    private AudioService audioService;
    /**
     * Flags that decide which context menu entries are offered and which selections are acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeLabelVisible = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask dialogTask;

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and the
     * service's current playback. It returns Boolean true when any record changed, so
     * onPostExecute can redraw the list. The activity field must be set before execute, because
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio76134 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a record is rewritten; it becomes the task result.
            boolean anyChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cached files only count as present while on Wi-Fi, and queued downloads start
                // only while online.
                boolean allowed = NetworkState.isWifi();
                boolean connected = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // isActive is true when the service plays this playlist. Otherwise
                    // AudioItem.empty() is used as the comparison item for every row.
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop stop the loop between items.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentSong = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry is marked not downloaded unless both Wi-Fi and
                                // its file are present. For example, on mobile data every pinned
                                // entry is marked not downloaded, even when its file exists.
                                if (cacheItem.pinned) {
                                    if (!(allowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when online, is
                                // downloadable and is not a live stream.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !currentSong)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is set back to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves it unchanged.
                            if (isActive && currentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        anyChanged = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        anyChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; playback states are left
                    // alone.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(allowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return anyChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The redraw is skipped after cancellation, when nothing changed, or when the list
            // view is gone.
            Boolean updatePlaylistItems = (Boolean)result;
            if (!isCancelled() && updatePlaylistItems && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created on the thread that builds the activity, so work posted from download callbacks runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog, and
     * onPrepareDialog fills the track-info dialog or starts the info fetch for the progress
     * dialog.
     */
    final private int DIALOG_TRACK_INFO = 2;
    final private int DIALOG_PROGRESS = 3;
    /**
     * Receives the AudioService binding started in onStart or playTrack and syncs the playlist,
     * the controls and any pending autoplay with the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; get may yield null, which the
            // later checks allow for.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service playing this playlist resumes the blinking time label.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svc = audioService.getPlaylist();
                // An empty service gets this playlist with autoresume off.
                if (svc == null || svc.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(svc)) {
                    playlist = svc;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svc);
                }
                // An AutoPlayTrack index from the launching intent takes precedence over
                // playFirstPending; both are consumed here.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service, points it at audio_cache.dat and asks it to merge and delete the
     * per-activity cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio76134_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // dialogTask is also cleared here.
            dialogTask = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private static boolean enabled = true;
    /**
     * Each tick toggles the current-time label between visible and invisible, flashing it while
     * playback is paused. It is started on a Paused state and stopped by stopBlinking and
     * onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    /**
     * Display rotation when created; -1 when no display was found.
     */
    private int displayRotation = -1;

    /**
     * Starts track index through the service. It records the index on the playlist, needs an
     * adapter item and a service, hands over the playlist with start position 0, and sends the
     * play action carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        // The index is set before the early return, so even without a service the playlist
        // remembers the selection.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(index) : null;
        // Without a service nothing is sent, so the bind branch below runs only when audioService
        // is held but the connection has been dropped.
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio76134.this, audioService.getClass());
        serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Dropping the cached title view lets refreshPlaybackUi replace the title with the
        // service's now-playing text.
        titleView = null;
        // A dropped connection is rebound with the same intent, and onServiceConnected refreshes
        // the UI; otherwise the refresh runs here.
        if (!serviceBound) {
            bindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshPlaybackUi();
    }

    /**
     * Updates the seek bar and current-time label from the service, then re-posts itself every
     * 1000 ms while the service is playing. It ends once playback stops, or when seekBar is null,
     * which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Rescheduling only while playing means a pause or stop ends the loop after one more
            // update.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Track index to start once the service is ready; -1 means none. It is read from the
     * AutoPlayTrack extra only on a fresh start.
     */
    private int autoPlayIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the transport controls and the list, restores dialog and refresh state from the
     * bundle, then builds or requests the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio76134_activity_title);
        // The music controls come from a ViewStub; if inflating yields no view, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it instead of taking
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }
        // Set up click handlers for the player controls
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Get the Recycler view...
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Set its LayoutManager...
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appNameResId as not yet set.
        if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);
        // Whether the track info dialog was showing or its info was being fetched
        boolean restoringTrackInfo;
        // Restores the pending permission request, the track-info dialog fields, the status text
        // and the refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending also counts as restoring track info.
            if (infoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back on screen before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, so a rotation does not restart the
            // track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing asks for track 0 by default; autoplay comes only from the intent extra.
        playFirstPending = false;
        // Kick off a load of the playlist or check if is loading
        boolean loading = Audio76134_PlaylistManager.isLoading(this);
        // When no load is in progress, the playlist is either requested from the manager or built
        // here from resources.
        if (!loading) {
            // If we are not loading check if the playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio76134_track_types, R.array.Audio76134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old (DAY_IN_MILLIS, 86,400,000 ms) is accepted on
                // a plain start. While the track-info dialog is showing or being restored, the max
                // age is 0.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio76134/playlist_20";
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.fromResources(this,
                                R.array.Audio76134_track_files,
                                R.array.Audio76134_track_titles,
                                R.array.Audio76134_track_descriptions,
                                R.array.Audio76134_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshList attaches the adapter; its autoplay part does nothing until a service
                // is held.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, expandability is recomputed only on a fresh
            // start; after recreation the bundle's value stands.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio76134_track_types, R.array.Audio76134_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding, the refresh spinner is shown, or deferred until
            // the menu exists.
            if (Audio76134_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is read through WindowManager; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 tells applyToolbarTheme to derive the highlight color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager to load Audio76134_playlist.json, accepting a saved copy no older
     * than maxAgeMillis. The outcome arrives as a LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio76134.PlaylistManager.action.LOAD", null, this, Audio76134_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76134_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Fills the track-info fields from the item and optional stream info, then opens the dialog.
     * The pending-fetch markers are cleared at once, and the UI work is posted to the handler so
     * callers on background threads are covered.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        infoItem = null;
        // The progress dialog is removed inside the runnable so it closes just before the info
        // dialog appears.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                String line = System.getProperty("line.separator");
                String shoutcastInfo = "";
                // Stream info is used only when it is non-null and not the TrackInfo2.empty()
                // instance, an identity comparison.
                if (info != null && info != TrackInfo2.empty()) {
                    // With a song title the dialog title becomes item title, two line separators,
                    // then the song title; for example "Radio" and "Tune" give "Radio\n\nTune".
                    boolean hasDescription = info.getSongTitle().length() > 0;
                    trackInfoTitle = hasDescription ? item.title + line + line + info.getSongTitle() : item.title;
                    StringBuilder sb = new StringBuilder();
                    // A nonzero status is reported as online; the listener counts and bitrate
                    // follow, one per line.
                    sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(line);
                    sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    sb.append(line);
                    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    sb.append(line);
                    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    sb.append(line);
                    sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                    shoutcastInfo = sb.toString();
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * separated by commas, then the uri when the item has one. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)" plus the uri. Without a title
     * only the uri is used. The result is always passed through the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present.
                if (hasAlbum || hasArtist || hasYear) title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) title += ", " + artist;
                    if (hasYear) title += ", " + year;
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) title += ", " + year;
                } else if (hasYear)
                    title += year;
                if (hasAlbum || hasArtist || hasYear) title += ")";
                // The uri is separated by a space only when there is text before it.
                if (item.hasUrl()) title += (title.length() > 0? " " : "") + item.uri;
                nowPlaying = title;
            } else {
                // A titleless item falls back to its uri; with neither, an empty string goes into
                // listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode and optionally shows a toast. The SHUFFLE mode reshuffles the lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist is reshuffled only when hasSameOrder reports an order different
        // from playlist. This avoids a second shuffle when the service already holds the order
        // produced above.
        Playlist svc = audioService != null? audioService.getPlaylist() : null;
        if (svc != null) {
            svc.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !svc.hasSameOrder(playlist)) svc.shuffle();
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE with a synchronous commit. loadShuffleMode reads it back, and
        // getShuffleMode prefers it over the playlist's own mode.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Tints the shuffle button: highlight for SHUFFLE and dimmed for SEQUENTIAL. Any other mode
     * also gets the plain icon dimmed and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimmedColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, stores the mode
     * under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Chooses the repeat icon and tint. ONE_TRACK uses the repeat-one drawable with the highlight
     * color, ALL_TRACKS the plain drawable highlighted, and OFF or any other value the plain
     * drawable dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color= highlightColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share clickListener, which tells them apart by the
     * which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener covers back press and
     * touches outside.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service plays this playlist, so another activity's playback
        // leaves the play button showing.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that is not the last one whose stream-info fetch came back empty.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's getPath. It is false with no cache service or
     * a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability is delegated to the shared parent checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks the submenu entries that match the current modes. For example, a stored repeat mode
     * of ONE_TRACK checks repeat_mode_single, while OFF or an unlisted value checks
     * repeat_mode_off; shuffle is checked "off" only for SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        @SuppressWarnings("ConstantConditions") MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar with its icon or removed, and
     * refresh is kept only when needRefreshAction is set.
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
        } else
            menu.removeItem(R.id.share);
        // refreshMenuItem is captured here, and a spinner requested before the menu existed is
        // applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Back from the stopped state, an expandable playlist checks the manager's saved status.
     * EXPANDED re-expands, and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio76134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any info fetch and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 means none was found, so the controls background is left alone; the theme
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        applyToolbarTheme(primary);
    }

    /**
     * Derives highlightColor and dimmedColor from the toolbar theme or from the given primary
     * color, then tints every transport control.
     */
    private void applyToolbarTheme(int primary) {
        // With -1 the theme's primary text color becomes the highlight; if the theme attribute
        // does not resolve (resId 0), highlightColor keeps its previous value.
        if (primary == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                highlightColor = primary;
            }
        } else
            highlightColor = primary;
        // dimmedColor starts equal to the highlight and becomes the theme's secondary text color,
        // derived from the highlight, when the theme resolves.
        dimmedColor = highlightColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), highlightColor);
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(highlightColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(highlightColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon highlight
        // them when their mode is active.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(highlightColor);
    }

    /**
     * Refreshes the track-info dialog from the trackInfo fields each time it is shown. For the
     * progress dialog, it is where the info fetch is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections below shows its heading, rule line and text only when its
        // field is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting the scroll lets the ScrollView lay out the new description
                        // first, so the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_PROGRESS) {
            // The fetch works from infoItem, set by the track-info context menu entry or restored
            // from the bundle; with none, a toast reports failure.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last fetch failed shows only local fields without
                    // another network request.
                    if (!isNewHtml(item.uri))
                        showTrackInfo(item, TrackInfo2.empty());
                    else {
                        infoItem = item;
                        // The listener records success or failure in lastBadHtml, clears the
                        // pending markers and shows whatever info arrived.
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                removeDialog(DIALOG_PROGRESS);
                                if (info != null && info != TrackInfo2.empty())
                                    lastBadHtml = null;
                                else
                                    lastBadHtml = item.uri;
                                infoTask = null;
                                infoItem = null;
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    infoItem = item;
                    // For files and assets the dialog opens at once with local fields. A second
                    // posted runnable then fills artist, album and year and rebuilds the dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_PROGRESS);
                            infoTask = null;
                            infoItem = null;
                            showTrackInfo(item, TrackInfo2.empty());
                            if (info != null && handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After showTrackInfo's runnable, which blanks these fields.
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    // Removing then showing again makes onCreateDialog inflate a
                                    // fresh view that onPrepareDialog fills with the new fields.
                                    removeDialog(DIALOG_TRACK_INFO);
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };
                    // Assets are opened by name, prefixed by the playlist folder when it is
                    // non-empty; folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) name = folder + "/" + name;
                            assetTask.execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    Toast.makeText(Audio76134.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Builds the two dialogs by id; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears its markers,
                // so no late callback opens the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries and for repeat entries without a playlist,
        // so the superclass also sees those.
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // A manual refresh saves the list position, re-expands the playlist with the spinner
            // showing, and logs an analytics event.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio76134");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio76134.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // The share text comes from the service's now-playing text plus the current item's uri
            // when the service has a track. Otherwise it comes from the playlist's current item,
            // and failing that from the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The service's placeholder no_track text is not shared.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                // With no track at all the app name is shared inside the listening_to string.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreScroll can return to it.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back, so renaming one on either side
        // loses that value on recreation.
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        // infoItem is stored only while a fetch is pending; its presence on restore marks the info
        // dialog as being restored.
        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track comparisons still see the latest text.
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void setTotalTimeText(String text) {
        // The view lookup is cached after the first hit; the current-time setter below does the
        // same.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio and cache services are bound together under one pair of flags, so onStop
        // releases both at once.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent backgroundIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            // The START intent passes player type 0.
            backgroundIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(backgroundIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered with the local broadcast manager only if onStop
        // has not left one in place.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The controls are synced with whatever service is held; before the first connection they
        // are reset to the empty state.
        refreshPlaybackUi();
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio76134.PlaylistManager.action.SAVE", null, this, Audio76134_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76134_playlist.json");
        // The playlist is handed to the manager through the static setter before the SAVE intent
        // is sent, so the service finds it when the intent is handled.
        Audio76134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio76134_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so it stops between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound when either flag is set, since onStart bound them together.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar ends the progressUpdater loop on its next run, and the views are looked
        // up afresh on the next start.
        titleView = null;
        seekBar = null;
        // The spinner is removed; the PLAYLIST_EXPANDED broadcast cannot arrive after the receiver
        // is unregistered.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76134");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. The group id encodes the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the row position
        // for onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry needs a phone radio; notification, alarm and share depend only on
        // their flags.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, as set in onCreateItemContextMenu.
        final int position = item.getItemId();
        int groupId = item.getGroupId();
        if (position != -1) {
            // Groups 1 to 3 run the sound-setting flow: with write-settings access it goes
            // straight to the storage-permission step, otherwise the user is first sent to the
            // system settings screen.
            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    if (!this.ringtoneMenuEnabled) break;
                    if (canWriteSettings())
                        setRingtoneAfterPermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                    break;
                case 2:
                    if (!this.notificationMenuEnabled) break;
                    if (canWriteSettings())
                        setRingtoneAfterPermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                    break;
                case 3:
                    if (!this.alarmMenuEnabled) break;
                    if (canWriteSettings())
                        setRingtoneAfterPermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                    break;
                // Sharing uses formatNowPlaying for the row's item, or toasts when the playlist or
                // item is missing.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Storing infoItem and showing the progress dialog starts the fetch, because
                // onPrepareDialog begins it for DIALOG_PROGRESS.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            infoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Download and play. It builds a play intent for this row, wrapped in a
                // PendingIntent with its own request code, plus a PendingIntent that reloads the
                // playlist. The cache service then downloads the uri and fires the play intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh id per request keeps each play PendingIntent distinct, so an
                            // earlier one is not reused with old extras.
                            int requestCode = IdGenerator.next();
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio76134_PlaylistManager.getPackagePrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                            // The embedded load intent lets the audio service rebuild this
                            // playlist from the saved JSON file.
                            Intent createIntent = Audio76134_PlaylistManager.createLoadIntent(this, "Audio76134_playlist.json");
                            PendingIntent intent = PendingIntent.getService(this, IdGenerator.next(), createIntent, 0);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", intent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with the same uri and autoplay intent is sent.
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
                                Analytics.logEvent("Audio", "Play", "Audio76134");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only, for downloadable non-stream items, by direct call or by intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (cacheService != null)
                                cacheService.download(audioItem.uri);
                            else {
                                cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the row like a tap.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76134");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service plays.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio76134.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio76134.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Restart from the beginning. For the current track it seeks to 0; in either case
                // the stored progress is reset to 0 and the list redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsProgressUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            needsProgressUpdate = true;
                        } else {
                            // For another row only the stored progress is reset, and only when the
                            // cache service is bound.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                needsProgressUpdate = true;
                            }
                        }
                        if (needsProgressUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deleting a download goes through an intent when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else
                                cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                    break;
            }
            // Every recognized group reports the selection as consumed, even when nothing was
            // done.
            return true;
        }
        // A position of -1 is passed to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; the buttons are told apart by view id.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio76134.this, audioService.getClass());
                // Play starts the playlist's current index, or 0 without a playlist.
                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76134");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio76134.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio76134.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio76134.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio76134.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Moving the local selection counts as a manual advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step
            // toasts its new state.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Shows the refresh spinner in the action bar, or records the request in
     * startProgressWhenReady when the menu item does not exist yet.
     */
    private void showRefreshItem() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays into
     * Audio76134_playlist.json and save it. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio76134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76134_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio76134/playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // An empty playlist carrying the id and stored modes is registered before the intent is
        // sent, as the template the expansion fills.
        Audio76134_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76134_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76134_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76134_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76134_track_types);

        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76134_playlist.json");
        // The manager is told to save the file after expanding, so the next start can load it.
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Stores the pending sound type and position, then asks the user whether to open the system
     * screen that grants write-settings access.
     */
    private void requestSettingsPermission(int requestCode, int pendingPermissionType) {
        pendingRequestCode = requestCode;
        this.pendingPermissionType = pendingPermissionType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                // Request code 50 routes the return to onActivityResult, which
                                // resumes the flow if access was granted.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending request.
                                Audio76134.this.pendingRequestCode = -1;
                                Audio76134.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio76134.this.pendingRequestCode = -1;
                        Audio76134.this.pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound. It needs external storage write permission. With it granted,
     * the sound is applied at once; otherwise the code explains and asks, or asks directly.
     */
    private void setRingtoneAfterPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        // The pending fields are set first so the permission callbacks know which type and row to
        // apply.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog comes first. OK
            // requests the permission with pendingRequestCode, while decline or cancel clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio76134.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // The request code 1, 2 or 3 is reused for the permission request so
                // onRequestPermissionsResult can map it back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Once applied, the pending pair is cleared.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Handles the return from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If access was granted and a request is pending, the storage-permission step runs;
        // otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1)
                    setRingtoneAfterPermission(pendingRequestCode, pendingPermissionType);
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm and applies the sound to
     * the pending position when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Validates then delegates to SetRingtoneService. It checks that storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and, for ringtones, that
     * the device has telephony. Each failure shows a toast and stops.
     */
    private void setRingtoneOrSound(int item, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Before API 23 this check has nothing to ask, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean enabled = true;
        // With no TelephonyManager the result stays true; otherwise a phone type of NONE means no
        // telephony.
        if (telephony != null) enabled = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return enabled;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelResId);
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. It also installs
     * the seek listener and schedules progress updates while the service plays this playlist, and
     * otherwise resets the controls.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists
                    // yet, or the status is no_track; playTrack nulls the view to force this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // A position or duration of -1 shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // The first progress update is scheduled one second out; progressUpdater keeps
                    // it going.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // A new seek listener is installed on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic updates from progressUpdater and broadcasts are ignored. A
                        // user drag seeks only when the service plays this playlist, though the
                        // time label always follows it.
                        if (!fromUser || audioService == null) return;
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist playing, the controls show no_track with zero times, the
                // blinker stops and rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible, so a stop during an invisible phase
     * does not hide it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one toast, created once with empty text, so quick taps replace the message instead of
     * queuing several.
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
     * Attaches or updates the adapter, restores the saved scroll position, then handles any
     * pending autoplay once both a playlist and a service are present.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once; later calls only point it at the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76134));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it does not interrupt this playlist's playback; the index is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else if (playFirstPending) {
                boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist))
                    playTrack(0);
            } else
                return;
            playFirstPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored in the shared "com.obvavik.shelat.AudioActivity" file.
     * Scroll data uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins over the playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        // loadRepeatMode returns null only when the preferences object is null; with preferences
        // but no stored value it already yields OFF.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; enum valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode =
                preferences != null ?
                        Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                        : null;
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode =
                preferences != null ?
                        Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null;
        return mode;
    }

    /**
     * Scrolls to the index saved by saveScroll, or to 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, and with a playlist also its player state and current
     * index, in the activity's own preferences.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (index == -1) index = 0;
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
     * True only when the service's playlist matches the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Carries the service's current track and state over to a reloaded playlist and hands it to the service
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Without a service or new playlist there is nothing to hand over.
        if (audioService == null || newPlaylist == null) return;
        Playlist svc = audioService.getPlaylist();
        if (svc != null) {
            Playlist.prepare();
            // Index carrying runs only when the service's playlist is not equal to the old one; it
            // stops unless it matches the new playlist.
            if (!svc.isEqualTo(playlist)) {
                if (!svc.matches(newPlaylist)) return;
                int selIndex = svc.getCurrentIndex();
                // When the service's stored index is missing or no longer names its current item,
                // the current item is found in the new playlist by item first, then by uri. For
                // example, an item now at row 3 of the reloaded list gives selIndex 3.
                if (selIndex == -1 || !AudioItem.areSame(svc.getItem(selIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        selIndex = newPlaylist.indexOf(currentItem);
                        if (selIndex == -1)
                            selIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        selIndex = -1;
                }
                // An index not found (-1) leaves the new playlist's selection as it was.
                if (newPlaylist.isValidIndex(selIndex))
                    newPlaylist.setCurrentIndex(selIndex);
            }
            // The new playlist takes over the service's playback state.
            newPlaylist.playerState = audioService.getState();
        }
        // The new playlist always reaches the service once one is held.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * playlist with the stored modes and hand it to the service; NOT_LOADED starts an expansion;
     * an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, comparing the service's playlist with the
                // old one.
                boolean refreshService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes are reapplied because the loaded playlist carries its own.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    applyServicePlaylist(playlist);
                    // Refresh the list to make the playlist take effect
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    // The service gets the new playlist again if it was empty or on the old one.
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist resumes the blinking label.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file triggers a fresh expansion.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, without saving (the expansion saves) or refreshing
                // the controls; the spinner is hidden afterward.
                boolean refreshService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    applyServicePlaylist(playlist);
                    // Refresh the list to make the playlist take effect
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshItem();
            } else if ("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio76134.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; a missing extra is skipped,
                // while an unknown name throws from valueOf.
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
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

    /**
     * Receives the SetRingtoneService RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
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
     * Reflects AudioService broadcasts in the controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) return;
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    default:
                        break;
                    // Stopped resets the bar and buttons, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // An empty title rather than no_track marks a track that was stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button before audio starts and the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                }
                // Rows are redrawn after any state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar exists, between onStart and
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Text that arrives while the service is stopped is blanked unless the title shows
                // no_track; empty or missing text shows no_track.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                } else
                    message = getString(R.string.no_track);
                setTrackTitle(message);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
