/*
 * Runs one audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and listens for their local broadcasts and for replies from
 * Audio158102_PlaylistManager. From these it keeps a RecyclerView list, a seek bar, play and pause
 * buttons, time labels and shuffle and repeat icons in step with what the service reports.
 * onCreate builds the playlist straight from string-array resources, or, for an expandable track
 * list, asks the manager to load or expand it and takes the result later in
 * PlaylistManagerReceiver. The receivers exist only between onStart and onStop, and shuffle and
 * repeat choices live in shared preferences and are copied onto both the local playlist and the
 * service's playlist.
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
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistView, so row taps reach onItemClick and row menus reach onCreateItemContextMenu;
 * it is also the click listener of every control button set up in onCreate.
 */
public class Audio158102 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned from the binder in audioConnection.onServiceConnected and cleared only in
     * onDestroy. The bind is asynchronous, so nearly every method checks it for null before use,
     * and it can still be null during onCreate and the first onStart.
     */
    private AudioService audioService;

    /* BroadcastReceiver which receives and processes broadcasts from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        /**
         * Maps each AudioService broadcast onto the control strip. STATE_CHANGED carries the state
         * as an enum name that is turned back with PlaybackState.valueOf, so a missing extra
         * throws NullPointerException and a name that is not a constant throws
         * IllegalArgumentException.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // All broadcasts are dropped while the service is unbound or holds a playlist that
            // does not match this screen's, because the service is shared and its updates would
            // otherwise overwrite this screen's strip.
            if (!Audio158102.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                int playerType = intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, the paused blink stops, and position and label go back to
                    // zero before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (Audio158102.this.audioService != null) {
                            Audio158102.this.setTrackTitle(Audio158102.this.audioService.getNowPlayingText());
                        }
                        Audio158102.this.updatePlayButtons(true);
                        Audio158102.this.stopBlinking();
                        if (Audio158102.this.seekBar != null) {
                            Audio158102.this.seekBar.setProgress(0);
                        }
                        Audio158102.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (Audio158102.this.seekBar == null) {
                            Audio158102.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio158102.this.seekBar != null) {
                            Audio158102.this.seekBar.setProgress(0);
                        }
                        Audio158102.this.setCurrentTimeText("0:00");
                        Audio158102.this.updatePlayButtons(false);
                        Audio158102.this.stopBlinking();
                        // statusText holds the last text given to setTrackTitle; the title is
                        // blanked only when it is a real title, so the no_track placeholder stays
                        // visible after a stop.
                        if (Audio158102.this.statusText != null && !Audio158102.this.statusText.equals(Audio158102.this.getString(R.string.no_track))) {
                            Audio158102.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi re-reads duration and position and starts the one-second
                        // progressUpdater loop again, since that loop stops posting itself as soon
                        // as the service is no longer playing.
                        Audio158102.this.refreshPlayerUi();
                        Audio158102.this.updatePlayButtons(true);
                        Audio158102.this.stopBlinking();
                        break;
                    case Paused:
                        // A pause makes the current-time label blink through blinker until a later
                        // Preparing, Stopped or Playing state calls stopBlinking.
                        Audio158102.this.updatePlayButtons(false);
                        if (Audio158102.this.blinker != null) {
                            Audio158102.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows so the adapter redraws them against the new
                // playback state.
                RecyclerView.Adapter adapter = Audio158102.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio158102.this.seekBar != null) {
                    // The position extra is pushed straight into the seek bar, whose maximum
                    // refreshPlayerUi sets from getDuration, so both share the service's units;
                    // TimeFormatter turns the same value into the label text.
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio158102.this.seekBar.setProgress(seekPosition);
                    Audio158102.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. A non-empty text
                // arriving while the service is stopped is blanked when the label already shows a
                // real title, but replaces the label when it shows the no_track placeholder.
                if ((extra == null) || (extra.length() == 0)) {
                    extra = Audio158102.this.getString(R.string.no_track);
                } else if ((Audio158102.this.audioService != null) && (Audio158102.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((Audio158102.this.statusText != null) && !Audio158102.this.statusText.equals(Audio158102.this.getString(R.string.no_track))) {
                        extra = "";
                    }
                }
                Audio158102.this.setTrackTitle(extra);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without the
                // message extra leaves the title unchanged.
                String extra = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (extra != null) {
                    Audio158102.this.setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Assigned in cacheConnection.onServiceConnected. While it is null, the download and delete
     * menu actions fall back to startService intents for AudioCacheService, and cancel does
     * nothing.
     */
    private AudioCacheService cacheService;

    /**
     * Reconciles each playlist track's AudioCacheService record with the files on disk, the
     * network type and the service's current track, off the main thread, then rebinds the list in
     * onPostExecute if any record changed. The activity field is dereferenced by doInBackground
     * and must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio158102 activity;

        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The task result; every setState or setDownloaded call on a record sets it, except
            // the bare download start for queued items.
            boolean modified = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                // allowCaching comes from NetworkState.isWifi and gates keeping pinned or
                // downloaded files; allowDownloading comes from NetworkState.isOnline and gates
                // starting queued downloads, so the two can differ on a mobile connection.
                boolean allowCaching = NetworkState.isWifi();
                boolean allowDownloading = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // Compared once before the loop; the service's current item is only relevant
                    // when it is playing this same list.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the placeholder item only feeds
                    // item.isSameTrack. The current-item branch below also requires isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // isSameTrack against the placeholder from AudioItem.empty() when another
                        // playlist is playing.
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned record is kept only while caching is allowed and its file
                            // still exists; otherwise it is un-pinned through setDownloaded(uri,
                            // false).
                            if (cacheItem.pinned) { // User marked this item for persistent storage
                                if (!allowCaching || !activity.isFileCached(cacheItem.fileName)) {
                                    // Pinning not allowed or file does not exist, so un-pin
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else {
                                // An unpinned DOWNLOADED record is rewritten either way:
                                // setDownloaded(uri, true) when the file exists and caching is
                                // allowed, state NONE otherwise, and modified is set in both
                                // cases.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isFileCached(cacheItem.fileName)) {
                                        // Caching allowed and file exists
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            // state comes from the cacheItem object obtained before the updates
                            // above; it is not fetched again from the service.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued record starts downloading only when online and the item is
                            // downloadable and not a live stream; modified stays unchanged because
                            // no record is rewritten here.
                            if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
                                // Download is allowed and item is in download queue
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Downloadable and not a live stream
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                       (state == CacheItem.CacheState.STREAMING)) {
                                // A record still marked PLAYING or STREAMING is reset to STOPPED
                                // unless it is the service's current track of this same playlist,
                                // so only one row can show as active.
                                if (!isSamePlaylist || !isCurrentItem) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track of this playlist gets STREAMING or PLAYING while
                        // playing and PAUSED while paused; this runs whether or not hasItem found
                        // a record for its uri, and nothing is set while the service is stopped.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newState = (activity.audioService.isStreaming() ?
                                                        CacheItem.CacheState.STREAMING :
                                                        CacheItem.CacheState.PLAYING);
                                activity.cacheService.setState(uri, newState);
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setState(uri, newState);
                                modified = true;
                            }
                        }
                    }
                } else { // audioService is null
                    // Without a bound AudioService no track can be current, so only pinned and
                    // downloaded records are checked against the disk and the network.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            // Check for stale items
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned record that still qualifies, and an unpinned record that is
                            // not DOWNLOADED, are skipped with continue, so modified is set only
                            // when a record was actually rewritten.
                            if (cacheItem.pinned) {
                                // User marked this item for persistent storage
                                if (!allowCaching || !activity.isFileCached(cacheItem.fileName)) {
                                    // Pinning not allowed or file does not exist, so un-pin
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCaching && activity.isFileCached(cacheItem.fileName)) {
                                    // Caching allowed and file exists
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; the list is rebound only when a record changed and the task
            // was not cancelled, which onStop does through cacheTask.
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancelled with interruption and cleared in onStop so no cache sync outlives the visible
     * screen.
     */
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* BroadcastReceiver which receives and processes broadcasts from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                    // Errors are not reported to the user.
                }
            }
        }
    }

    /**
     * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the one
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu; each is true from the start and is never changed in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean enabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio158102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the screens treated as this activity's parents, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one ParentChecker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * State of the track-info dialog (id 2): whether it is open, its scroll offset and the texts
     * it shows. All of it is written in onSaveInstanceState and read back in onCreate so
     * _onPrepareDialog can fill the dialog again after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched behind the progress dialog (id 3); non-null means a fetch
     * is pending. It is saved as a parcelable, and a restored value makes onCreate load the saved
     * playlist with a zero age value.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose status page was missing or unparsable. A stream whose uri
     * equals it skips the network fetch and shows empty info. volatile so a value written by the
     * download listener on any thread is seen when onPrepareDialog reads it.
     */
    volatile String lastBadHtml;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; _onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /* BroadcastReceiver which receives and processes broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        /**
         * Handles replies from Audio158102_PlaylistManager. The playlist itself is not in the
         * intent: the manager hands it over through the static getLoadedPlaylist, the same slot
         * that expandPlaylist and savePlaylist fill before starting the manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is switched to the new list
                // only if it has no playlist or already holds one matching the old local list, so
                // a service busy with another screen's playlist keeps playing it.
                boolean switching = ((audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                            (audioService.getPlaylist().matches(playlist))));
                // Resolved before playlist is replaced, so the saved preference, or failing that
                // the old list's mode, overrides whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist pl =
                    Audio158102_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    /* Keep current modes, but use playlist loaded from file. */
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist hands the new list to the service when it matches the
                    // service's list, carrying over the service's current index and player state,
                    // before the list view is rebound.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // Only the LOADED path saves here; expandPlaylist already asks the manager to
                    // save after expanding, so the EXPANDED branch below does not.
                    savePlaylist();
                    if (switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // If the service holds this playlist in the paused state, the time label
                    // starts blinking again for the newly loaded list.
                    if ((audioService != null) && isPlayingPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the manager is asked to expand the track list
                // instead; its result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same switching rule as the LOADED branch, computed against the list that existed
                // before the expanded one arrives.
                boolean switching = ((audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                            (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist pl =
                    Audio158102_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    /* Keep current modes, but use playlist loaded from file. */
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is cleared whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status is an enum name; a name that is not a PlaylistStatus constant
                    // makes valueOf throw. Only ERROR_EXPANDING clears the spinner, other errors
                    // leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Set when the spinner was requested before the options menu existed; onCreateOptionsMenu
     * shows it once refreshItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a list the manager must expand; it decides load versus
     * direct build in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Request to start track 0 once both the playlist and the service exist; consumed by
     * onServiceConnected or refreshPlaylistView, whichever finds both first.
     */
    private boolean pendingAutoPlay;
    private boolean retainedForConfigChange;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It is read only on a fresh
     * start, not after recreation, so a rotation does not restart playback, and it is reset to -1
     * once used.
     */
    private int autoPlayTrack = -1;
    private MetadataTask loadTask;

    /**
     * Replaces the refresh item with the refresh_progress layout as a spinning action. If the menu
     * is not built yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending flag so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the manager's EXPAND action for the four string arrays that describe the tracks.
     * First it places an empty playlist carrying this screen's id, modes and owner class into the
     * manager's handoff slot; SAVE_AFTER_EXPANDING asks the manager to write the result to the
     * JSON file. The reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio158102.PlaylistManager.action.EXPAND", null,
                                            getApplicationContext(), Audio158102_PlaylistManager.class);

        /* Create a minimal empty playlist and pass it to the playlist manager so it can be
           saved after expanding. */

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the directly built playlist in onCreate, so both paths produce a list with
        // the same id.
        builder.id = "Audio158102/playlist_101";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio158102_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                                   R.array.Audio158102_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                                   R.array.Audio158102_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                   R.array.Audio158102_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                   R.array.Audio158102_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                                   "Audio158102_playlist.json");
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON copy, passing maxAgeInMillis as the
     * MAX_AGE_MILLISECS extra: onCreate and onRestart pass 24*60*60*1000 = 86,400,000 ms, and
     * onCreate passes 0 when track info was showing or being fetched. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.obvavik.shelat.Audio158102.PlaylistManager.action.LOAD", null,
                                            this, Audio158102_PlaylistManager.class);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                                     "Audio158102_playlist.json");
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                     maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through the static setLoadedPlaylist, not through the
     * intent, so it is placed there before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obvavik.shelat.Audio158102.PlaylistManager.action.SAVE", null,
                                            this, Audio158102_PlaylistManager.class);
        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                                     "Audio158102_playlist.json");

        Audio158102_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    static private String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText keeps the last title even when the view is missing, and other methods compare it
     * with the no_track string to tell whether a real title is showing. The view is looked up
     * lazily because onStop and playTrack null titleView.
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
     * Same lazy lookup as setTrackTitle, for the elapsed-time label.
     */
    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }
    /**
     * Same lazy lookup, for the total-time label.
     */
    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Mirror of the title text, saved in the bundle and put back into the view in onCreate.
     */
    private String statusText;
    /**
     * Nulled in onStop and looked up again by refreshPlayerUi; its maximum is the service's
     * duration and its progress the service's position.
     */
    private SeekBar seekBar;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own matching
     * instance, and PlaylistManagerReceiver with a newly loaded one, so other code should not hold
     * on to an old reference.
     */
    private Playlist playlist;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate and used by onStart and onStop; it delivers broadcasts only within the
     * app's own process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the cache service connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    /**
     * Builds the share text for one track. With title "Song", no album, artist "Band" and year
     * "1999", the text becomes "Song (Band, 1999)"; an item with a URL then gets a space and its
     * uri appended. Without a title the uri alone is used, and a null item gives an empty string;
     * the result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String titleText = "";

        if (item != null) {
            String title = item.title;
            boolean haveTitle = ((title != null) && (title.length() > 0));
            if (haveTitle) {
                String aTitle = item.album;
                String aArtist = item.artist;
                String aYear = item.year;

                boolean haveATitle = ((aTitle != null) && (aTitle.length() > 0));
                boolean haveAArtist = ((aArtist != null) && (aArtist.length() > 0));
                boolean haveAYear = ((aYear != null) && (aYear.length() > 0));

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title never gets "()".
                if (haveATitle || haveAArtist || haveAYear) {
                    String titleWithAlbum = title + " (";
                    if (haveATitle) {
                        titleWithAlbum += aTitle;
                        if (haveAArtist) {
                            titleWithAlbum += ", " + aArtist;
                        }
                        if (haveAYear) {
                            titleWithAlbum += ", " + aYear;
                        }
                    } else if (haveAArtist) {
                        titleWithAlbum += aArtist;
                        if (haveAYear) {
                            titleWithAlbum += ", " + aYear;
                        }
                    } else if (haveAYear) {
                        titleWithAlbum += aYear;
                    }
                    titleWithAlbum += ")";
                    title = titleWithAlbum;
                }
                titleText = title;
                if (item.hasUrl()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
            } else { // Does not have a title
                titleText = item.uri;
                // A missing uri becomes empty text rather than the string "null" in the format.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = "";
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Menu type code (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission answer; -1 means none. Both are saved in the bundle so an answer that arrives
     * after recreation still knows which track it was for.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. Without it, the menu type code itself
     * is used as the request code so onRequestPermissionsResult can tell which sound to set, and a
     * confirm dialog comes first when Android asks for a rationale. With the permission, menu code
     * 3 (alarm) is mapped to sound type 4 for setSoundForTrack, while 1 and 2 pass through
     * unchanged.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                // Show interactive dialog
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type argument here, so the request code
                                // is the same menu code as on the direct path below.
                                ActivityCompat.requestPermissions(Audio158102.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing forgets the pending request so a later
                                // settings or permission result does not act on it.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            }
        } else {
            switch (type) {
            case 1:
                setSoundForTrack(trackIndex, 1);
                break;
            case 2:
                setSoundForTrack(trackIndex, 2);
                break;
            case 3:
                setSoundForTrack(trackIndex, 4);
                break;
            default:
                break;
            }
            // Cleared after a direct set so a later onActivityResult cannot repeat it.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Background color of the control strip, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Colors the control strip from the toolbar foreground. -1 means no palette color, so the
     * toolbar theme's primary text color is used when the theme attribute resolves; if neither
     * applies, accentColor keeps its current value, initially 0xdfffffff. accentColor paints play,
     * pause, prev, next and the text labels, tintColor paints shuffle and repeat.
     */
    private void applyToolbarColors(int toolbarForeground) {
        if (toolbarForeground == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarForeground = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = toolbarForeground;
            }
        } else {
            accentColor = toolbarForeground;
        }
        // tintColor falls back to accentColor and becomes the toolbar theme's secondary text
        // color, derived from the accent, when the theme resolves.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchTextColor) {
        // -1 for primaryColor means no swatch, and the strip background is left alone; the text
        // color is passed on, where -1 has the same meaning.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /* OnItemClickListener for recyclerView (top-level rows) */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; a valid row tap plays that index and logs an analytics
        // Play event.
        if (position < 0) {
            return;
        }

        playTrack(position);
        /* Analytics event */
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio158102");
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when neither is set and onStop unbinds when either is, so a bind
     * in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * info callbacks run there and may touch dialogs and views.
     */
    final private Handler handler = new Handler();

    private SharedPreferences getAppPreferences() {
        // Private file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position lives in
        // the separate getPreferences file.
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean blinkVisible = false;
    private TextView titleView;
    private TextView currentTimeView, totalTimeView;

    /* Shows the pause button while this playlist is playing, the play button otherwise. */
    private void updatePlayButtons(boolean playing) {
        // playing alone is not enough: the pause button is shown only when the service is also
        // holding this playlist, so another screen's playback leaves the play button visible here.
        boolean showPause = playing && isPlayingPlaylist();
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

    /**
     * Re-reads the strip from the service. With no service or another playlist loaded, everything
     * resets to zero, the no_track title and a disabled seek bar. Otherwise the maximum is the
     * duration, position and labels come from getPosition and getDuration with -1 shown as 0:00,
     * and the progress loop starts if playing. A new seek listener is installed on each call.
     */
    private void refreshPlayerUi() {

        // Looked up on every call because onStop nulls the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                /* Refresh the rows. */
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing real title is kept; it is filled from the service only when no
                    // view or text exists yet or the placeholder is showing.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater then reposts itself every 1000 ms for as long as the
                        // service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int value,
                                                               boolean sync) {
                        // Only drags by the user (the last argument) move the service, and only
                        // when it is on this playlist; progress set by code does not seek. The
                        // label follows the thumb either way.
                        if (sync && (Audio158102.this.audioService != null)) {
                            if (isPlayingPlaylist()) {
                                Audio158102.this.audioService.seekTo(value);
                            }
                            Audio158102.this.setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }
                });

                this.updatePlayButtons(Audio158102.this.audioService.isPlaying());

            }
        }
    }

    /**
     * Checks only which playlist the service holds, not whether it is playing: true when a service
     * and a local playlist exist and matches accepts the service's list.
     */
    private boolean isPlayingPlaylist() {
        if ((audioService == null) || (playlist == null) ||
            !playlist.matches(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        /* Keep a reference to the bound AudioService. */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding the service through serviceRef; if get()
            // returns null, audioService stays null and only the UI refresh and the mode icons
            // run.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles playlists. If the service already has a non-empty matching list, this
            // screen adopts the service's instance so both share the current index and state; if
            // the service has none or an empty one, it receives this playlist. A non-matching
            // service list is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launch intent wins over a plain auto-play of track 0;
                // both requests are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection =
        new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheBound = true;
                /* Point the cache service at its index files. */
                cacheService.switchToCache("audio_cache.dat");
                cacheService.requestMergeAndDelete("Audio158102_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // loadTask is dropped together with the binding.
                cacheBound = false;
                loadTask = null;
            }
        };

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is pending or done. Both services are bound with BIND_AUTO_CREATE,
        // which creates them if they are not running, and the same flag guards both bindings.
        if (!(serviceBound || serviceBinding)) {

            serviceBinding = true;

            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared it, so a second
        // onStart cannot register it twice.
        if (this.serviceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                localBroadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the idle state right away; onServiceConnected refreshes again once the bind
        // completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        /* Save the playlist unless a save is already in progress. */
        if (playlistExpandable) {
            if (!Audio158102_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both connections are unbound together because onStart binds them together; the flags are
        // reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // View references are dropped so later lazy lookups find the views of the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio158102_activity_title);

        // The control strip is a ViewStub filled with music_controls; -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout, which onToolbarSwatchReady looks up as a
        // LinearLayout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Every control button routes to onClick; any button absent from the layout is skipped.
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

        // The list view is required: it is used without a null check here and in several later
        // methods.
        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this); }

        boolean fromNotification = false;

        // Restores the permission request, track-info dialog state, title, spinner and expandable
        // flags written by onSaveInstanceState. A saved pendingItem means an info fetch was
        // running, which sets fromNotification so the saved playlist is requested with a zero age
        // value.
        if (savedInstanceState != null) {
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
            pendingType = savedInstanceState.getInt("PendingType", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fromNotification = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh start; after recreation the request was already handled, so -1
            // is used.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is not already loading, an expandable list is requested from the saved
        // copy and a refresh item is shown, while a plain list is built directly from the four
        // string arrays and bound to the view. If a load is running, its broadcast will deliver
        // the playlist, so only the flags and the spinner are restored.
        if (!Audio158102_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158102_track_types,
                                      R.array.Audio158102_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a normal start passes 24*60*60*1000 = 86,400,000 ms, while a
                // reopened info dialog passes 0.
                loadPlaylist((showingTrackInfo || fromNotification) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio158102/playlist_101";
                builder = builder.fromResources(this, R.array.Audio158102_track_files,
                    R.array.Audio158102_track_titles,
                    R.array.Audio158102_track_descriptions,
                    R.array.Audio158102_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio158102_track_types,
                    R.array.Audio158102_track_files);
                // Recomputed only on a fresh start; after recreation the flags restored from the
                // bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio158102_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            // Rotation at creation, one of the Surface.ROTATION_ constants.
            lastRotation = d.getRotation();
        }

        // Applies theme colors now; onToolbarSwatchReady may recolor the strip later.
        applyToolbarColors(-1);
    }

    private void stopBlinking() {
        // Leaves the time label visible after the blink stops; does nothing if the label has not
        // been looked up yet.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run toggles the elapsed-time label between visible and invisible; Blinker decides how
     * often run is called.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and label, then reschedules itself one second
     * later only while the service is playing, so the loop ends on pause or stop. It returns early
     * once the service or seek bar reference is gone, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int currentPos = Audio158102.this.audioService.getPosition();
            if (currentPos != -1) {
                Audio158102.this.seekBar.setProgress(currentPos);
                Audio158102.this.setCurrentTimeText(TimeFormatter.format(currentPos));
            } else {
                Audio158102.this.seekBar.setProgress(currentPos); /* -1 */
                Audio158102.this.setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private int lastRotation = -1;
    /**
     * Default colors of the controls until applyToolbarColors resolves the theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingTrack", pendingTrack);
        outState.putInt("PendingType", pendingType);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* Playlist view */

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the saved scroll row. With a service bound it also handles auto-play: a requested track
        // starts only when the service is stopped or is paused on another playlist, so running
        // playback and a paused session of this list are not interrupted.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio158102));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /* Option menu */

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Order is preference, then local playlist, then service, then SEQUENTIAL.
        // savedShuffleMode supplies SEQUENTIAL as its default whenever preferences exist, so the
        // later fallbacks apply only when getSharedPreferences returns null.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (Audio158102.this.playlist != null) {
                shuffleMode = Audio158102.this.playlist.shuffleMode;
            } else if (Audio158102.this.audioService != null) {
                shuffleMode = Audio158102.this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // Same order as resolveShuffleMode, with OFF as the final default.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (Audio158102.this.playlist != null) {
                repeatMode = Audio158102.this.playlist.repeatMode;
            } else if (Audio158102.this.audioService != null) {
                repeatMode = Audio158102.this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF; }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.
                                getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        // Same as savedShuffleMode, reading REPEAT_MODE; a stored name that is not a RepeatMode
        // constant throws.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.
                            getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void restoreListScroll() {
        // Reads the activity's own preferences file, written by saveListScroll in onPause and
        // before a refresh; a first start scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Saves the first completely visible row, or 0 when the layout manager reports -1
            // because no row is fully visible, plus the playlist's player state name and current
            // index.
            int lastCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastCompletelyVisible == -1) {
                lastCompletelyVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastCompletelyVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        // SHUFFLE keeps the current drawable and uses accentColor; every other mode sets the
        // shuffle drawable with the dimmer tintColor.
        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Applies the mode to the local list and to the service's list, which can be the same
        // object after onServiceConnected adopts it. The service list is reshuffled only when its
        // order differs from the local one, so a shared list is not shuffled twice. The mode is
        // then saved under PLAYLIST_MODE and the toast shown when non-empty.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist =
            ((this.audioService != null) ? this.audioService.getPlaylist() : null);

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ?
                    !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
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

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
        // accentColor, OFF and any other value with tintColor.
        switch (repeatMode) {
        case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Repeat goes to the service through setRepeatMode and onto the local list's field, then
        // is saved under REPEAT_MODE for resolveRepeatMode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // This screen always answers goto_current_track with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            {
                // The shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
        case R.id.repeat_mode_off:
            {
                // The repeat items count as handled only when a playlist exists; otherwise
                // super.onOptionsItemSelected receives them.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_single:
            {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_all:
            {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
        case R.id.stop:
            {
                // Stop goes through the service's stop action as a startService intent rather than
                // a direct call.
                if (this.audioService != null) {
                    Intent notificationIntent = new Intent(this.audioService.getStopAction(), null,
                                                                this, this.audioService.getClass());
                    startService(notificationIntent);
                }
                handled = true;
            }
            break;
        case R.id.share:
            {
                // Prefers the service's now-playing text and current item URL; without a track in
                // the service it describes the local list's current item, and with neither it
                // shares listening_to with the app name.
                String audioTitle = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String titleString = this.audioService.getNowPlayingText();
                    if ((titleString != null) && (titleString.length() > 0) &&
                        !titleString.equals(getString(R.string.no_track))) {
                        audioTitle = getString(R.string.listening_to, titleString);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (audioTitle.length() > 0) {
                            audioTitle += " ";
                        }
                        audioTitle += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    audioTitle = describeTrack(this.playlist.getCurrentItem());
                }

                if ((audioTitle.length() == 0)) {
                    audioTitle = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                this.startActivity(intent);

                handled = true;
            }
            break;
        case R.id.refresh:
            {
                // The scroll row is saved first so restoreListScroll returns to it when the
                // expanded list is bound.
                this.saveListScroll();
                this.expandPlaylist();
                /* Analytics event */
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio158102");
                handled = true;
            }
            break;
        default:
            break;
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /* Context menu group ids */
    public class ItemId {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
        public static final int GET_TRACK_INFO = 6;
        public static final int PLAY = 14;
        public static final int STOP = 15;
        public static final int FORCE_PAUSE_NOW_PLAYING = 16;
        public static final int FORCE_STOP_NOW_PLAYING = 17;
        public static final int FORCE_REPLAY_NOW_PLAYING = 18;
    }

    /* Context menu group ids for caching */
    public class CacheItemId {
        public static final int FORCE_PLAY_LATER = 11;
        public static final int DOWNLOAD_NOW = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int DELETE_CACHED_FILE = 19;
    }

    /* ---------------------------------------------------------------------------- */

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener buttonListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by its which argument; back
        // or a touch outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /* Builds the context menu for a playlist row. */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Invalid indices get no menu. Each entry uses its feature as group id and the track index
        // as item id; the ringtone entry appears only on devices with a phone radio.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            String trackText = item.title;
            contextMenu.setHeaderTitle(trackText);
            // The track-info entry is added only when the item exists.
            contextMenu.add(ItemId.GET_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneRadio()) {
            contextMenu.add(ItemId.RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(ItemId.NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(ItemId.ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(ItemId.SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
   }

    private boolean differsFromLastBadHtml(String html) {
        // False for null, so a live stream without a uri skips the network fetch and shows empty
        // info.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private boolean isFileCached(String uri) {
        // Turns a cache file name into a path through the cache service and checks that the file
        // exists; false while the service is unbound or the name is empty.
        if ((cacheService != null) && (uri != null) && (uri.length() > 0)) {
            String cacheFileName = cacheService.getPath(uri);
            if (new File(cacheFileName).exists()) {
                return true;
            }
        }
        return false;
    }

    private void mergePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's position. If the service's
        // list differs from this.playlist but matches newPlaylist, the index comes from the old
        // list when it still points at the service's current item, otherwise from newPlaylist by
        // item and then by uri; e.g. an item moved from index 4 to 6 yields 6. The player state is
        // copied over. An unrelated service list is left unchanged.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            if (!oldPlaylist.isEqualTo(this.playlist)) {
                /* Not the same playlist */
                if (oldPlaylist.matches(newPlaylist)) {
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                                                                  audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                } else {
                    // The service is playing another screen's list, so nothing is handed over.
                    return;
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index, -1 meaning an entry not tied to a row; the group id
        // selects the action.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case ItemId.RINGTONE:
            {
                if (ringtoneEnabled) {
                    // canWriteSettings is false only on API 23 and later without the
                    // WRITE_SETTINGS grant; then the user is sent to the system settings page and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        promptWriteSettings(1, trackIndex);
                    }
                }
            }
            break;
        case ItemId.NOTIFICATION_SOUND:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        promptWriteSettings(2, trackIndex);
                    }
                }
            }
            break;
        case ItemId.ALARM_SOUND:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        promptWriteSettings(3, trackIndex);
                    }
                }
            }
            break;
        case ItemId.SHARE:
            {
                if (shareEnabled) {
                    Intent intent = null;
                    // A missing playlist or item shows an error toast and no share sheet.
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String titleString = this.describeTrack(shareItem);
                            if (titleString.length() == 0) {
                                titleString = getString(R.string.listening_to,
                                                        AppUtils.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
            }
            break;
        case ItemId.GET_TRACK_INFO:
            {
                AudioItem infoItem =
                    (this.playlist != null) ? this.playlist.getItem(trackIndex) : null;
                if (infoItem != null) {
                    // Stores the item and opens progress dialog 3; its onPrepareDialog starts the
                    // fetch.
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;
        case ItemId.PLAY:
        case ItemId.STOP:
            {
                // PLAY and STOP both play the chosen track.
                playTrack(trackIndex);
            }
            /* Analytics event */
            String eventName = getEventName();
            String label = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio158102");
            break;
        case ItemId.FORCE_PAUSE_NOW_PLAYING:
            // Acts only when the chosen row is the current track of the playlist the service
            // holds.
            if ((this.audioService != null) && (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                Intent notificationIntent = new Intent(this.audioService.getPauseAction(), null,
                                                            this, this.audioService.getClass());
                startService(notificationIntent);
            }
            break;
        case ItemId.FORCE_STOP_NOW_PLAYING:
            if ((this.audioService != null) && (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                Intent notificationIntent = new Intent(this.audioService.getStopAction(), null,
                                                            this, this.audioService.getClass());
                startService(notificationIntent);
            }
            break;
        case ItemId.FORCE_REPLAY_NOW_PLAYING:
            if ((this.audioService != null) && (this.playlist != null)) {
                boolean needRefresh = false;
                // For the current track of this playlist the service seeks to 0 and the cache
                // progress resets; for any other row only its stored cache progress is set to 0,
                // which needs the cache service.
                if (this.playlist.matches(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                    }
                    needRefresh = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                    needRefresh = true;

                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case CacheItemId.FORCE_PLAY_LATER:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so intents
                    // with the same action and component do not replace one another.
                    int requestCode = IdGenerator.next();
                    String trackTitle = audioItem.title;
                    Intent activityIntent =
                        new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                                        this, AudioService.class);
                    // The play intent carries the track index, playlist id, manager prefix and
                    // title, plus a nested PendingIntent that reloads the saved playlist through
                    // the manager.
                    activityIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                                                 trackIndex);
                    activityIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    if (this.playlist != null) {
                        activityIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID",
                                                     this.playlist.id);
                    }
                    activityIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                                 Audio158102_PlaylistManager.getActionPrefix());
                    if ((trackTitle != null) && !trackTitle.isEmpty()) {
                        activityIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent =
                        Audio158102_PlaylistManager.createLoadIntent(this, "Audio158102_playlist.json");
                    activityIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent activityPendingIntent =
                        PendingIntent.getService(this, requestCode, activityIntent, 0);
                    if (activityPendingIntent != null) {
                        /* When the download is complete, a pending intent will start the
                           selected AudioService track */
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true,
                                                                    activityPendingIntent);
                        } else {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the play intent attached.
                            Intent cacheIntent =
                                new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                                      activityPendingIntent);
                            this.startService(cacheIntent);
                        }
                        /* Analytics event */
                        String playEventName = getEventName();
                        String playLabel = getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio158102");
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case CacheItemId.DOWNLOAD_NOW:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Same download without auto-play; live streams and non-downloadable items are
                    // ignored.
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri);
                    } else {
                        Intent cacheIntent =
                            new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
            }
            break;
        case CacheItemId.CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; there is no intent fallback.
            if ((this.playlist != null) && (this.cacheService != null)) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case CacheItemId.DELETE_CACHED_FILE:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (this.cacheService != null) {
                        this.cacheService.deleteDownload(audioItem.uri);
                    } else {
                        Intent cacheIntent =
                            new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                        this.startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /* Selection of a new track in the playlist. */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // Sets the index on the local list, hands the whole list to the service and starts its
            // play action with TRACK_INDEX. The item is looked up through the adapter, so nothing
            // is played before the adapter exists or for an index it does not hold.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = (recyclerViewAdapter != null) ?
                                     recyclerViewAdapter.getItem(trackIndex) :
                                     null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent notificationIntent = new Intent(audioService.getPlayAction(), null,
                                                            this, audioService.getClass());
                notificationIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);

                startService(notificationIntent);

                // Dropped so the next setTrackTitle looks the view up again.
                titleView = null;

                // If the service is not bound yet, the same play intent is used to bind; otherwise
                // the strip is refreshed at once.
                if (!serviceBound) {
                    this.serviceBinding = true;
                    bindService(notificationIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /* Clicks on the music control buttons. */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Plays the list's current index, or 0 without a list, and always forces this playlist
        // into the service first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent notificationIntent = new Intent(audioService.getPlayAction(), null,
                                                            this, audioService.getClass());
                notificationIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                                                 playlist != null ? playlist.getCurrentIndex() : 0);
                notificationIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(notificationIntent);
                /* Analytics event */
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio158102");
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent notificationIntent = new Intent(audioService.getPauseAction(), null,
                                                            this, audioService.getClass());
                startService(notificationIntent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent notificationIntent = new Intent(audioService.getStopAction(), null,
                                                            this, audioService.getClass());
                startService(notificationIntent);
                return;
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev goes through the service; otherwise only
            // the local index moves and the rows redraw.
            if (isPlayingPlaylist()) {
                Intent notificationIntent = new Intent(audioService.getPrevAction(), null, this,
                                                            this.audioService.getClass());
                startService(notificationIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev, moving forward with AdvanceReason.MANUAL.
            if (isPlayingPlaylist()) {
                Intent notificationIntent = new Intent(audioService.getNextAction(), null, this,
                                                            this.audioService.getClass());
                startService(notificationIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with its own toast.
            switch (repeatMode) {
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

    private void promptWriteSettings(int type, int trackIndex) {
        // Remembers the request, then on OK opens the system WRITE_SETTINGS screen for this
        // package with request code 50, where onActivityResult picks it up.
        pendingType = type;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                   Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio, so only a device reporting
        // PHONE_TYPE_NONE hides and refuses ringtones.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setSoundForTrack(int trackIndex, int type) {

        // type here is a sound type (1 ringtone, 2 notification, 4 alarm), not a menu code. It
        // needs mounted storage, a valid index and a non-live item, and ringtones also need a
        // phone radio. The item, playlist folder and type go to SetRingtoneService, whose reply
        // arrives through SetRingtoneReceiver.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ?
                                          this.playlist.getItem(trackIndex) :
                                          null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String name = getSoundTypeName(type);
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, name),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (type == 1)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER",
                                                     this.playlist.folder);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
                                                    type);

                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
            }
        } else { // (!isStorageMounted())
            String name = getSoundTypeName(type);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, name),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int idRes;
        // Accepts only the sound types 1, 2 and 4; anything else, including the menu code 3,
        // throws IllegalArgumentException.
        switch (type) {
        case 1:
            idRes = R.string.ringtone;
            break;
        case 2:
            idRes = R.string.notification_sound;
            break;
        case 4:
            idRes = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(idRes);
    }

    /* ---------------------------------------------------------------------------- */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint (){
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll row is saved on every pause.
        this.saveListScroll();
        this.retainedForConfigChange = false;
    }

    @Override
    public void onDestroy() {
        // Stops the blink, cancels any running info task and drops the service reference;
        // unbinding already happened in onStop.
        blinker.stop();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /* RequestCode 50 is by user request for WRITE_SETTINGS special permission */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 returns from the settings screen; the grant is read through
        // canWriteSettings instead of resultCode, and a granted request continues to the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else { // Cancelled or error
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // Request codes 1 to 3 are the menu codes passed by setSoundWithPermission, and alarm maps
        // to sound type 4.
        switch (requestCode) {
        case 1: // ringtone
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundForTrack(pendingTrack, 1);
            }
            break;
        case 2: // notification sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundForTrack(pendingTrack, 2);
            }
            break;
        case 3: // alarm sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundForTrack(pendingTrack, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every code, including codes passed to super.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background an expandable list follows the manager's stored status:
        // EXPANDED expands again, SAVED reloads with the one-day value of 86,400,000 ms, other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio158102_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad again into the same layout once the delayed ad load fires.
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // share is pinned as an always-visible action with its icon, or removed. The refresh item
        // is kept only for expandable lists; its reference lets showRefreshAction turn it into a
        // spinner, and a spinner requested earlier starts now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the resolved modes each time the menu opens, so
        // changes made through the icons are reflected.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                    MenuItem subMenuItem = subMenu.findItem(itemId);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* Dialog code */

    private void _onPrepareDialog(int id, final Dialog dialog) {
        // Fills dialog 2 from the saved track fields, only while showingTrackInfo is set and its
        // view exists. Each optional field hides its heading, separator line and text when empty,
        // and the title falls back to track_has_no_title.
        switch (id) {
        case 2:
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = (trackTitle != null) && (trackTitle.length() > 0) ?
                                    trackTitle :
                                    getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }
            View artistHeading =
                trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading =
                trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading =
                trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is posted so it applies after layout; it is restored
                    // only when a description is shown.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 3 it starts the fetch for pendingItem. Live streams use StreamInfoTask2
        // unless their uri equals lastBadHtml, assets are read from the APK through an
        // AssetFileDescriptor, and other items use StreamInfoTask; each success ends in
        // showTrackInfo, which closes dialog 3 and opens dialog 2.
        _onPrepareDialog(id, dialog);

        if (id == 3) {
            final AudioItem infoItem = pendingItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (!differsFromLastBadHtml(infoItem.uri)) {
                        showTrackInfo(infoItem, TrackInfo2.empty());
                    } else {
                        pendingItem = infoItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(infoItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes record the uri, so later requests for the
                                // same stream skip the fetch and show empty info.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        currentTask = task;
                        task.execute(infoItem.uri);
                    }
                } else {
                    pendingItem = infoItem;
                    TrackInfoCallback listener =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Dialog 2 appears at once with the item's title and description;
                                // artist, album and year are filled in afterwards when info is
                                // non-null.
                                showTrackInfo(infoItem, TrackInfo2.empty());
                                if (info != null) {
                                    // Runs after showTrackInfo's runnable, which empties these fields
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackArtist = info.artist;
                                            trackAlbum = info.album;
                                            trackYear = info.year;
                                            // removeDialog discards dialog 2 so showDialog builds
                                            // it again and _onPrepareDialog fills in the new
                                            // fields.
                                            removeDialog(2);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String uri = infoItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // For example folder "audio" and uri "song.mp3" give "audio/song.mp3";
                            // a null or empty folder uses the uri as is.
                            String pathName =
                                ((playlistFolder == null) || "".equals(playlistFolder)) ?
                                    uri :
                                    playlistFolder + "/" + uri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which falls through to the catch.
                            AssetFileDescriptor afd = this.getAssets().openFd(pathName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and item are dropped, and on the next loop turn
                            // dialog 3 is replaced by empty info.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(infoItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(infoItem.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed and an error toast shown,
                // posted so it runs after showDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio158102.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Clears the pending task, then on the main thread closes dialog 3, sets the track fields
        // and opens dialog 2. Info other than the TrackInfo2.empty() instance, compared by
        // identity, adds the current song to the title and builds the status text; album, artist
        // and year are always cleared.
        currentTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                String shoutcastText;
                removeDialog(3);
                if ((info != null) && (info != TrackInfo2.empty())) {
                    final String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // For example title "Radio One" and song "Track A" give "Radio One", two
                        // line separators, then "Track A".
                        trackTitle = item.title + nl + nl + info.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    // A non-zero status selects the online text; listener counts and bitrate
                    // follow, one per line.
                    shoutcastText = getString((info.status != 0) ?
                                                  R.string.metadata_status_online :
                                                  R.string.metadata_status_offline) +
                                    nl +
                                    getString(R.string.metadata_current_listeners,
                                                   info.currentListeners, info.uniqueListeners) +
                                    nl +
                                    getString(R.string.metadata_peak_listeners,
                                                   info.peakListeners) +
                                    nl +
                                    getString(R.string.metadata_max_listeners,
                                                   info.maxListeners) +
                                    nl +
                                    getString(R.string.metadata_bitrate,
                                                   info.bitrate);
                } else {
                    trackTitle = item.title;
                    shoutcastText = "";
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                }
                trackShoutcast = shoutcastText;
                trackDescription = item.description;
                // A freshly opened dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                boolean newIcyMetadata =
                    differsFromLastBadHtml(item.uri);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 is the track-info alert built around a newly inflated audio_track_info view; OK
        // or cancel clears showingTrackInfo so it is no longer saved as open. Dialog 3 is an
        // indeterminate progress dialog whose cancel stops the running task.
        switch (id) {
        case 2:
            {
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            break;
        case 3: {
            ProgressDialog progressDialog =
                new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; removeDialog discards dialog 3 so the
                        // next request builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /* ---------------------------------------------------------------------------- */
}
