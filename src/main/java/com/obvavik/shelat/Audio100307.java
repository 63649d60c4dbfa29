/*
 * Runs an audio player screen: a playlist in a RecyclerView, transport buttons and a seek bar,
 * backed by a bound AudioService for playback and a bound AudioCacheService for downloads. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio100307_PlaylistManager, which runs as a service and answers by local broadcast;
 * PlaylistManagerReceiver then swaps the new playlist into the field, the adapter and the playback
 * service. The playlist and audioService fields are shared state, and most actions first call
 * isPlayingThisPlaylist to choose between commanding the service and only moving the local cursor.
 * Service bindings and the three receivers are set up in onStart and torn down in onStop, so
 * broadcasts and callbacks arrive only between those two calls. Shuffle and repeat modes are kept
 * in a named preferences file and win over the playlist's own fields whenever they are read back.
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
 * Acts as the click listener for the control bar and as both the item-click and context-menu
 * listener of the PlaylistAdapter that refreshList creates with this instance for each of those
 * roles.
 */
public class Audio100307 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    /**
     * Runs off the main thread and brings each playlist item's cache record in line with whether
     * its file exists, the network type and what the playback service is doing. It returns a boxed
     * Boolean saying whether any record was rewritten, and onPostExecute redraws the list only in
     * that case. The activity field must be assigned before execute, because doInBackground
     * dereferences it with no null check.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read from the background thread on every step of the loops, so it has to point at a live
         * activity for the whole run.
         */
        Audio100307 activity;

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // One index shared by whichever of the two loops below runs; it is advanced at the end
            // of each pass, including passes where the item is null.
            int i = 0;
            // Set after most cache record writes; starting a queued download does not set it, so
            // that case on its own does not cause a redraw.
            boolean changed = false;
            if (!(activity.playlist == null || activity.audioCacheService == null)) {
                // Network state is read once per run, so every item in this pass is judged against
                // the same Wi-Fi and online values, even if connectivity changes mid-loop.
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();
                // With the playback service bound, playing, streaming and paused markers are also
                // reconciled and queued downloads are started; without it, the branch below only
                // checks pinned and downloaded records.
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service holds a different playlist, a placeholder item stands in
                    // for the current track. The checks further down also test isSamePlaylist
                    // directly, so no row of this list is marked as playing in that case.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // Checked on each item, so a cancel(true) from onStop ends the pass between
                    // items instead of running through the whole list.
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record keeps its downloaded flag only while on Wi-Fi
                                // and with the cached file present. Example: on mobile data with
                                // the file on disk, the flag is cleared to false and changed
                                // becomes true.
                                if (cacheItem.pinned) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record is confirmed again (Wi-Fi and
                                    // file present) or dropped back to NONE. changed is set in
                                    // both outcomes, so any such record causes a redraw on every
                                    // run.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Uses the state read from cacheItem at the top of this item; whether
                                // the calls above change cacheItem is not relied on.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A QUEUED record starts its download only when online and only
                                // for downloadable, non-live items; live streams stay queued.
                                if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the service's current one on this playlist is reset to
                                    // STOPPED, so stale play markers do not stay on other rows.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no write while stopped. This
                            // block runs whether or not hasItem found a record for the URI.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the playback service, only the pinned and downloaded checks run; no
                    // queued download is started and no playing state is touched.
                    int size = activity.playlist.size();
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The single return point, so the result is a boxed boolean in every case, including
            // when the playlist or cache service is missing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns only a boxed boolean, so the cast and the unboxing below
            // receive a non-null value.
            Boolean changed = (Boolean) result;
            // Results from a cancelled run are dropped, so a task cancelled in onStop never
            // touches the adapter.
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    // recyclerView is checked here because the task can finish after views were
                    // torn down.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED replace the screen's
     * playlist with the manager's static current playlist, NOT_LOADED starts an expansion from
     * resources, ERROR can clear the refresh spinner, and SAVED causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateServiceOnLoad;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides whether the playback service should also receive the new playlist; it
                // must be worked out before the playlist field is replaced further down.
                updateServiceOnLoad = false;
                // True when the service is bound and either has no playlist or has one matching
                // the old playlist field. Example: service null gives false; service with a null
                // playlist gives true; service playing another playlist gives false.
                if (!(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))) {
                    updateServiceOnLoad = true;
                }
                // Modes are read before the swap. getRepeatMode and getShuffleMode prefer the
                // stored preferences, so the user's saved choice is applied to the freshly loaded
                // playlist.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through a static accessor on the manager, not
                // through the broadcast intent; if it is null, nothing on screen changes.
                currentPlaylist = Audio100307_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over into the new
                    // playlist. The explicit setPlaylist below runs only for the
                    // updateServiceOnLoad case.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is published back as the manager's current
                    // playlist and a SAVE is requested, so the file on disk matches what is shown.
                    savePlaylist();
                    if (updateServiceOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // When the service is paused on this playlist, the time label stops blinking
                    // and stays steady.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the manager is asked to build one from
                // the resource arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service decision as for LOAD, worked out against the playlist field before
                // it is replaced.
                boolean updateServiceOnExpand = false;
                if (!(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))) {
                    updateServiceOnExpand = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio100307_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServiceOnExpand) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh spinner started by
                // expandPlaylist is always cleared on EXPANDED.
                hideRefreshItem();
            } else if (!"com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The condition above reduces to the ERROR action, since a SAVED action fails the
                // first test. The status extra must name a PlaylistStatus constant, because
                // valueOf throws on any other non-null name. Only ERROR_EXPANDING clears the
                // spinner.
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Registered in onStart for RINGTONE_SET and ERROR from the ringtone service; both branches of
     * onReceive are empty, so these broadcasts change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else {
                if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {

                }
            }
        }
    }

    /**
     * Updates the control bar from playback service broadcasts. Every broadcast is ignored unless
     * the service's playlist matches this screen's, so playback of another playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                    intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of an AudioService.PlaybackState; if it is
                    // missing or unknown, valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing resets progress to zero, shows the pause button and starts the
                        // time label blinking until playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it may have to be looked up again if
                            // a stop broadcast arrives before updateSeekBar runs.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            // On stop, a real track title is blanked, but the "no track" text is
                            // left in place.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // recyclerView is set in onCreate and assumed non-null here; every state
                    // change redraws the rows so the playing marker moves.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position is in the same units as the seek bar maximum, which updateSeekBar
                    // sets from the service duration.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes "no track". When the service is stopped and
                    // the current title is not "no track", the new text is blanked instead of
                    // shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED is received but needs no handling here; ERROR shows the
                    // service's message in the title slot.
                    if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }

    }

    private static boolean enabledByDefault;
    /**
     * One checker shared by all instances, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static {
        enabledByDefault = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Set by cacheConnection once the cache service binds and null before that; several context
     * actions fall back to starting the cache service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync pass never runs across a stop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Volatile because it is written from a stream info callback and read on the main thread.
     * isNewHtml compares against it, so a URL that had no status page or bad HTML is not fetched
     * again; it is saved under the "LastBad7Html" key.
     */
    volatile String lastUrl;
    /**
     * Item whose info lookup is in progress. Non-null means a lookup is running; it is saved in
     * the bundle and, on restore, forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Fields shown by track info dialog 2; all of them are saved and restored so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 until onCreate resolves it; used as the fallback share text when no track description is
     * available.
     */
    int appNameResId;
    /**
     * True when the resource tracks need the manager to expand them; in that case the playlist is
     * loaded, saved and reloaded through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call plays the first track, then clears
     * the flag.
     */
    private boolean playFirstPending;
    /**
     * Keeps the refresh action in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was wanted before the menu existed; onCreateOptionsMenu
     * applies it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * True while track info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; every use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    private int lastRotation;
    private AudioServiceReceiver audioServiceReceiver;
    private MetadataTask metadataLoader;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and playlist position held
     * across the settings and permission round trips; -1 means none. Both are saved in the bundle.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Starting tint values; applyThemeColors replaces both in onCreate.
     */
    private int primaryColor;
    private int accentColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the "no track" string to decide whether to overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * serviceBound turns true only in the connection callback; serviceBindRequested is set before
     * bindService so onStart does not bind twice while the callback is pending. onStop clears
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Toggled by the blinker on each tick to alternate the time label's visibility.
     */
    private boolean titleBlinkVisible;
    private Blinker blinker;
    private Runnable progressUpdater;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the track info callbacks use it to reach the UI.
     */
    private final Handler handler;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on first creation; -1 means
     * none. It is consumed once, either by the service connection or by refreshList.
     */
    private int autoPlayTrack;
    private int toolbarColor;

    public Audio100307() {
        this.lastRotation = -1;
        this.appNameResId = -1;
        this.progressWhenReady = false;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        // Runs on each bind. It takes the service reference, syncs the seek bar and shared
        // playlist, then starts any pending autoplay.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // The service is taken from the binder's serviceRef; the checks below allow for it
                // being null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
                // Three cases: a service with no tracks gets this playlist; a service holding a
                // matching playlist passes its own instance to the screen and adapter, so the
                // current index and order on screen match playback; a service on another playlist
                // is left alone.
                if (!(playlist == null || audioService == null)) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio100307.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (Audio100307.this.playlist.matches(playlist)) {
                        Audio100307.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A requested autoplay track takes precedence over play-first; each flag is
                    // cleared once used, so a rebind does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
                // Indicators are refreshed on every connection, even without a playlist, because
                // the modes come from preferences.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // switchToCache runs before the per-activity cache file is merged in, and the order
                // is kept.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchToCache("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Audio100307_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // The metadata loader reference is dropped together with the cache binding.
                metadataLoader = null;
            }
        };
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.titleBlinkVisible = false;
        // Each tick flips timeCurrentView between View.VISIBLE (0) and View.INVISIBLE (4). It
        // starts with invisible, since titleBlinkVisible begins false, so the label flashes while
        // the blinker runs.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    if (titleBlinkVisible) {
                        view = timeCurrentView;
                        visibility = 0;
                    } else {
                        view = timeCurrentView;
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Polls the service position once per second. It reposts itself only while the service
        // reports playing, so the polling stops on pause or stop. A position of -1 resets the
        // label to 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        this.handler = new Handler();
        this.autoPlayTrack = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the current playlist to the service and restarts from its
                    // current index, or 0 without a playlist; player type 0 is sent the same way
                    // as in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Event name and title are computed, and a fixed "Audio/Play" analytics event
                    // is logged.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100307");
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
                // When the service plays this playlist it handles skipping; otherwise only the
                // local cursor moves and the list is redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not only on the
                // playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position (RecyclerView.NO_POSITION is -1) comes from a row that is no longer
        // bound and is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100307");
    }

    /**
     * Encodes the action in the menu group id and the playlist position in the item id: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes the same
     * numbers.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneActive()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If permission is now granted and a request is still pending, the storage permission step
        // runs next; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingItemIndex == -1)) {
                    requestStorageForRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes the group and item ids from the context menu. The item id is a playlist position,
     * group 6 opens the info lookup, groups 1 to 4 are sound and share actions, and groups 11 to
     * 19 are cache and playback actions on one track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Showing progress dialog 3 is what starts the lookup, because onPrepareDialog for id 3
        // reads trackInfoItem and launches the task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set when the selected action starts playback, so it gets reported to analytics
        boolean startedPlayback = false;
        // Sound actions first need the write-settings permission, then storage permission; each
        // step stores the pending request so the chain can resume from the matching callback.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String description = describeItem(item);
                            // Shares the item's description, or the app-name "listening to" text
                            // if the description comes back empty.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
                break;
            // Download, then autoplay. A PendingIntent that starts AudioService PLAY for this
            // position, carrying the playlist id, manager prefix, title and a nested playlist-load
            // PendingIntent, is handed to the cache service to fire when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio100307_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio100307_PlaylistManager.createLoadIntent(this, "Audio100307_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means an existing PendingIntent with the same request code and
                        // intent would be reused as it is.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same uri,
                            // autoplay flag and PendingIntent are sent in a DOWNLOAD intent that
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            startedPlayback = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with autoplay off, again either by direct call or by a DOWNLOAD
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both group ids play the track at that position and count as a playback start for
            // analytics.
            case 14:
            case 15:
                playTrack(itemId);
                startedPlayback = true;
                break;
            // Pause (16) and stop (17) act only when the item is the current track of a service
            // playlist matching this one, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. For the current track the player seeks to 0 and the
            // cached progress is reset; for any other track only the cached progress is reset, and
            // only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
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
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the download either by direct call or by a DELETE intent that starts the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class and skip the analytics step below.
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (startedPlayback) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100307");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts are used for every receiver registered in onStart and removed in
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio100307_activity_title);
        // The stub is inflated with the control bar layout. setInflatedId(-1) (View.NO_ID) lets
        // the inflated root keep the id from its layout file, which onToolbarSwatchReady later
        // looks up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only get click listeners.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is assumed present in the layout; later methods call its getAdapter without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept across instances only in memory; resolved once here when still -1.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // A restored trackInfoItem means a lookup was still running when state was saved;
        // restoringTrackInfo then forces the playlist load below with a max age of 0.
        if (bundle != null) {
            // Keys mirror onSaveInstanceState, so a ringtone request interrupted by recreation can
            // resume after the permission result.
            pendingItemIndex = bundle.getInt("PendingItemIndex", -1);
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restoring this keeps a URL that already failed from being fetched again after
            // rotation.
            lastUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // The scroll offset is reapplied when dialog 2 is next prepared.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is taken only on first creation, so recreating the activity does not
            // restart a track; the notification extra is read but not acted on.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is built here.
        if (!Audio100307_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100307_track_types, R.array.Audio100307_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is passed to the manager as MAX_AGE_MILLISECS; DateUtils.DAY_IN_MILLIS
                // is 86,400,000.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built right away from the four resource arrays, under
                // the same id and owner that expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio100307/playlist_70";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio100307_track_files, R.array.Audio100307_track_titles,
                        R.array.Audio100307_track_descriptions, R.array.Audio100307_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags stand; on first creation they are worked out from
            // the track arrays.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100307_track_types,
                        R.array.Audio100307_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while an expansion is running, not during a plain load.
            if (Audio100307_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream on this screen, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded for later comparison; the display may be null, leaving -1.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the lookup progress. Each is created once and
     * reused by showDialog, and is rebuilt only after removeDialog, which is why the code removes
     * dialogs before reshowing them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, clears trackInfoItem so
                        // it is not saved, and removes the dialog so the next showDialog(3) builds
                        // a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon; when sharing is off it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is stored so showRefreshItem and hideRefreshItem can swap its action
        // view; a spinner requested earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and any lookup so no callback outlives the activity; audioService is
     * cleared for the same reason.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100307");
                break;
            case R.id.share:
                String shareText;
                String trackTitle;
                AudioItem currentItem;
                // Share text from the service: "listening to" plus the now-playing text, then the
                // track URI. Example: now-playing "Song A" and uri "a.mp3" give the listening_to
                // text for Song A, a space, then "a.mp3".
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                trackTitle = shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                break;
            // Always shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items apply the mode without a toast, then report unhandled so the base
            // class also sees the selection.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // Repeat items act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        // Handled items return true at once; otherwise the base class decides.
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState, restored in onCreate
     * and reset to 0 by showTrackInfo for a new track.
     */
    int trackInfoScrollY;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View headingView;
        View lineView;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. For artist, album, year, stream
        // status and description, an empty value hides the heading, the rule line and the text
        // together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows a placeholder string instead of a blank
                    // line.
                    titleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // When the description is empty, the method returns here, so no scroll restore is
                // posted.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll applies after the new text has been laid out;
                        // scrolling at once would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live streams query their status page unless the URL is
            // lastUrl; assets are read through a file descriptor; any other URI goes through
            // StreamInfoTask. Every successful route ends in showTrackInfo.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A URL that already failed is not fetched again; the dialog opens at once
                    // with the item's own data.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(TrackInfo2 result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only these two codes record the URL, so other failures are
                                // retried on the next request.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastUrl = url;
                                }
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // The callback first shows the item's own data, then fills artist, album and year
                // from the lookup and rebuilds dialog 2.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo result) {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        // Posted after showTrackInfo's runnable, which blanks these fields.
                        if (result != null && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                    removeDialog(2);
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are relative to the playlist folder when it has one.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String path = audioItem.uri;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // item's own data is shown instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask mediaInfoTask = new StreamInfoTask(callback);
                trackInfoTask = mediaInfoTask;
                mediaInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item (for example a lookup cancelled before recreation) removes the progress
            // dialog and shows a toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio100307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedId;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                checkedId = R.id.repeat_mode_off;
                // Any repeat value other than ONE_TRACK or ALL_TRACKS leaves "off" checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4 (ringtone, notification,
            // alarm), as in requestStorageForRingtone.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether permission was granted, denied or the code was
        // unknown.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: a manager status of EXPANDED expands
        // again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio100307_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingItemIndex", pendingItemIndex);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        // Written only while a lookup is pending, so its presence on restore means "resume the
        // lookup".
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds both services once per start; the requested flag covers the gap before
        // onServiceConnected runs.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playbackConnection then syncs the
            // playlist and starts any pending autoplay.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, and onStop unbinds it together with the
            // playback service.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            // The DEFAULT category lets broadcasts that carry it still match the filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable && !Audio100307_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync pass is cancelled so it cannot touch the list after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound whenever a bind was requested, even if the callback never
        // arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped, so the title and seek bar are looked up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // Hides the spinner and clears progressWhenReady, so a spinner does not reappear on its
        // own after restart.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int popupColor) {
        // -1 means no swatch colour; popupColor goes to applyThemeColors, where -1 also means
        // resolve from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The swatch colour paints the control bar; the inflated stub root carries the
            // music_controls id.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(popupColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year) uri", dropping missing parts and the brackets when none
     * is present. Example: title "Song", artist "Ann", no album, year "1999" and a URL give "Song
     * (Ann, 1999) uri". With no title, the URI is used alone, and the result is always wrapped in
     * the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URI is appended only when the item reports one.
                if (audioItem.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound request. The request is recorded first, then storage permission is
     * requested (with a rationale dialog when Android asks for one). If permission is already
     * held, the sound is set at once and the pending request cleared.
     */
    private void requestStorageForRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used as the permission request
                                // code, so onRequestPermissionsResult switches on the same 1, 2 or
                                // 3.
                                ActivityCompat.requestPermissions(Audio100307.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                // Without a rationale the request goes straight out; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Same mapping as the permission callback: 3 becomes sound type 4.
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager to load the playlist file; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obvavik.shelat.Audio100307.PlaylistManager.action.LOAD", null, this,
                Audio100307_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio100307_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a lookup and shows dialog 2. The lookup state is cleared right away, then the dialog
     * fields are filled on the handler's thread, because callbacks may arrive off the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    removeDialog(3);
                    String line_separator = System.getProperty("line.separator");
                    // Without stream info, the dialog shows only the item's title, and the stream
                    // status section stays empty and hidden.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        // A live song title goes two line separators below the station title.
                        // Example: "Station" with song "Live Set" gives "Station", a blank line,
                        // then "Live Set".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + line_separator + line_separator + info.getSongTitle() : audioItem.title;
                        // Lines for online or offline status, current and unique listeners, peak
                        // and max listeners and bitrate, joined by the platform line separator; a
                        // non-zero status means online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + line_separator + getString(R.string.metadata_max_listeners, info.maxListeners) + line_separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked; the asset and media callbacks set them
                    // afterwards.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist. The
     * service list is reshuffled only if its order differs from the local one, so a shared or
     * already-shuffled list is not shuffled twice. The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode sees the new value right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then stores it under "REPEAT_MODE"
     * for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour and keeps the current drawable; SEQUENTIAL
     * resets the icon and tints it with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
                // primary tint, OFF with the accent tint.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences holding the modes, apart from the activity preferences that getPreferences
     * returns for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first and defaults to OFF's name when unset, so the playlist and
     * service fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode != null) {
            return loadRepeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadShuffleMode = loadShuffleMode();
        if (loadShuffleMode != null) {
            return loadShuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored value that is not a RepeatMode name makes valueOf throw.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Creates the adapter once with the row layout and afterwards only swaps its playlist. It then
     * restores scroll and, when both playlist and service exist, consumes a pending autoplay or
     * play-first request.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100307));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            loadScrollPositionIfAny();
            if (!(playlist == null || audioService == null)) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on a different playlist.
                    // Example: paused on this same playlist, nothing plays, yet autoPlayTrack is
                    // still cleared so the request is not retried.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!playFirstPending) {
                    return;
                } else {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                playFirstPending = false;
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist merge) {
        // A service with no playlist simply receives the new one. Otherwise the service's current
        // track is carried over to the new playlist before the handover, so playback and the
        // highlighted row stay together.
        if (audioService != null && merge != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist equals the playlist field, the index search is
                // skipped.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // without handing over.
                    if (!audioServicePlaylist.matches(merge)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first by identity,
                    // then by URI. Example: service index -1 and current uri "b.mp3" at position 2
                    // of the new list gives index 2.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = merge.indexOf(currentItem);
                            if (index == -1) {
                                index = merge.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A not-found index (-1) leaves the new playlist's current index as it was.
                    if (merge.isValidIndex(index)) {
                        merge.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows can show playing or paused at once.
                merge.playerState = audioService.getState();
            }
            audioService.setPlaylist(merge);
            audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio100307.PlaylistManager.action.SAVE", null, this,
                Audio100307_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio100307_playlist.json");
        // The playlist is published before the SAVE intent, so the manager finds it when it
        // handles the action.
        Audio100307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row stored under "listIndex", defaulting to the top.
     */
    private void loadScrollPositionIfAny() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the result is -1, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are stored alongside the scroll
                    // position.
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
     * True only when the service is bound and its playlist matches this screen's; most UI updates
     * depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Writing system settings became a user-granted permission at API level 23; older versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE; false on devices without a phone radio.
     */
    private boolean isPhoneActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * False for a null URL or the one recorded in lastUrl; true for any other URL.
     */
    private boolean isNewHtml(String s) {
        if (s == null || s.equals(lastUrl)) {
            return false;
        }
        return true;
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise the file under the
     * cache service's path is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is remembered in progressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean progressPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        progressWhenReady = progressPending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * First step of the sound request: records the request, then asks to open the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Cancel, other buttons and dismissing the dialog all drop the pending
                    // request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and each caller switches on which button was pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and on this playlist; exactly one of the two buttons is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        int time;
        // The seek bar is looked up again on each call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service, or on another playlist, the bar is disabled and reset, the
            // title shows "no track" and the time label blinks.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none has been set or it still reads "no track",
                // so an error or stream title already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                time = audioService.getPosition();
                // -1 means position or duration is unknown and shows 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setTimeCurrent(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                time = audioService.getDuration();
                if (time != -1) {
                    setTimeTotal(TimeFormatter.format(time));
                } else {
                    setTimeTotal("0:00");
                }
                // The one-second progress poll is started only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only when it plays this playlist; the time label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Requires timeCurrentView, which setTimeCurrent fills lazily; the label starts visible, then
     * blinks.
     */
    private void startTitleBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter is a colour, or -1 to take the primary text colour of the toolbar theme. The
     * accent is the theme's secondary text colour and falls back to the primary colour. Playback
     * controls and labels get the primary tint; the shuffle and repeat indicators get the accent.
     */
    private void applyThemeColors(int i) {
        ImageView imageView;
        // If the toolbar theme attribute resolves to 0, primaryColor keeps its previous value.
        if (i == -1) {
            i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (i != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            primaryColor = i;
        }
        accentColor = primaryColor;
        i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (i != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView skipButton = (ImageView) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        skipButton = (ImageView) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * soundType is 1, 2 or 4. The request is sent to the ringtone service only when external
     * storage is mounted, the position is valid, the item is not a live stream, and, for a
     * ringtone, the device has a phone radio. Each refusal shows a toast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    Intent intent;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneActive() && 1 == soundType) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing several
            // toasts.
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
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Moves the local cursor, then starts playback only when the adapter has an item at that
     * position and the service is bound. recyclerView must be non-null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (!(item == null || audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the connection has dropped, the service is bound again with the play intent;
            // updateSeekBar then runs in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Publishes a placeholder playlist with the same id, modes and owner, then asks the manager to
     * rebuild it from the four resource arrays and save it afterwards; PLAYLIST_EXPANDED delivers
     * the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio100307.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio100307_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio100307/playlist_70";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio100307_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100307_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100307_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100307_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100307_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio100307_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100307_activity_title);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Reachability is checked through the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
