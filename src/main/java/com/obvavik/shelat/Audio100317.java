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
 * back into it for row taps and row context menus. Any menu item id it handles is the row position
 * in the playlist.
 */
public class Audio100317 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour last received in onToolbarSwatchReady, and painted onto the music_controls
     * bar there.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether a Stopped state or an empty now-playing
     * text should blank the title, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Both are created in onCreate; the layout manager's first fully visible row is what
     * saveScrollPosition stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The play and pause buttons, seek bar and text views are looked up lazily by findViewById.
     * onStop and playTrack clear titleView and seekBar so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * two match, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none. It is consumed once both the playlist and the service exist, and it wins over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * A request to play track 0 once the playlist and service are ready; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * pendingTrackIndex and permissionRequestCode survive the permission dialogs, the system
     * settings screen and recreation; -1 in either means no request is pending. Request codes 1, 2
     * and 3 (ringtone, notification, alarm) map to sound types 1, 2 and 4.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * A single Toast is reused, so quick mode changes replace the shown text instead of queueing
     * one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls and for the shuffle and repeat indicators when they are off;
     * applyToolbarColor replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask playlistLoadTask;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart never binds twice and onStop still unbinds when the
     * connection has not completed yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches read by the context menu, the options menu and onContextItemSelected; all
     * start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio100317.CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the cache connection completes. Several context actions fall back to explicit
     * start-service intents while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Alternates on each blinker tick so that the current-time view flips between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Handler bound to the looper of the thread that builds the activity, which is the main
     * thread. Runnables posted here may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Resolved once in onCreate and used for the app name in share text that has nothing else to
     * say.
     */
    int appNameResId = -1;

    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item, and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * The refresh action item; its action view is swapped for a progress layout while the playlist
     * expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * trackInfoView holds the inflated content of the track-info dialog (id 2). The track* strings
     * are what onPrepareDialog shows in its sections, and all of them are saved in the instance
     * state.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. It is non-null only while a fetch for the progress
     * dialog (id 3) is in flight, and it is saved so that the fetch can start again after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page could not be read. It is written from the
     * download callback, hence volatile, and isNewHtml uses it to skip fetching that URL again.
     */
    volatile String lastBadHtml;

    private AudioService audioService;
    /**
     * Connection to the playback service; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder carries a reference to the service itself. audioService is tested for
            // null below before any call on it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar, times and title reflect the
            // service before the playlist reconciliation below.
            refreshPlaybackUi();
            // A service paused on this playlist makes the current-time view blink.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                Blinker blinker = titleBlinker;
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles playlists. A service with no playlist or an empty one receives ours. A
            // service whose playlist matches ours lends us its instance, so both sides share one
            // current index and state. A service busy with another playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The adapter must get the service's instance as well, or the rows would show
                    // state from the instance that was replaced.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits until both the playlist and the service exist. For example,
                // launching with AutoPlayTrack=3 plays index 3 here and resets the field to -1, so
                // it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; the audioService field keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound beside the audio service in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service is pointed at the cache file "audio_cache.dat", and this activity's own
            // file "Audio100317_cache.dat" is handed to requestMergeAndDelete.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio100317_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each run flips the current-time view's visibility, although the field names refer to the
     * title. After two runs the view is back in its starting state.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            final TextView view = Audio100317.this.currentTimeView;
            if (view != null) {
                if (Audio100317.this.titleBlinkOn) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                Audio100317.this.titleBlinkOn = !Audio100317.this.titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while
     * isPlaying() is true. The loop stops by itself once playback stops or the service is gone,
     * and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means no position. The bar is still handed -1, which ProgressBar clamps to 0,
                // and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // postDelayed runs on the seek bar's UI thread, so views may be updated inside
                    // run().
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that compares each track's cache record with the files on disk and with the
     * service's playback state. doInBackground returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio100317 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist is read once into a local, and both service references are checked
            // before the loop.
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // networkOnline comes from NetworkState.isWifi() and is required for keeping a
                // record marked downloaded. cacheAllowed comes from NetworkState.isOnline() and is
                // required for starting a queued download.
                final boolean networkOnline = NetworkState.isWifi();
                final boolean cacheAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem servicePlayingOrPaused;
                    // A different playlist in the service means none of these tracks is the
                    // current one. The empty item makes isSameTrack false for every track.
                    if (isCurrentPlaylist) {
                        servicePlayingOrPaused = activity.audioService.getCurrentItem();
                    } else {
                        servicePlayingOrPaused = AudioItem.empty();
                    }
                    // The loop checks isCancelled() on every pass, so onStop's cancel(true) ends
                    // it at the next track.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean isCurrentTrack = track.isSameTrack(servicePlayingOrPaused);
                            // Only tracks the cache service already knows are checked against
                            // disk; unknown URLs are skipped.
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem item = activity.audioCacheService.getItem(url);
                                // A pinned record is cleared to not downloaded when networkOnline
                                // is false or its file name is empty or missing on disk. When all
                                // checks pass, nothing is written.
                                if (item.pinned) {
                                    if (!networkOnline || activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOnline && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getPath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // A QUEUED record starts downloading only when cacheAllowed is
                                // true and the track is downloadable and not a live stream.
                                if (cacheAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // leaves the record and the changed flag as they are.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    if (networkOnline && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getPath(item.fileName)).exists()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkOnline && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getPath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The primitive is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast and unboxing expect the Boolean that doInBackground returns. A cancelled
            // task never redraws the list.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts, which onStart registers. Every broadcast is
     * ignored while the service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws when the state extra is missing or is not a PlaybackState
                // name.
                final String stateExtra = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    default: {
                        break;
                    }
                    // Stopped resets the bar and the time and shows the play button. The title is
                    // blanked unless it already shows no_track.
                    case Stopped: {
                        // onStop sets seekBar to null, so the view is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio100317.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing goes through refreshPlaybackUi, which sets the bar maximum and
                    // starts the one-second position loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking of the current-time
                    // view.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        final Blinker blinker = titleBlinker;
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    }
                }
                // Rows show per-track playback state, so every state change redraws the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio100317.this.seekBar == null) {
                    return;
                }
                // The same value moves the bar and fills the current-time text; a missing extra
                // counts as 0.
                final int intExtra = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                Audio100317.this.seekBar.setProgress(intExtra);
                setCurrentTimeText(TimeFormatter.format(intExtra));
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Text that arrives while the service is
                // stopped and the title shows something other than no_track is replaced by an
                // empty string, which blanks the title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one. It is true only when the service had no playlist or was
                // playing ours.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are captured before the swap and set on the new playlist, so the
                // user's shuffle and repeat settings survive a reload.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns its result through a static current playlist rather than
                // through the broadcast extras.
                final Playlist playlist = Audio100317_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    return;
                }
                Audio100317.this.playlist = playlist;
                Audio100317.this.playlist.repeatMode = repeatMode;
                Audio100317.this.playlist.shuffleMode = shuffleMode;
                // Passes the service's current track on to the new playlist and hands the playlist
                // to the service; see mergePlaylist.
                Audio100317.this.mergePlaylist(Audio100317.this.playlist);
                refreshPlaylistView();
                updateShuffleIcon(Audio100317.this.getShuffleMode());
                updateRepeatIcon(Audio100317.this.getRepeatMode());
                // Writes the loaded playlist back to "Audio100317_playlist.json" through the
                // manager.
                savePlaylist();
                if (updateService) {
                    audioService.setPlaylist(Audio100317.this.playlist);
                    audioService.startPosition = 0;
                }
                refreshPlaybackUi();
                // As on connection, a service paused on this playlist restarts the blinking after
                // a reload.
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    final Blinker blinker = titleBlinker;
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio100317_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio100317.this.playlist = expandedPlaylist;
                    Audio100317.this.playlist.repeatMode = repeatMode;
                    Audio100317.this.playlist.shuffleMode = shuffleMode;
                    Audio100317.this.mergePlaylist(Audio100317.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(Audio100317.this.getShuffleMode());
                    updateRepeatIcon(Audio100317.this.getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(Audio100317.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a status string that is not a constant name;
                // only ERROR_EXPANDING gets a response.
                final String statusExtra = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    switch (PlaylistStatus.valueOf(statusExtra)) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts. For example,
     * title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". Remote items get
     * a space and their URI appended, an item without a title uses the URI alone, and a null item
     * leaves the text empty. The result is always wrapped in the listening_to string.
     */
    private String formatListeningText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    s = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{s});
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the pending request and asks the user to open the system screen that grants write
     * access to settings. The result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // Anything other than positive ends the flow and clears the pending request.
                switch (which) {
                    default: {
                        Audio100317.this.permissionRequestCode = -1;
                        Audio100317.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio100317.this.permissionRequestCode = -1;
                        Audio100317.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI sends the settings screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        Audio100317.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio100317.this.permissionRequestCode = -1;
                Audio100317.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound, reached once settings may be written. With storage
     * permission already granted, it starts SetRingtoneService at once and clears the pending
     * request. Otherwise it asks for the permission, after an explanation dialog if the system
     * suggests one, and uses requestCode so that onRequestPermissionsResult can map the answer
     * back.
     */
    private void applySoundWithPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED asks for the storage
        // permission, first with an explanation if the system suggests one.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio100317.this.permissionRequestCode = -1;
                                Audio100317.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio100317.this.permissionRequestCode = -1;
                                Audio100317.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code is used because it can also be restored from the
                                // instance state.
                                ActivityCompat.requestPermissions(Audio100317.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio100317.this.permissionRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio100317.this.permissionRequestCode = -1;
                        Audio100317.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The explanation dialog is skipped and the system permission prompt comes up straight
            // away.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Menu request codes map to sound types: 1 gives 1 (ringtone), 2 gives 2
            // (notification), 3 gives 4 (alarm). Choosing alarm therefore calls
            // startSetRingtone(index, 4).
            switch (requestCode) {
                case 1: {
                    this.startSetRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(trackIndex, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts the
     * service, because the intent only carries the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.obvavik.shelat.Audio100317.PlaylistManager.action.SAVE", null, this, Audio100317_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio100317_playlist.json");
        Audio100317_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The manager reads "Audio100317_playlist.json" and gets the age limit. onCreate passes 0
     * while track info is being shown or restored, and one day otherwise.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.obvavik.shelat.Audio100317.PlaylistManager.action.LOAD", null, this, Audio100317_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio100317_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid and
     * yields an item, the item is not a live stream, and the device has telephony when a ringtone
     * is asked for. Each failure shows a long toast. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the sound type.
     */
    private void startSetRingtone(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns sound type 1, 2 or 4 into its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        int nameId = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * -1 means the active colour comes from the toolbar theme's primary text colour; when that
     * theme cannot be resolved, the current activeColor stays. The inactive colour is the theme's
     * secondary text colour, with activeColor passed as the fallback. Play, pause, previous, next
     * and both time texts get the active tint, while shuffle and repeat start inactive until their
     * update methods recolour them.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }
        final TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The base onCreate must run first, because the views looked up below only exist once it
        // returns.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio100317_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the music_controls layout. If inflation yields nothing, the stub is
            // hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is wired only if the layout contains it, so variants without some controls
        // still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the list, so a data change does not force a relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the state written by onSaveInstanceState, using the same keys, including the
        // odd "LastBad7Html". restoringTrackInfo is true when the info dialog was open or an info
        // fetch was in flight.
        if (bundle != null) {
            pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
            permissionRequestCode = bundle.getInt("PermissionRequestCode", -1);
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (restoringTrackInfo || this.trackInfoItem != null);
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the saved status text back into the title view at once, before any service
            // broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch; after recreation it is -1,
            // so rotating the screen does not restart playback.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, an expandable list is loaded from its saved JSON and a plain
        // list is built from the resource arrays at once. If the manager is busy, its broadcast
        // will deliver the playlist; a fresh start only recomputes the flags, and the spinner
        // shows while expanding.
        if (!Audio100317_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100317_track_types, R.array.Audio100317_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                } else {
                    // DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist is accepted only within
                    // that age limit.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id and builder settings as expandPlaylist, with the track arrays read
                // directly from resources.
                builder.id = "Audio100317/playlist_71";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio100317_track_files, R.array.Audio100317_track_titles, R.array.Audio100317_track_descriptions, R.array.Audio100317_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100317_track_types, R.array.Audio100317_track_files);
                // On recreation these flags were already restored from the bundle, so they are
                // recomputed only when there is no bundle.
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio100317_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take its colours from the toolbar theme;
        // onToolbarSwatchReady may apply colours again later.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Every field that onCreate restores is written here under the same keys.
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
        bundle.putInt("PermissionRequestCode", permissionRequestCode);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // trackInfoScrollY is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Builds a row's menu. The group id selects the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share), and the item id carries the row position for onContextItemSelected. A row
     * without an item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, the same rule startSetRingtone enforces.
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareContextEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the storage-permission step follows. Otherwise the pending request is
     * cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.applySoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // An empty title falls back to the track_has_no_title text.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, rule line, text) is shown with its value or
                // hidden entirely with GONE, so empty fields leave no gap. The same pattern
                // repeats for album, year, stream status and description.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout; scrolling earlier
                        // could be clamped by a view that has not been measured yet.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio100317.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
            }
        } else if (id == 3) {
            // A local copy is kept because the callbacks outlive this call and showTrackInfo
            // clears the field.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // A live stream whose URL last failed skips the network and shows only the
                    // item's own details.
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(final TrackInfo2 info) {
                                Audio100317.this.showTrackInfo(trackInfoItem, info);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Only these two codes record the URL, so a later request for that
                                // stream skips the fetch.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    Audio100317.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoCallback delegate = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            // With a null TrackInfo2, showTrackInfo fills the title and
                            // description only.
                            Audio100317.this.showTrackInfo(trackInfoItem, null);
                            // Posted after showTrackInfo's runnable, which blanks these fields.
                            if (trackInfo != null) {
                                Audio100317.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio100317.this.trackArtist = trackInfo.artist;
                                        Audio100317.this.trackAlbum = trackInfo.album;
                                        Audio100317.this.trackYear = trackInfo.year;
                                        // Removing the dialog before showing it again forces
                                        // onCreateDialog and onPrepareDialog to run again with the
                                        // new artist, album and year.
                                        Audio100317.this.removeDialog(2);
                                        Audio100317.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask trackInfoTask = new AssetInfoTask(delegate);
                        this.trackInfoTask = trackInfoTask;
                        try {
                            // Assets are opened relative to the playlist folder; for example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            String path = trackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException, for example when the asset is missing,
                            // and the catch block below takes over.
                            trackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // On failure the fetch state is cleared, and the posted runnable
                            // closes the progress dialog and shows the basic info for the track.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio100317.this.removeDialog(3);
                                        Audio100317.this.showTrackInfo(trackInfoItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(delegate);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // Without an item, for example after recreation with nothing in flight, the
                // progress dialog closes and a toast explains why.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio100317.this.removeDialog(3);
                            Toast.makeText(Audio100317.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * False for null and for the URL recorded in lastBadHtml.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Clears the in-flight state at once. It then, on the main thread, closes the progress dialog,
     * builds the title and status text, and opens the info dialog. Stream info puts the song title
     * after two line separators and lists online state, listeners, peak, maximum and bitrate, one
     * per line. Null info, or info identical by reference to TrackInfo2.empty(), gives the item
     * title alone and an empty status.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio100317.this.removeDialog(3);
                    String trackShoutcast;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio100317.this.trackTitle = audioItem.title + property + property + trackInfo.getSongTitle();
                        } else {
                            Audio100317.this.trackTitle = audioItem.title;
                        }
                        // status 0 selects the offline text; any other value selects online.
                        trackShoutcast = new StringBuilder()
                                .append(Audio100317.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(property)
                                .append(Audio100317.this.getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners}))
                                .append(property)
                                .append(Audio100317.this.getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners}))
                                .append(property)
                                .append(Audio100317.this.getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners}))
                                .append(property)
                                .append(Audio100317.this.getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate}))
                                .toString();
                    } else {
                        Audio100317.this.trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    Audio100317.this.trackShoutcast = trackShoutcast;
                    // Artist, album and year are blanked here. The asset and file callback fills
                    // them in afterwards in a separately posted runnable.
                    Audio100317.this.trackArtist = "";
                    Audio100317.this.trackAlbum = "";
                    Audio100317.this.trackYear = "";
                    Audio100317.this.trackDescription = audioItem.description;
                    Audio100317.this.trackInfoScrollY = 0;
                    // The flag makes onPrepareDialog fill the dialog and is saved so that the
                    // dialog can come back after recreation.
                    Audio100317.this.showingTrackInfo = true;
                    Audio100317.this.showDialog(2);
                    Audio100317.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Nothing happens if no task is running when the dialog is cancelled.
                        if (Audio100317.this.trackInfoTask != null) {
                            Audio100317.this.trackInfoTask.cancel(true);
                            Audio100317.this.trackInfoTask = null;
                            Audio100317.this.trackInfoItem = null;
                            Audio100317.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands our playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100317");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on our playlist, previous and next go to the service. Otherwise
            // only the local selection moves and the list is redrawn, with no playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast for the new
            // state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 marks an item without a row position, which the base class handles.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    case 6: {
                        // Info starts with the progress dialog (id 3), whose onPrepareDialog
                        // starts the fetch.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.trackInfoItem = item;
                                this.showDialog(3);
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    case 16: {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        if (this.audioService != null && this.playlist != null &&
                                this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null &&
                                this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            break;
                        }
                        break;
                    }
                    // Rewind on the current track seeks the service to 0 and resets the cached
                    // progress. On any other row only the cached progress is reset, and only if
                    // the cache service is bound.
                    case 18: {
                        boolean changed = false;
                        if (this.audioService != null && this.playlist != null) {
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
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row, like a tap on it.
                    case 15:
                    case 14: {
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100317");
                        break;
                    }
                    // Downloads the row's file without playing it, either directly through the
                    // bound cache service or through a DOWNLOAD intent with AUTOPLAY false. Live
                    // streams and items that cannot be downloaded are ignored.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    final Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.download(item.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService == null) {
                                    final Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteDownload(item.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Download and then play. A PendingIntent for AudioService PLAY carries the
                    // row index, playlist id, manager prefix, title and a nested PendingIntent
                    // that reloads the saved playlist JSON. The cache service receives it with
                    // AUTOPLAY true and can fire it once the download finishes.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // from matching earlier ones, since PendingIntents with equal
                                // intents and the same request code resolve to one existing entry.
                                final int requestCode = IdGenerator.next();
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio100317_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio100317_PlaylistManager.createLoadIntent(this, "Audio100317_playlist.json");
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (this.audioCacheService == null) {
                                        final Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    } else {
                                        this.audioCacheService.download(item.uri, false, true, service);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio100317");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Share sends the formatted listening text as plain text. A missing playlist or
                // item shows an error toast instead.
                if (this.shareContextEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.formatListeningText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameResId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 3: {
                // Sound settings go through the write-settings screen first when the app may not
                // yet write settings; otherwise straight to the storage-permission step. The same
                // applies to notification and ringtone below.
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.share: {
                String listening_text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String serviceTrackTitle = this.audioService.getNowPlayingText();
                    if (serviceTrackTitle != null && serviceTrackTitle.length() > 0 && !serviceTrackTitle.equals(this.getString(R.string.no_track))) {
                        listening_text = this.getString(R.string.listening_to, new Object[]{serviceTrackTitle});
                    }
                    final AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (listening_text.length() > 0) {
                            listening_text += " ";
                        }
                        listening_text += serviceItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listening_text = this.formatListeningText(this.playlist.getCurrentItem());
                }
                String fallback_text = listening_text;
                if (listening_text.length() == 0) {
                    fallback_text = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameResId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", fallback_text);
                this.startActivity(intent);
                return true;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it after expansion.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100317");
                return true;
            }
            // Both shuffle entries apply the mode without a toast and then continue to the base
            // handler.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedShuffleItem = subMenu.findItem(shuffleItemId);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100317");
    }

    private void playTrack(final int position) {
        // Sets the playlist's current index, then starts the service on that row if both the
        // adapter item and the service exist. Without the service only the index changes.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // If the connection has not completed, the play intent is also used to bind;
            // onServiceConnected then refreshes the controls instead of this method.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        // Shuffling our playlist happens before the service's playlist is compared with it by
        // hasSameOrder.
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
            // The service's playlist is shuffled on its own only when hasSameOrder does not match
            // it to the activity's, which was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // The mode is stored under "PLAYLIST_MODE", where loadShuffleMode reads it first; commit()
        // writes synchronously.
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE takes the active tint. SEQUENTIAL and any other mode reset the drawable and take the
     * inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK uses the
     * repeat-one drawable, and ALL_TRACKS ends up tinted activeColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        // The service and our playlist get the new mode, the icon changes, the mode is stored
        // under "REPEAT_MODE", and a toast shows when a message is given.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private SharedPreferences getAppPreferences() {
        // The preferences file has a fixed name instead of this class's name, so the stored modes
        // live outside the per-activity getPreferences file.
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            // Defaults to SEQUENTIAL; valueOf throws if the stored string is not a ShuffleMode
            // name.
            return Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist, the service and SEQUENTIAL are used only when
        // loadShuffleMode returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            return Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: stored value, then the playlist, the service, and OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private void saveScrollPosition() {
        // Stores the first fully visible row, with -1 (no such row) becoming 0, together with the
        // playlist's player state and current index, in this activity's private preferences.
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio100317));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // restoreScrollPosition runs before auto-play, so the list is back at its saved row first.
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Pending auto-play fires only when the service is stopped, or paused on a different
            // playlist. autoPlayTrack is cleared even when nothing played, so the request is never
            // retried later.
            if (this.autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Jumps to the row stored by saveScrollPosition, or to row 0 when none was stored.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void mergePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service with no playlist just
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already assigned the new playlist to this.playlist, so this branch
                // runs when the service's playlist differs from it but matches it. The index is
                // the service's own if it still points at the service's current item; otherwise
                // the current item is searched in the new list, first as an item and then by URI.
                // For example, if the service is on item B at index 2 and B is now at 4 in the new
                // list, index 4 is selected.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show the right
                // state at once.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service's playlist matches ours, whether or not anything is playing.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Brings all controls up to date from the service. On our playlist the bar is enabled and set
     * to the duration and position, the title is filled in, and the polling loop starts if
     * playing. Otherwise everything resets to idle: bar disabled, 0:00 times, no_track title, play
     * button and no blinking.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when no view is cached or the title
                    // is missing or no_track, so an error message shown earlier stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        // Each call while playing posts another progress poll.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only drags by the user seek, and only
                // while the service plays our playlist; the time text follows the thumb in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio100317.this.audioService != null) {
                            if (Audio100317.this.isPlayingCurrentPlaylist()) {
                                Audio100317.this.audioService.seekTo(progress);
                            }
                            Audio100317.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each view is looked up lazily and cached; a layout without the view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String statusText) {
        // The text is recorded even when the view is missing, so it can be saved and compared
        // later.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only when playing is true and the service is on our playlist; in all other
        // cases play shows.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTitleBlink() {
        // The blinker stops only when the current-time view has been looked up; the view is then
        // left visible.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio100317_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, final int foregroundColor) {
        // A background of -1 leaves the controls bar colour alone, but the foreground is still
        // passed on. -1 there makes applyToolbarColor read the theme instead.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return Audio100317.parentChecker.isReachable(this, "material");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing the scroll position on every pause lets restoreScrollPosition bring it back
        // later.
        this.saveScrollPosition();
        this.configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Both services are bound once per start, guarded by the two flags; the audio bind uses
        // the START action. The three receivers are registered with LocalBroadcastManager only if
        // not already present, and the controls are refreshed at the end.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100317.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio100317_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both connections are unbound together whenever either flag is set, because onStart binds
        // them together.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        titleBlinker.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // On return to an expandable list, the ad is refreshed and the manager's stored status
        // decides what happens: EXPANDED expands again, SAVED reloads the JSON with a one-day
        // limit, and any other status does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio100317_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's static slot with an empty playlist that carries the id, modes and
        // owner class, then passes the track resource array ids and the JSON file name.
        // SAVE_AFTER_EXPANDING makes the manager save by itself. The result arrives as
        // PLAYLIST_EXPANDED, which stops the spinner started here.
        final Intent intent = new Intent("com.obvavik.shelat.Audio100317.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio100317_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio100317/playlist_71";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio100317_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100317_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100317_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100317_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100317_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio100317_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void startRefreshProgress() {
        // Without the refresh item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        boolean needs_action_bar = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            needs_action_bar = false;
        }
        this.startProgressWhenReady = needs_action_bar;
    }

    private void stopRefreshProgress() {
        // Restores the normal refresh icon and clears any remembered spinner request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime grant exists for this, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
}
