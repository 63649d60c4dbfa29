/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with transport controls and a seek
 * bar for play, pause, previous, next, shuffle and repeat. Playback goes through a bound
 * AudioService and downloads go through a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop. The playlist is either built at once from four resource arrays or loaded and
 * expanded by Audio95151_PlaylistManager. That manager runs as a started service and answers with
 * local broadcasts, which PlaylistManagerReceiver takes up, while AudioServiceReceiver mirrors
 * playback state into the controls. Shuffle and repeat modes are kept in SharedPreferences and
 * copied onto both the activity's playlist and the service's playlist. A per-track context menu
 * sets ringtones, notification sounds and alarm sounds, shares a track, shows track info and
 * drives cache actions; the permission round trips it needs carry their state in
 * pendingRequestCode and pendingTrackIndex.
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
 * Serves as the click listener for every transport button and as both PlaylistAdapter callbacks.
 * The adapter sends row taps to onItemClick and row long-presses to onCreateItemContextMenu,
 * always with the row's position in the playlist.
 */
public class Audio95151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition use it to keep the list's scroll position across
     * pauses and rebuilds.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are non-null only between their registration in onStart and their
     * unregistration in onStop. The null checks in onStart keep a second onStart from registering
     * a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task and sets the field back to null.
     */
    private CacheTask cacheTask;
    /**
     * Holds the URL of the last live stream whose info page failed with NO_STATUS_PAGE or
     * BAD_HTML. hasNewBadHtml compares against it so the same failing station is not fetched
     * again. It is volatile because the download callback writes it, and it is saved in instance
     * state under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The activity's own playlist. onServiceConnected replaces it with the service's instance when
     * the two match, so the rows and the service share current-index and state.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager rather than being built
     * in place. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * none. Whichever of refreshList or onServiceConnected runs first with both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type (1 to 3) and track index held while a storage-permission or write-settings round
     * trip is in flight. Both are -1 when nothing is pending and are saved in instance state so
     * they survive the trip through system screens.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Looked up lazily by updatePlayPauseButtons, which keeps exactly one of the two buttons
     * visible.
     */
    private ImageButton playButton;         // May actually be Button or ImageView
    private ImageButton pauseButton;        // May actually be Button or ImageView
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask loadTask;

    /**
     * Taken from the binder's weak-style serviceRef in onServiceConnected, so it can be null even
     * after a connection. Every use checks for null, and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true before bindService is called and serviceBound turns true on
     * connection. onStart tests both so it binds only once, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection arrives. Cache actions in the context menu fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A value of -1 means not yet resolved. onCreate fills it with AppUtils.getAppNameResId, and
     * the share fallback text uses the app name it points to.
     */
    int appNameResId = -1;        // Set from the app in onCreate
    /**
     * Tint for the enabled controls and text. applyTheme overwrites it from the toolbar theme in
     * onCreate and from the toolbar swatch later.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyTheme derives it from
     * activeColor through the theme's secondary text color.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * showToast creates this once and reuses it, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * These flags gate the matching context-menu entries and their handlers, and showShareAction
     * decides whether the share item stays in the options menu. Nothing shown here sets them to
     * false.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Set only by onCreateOptionsMenu. When null, showRefreshAction cannot attach the spinner yet
     * and records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was wanted before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the UI thread. Track-info callbacks from
     * background tasks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Re-fetched by updateSeekBar on every call and nulled in onStop. Handlers that use it check
     * for null, and the Stopped branch looks it up again.
     */
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle, even when no title view was found. It is saved in
     * instance state and compared against R.string.no_track to decide whether a real title is
     * shown.
     */
    private String statusText;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Screen rotation taken from the default display in onCreate, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each (re)connection. The order matters: the controls are refreshed first, then
        // the playlists are reconciled, then a pending autoplay starts, and the mode icons are
        // redrawn last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The referent it holds may already be gone, which
            // is why the blocks below check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons in line with whatever the service is
            // already doing before anything else changes.
            updateSeekBar();

            if (audioService != null) {
                // If the service is paused on this same playlist, the elapsed-time label starts
                // blinking right away, just as a Paused broadcast would make it.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // Decides which of the two playlists wins. If the service holds a matching non-empty
            // playlist, the activity adopts that instance so rows show the live current track. If
            // the service holds nothing, it takes the activity's playlist. If it holds a different
            // non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A start position of 0 and autoResume off keep the service from resuming
                        // mid-track on its own after this hand-over.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it receives this playlist, ready for a play
                    // request.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over the generic pending flag.
                // Either one fires at most once because both are cleared right after the play
                // call.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            // Redraws the indicators now that getShuffleMode and getRepeatMode can fall back to
            // the service when no playlist or preferences exist.
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // later null checks do not detect a crashed service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the bound cache service at the shared cache file and then asks it to merge in and
        // remove this activity's own cache file, in that order, on every connection.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio95151_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping loadTask on disconnect keeps it from being reused against a cache service
            // that is gone.
            loadTask = null;
        }
    };

    /**
     * Track-info dialog state. Each of these is saved and restored in instance state so
     * onPrepareDialog can refill the dialog after recreation. trackInfoScrollY keeps the
     * description scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched while DIALOG_PROGRESS is up. It is null once
     * showTrackInfo runs or the fetch is cancelled, and a non-null value restored from state marks
     * a fetch to redo.
     */
    AudioItem pendingItem;
    /**
     * The fetch started in onPrepareDialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Each run flips currentTimeView between visible and invisible using blinkVisible. The task
     * starts when playback on this playlist is paused, and resetBlink stops it and forces the
     * label visible again.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the elapsed-time label from the service's position. It reschedules
     * itself every 1000 ms only while the service is playing, so the chain ends at the first run
     * after playback stops and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    // getPosition returns -1 when no position is known. In that case the label
                    // reads "0:00" instead of a formatted time.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // It posts on the seek bar itself, so a seek bar dropped in onStop no
                        // longer drives updates once it is detached.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks, in the background, each cached track's record against the cache file on disk and
     * against what the service is playing, then reports whether any record changed. activity must
     * be assigned before execute, because doInBackground dereferences it without a check. A true
     * result makes onPostExecute redraw the rows.
     */
    final class CacheTask extends AsyncTask {
        Audio95151 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Work is done only when both the playlist and the bound cache service exist.
            // Otherwise the result stays false and the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cacheOn follows NetworkState.isWifi and decides whether pinned or downloaded
                // entries may stay. cacheOnCellular follows NetworkState.isOnline and decides
                // whether queued downloads are restarted.
                boolean cacheOn = NetworkState.isWifi();
                boolean cacheOnCellular = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // Check in case user started playing on a different playlist
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When another playlist is playing, every track is compared against
                    // AudioItem.empty(), so no row here is treated as the current one.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The cancel check lets onStop end a long pass between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Only tracks that already have a cache record are reconciled. Tracks
                            // with no record can still be marked below if they are the one
                            // playing.
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

                                // A pinned record is unpinned when caching is off or its file is
                                // gone. A DOWNLOADED but unpinned record is pinned when the file
                                // exists with caching on, and otherwise reset to NONE. For
                                // example, a DOWNLOADED record whose file was deleted becomes NONE
                                // and flags a redraw.
                                if (cacheItem.pinned) {
                                    // Item is pinned
                                    if (!cacheOn || !activity.cacheFileExists(cacheItem.fileName)) {
                                        // Cache file is missing; prevent keeping item pinned
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item might be cached
                                    if (cacheOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Cache file exists; pin it
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        // Cache file does not exist or caching is off; reset the cache state
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state used here is read from the cacheItem fetched above,
                                // not re-read after the setDownloaded or setState calls just made.
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheOnCellular && state == CacheItem.CacheState.QUEUED) {
                                    // Queued; if item is remote and not a live stream, start/restart download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Restarts queued downloads only for remote tracks that
                                        // are not live streams, since a live stream has no finite
                                        // file to fetch.
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Item may be being played
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        // Item isn't playing; stop playing
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                        // A record still marked PLAYING or STREAMING for a track
                                        // that is not the one playing is put back to STOPPED.
                                        changed = true;
                                    }
                                }
                            }

                            // Check currently playing item in case caching was turned on or off
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // The current track's record is rewritten from the service state
                                // on every pass, so it catches caching having been switched on or
                                // off. Playing maps to STREAMING or PLAYING, paused maps to
                                // PAUSED, and any other state leaves the record alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the pin and download checks run, because
                    // nothing can be known to be playing.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.pinned) {
                                    // Item is pinned
                                    if (!cacheOn || !activity.cacheFileExists(cacheItem.fileName)) {
                                        // Cache file is missing; prevent keeping item pinned
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item might be cached
                                    if (cacheOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Cache file exists; pin it
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        // Cache file does not exist or caching is off; reset the cache state
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the adapter, even if it finished its loop.
            if (!isCancelled()) {
                if ((Boolean)result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Accepts any broadcast and does nothing with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes results from the playlist manager service. Loaded and expanded playlists are read from
     * the manager's static current playlist, not from the intent, and are reconciled with the
     * audio service before the list is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Note first so we know if we need to update the service
                boolean updateService = audioService != null &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The service check above and these two modes are read before the playlist field
                // is replaced. They describe the playlist being swapped out, and the modes are
                // then copied onto the loaded playlist so the user's shuffle and repeat choice
                // survives a reload.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode  = getShuffleMode();

                Playlist loadedPlaylist = Audio95151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                } else {
                    // If the manager has no current playlist, nothing on screen changes, including
                    // the refresh spinner.
                    return;
                }

                // The order is sync with the service's current track, then rebind rows, then
                // redraw icons, then write the playlist back to file through the manager.
                syncPlaylist(playlist);

                refreshList();

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                savePlaylist();

                // The service is given the new playlist only if it had none or was on the same
                // playlist before the swap. A service playing some other playlist is left alone.
                if (updateService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                updateSeekBar();

                // Restores the paused blink that refreshing the seek bar may have cleared.
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load from file falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Note first so we know if we need to update the service
                boolean updateService = audioService != null &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Same steps as the loaded case, except nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode  = getShuffleMode();

                Playlist loadedPlaylist = Audio95151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager has no playlist, so a finished
                // expansion never leaves it running.
                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or Enum.valueOf throws
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect here, which is to
                // stop the refresh spinner.
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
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
     * Both ringtone actions are received and ignored, so no success or error message is shown from
     * here.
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
     * Mirrors audio service broadcasts into the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so another playlist's activity never repaints
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name. Enum.valueOf throws on
                // a null or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows, the blink stops, and both the bar
                    // and the elapsed time go back to zero before the new track's title is shown.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // After a stop, a real track title is blanked, but the "no track" text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Pausing starts the blink, and the Preparing, Playing and Stopped states
                        // each stop it through resetBlink.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Playing:
                        // updateSeekBar reads the new duration and restarts the once-a-second
                        // progress updater.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track state reflects the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit the seek bar's max takes from
                    // getDuration.
                    int positionInMillis = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionInMillis);
                    setCurrentTimeText(TimeFormatter.format(positionInMillis));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" string. A non-empty text that arrives while
                // stopped is blanked, unless "no track" is already showing, to match the Stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title, and a null message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean enabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * the sound request saved before leaving is replayed; otherwise it is dropped. Other request
     * codes go straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SHOW_APP_SETTINGS_REQUEST_CODE:
                // setSoundForType clears both pending fields once it starts the service. The else
                // branch clears them when permission was still refused.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundForType(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        // The analytics lines after this only log a "Play" event. The two getter calls before it
        // discard their results.
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio95151");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist on every Play press, then asked to play the
                // current index. With no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95151");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is on this playlist, the service moves tracks itself. Otherwise only
            // the local cursor moves and rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist this advance came from the user rather than from a
                    // track ending.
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
            // Toggle shuffle
            Playlist.ShuffleMode shuffle = getShuffleMode();
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat
            Playlist.RepeatMode repeat = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeat) {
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

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // Positions outside the playlist get no menu at all.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row resolves to an item, and the item's title
            // becomes the menu header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone radio, as reported by hasTelephony.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // SET_SOUND_TYPE_RINGTONE
                    // Writing a system sound needs WRITE_SETTINGS. Without it,
                    // requestWriteSettingsPermission records the request and sends the user to the
                    // system screen, and onActivityResult later replays it.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundForType(SET_SOUND_TYPE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_SOUND_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2: // SET_SOUND_TYPE_NOTIFICATION
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundForType(SET_SOUND_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_SOUND_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case 3: // SET_SOUND_TYPE_ALARM
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundForType(SET_SOUND_TYPE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_SOUND_TYPE_ALARM, trackIndex);
                        }
                    }
                    break;

                case 4: // Share using the system chooser
                    // Shares "listening to" text for the chosen track through ACTION_SEND. If
                    // buildListeningText gives an empty string, the app name is used instead. A
                    // missing playlist or item shows an error toast and sends nothing.
                    if (canShare) {
                        String messageText = "";
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                messageText = buildListeningText(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                case 6: // Track info
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                    break;

                case 11: // Download and play
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // The play and load PendingIntents each take a fresh IdGenerator
                                // request code. Separate codes keep the system from merging them
                                // into one PendingIntent.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio95151_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                }
                                // A second PendingIntent carries the playlist-manager LOAD request
                                // for this playlist file, so whoever starts playback can have the
                                // playlist loaded.
                                Intent loadIntent = Audio95151_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // PendingIntent.getService with flags 0 normally returns an
                                // intent. The null branch only shows an error toast.
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadServiceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadServiceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                        downloadServiceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        downloadServiceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadServiceIntent);
                                    }

                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio95151");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12: // Download
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        Intent downloadServiceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadServiceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                        downloadServiceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                        startService(downloadServiceIntent);
                                    } else {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    {
                        if (playlist != null) {
                            if (audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 19: // Delete from cache
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent downloadServiceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    downloadServiceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                    startService(downloadServiceIntent);
                                } else {
                                    audioCacheService.deleteDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Both groups 14 and 15 play the chosen track and log a "Play" event.
                case 14:
                case 15: // Play
                    playTrack(trackIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio95151");
                    break;

                case 16: // Pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // service's playlist and that playlist matches this one. Any other row is
                    // ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18: // Rewind to the start
                    // If the chosen row is the playing track, the player seeks to 0 and its saved
                    // progress resets. For any other row only the saved cache progress resets,
                    // which needs the cache service. Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            // Just reset the cached position
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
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
            // Any group handled above, including one whose checks skipped all work, consumes the
            // selection.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Otherwise, it is null.
     * <p>Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and the playlist. State saved by onSaveInstanceState is read back, and
        // autoplay is taken from the intent only on a fresh start. The playlist is then either
        // built from resources now or requested from the playlist manager, whose answer arrives
        // later through PlaylistManagerReceiver.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95151_activity_title);

        // The stub inflates the music controls layout. An inflated id of View.NO_ID keeps the id
        // the layout gives its own root instead of overriding it.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View view = musicControlsViewStub.inflate();
            if (view == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later. The
        // other buttons only need their click listener.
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used below and elsewhere without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Track-info restoration counts as active when the dialog was showing or a fetch was in
        // progress. It changes the playlist max age passed further down.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                // The saved title is shown at once, before any service connection repaints it.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only when there is no saved state, so recreating the activity, for
            // example on rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, this activity decides the source itself. An expandable playlist
        // is loaded from file with a max age of one day, or 0 while track info is being restored,
        // and a fixed playlist is built straight from the four resource arrays.
        if (!Audio95151_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95151_track_types, R.array.Audio95151_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // playlists.
                needRefreshAction = true;

                // Refresh list, but don't reload from base unless cache is older than 1 day
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // We have the whole list of tracks; doesn't need to be expanded
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is also given to the shell playlist built in expandPlaylist.
                builder.id = "Audio95151/playlist_3";
                builder = builder.fromResources(this, R.array.Audio95151_track_files, R.array.Audio95151_track_titles, R.array.Audio95151_track_descriptions, R.array.Audio95151_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. On a fresh start the expandable flag is worked out again, and an expansion
            // in progress gets the spinner, which waits in startProgressWhenReady if the menu does
            // not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio95151_track_types, R.array.Audio95151_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio95151_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the current rotation in displayRotation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyTheme derive the control colors from the toolbar theme, since no
        // toolbar swatch has arrived yet.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                // Indeterminate progress shown while track info is fetched. Cancelling it cancels
                // the task, forgets the pending item, and removes the dialog so the next request
                // builds a fresh one.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the three-argument overload from the base activity, passing the inflater and
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blink and any track-info fetch so their callbacks do not run against a
        // destroyed activity. The service reference is dropped as well.
        blinkTask.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent        intent;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode  repeat;
        boolean       handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry always just shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the expanded list is rebound.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio95151");

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String messageText = "";
                // Share text comes from the service when it has a track: "listening to" its
                // now-playing text, unless empty or "no track", followed by the current item's uri
                // when it has one. For example, now-playing "Song" with uri U gives "listening to
                // Song" then a space and U. Without a service track, the playlist's current item
                // is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        messageText = buildListeningText(audioItem);
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list's scroll position, player state and current index are written each time the
        // activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * True only for a non-null URL that differs from the last one that failed. For example, after
     * station S fails, hasNewBadHtml(S) is false, so the next info request for S shows the dialog
     * without fetching.
     */
    private boolean hasNewBadHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText;
                        // An empty or null title shows the "track has no title" string instead of
                        // a blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        } else {
                            titleText = trackInfoTitle;
                        }

                        textView.setText(titleText);
                    }

                    // Show or hide Artist section as necessary
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section (artist, album, year, shoutcast, description) shows its
                    // heading, divider and text only when its field is non-empty, and hides all
                    // three otherwise.
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide Album section as necessary
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide Year section as necessary
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide Shoutcast information
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide Description section as necessary
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, after the description
                            // text has been laid out, so the scroll view has its full height when
                            // scrollTo runs.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                if (pendingItem != null) {
                    // Live streams fetch station info with StreamInfoTask2, unless this URL
                    // already failed, in which case the dialog opens with empty info. Other tracks
                    // read their tags from a bundled asset or from the stream.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes mark the URL as bad. Other errors
                                    // leave it eligible for another fetch.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            TrackInfoTask task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            task.execute(urls);

                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            // The dialog opens at once with the title and description. When tags
                            // arrive, the artist, album and year are set on the UI thread and the
                            // dialog is removed and shown again, which makes onCreateDialog and
                            // onPrepareDialog rebuild it with the new fields.
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, TrackInfo2.empty());
                                if (trackInfo != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            removeDialog(DIALOG_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened relative to the playlist folder when there is one. For
                        // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String itemUrl = pendingItem.uri;
                                Playlist playlist = this.playlist;

                                String path;
                                String parentDir = playlist != null ? playlist.folder : null;
                                if (parentDir != null && !"".equals(parentDir)) {
                                    path = parentDir + "/" + itemUrl;
                                } else {
                                    path = itemUrl;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch clears the fetch state and, on the UI
                                // thread, closes the progress dialog and shows an error.
                                AssetFileDescriptor assetInfo = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] {assetInfo});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audio95151.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote, non-live tracks read their tags through StreamInfoTask using
                            // the item's uri.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            String[] urls = new String[1];
                            urls[0] = pendingItem.uri;
                            task.execute(urls);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog is closed and an error toast
                    // shown, both from a post on the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio95151.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();  // remember to check for null
            if (shuffleSubmenu != null) {
                MenuItem shuffleGroupItem;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleGroupItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleGroupItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleGroupItem != null) {
                    shuffleGroupItem.setChecked(true);    // select appropriate sub-mode
                }
            }
        }

        // Repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();  // remember to check for null
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int groupItemResId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        groupItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatGroupItem = repeatSubmenu.findItem(groupItemResId);
                if (repeatGroupItem != null) {
                    repeatGroupItem.setChecked(true);    // select appropriate sub-mode
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_SOUND_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called after onStop() when the current activity is being re-displayed to the user (the user
     * has navigated back to it). It will be followed by onStart() and then onResume().
     * <p>Derived classes must call through to the super class's implementation of this method.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here. If the manager reports EXPANDED, the
        // expansion runs again. If it reports SAVED, the playlist is reloaded from file, as long
        // as the saved copy is under a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result = Audio95151_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                // Reload playlist from cache
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before delegating.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state
     * can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated
     * by this method will be passed to both).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The dialog's scroll offset is captured only
        // while track info is showing and its view exists, and the item under fetch is stored only
        // when one is pending.
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services once, registers the three local receivers, and refreshes the
        // controls. Each onStart must be paired with onStop, which reverses all of it.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound || serviceBinding) {
            // Service already bound or in the process of binding; nothing more to do here
        } else {
            // Bind audio service
            serviceBinding = true;
            Intent service = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receiver for audio service
        if (audioServiceReceiver == null) {
            // Every filter adds CATEGORY_DEFAULT, so the broadcasts these receivers get must carry
            // that category to be delivered.
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Broadcast receiver for set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Broadcast receiver for playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio95151.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls straight away from whatever service reference is still held,
        // before the new connection arrives.
        updateSeekBar();
    }

    /**
     * Called when you are no longer visible to the user. You will next receive either
     * onRestart(), onDestroy(), or nothing, depending on later user activity.
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // stops background work, unbinds both services and unregisters the receivers. Cached views
        // are dropped so later lookups find the current layout.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio95151_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBound || serviceBinding) {
            // Both connections are unbound whenever either flag is set, matching the bind in
            // onStart that binds them together.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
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

        // The title view and seek bar are looked up again on next use, and playTrack also clears
        // titleView for the same reason.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int bodyText) {
        // If we have a palette or a default value, use it
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(bodyText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffle and repeat modes are stored in this named preference file, which is separate from
     * the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode first. Because loadShuffleMode supplies a default, the playlist,
     * service and SEQUENTIAL fallbacks are reached only when getSharedPreferences returns null.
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

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and as the last fallback.
     */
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under KEY_LOCATION_MODE, whose value is "PLAYLIST_MODE".
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            String name = prefs.getString(KEY_LOCATION_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        } else {
            mode = null;
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then restores the scroll position. After that it handles a pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95151);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay fires only if the service is stopped, or paused on a different playlist, so it
        // never interrupts this playlist. For example, a service paused on this same playlist
        // drops the request, but one stopped on any playlist plays it. Without a service the
        // request is kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Only start playback when the player is stopped, or paused on another playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                // Only start playback when the player is stopped, or paused on another playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's private preference file, not the shared mode file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // MODE_PRIVATE
        if (prefs != null) {
            int listIndex = prefs.getInt(PLAYLIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. commit writes synchronously, so the value is on disk before
            // onPause returns.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // MODE_PRIVATE
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The service counts as playing this list when its playlist matches this one, even if it
        // is paused or stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so this only asks
        // Settings.System.canWrite on M and later.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // True unless the device reports no phone radio
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * False without a bound cache service or with an empty file name. Otherwise the name is
     * resolved through the service's getPath and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * The loaded playlist is taken up in PlaylistManagerReceiver, which reads it back from
     * Audio95151_PlaylistManager.getCurrentPlaylist().
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis) {
        // The max age travels as a long extra. Callers here pass DateUtils.DAY_IN_MILLIS or 0.
        Intent service = new Intent("com.obvavik.shelat.Audio95151.PlaylistManager.action.LOAD", null, this, Audio95151_PlaylistManager.class);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(service);
    }

    /**
     * If the menu item exists the spinner shows at once. Otherwise the request is stored and
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any stored request, so a spinner asked for before the menu existed does not
     * appear later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Publishes an empty playlist shell with this playlist's id, modes and owner class as the
        // manager's current playlist, then starts the manager with the four resource array ids.
        // The manager is told to save after expanding, and the result arrives as
        // PLAYLIST_EXPANDED.
        Intent service = new Intent("com.obvavik.shelat.Audio95151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95151_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio95151/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio95151_PlaylistManager.setCurrentPlaylist(newPlaylist);

        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95151_track_files);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95151_track_titles);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95151_track_descriptions);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95151_track_types);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshAction();
    }

    /**
     * Before the new playlist goes into the service, this keeps the service's current track. If
     * the service's playlist differs from the activity's but matches the new one, its current
     * index is carried over; failing that, the new list is searched for the playing item by
     * identity and then by uri. For example, an item playing at index 3 that sits at index 5 in
     * the new list makes 5 the current index.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left untouched, and the method
                    // returns before the setPlaylist below.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Update the track # and the current position
                    int servicePlaylistCurrentItemIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistCurrentItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentItemIndex), audioService.getCurrentItem())) {
                        // Either there wasn't a current item, or it differs from what the service is playing.
                        // Find the item the service is playing in the new playlist.
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            servicePlaylistCurrentItemIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (servicePlaylistCurrentItemIndex == -1) {
                                servicePlaylistCurrentItemIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            servicePlaylistCurrentItemIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistCurrentItemIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistCurrentItemIndex);
                    }
                }
                // The new playlist takes on the service's playback state so rows draw the right
                // play or pause marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot before the
     * SAVE service starts. The manager therefore saves whatever is in that slot when it runs.
     */
    private void savePlaylist() {
        // Saving to a file, so we need a manager service for that
        Intent service = new Intent("com.obvavik.shelat.Audio95151.PlaylistManager.action.SAVE", null, this, Audio95151_PlaylistManager.class);
        service.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio95151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * SEQUENTIAL and any unknown mode reset the drawable and use the inactive tint. SHUFFLE only
     * switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both playlists. Switching to SHUFFLE reorders the activity's playlist, and
     * the service's copy is reshuffled only when hasSameOrder says its order differs from the
     * activity's. The mode is then saved to preferences, and a toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_LOCATION_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each repeat mode gets its own icon and tint. OFF uses the inactive tint, while ONE_TRACK and
     * ALL_TRACKS use the active tint, with ONE_TRACK also showing the single-track drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the new repeat mode first, then the local playlist. The icon and preference
     * follow, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resets the controls to idle when the service is not on this playlist. Otherwise it copies
     * the duration, position, total time and, if no real title is showing, the now-playing text
     * from the service, and restarts the progress updater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle path also sets the title to "no track" and redraws rows, so rows do not
            // show a playing marker for a playlist the service has left.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The seek bar's max is the track duration in milliseconds, so seek-bar
                    // progress and getPosition share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or the title reads "no track", so a title set from a broadcast is
                    // not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Only drags by the user seek, and only while this playlist is the one playing.
                // For other playlists the label follows the drag but playback does not move.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Moves the playlist cursor first so the adapter's row and the service's index agree. Playback
     * starts only when the adapter returns an item and the service is bound. The PLAY intent also
     * binds the service if it is not yet bound, and otherwise the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent service = new Intent(audioService.getPlayAction(), null, Audio95151.this, audioService.getClass());
            service.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(service);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTimeText, so the blink
     * cannot be stopped before then.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the "no track"
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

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
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
     * requested with the sound type as the request code, after a rationale dialog when Android
     * asks for one, and onRequestPermissionsResult finishes the job. With it, the matching
     * RingtoneManager type is started at once and the pending fields are cleared.
     */
    private void setSoundForType(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK sends the permission request using the stored sound type, while Cancel, Back
                // or a tap outside clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio95151.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            return;
        }

        // We already have permission to write storage, so just start the service
        switch (soundType) {
            // The sound types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM, and any other value starts nothing.
            case SET_SOUND_TYPE_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_SOUND_TYPE_NOTIFICATION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_SOUND_TYPE_ALARM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to grant write-settings for this package through the
     * system screen. The result comes back to onActivityResult with
     * SHOW_APP_SETTINGS_REQUEST_CODE, and declining clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, SHOW_APP_SETTINGS_REQUEST_CODE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback only counts when it is this playlist's. For example, a Playing state from
        // another playlist still shows Play here, and exactly one of the two buttons is visible
        // after each call.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, whether the track is a live
     * stream, and, for ringtones only, a phone radio. Each failed check shows its own toast; when
     * all pass, SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getSoundTypeLabel(type);
                        Toast.makeText(Audio95151.this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio95151.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(Audio95151.this, SetRingtoneService.class);
                        service.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(Audio95151.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio95151.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getSoundTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Colors the transport controls, times and title with activeColor and the shuffle and repeat
     * indicators with inactiveColor. A bodyText of -1 takes the primary text color of the toolbar
     * theme. If that theme attribute resolves to 0, activeColor keeps its previous value and
     * inactiveColor equals it.
     */
    private void applyTheme(int bodyText) {
        // Set the foreground color; -1 means derive it from the toolbar theme
        if (bodyText == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyText = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = bodyText;
            }
        } else {
            activeColor = bodyText;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Passing activeColor lets ThemeUtils base the secondary color on the chosen
            // foreground.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, then a space and
     * the uri when the item has one. For example, title T with album A and year Y but no artist
     * gives "T (A, Y)". Without a title, only the uri is used, and the result is always wrapped in
     * the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String trackNameText = audioItem.title;
            if (trackNameText != null && trackNameText.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasNoAlbum = trackAlbum == null || trackAlbum.length() == 0;
                boolean hasNoArtist = trackArtist == null || trackArtist.length() == 0;
                boolean hasNoYear = trackYear == null || trackYear.length() == 0;
                trackInfo = trackNameText;
                if (!hasNoAlbum || !hasNoArtist || !hasNoYear) {
                    trackInfo = trackNameText + " (";
                    if (!hasNoAlbum) {
                        trackInfo += trackAlbum;
                        if (!hasNoArtist) {
                            trackInfo = trackInfo + ", " + trackArtist;
                        }

                        if (!hasNoYear) {
                            trackInfo = trackInfo + ", " + trackYear;
                        }
                    } else if (!hasNoArtist) {
                        // With no album, the artist opens the parentheses with no leading comma,
                        // as in "T (B, Y)".
                        trackInfo = trackInfo + trackArtist;

                        if (!hasNoYear) {
                            trackInfo = trackInfo + ", " + trackYear;
                        }
                    } else if (!hasNoYear) {
                        trackInfo = trackInfo + trackYear;
                    }
                    trackInfo += ")";
                }

                if (audioItem.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else {
                String filenameText = audioItem.uri;
                if (filenameText != null && filenameText.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Empty or null text is ignored. Otherwise the single reused toast is updated and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The task and pending item are cleared at once, so cancel handlers no longer see a running
     * fetch. The dialog work is then posted to the UI thread, because callers may be on a
     * background thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Station details are built only for real info; TrackInfo2.empty() is
                    // recognized by identity. The song title goes under the track title after a
                    // blank line, and the status, listener, peak, max and bitrate lines are joined
                    // with the platform line separator.
                    if (info != null && info != TrackInfo2.empty()) {
                        String br = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + br + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + br + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank here, so those dialog sections stay hidden
                    // until onTrackInfo sets a tagged track's.
                    trackInfoArtist = "";
                    // The description comes from the playlist item, and the scroll offset resets
                    // so a new dialog starts at the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // view during this show.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles OK and Cancel, telling them apart by the button value. Back or a
     * tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids passed to showDialog and removeDialog for the managed dialogs that onCreateDialog
     * builds.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static final String SHARED_PREF_FILENAME = "com.obvavik.shelat.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_LOCATION_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity-private preferences that saveListPosition writes. Only the list index
     * is read back, by restoreListPosition.
     */
    private static final String PLAYLIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * The file the playlist manager loads from, saves to and expands into.
     */
    private static final String PLAYLIST_FILENAME = "Audio95151_playlist.json";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SHOW_APP_SETTINGS_REQUEST_CODE = 50;

    /**
     * These values serve as context-menu group ids, as permission request codes and as
     * pendingRequestCode, so all three uses must stay in step.
     */
    private static final int SET_SOUND_TYPE_RINGTONE = 1;
    private static final int SET_SOUND_TYPE_NOTIFICATION = 2;
    private static final int SET_SOUND_TYPE_ALARM = 3;
}
