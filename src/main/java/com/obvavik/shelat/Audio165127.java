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
 * Activity that listens to its own play, pause, previous, next, shuffle and repeat buttons
 * (View.OnClickListener) and to row taps and row context menus from PlaylistAdapter; the adapter
 * is built with this activity passed as both listeners.
 */
public class Audio165127 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent is
     * reachable for this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Background pass that brings each playlist item's cache entry in line with what is on disk
     * and with what the playback service is doing, then refreshes the list if anything changed.
     * doInBackground dereferences the activity field with no null check, so that field must be
     * assigned before execute; onStop cancels the task and the loops check isCancelled between
     * items.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read on the worker thread in doInBackground and on the UI thread in onPostExecute.
         */
        Audio165127 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache entry is written; it is the task's result and
            // onPostExecute only redraws the list when it is true.
            boolean changed = false;
            // Both the playlist and the cache service are needed; with either missing the pass
            // does nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once for the whole pass, so a connection change midway
                // is not seen until the next run.
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // With a different playlist in the service, currentItem is AudioItem.empty(),
                    // so no item in this list can count as the current track and none is given a
                    // playing or paused state.
                    boolean sameAsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop re-checks cancellation before each item so onStop's cancel stops it
                    // between items rather than after the whole list.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry only counts as cached when on Wi-Fi and its file
                                // exists; for example, pinned with onWifi false gives cached false
                                // and the entry is marked not downloaded even if the file is
                                // present.
                                if (cacheItem.pinned) {
                                    boolean cached = onWifi && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is either confirmed (on Wi-Fi
                                    // with the file present) or dropped back to NONE; either way
                                    // it counts as a change.
                                    boolean cached = onWifi && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched above, so the
                                // download and stop decisions below use the state as it was when
                                // the item was looked up.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is only started when online, downloadable and not
                                // a live stream; starting a download is not counted as a change.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    boolean canCache = item.isDownloadable();
                                    if (canCache && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameAsPlaying || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // current track of the service's playlist is set to STOPPED so
                                    // the row no longer shows it as active.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused; in any other service state continue leaves
                            // the entry as it is and does not set changed.
                            if (sameAsPlaying && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the download states are reconciled; the
                    // continue statements skip pinned items still on disk and entries in other
                    // states, so changed is set only when an entry was written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = onWifi && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = onWifi && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The AsyncTask result is the Boolean returned by doInBackground, unboxed here.
            boolean changed = (Boolean) result;
            // No redraw after cancellation or when nothing changed; the adapter is looked up again
            // because it may have been created since the task started.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts, which are
     * the only way a loaded or expanded playlist reaches this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or its playlist matches the one shown so far, so the service is moved onto the
                // newly loaded list only if it was following this activity.
                boolean sameAsPlaying = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                // The effective modes are read before the swap and written onto the loaded list,
                // so the user's current repeat and shuffle choice wins over whatever was stored
                // with the file.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager passes the list through a static field rather than the intent; a
                // null here means nothing usable was produced and the broadcast is ignored.
                Playlist loaded = Audio165127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state onto the new list
                    // before it is shown, so the highlighted row matches what is playing.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded list is written back at once; the EXPANDED branch below does not
                    // save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshControls();
                    refreshPlaybackControls();
                    reportProgressState();
                    // A paused track of this playlist makes the current-time label blink, as on a
                    // fresh Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                    refreshCacheStatus();
                }
            } else if ("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the list is rebuilt from the
                // resource arrays through the manager.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch except saving, then the refresh spinner is
                // stopped whether or not a playlist came back.
                boolean sameAsPlaying = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = Audio165127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshCacheStatus();
                }
                stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text, and only ERROR_EXPANDING has an
                // effect here.
                String text = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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
     * Applies playback broadcasts from AudioService to the controls; every broadcast is dropped
     * while the service is playing some other playlist, so another screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; a missing extra or any
                // other text makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the track's text and the pause button at once and resets the
                    // bar and label to zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is cleared unless it already reads no_track, so a no-track
                    // message is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshControls();
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label; Playing and
                    // Preparing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their playing and paused markers
                // follow the service; recyclerView is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which puts the bar at the
                    // start and the label at TimeFormatter's format of 0.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeLabel = TimeFormatter.format(position);
                    setCurrentTime(timeLabel);
                } else {
                    reportProgressState();
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                acceptsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track, matching the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast only triggers refreshCacheStatus.
            refreshCacheStatus();
        }
    }

    /**
     * Kinds of "set as" request; they double as permission request codes so
     * onRequestPermissionsResult can tell which kind was asked for, and setAsWithPermission maps
     * them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM before
     * startSetAsService.
     */
    static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the deprecated managed-dialog calls: the track info dialog and the progress dialog
     * shown while that info is fetched.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending "set
     * as" request when it sees this code.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Resource id of the app name for share texts, looked up once in onCreate while still -1.
     */
    int appNameResId = -1;
    /**
     * The "set as" kind and track waiting on a dialog or permission answer, with -1 for none; both
     * are kept in instance state so the request survives recreation, and every path that ends the
     * request resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text on screen instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyThemeColors replaces accentColor when given a color or
     * when the toolbar theme resolves, and sets iconColor on every call.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int swatchColor;
    /**
     * Taken from the binder on connection; it can be null if the binder's reference yields null,
     * so each use checks it, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound and bindPending together stop onStart from binding twice and tell onStop that
     * an unbind is owed, including for a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on each Blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown and handed to the service; onServiceConnected may replace it with the
     * service's own instance when the two match, after which both share one object.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private MetadataTask cacheMonitor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; it is compared
     * with no_track to decide whether to overwrite the title and saved in instance state.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog, saved and restored with the instance so onPrepareDialog
     * can fill the same dialog again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is parcelled into instance state, and its presence at
     * onCreate makes the playlist load use a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Address of the last live stream whose lookup came back empty; isDifferentFromBadHtml skips
     * querying it again, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable list; it selects loading through the
     * manager instead of building from resources, saving on onStop and reloading on onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist; whichever of
     * onServiceConnected or refreshTrackList sees both first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launch intent, taken only when there is no saved state so a rotation
     * does not restart playback; -1 means none, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner then, and it is kept in instance state.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be showing; it is saved so onCreate picks the
     * fast playlist load, and the dialog's OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Polls the service position once a second while playing; it only reposts itself while
     * isPlaying is true, so it stops on its own after pause or stop, and without a seek bar it
     * does nothing but call reportProgressState.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the label shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeLabel = TimeFormatter.format(position);
                        setCurrentTime(timeLabel);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    reportProgressState();
                }
            }
        }
    };

    /**
     * Blinker wrapping a toggle of the current-time label; it is started on pause and stopped by
     * stopTimeBlink, which also leaves the label visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then inverts it, so successive ticks
            // alternate visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Playback service connection: on connect it refreshes the controls, reconciles the playlist
     * with the service and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; a
            // binder of any other class would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();
            reportProgressState();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // If the service has no playlist or an empty one it takes this one; if the service's
            // list matches ours, this activity adopts the service's instance so index and state
            // are shared; a service busy with another playlist is left alone. setAutoResume gets
            // refreshCacheStatus's result, which is false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(refreshCacheStatus());
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(refreshCacheStatus());
                    refreshCacheStatus();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                refreshCacheStatus();
                // An explicit track from the launch intent wins over the generic auto-play; both
                // flags are cleared so auto-play fires once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after connecting because the effective modes can fall back to
            // the service's values when no playlist exists.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: points the service at the shared audio_cache.dat and passes this
     * activity's own Audio165127_cache.dat to requestMergeAndDelete before refreshing cache
     * status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio165127_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache monitor is dropped with the connection so nothing keeps reading from the
            // lost service.
            cacheMonitor = null;
            refreshCacheStatus();
        }
    };

    // Constant checks; the result is only used by setStartPlaying.
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean reportProgressState() {
        return false;
    }

    private static boolean acceptsNowPlayingText() {
        return true;
    }

    /**
     * Has no side effect and returns false, so setAutoResume(refreshCacheStatus()) in
     * onServiceConnected passes false.
     */
    private static boolean refreshCacheStatus() {
        return false;
    }

    /**
     * One listener serves both OK and Cancel, so it must tell them apart by the which argument
     * (BUTTON_POSITIVE or not); dismissing with back or outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Last step of "set as": checks storage, track index, live stream and phone capability,
     * telling the user by toast when one fails, then starts SetRingtoneService with the item, the
     * playlist folder and a RingtoneManager type; the outcome comes back as RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void startSetAsService(int trackIndex, int ringtoneType) {
        // The service needs mounted external storage, so without it the request ends here with a
        // toast naming the kind of sound.
        if (! isExternalStorageMounted()) {
            String setLabel = getSetAsLabel(ringtoneType);
            String toastText = getString(R.string.unable_to_set_no_external_storage, setLabel);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // A live stream has no fixed file to copy, so it is refused for every kind of
                // sound.
                if (item.type.isLiveStream()) {
                    String setLabel = getSetAsLabel(ringtoneType);
                    String toastText = getString(R.string.unable_to_set_live_stream, setLabel);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without a phone radio cannot take a ringtone; notification and alarm
                // sounds are still allowed on them.
                if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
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
     * Takes one of the PERMISSION_REQUEST codes, not a RingtoneManager type. Without storage
     * permission it asks for it, first through a rationale dialog when Android says one is due,
     * using the code as the request code so onRequestPermissionsResult knows the kind; with
     * permission already granted it maps the code to a RingtoneManager type, starts the service
     * and clears the pending pair.
     */
    private void setAsWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as the request code because this runs
                                // later, when the dialog button is pressed.
                                ActivityCompat.requestPermissions(Audio165127.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            int type;
            switch (ringtoneType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetAsService(trackIndex, type);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetAsService(trackIndex, type);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    startSetAsService(trackIndex, type);
                    break;
                // An unknown code starts nothing, but the pending pair below is still cleared.
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Supplies the class names listed in R.array.activity_000_classes to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio165127_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Used on API 23 and above when the app may not write system settings: stores the pending
     * request and, on OK, opens the system write-settings screen for this package;
     * onActivityResult then continues with setAsWithPermission, while cancel or back drops the
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Wires the controls, restores saved state, reads the launch intent and then either starts
     * loading the playlist through the manager or builds it from resources, before setting up
     * volume keys, the content ad and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Audio165127_activity_title);
        // The controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated layout
        // keep its own root id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is only wired when the layout has it, so layouts without some controls still
        // work.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is taken as always present; later methods call
        // recyclerView.getAdapter() without a null check. Fixed size is declared because rows
        // never change the view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restores the pending "set as" request, track info dialog state and lookup item, status
        // text, spinner and refresh flags; the status text is shown at once so the title is not
        // blank until the service connects.
        if (savedInstanceState != null) {
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // With saved state the auto-play request is discarded, so rotating the screen does not
            // start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle: an expandable list is loaded from its saved file, a plain one
        // is built at once from the resource arrays. If the manager is already loading or
        // expanding, its result arrives later through the receiver registered in onStart.
        if (! Audio165127_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165127_track_types,
                R.array.Audio165127_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean fastLoad = showingTrackInfo || gettingTrackInfo;
                // The max age is 0 when a track info dialog is open or being fetched and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
                long maxAge = fastLoad ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // The fixed id "Audio165127/playlist_106" is what matches this list against the
                // service's list; the effective modes are applied before building.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio165127/playlist_106";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio165127_track_files, R.array.Audio165127_track_titles,
                    R.array.Audio165127_track_descriptions, R.array.Audio165127_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags are
            // kept, and the spinner is restarted if the manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio165127_track_types, R.array.Audio165127_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio165127_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layoutAd);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Fills a managed dialog each time it is shown. The info dialog shows title, artist, album,
     * year, stream details and description, hiding each section whose text is empty; preparing the
     * progress dialog is what starts the lookup, with a different task for live streams, bundled
     * assets and other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // trackInfoView only exists after onCreateDialog built the info dialog, and
                // nothing is filled unless the dialog is meant to be showing.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // An empty or missing title shows the track_has_no_title text rather than a blank
                // line.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    String titlePart = (title != null && title.length() > 0) ?
                        title : getString(R.string.track_has_no_title);
                    textView.setText(titlePart);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description is laid out;
                            // scrolling earlier would be clamped against the old content height
                            // and the saved offset lost.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // The lookup works on a final copy of pendingItem so the callbacks below keep the
                // item even after the field is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose address equals lastBadHtml is not queried again; its
                        // dialog opens at once with only the item's own details.
                        boolean recheck = isDifferentFromBadHtml(item.uri);
                        if (recheck) {
                            pendingItem = item;
                            Downloader.DownloadListener infoListener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    // An empty result is recognised by identity with
                                    // TrackInfo2.empty(); the address is then remembered as bad.
                                    if (info == null || info == TrackInfo2.empty()) {
                                        // Remember the failing address so it is not queried again.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackInfo2.empty());
                                    } else {
                                        showTrackInfo(item, info);
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(infoListener);
                            pendingTask = task;
                            String[] urls = {item.uri};
                            task.execute(urls);
                            break;
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                            break;
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                pendingTask = null;
                                pendingItem = null;
                                // The callback may run off the main thread, so dialog work is
                                // posted to the handler. applyTrackInfo with an empty TrackInfo2
                                // first sets the item's title and description and clears the rest,
                                // then any metadata replaces title, album, artist and year; for
                                // example metadata titled "Intro" replaces the item's title.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            applyTrackInfo(item, TrackInfo2.empty());
                                            if (metadata != null) {
                                                trackInfoTitle = metadata.title;
                                                trackInfoAlbum = metadata.album;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoYear = metadata.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are read from the APK through a file descriptor, while
                        // other URIs go to StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            pendingTask = task;
                            try {
                                String assetsPath = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetsPath = playlistFolder + "/" + assetsPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetsPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            applyTrackInfo(item, TrackInfo2.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(metadataListener);
                            pendingTask = task;
                            String[] urls = { item.uri };
                            task.execute(urls);
                            break;
                        }
                    }
                } else {
                    // No item to look up, so the progress dialog is removed with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                Toast.makeText(Audio165127.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // With no item, the runnable posted above removes the progress dialog and
                    // shows a toast.
                    return;
                }
        }
    }

    /**
     * Saves everything onCreate restores; the dialog's scroll offset is read from the live view,
     * and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        // Only a running lookup is parcelled, so onCreate's pendingItem stays null otherwise.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Coming back after onStop refreshes ads and, for an expandable list, fetches again by the
     * manager's status: EXPANDED expands once more and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio165127_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds each service once, guarded by the bound and pending flags, and registers each receiver
     * only while its field is null; onStop undoes each step and nulls the fields so the next
     * onStart repeats them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            String action = "com.obvavik.shelat.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound; cacheBindPending marks that
        // onStop owes an unbind.
        if (!cacheServiceBound) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists TRACK_CHANGED as well as the four actions AudioServiceReceiver acts on.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio165127.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are drawn at once in their no-service state and again by onServiceConnected
        // when the binding completes.
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, releases bindings and receivers, and forgets the title view and seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio165127_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is unbound too; otherwise its connection could arrive after the
        // activity stopped.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forgetting the cached views makes setTrackTitle and refreshPlaybackControls look them up
        // again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The list's scroll position and playback index are written on every pause, not only when
        // the activity finishes.
        saveListPosition();
        retainingInstance = false;

    }

    /**
     * Stops the blinker and cancels any track info lookup so no callback tries to show a dialog on
     * a destroyed activity.
     */
    @Override
    public void onDestroy() {
        timeBlinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to
     * Audio165127_playlist.json when done. The manager is first seeded with a list carrying only
     * the id, source, modes and owner; the result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio165127.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio165127_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio165127/playlist_106";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio165127_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165127_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165127_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165127_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165127_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio165127_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Carries the service's position onto a newly loaded list, then always hands the list to the
     * service. Both callers assign the field before calling, so this.playlist and the parameter
     * are the same list here; a service list that is neither equal to it nor matching it is left
     * untouched and the method returns before setPlaylist.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            if (!audioServicePlaylist.isEqualTo(this.playlist)) {
                if (!audioServicePlaylist.matches(playlist)) {
                    return;
                }
                // The service's own index is trusted only if the item there is the one the service
                // is playing; otherwise the playing item is looked up in the new list by item,
                // then by uri, and -1 means it was not found.
                int currentIndex = audioServicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                    !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = playlist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index that is not valid for the new list, such as -1, leaves the new list's
                // own index in place.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            // The player state is copied whenever the service has a playlist, so rows can show
            // paused or playing even when the indices already agreed.
            AudioService.PlaybackState state = audioService.getState();
            playlist.playerState = state;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Turns a RingtoneManager type into the label used in toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getSetAsLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Runtime write-settings permission only exists from API 23, so earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Reports a phone radio unless the TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * requestCode is the "set as" kind passed to requestPermissions; an empty grantResults, as
     * after an interrupted request, counts as a denial. The pending pair is cleared after every
     * result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * scroll position and consumes any pending auto-play once the service is bound.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio165127);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean sameAsPlaying;
            // Auto-play only starts when the service is stopped, or paused on another playlist, so
            // it never cuts off something already playing; for example a service playing this list
            // leaves autoPlayTrack 3 unplayed, though the request is still cleared.
            if (autoPlayTrack >= 0) {
                sameAsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                sameAsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; getSavedRepeatMode falls back to OFF when the key is
     * missing, so the playlist, service and OFF fallbacks are only reached when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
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

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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
     * A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException; getSavedShuffleMode behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ?
            Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ?
            Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    /**
     * Scrolls to the first item recorded by saveListPosition, or to the top when nothing is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        int savedFirstVisibleItem = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(savedFirstVisibleItem);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and the playlist's
     * player state and current index; commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (preferences != null ? preferences.edit() : null);
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when this activity's playlist matches the one in the service; the receivers,
     * controls and play/pause buttons all gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load Audio165127_playlist.json, passing the max age; PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED comes back, and NOT_LOADED makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String filename = "Audio165127_playlist.json";
        Intent intent = new Intent("com.obvavik.shelat.Audio165127.PlaylistManager.action.LOAD", null, this,
            Audio165127_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Re-finds the seek bar and draws the controls. While the service plays this playlist the bar
     * is enabled, its max set to the duration, the position and times shown, the updater started
     * when playing, and a listener installed; otherwise every control is reset to zero and the
     * title to no_track.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only overwritten when none is shown yet or it reads no_track,
                    // so an error message or a newer now-playing text is not replaced by a stale
                    // one.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows as 0:00.
                    String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeLabel = TimeFormatter.format(progress);
                            setCurrentTime(timeLabel);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, all playback controls are reset and
                // the rows redrawn so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setter before starting the save,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio165127.PlaylistManager.action.SAVE", null, this,
            Audio165127_PlaylistManager.class);
        String filename = "Audio165127_playlist.json";
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        Audio165127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Taps on negative positions are ignored; any other tap plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio165127");
    }

    /**
     * Moves the playlist to index, then gets the item from the adapter; with no item nothing is
     * sent. Otherwise the service is given the list with auto-resume off and a play intent
     * carrying TRACK_INDEX; if the service is not bound yet the same intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is re-found on the next setTrackTitle, so the new track's title is
            // drawn into the current layout.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state use the latest text.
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

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds a track's context menu, encoding the action in the group id and the track index in
     * the item id: 6 info, RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION for those sounds, 3
     * alarm, 4 share. Info is only offered for an existing item, and the ringtone entry only on
     * devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (! playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RingtoneManager.TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(RingtoneManager.TYPE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the track index taken from the item id; an item id of -1
     * goes straight to super. Groups 11 to 19 handle cache and playback actions for the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Info only stores the item and shows the progress dialog; onPrepareDialog then starts
            // the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        return true;
                    }
                }
                return true;
            // Write-settings access is checked first and storage permission after it, so one
            // request can pass through two permission prompts in turn.
            case RingtoneManager.TYPE_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                return true;
            case RingtoneManager.TYPE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text names the track with its details and address; an
                            // empty result falls back to the app name.
                            String text = describeNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads the track and plays it when done. The play intent and the playlist-load
            // intent are wrapped in PendingIntents with fresh IdGenerator request codes, so each
            // request gets its own PendingIntent instead of updating an earlier one; without a
            // bound cache service the same request is sent as a DOWNLOAD intent with AUTOPLAY
            // true.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || ! audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                int id = IdGenerator.next();
                Playlist savedPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                if (savedPlaylist != null) {
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", savedPlaylist.id);
                }
                String prefix = Audio165127_PlaylistManager.getActionPrefix();
                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                if (title != null && ! title.isEmpty()) {
                    playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                }
                Intent loadPlaylistIntent = Audio165127_PlaylistManager.createLoadIntent(this,
                    "Audio165127_playlist.json");
                PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                PendingIntent playPending = PendingIntent.getService(this, id, playIntent, 0);
                // If no PendingIntent can be made, nothing is downloaded and the user sees a
                // toast.
                if (playPending == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, playPending);
                } else {
                    Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPending);
                    startService(intent);
                }
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio165127");
                return true;
            }
            // Download only; unbound, the request goes to the cache service as a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || ! audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(index);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio165127");
                return true;
            }
            // Pause and stop only act when the track is the current one of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Rewind: the current track of this playlist seeks to 0 and has its stored progress
            // reset; any other track only has its stored progress reset, which needs the cache
            // service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the downloaded copy, through the bound service or by a DELETE intent when
            // not bound.
            case 19: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the "listening to" text: the title plus any of album, artist and year in brackets,
     * then the address when the item has a URL. For example title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)"; an item without a title uses its uri alone.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item == null) return getString(R.string.listening_to, description);
        description = item.title;
        if (description == null || description.length() == 0) {
            description = item.uri;
            if (description != null && description.length() > 0) {
                description = item.uri;
            }
            description = description != null ? description : "";
        } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean displayedAlbum = album != null && album.length() > 0;
            boolean displayedArtist = artist != null && artist.length() > 0;
            boolean displayedYear = year != null && year.length() > 0;
            if (displayedAlbum || displayedArtist || displayedYear) {
                description += " (";
                if (displayedAlbum) {
                    description += album;
                    if (displayedArtist) {
                        description += ", " + artist;
                    }
                    if (displayedYear) {
                        description += ", " + year;
                    }
                } else if (displayedArtist) {
                    description += artist;
                    if (displayedYear) {
                        description += ", " + year;
                    }
                } else if (displayedYear) {
                    description += year;
                }
                description += ")";
            }
            if (item.hasUrl()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Handles the control buttons. Play starts the service at the playlist's current index;
     * previous and next go to the service only when it plays this playlist, otherwise they just
     * move this list's cursor and redraw the rows; shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                // With no playlist the play intent asks for track 0.
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio165127");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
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
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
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
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
            }
        }
    }

    /**
     * Empty messages are skipped; otherwise the one shared Toast gets the new text, replacing the
     * one already showing.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the shuffle mode on this list and on the service's list, shuffling each when switching
     * to SHUFFLE, then updates the icon, stores the mode under PLAYLIST_MODE and shows the toast
     * if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is only shuffled when its order differs from ours. When both hold
            // the same instance, shuffling again would reorder it twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        SharedPreferences.Editor editor = (preferences != null ? preferences.edit() : null);
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints the button with the accent color and keeps its current drawable;
     * SEQUENTIAL resets the drawable and uses the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode is sent to the service directly and also set on this list, then the icon is
     * updated and the mode stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        SharedPreferences.Editor editor = (preferences != null ? preferences.edit() : null);
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share one drawable and differ only by tint (accent against icon color);
     * ONE_TRACK uses the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise, and a playing
     * flag counts as false while the service is on another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; otherwise the controls bar takes the
     * swatch color, and the given status bar color becomes the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary text color; any other value is
     * used as the accent as given. The icon color is derived by ThemeUtils from the toolbar theme
     * and the accent, or stays equal to the accent when the theme does not resolve; the play,
     * pause, previous and next buttons, title and time labels take the accent, while shuffle and
     * repeat take the icon color.
     */
    private void applyThemeColors(int statusBarColor) {
        int themeResID;
        if (statusBarColor == -1) {
            themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                statusBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResID));
                accentColor = statusBarColor;
            }
        } else {
            accentColor = statusBarColor;
        }
        iconColor = accentColor;
        themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResID), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Returns true for a non-null address other than the last one whose lookup failed; a null
     * address returns false, so no lookup is started for it.
     */
    private boolean isDifferentFromBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Re-finds the seek bar if it was forgotten in onStop, then puts bar and label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The label is made visible again because the blinker may have stopped it in its invisible
     * phase; nothing happens until the label has been found once.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the lookup fields at once, then on the handler's thread swaps the progress dialog for
     * the info dialog filled from the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields from the item and a stream result; album, artist and year are
     * always cleared and the description always comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String tempTitle = "";
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String endOfLine = System.getProperty("line.separator");
            tempTitle = trackInfo.getSongTitle();
            // A song title is placed under the item title after a blank line; "Radio" and "Tune"
            // give "Radio", two line separators, then "Tune".
            if (tempTitle.length() > 0) {
                tempTitle = item.title + endOfLine + endOfLine + tempTitle;
            } else {
                tempTitle = item.title;
            }
            trackInfoTitle = tempTitle;
            // Any non-zero status counts as online; the stream section then lists status, current
            // and unique listeners, peak, maximum and bitrate, one per line.
            String status = trackInfo.status != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + endOfLine +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + endOfLine +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + endOfLine +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + endOfLine +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            // Without stream info the stream section is the empty string, so onPrepareDialog hides
            // it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = tempTitle;
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, so per-show content is
     * filled in onPrepareDialog. The info dialog keeps its inflated view in trackInfoView; OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                AlertDialog dialogAlert = builder.create();
                dialog = dialogAlert;
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds and prepares it fresh and starts a new lookup; with no
                // task running, cancel does nothing further.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Without the refresh menu item yet, only startProgressPending is set and onCreateOptionsMenu
     * starts the spinner when the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        startProgressPending = pending;
    }

    /**
     * Clearing startProgressPending also stops a spinner that was requested before the menu
     * existed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressPending = false;
    }

    /**
     * True only when the cache service is bound and the named file exists at the path it reports;
     * a null or empty name is never cached.
     */
    private boolean isCachedOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Share is pinned to the action bar with its icon when shareInActionBar is set and removed
     * otherwise; refresh is kept only while needRefreshAction is set, and a spinner requested
     * earlier is started once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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
     * Handles the menu actions; the repeat items do nothing without a playlist, refresh saves the
     * list position before expanding, and items left unhandled go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String message = null;
                setRepeatMode(repeatMode, message);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(repeatMode, message);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(repeatMode, message);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            String message = null;
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null;
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio165127");
            handled = true;
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text plus the current item's address
            // when something is loaded; otherwise from this list's current item, and as a last
            // resort from the app name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    ! title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = describeNowPlaying(audioItem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the repeat and shuffle submenu entries that match the effective modes each time the
     * menu opens, so they follow changes made with the buttons; an effective repeat mode of OFF
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int RM_ID = R.id.repeat_mode;
        MenuItem repeatModeMenuItem = menu.findItem(RM_ID);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        final int SM_ID = R.id.shuffle_mode;
        MenuItem shuffleModeMenuItem = menu.findItem(SM_ID);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the write-settings screen: if access was granted and a request is pending, it
     * moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setAsWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }

                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the content ad into the same layout onCreate used once the base activity signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layoutAd);
    }

}
