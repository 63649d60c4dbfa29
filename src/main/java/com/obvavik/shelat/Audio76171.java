/*
 * Runs a single audio playlist screen: it shows the tracks in a list, drives playback through a
 * bound AudioService, and keeps per-track cache state in step with a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or requested from
 * Audio76171_PlaylistManager, which answers with local broadcasts that replace the playlist field
 * and pass it on to the service. Both services are bound in onStart and unbound in onStop, and
 * local broadcast receivers are registered and unregistered in the same callbacks, so most UI
 * updates only happen between those two calls. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the local playlist and the service's playlist. Row context menus start
 * downloads, track info lookups and sound settings; the sound settings pass first through the
 * write-settings screen and then a storage permission request, and the track index is kept in
 * pendingItemIndex across those round trips.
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's row click and
 * context menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with a row position.
 */
public class Audio76171 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Brings the cache entry of each playlist item up to date off the UI thread and returns
     * whether any entry was changed, so onPostExecute redraws the list only when needed. It reads
     * the activity's fields from the background thread through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning screen whose playlist, services and list the task works on; doInBackground
         * dereferences it without a null check, so it must be set before execute.
         */
        Audio76171 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Collects the result over all items; only a true value makes onPostExecute redraw the
            // list.
            boolean changed = false;

            // Both the playlist and the cache service are needed; when either is missing nothing
            // is reconciled and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // online is taken from NetworkState.isWifi and decides whether a downloaded file
                // is still counted as usable; cellular is taken from NetworkState.isOnline and
                // decides whether queued items start downloading.
                boolean online = NetworkState.isWifi();
                boolean cellular = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // True only when the service plays a playlist that matches this one; otherwise
                    // the current item becomes AudioItem.empty(), so no row is treated as the one
                    // playing.
                    boolean isPlayingPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Size is read once, so the loop walks the playlist as it was when the scan
                    // started.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        // Checked on every item, so cancel(true) from onStop ends the scan between
                        // items rather than after the whole list.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        // Compared with isSameTrack rather than by reference, so an equal item
                        // from the service's own list copy still counts as current.
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Only items that already have a cache entry have their download state
                        // checked; the playback state block further down runs for every item.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A pinned entry is marked not downloaded when the device is not
                            // online or its file is gone; when both hold it is left alone and
                            // changed stays false.
                            if (cacheItem.pinned) {
                                boolean cacheOk = online && activity.isCachedFilePresent(cacheItem.fileName);

                                if (!cacheOk) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is marked downloaded again when
                                // online and its file exists, and otherwise reset to NONE; changed
                                // is set in both branches, so any such entry forces a redraw.
                                if (online && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The queued and playing checks below use cacheItem.state as read
                            // here, after any setDownloaded or setState call above.
                            CacheItem.CacheState currentState = cacheItem.state;

                            // A queued entry starts downloading only when cellular is true and the
                            // item is a remote, non-live track; starting a download does not set
                            // changed.
                            if (cellular && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the current item of the playing playlist, which
                                // clears markers left from earlier tracks.
                                if (!isPlayingPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused, and unchanged in any other state.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(url,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(
                                        url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded checks run;
                    // queued items are not started and no playback state is written.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.pinned) {
                                boolean cacheOk = online && activity.isCachedFilePresent(cacheItem.fileName);

                                if (!cacheOk) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (online && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // True when at least one entry was changed by the checks above.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread; a cancelled task, an unchanged cache or a list that is not
            // set up leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                // The whole list is redrawn because the changes can touch any row.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives AudioService broadcasts through the LocalBroadcastManager; onStart registers it and
     * onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service plays this screen's playlist, so
            // playback started from another screen leaves this UI untouched.
            if (!isPlayingPlaylist()) return;

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name; valueOf throws NullPointerException when the
                // extra is missing and IllegalArgumentException for an unknown name.
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState
                        = AudioService.PlaybackState.valueOf(stateName);

                // States without a case fall to default and change nothing but the list redraw
                // after the switch.
                switch (newState) {
                    default:
                        break;
                    // Preparing shows the service's now playing text and resets the position to
                    // zero before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows the pause button while the track prepares, so the
                        // user can stop it before sound starts.
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Playing reloads the whole playback UI, which also sets the bar's maximum and
                    // starts the once per second position polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    // Paused shows the play button and stops the blinker that resetBlink started.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }

                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here in case a stop
                        // arrives before refreshPlaybackUi ran.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A title that already shows the no track text is kept; any other title is
                        // cleared to an empty string.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Redraws every row so the playing and paused markers follow the new state;
                // recyclerView is expected to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position extra defaults to 0; the same value moves the bar and is formatted
                    // for the current time label.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent
                        .getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // A null or empty text becomes the no track string; while the service is stopped,
                // any other text is replaced by an empty string unless the title currently shows
                // no track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent
                        .getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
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
     * Handles replies from Audio76171_PlaylistManager; the playlist itself is read back through
     * the manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old local one: true when the service has none or it matches
                // the old list.
                boolean replaceService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    replaceService = servicePlaylist == null
                            || servicePlaylist.matches(playlist);
                }

                // Modes are read before the field changes, so the loaded list inherits the modes
                // in force on this screen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio76171_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and the service
                // untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current index onto the new list where the service's
                    // playlist matches it, and hands the list to the service.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager so the saved file carries
                    // the inherited modes.
                    savePlaylist();

                    // replaceService can only be true when audioService was non-null above, so
                    // this dereference relies on that.
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Reapplies the paused look after the full refresh, as the Paused broadcast
                    // does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.stop();
                    }
                }
            } else {
                if ("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A missing or stale saved playlist falls back to building it again from the
                    // resource arrays, which also starts the refresh animation.
                    expandPlaylist();
                } else {
                    if ("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Computed against the old list before it is replaced, for the same reason
                        // as in the loaded case.
                        boolean restartIfPlaying = false;

                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            restartIfPlaying = servicePlaylist == null
                                    || servicePlaylist.matches(playlist);
                        }

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        Playlist newPlaylist = Audio76171_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());

                            // No save is sent here because the expand request already asked the
                            // manager to save after expanding.
                            if (restartIfPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }

                        // Runs even when no playlist came back, so the refresh animation always
                        // ends on this reply.
                        stopRefreshAnimation();
                    } else if ("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else if ("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The failure kind arrives as an enum name; valueOf throws
                        // IllegalArgumentException for a name it does not know.
                        String statusName = intent
                                .getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                            // Only ERROR_EXPANDING stops the refresh animation; other errors leave
                            // the action view as it is.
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
        }
    }

    /**
     * Polls the service for the position once a second and reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop until refreshPlaybackUi posts it
     * again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no known position; that case shows
                    // 0:00.
                    int mStreamPosition = audioService.getPosition();
                    String currentTime;

                    if (mStreamPosition != -1) {
                        seekBar.setProgress(mStreamPosition);
                        currentTime = TimeFormatter.format(mStreamPosition);
                    } else {
                        // ProgressBar clamps a progress below its minimum, so -1 leaves the bar at
                        // the start.
                        seekBar.setProgress(mStreamPosition);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    // Reposting goes through the seek bar's handler, so the runnable stops being
                    // rescheduled once the service is no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean debugEnabled = true;
    /**
     * Shared by all instances and asked by isParentReachable whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * List shown and controlled by this screen; load and expand broadcasts replace it, and
     * onServiceConnected swaps in the service's instance when the two match.
     */
    private Playlist playlist;

    /**
     * Set in onCreate and assumed non-null by most list refresh code.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launching intent, -1 when none; refreshList or onServiceConnected uses
     * it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate resolves the app name resource used as share text fallback.
     */
    int appNameResId = -1;
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Scroll offset of the track info dialog, saved with the instance state and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Copy of the last text given to setTrackTitle, kept so the title can be compared with the no
     * track string and restored after recreation even without the view.
     */
    private String statusText;
    /**
     * Track info fields are filled by showTrackInfo and the artist lookup, read by onPrepareDialog
     * and saved across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Item whose info is being fetched; when restored from saved state it also marks the info
     * dialog as showing in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * URI of the last live stream whose info lookup failed; isNewMetadata compares against it so
     * that stream is not looked up again and an empty info dialog is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * These flags gate both the context menu entries and their handlers; all start true.
     */
    private boolean canSetAlarmSound = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetRingtone = true;
    private boolean canShare = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an action or removed.
     */
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Connection to the cache service; on connect it points the service at one cache file and asks
     * it to merge an older per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, otherwise the cast throws ClassCastException.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Switches to the shared cache file before asking for the merge, so the merged entries
            // land in that file.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio76171_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; audioCacheService keeps its reference after a
            // disconnect.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Bound cache service; null until the connection arrives, so callers check it and fall back to
     * sending intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bound playback service, set on connect and nulled in onDestroy; nearly every caller checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered, so onStart and onStop register and unregister it once
     * each; the two other receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache sync task, cancelled and cleared in onStop.
     */
    private Audio76171.CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null means an animation request has to wait in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private MetadataTask pendingTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView titleView;
    private View trackInfoView;
    /**
     * True from bindService until unbinding; together with serviceBound it stops onStart from
     * binding twice and tells onStop whether to unbind.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Keeps the refresh action in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onCreate sets it
     * false.
     */
    private boolean playFirstOnConnect;
    /**
     * True when the playlist comes from the manager; drives loading in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean serviceBound = false;
    /**
     * Remembers a refresh animation request that came before the options menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Next visibility the blinker gives the current time label.
     */
    private boolean timeVisible = false;

    /**
     * Replaced in onCreate by applyToolbarTheme before any icon is tinted.
     */
    private int accentColor = -536870913;
    /**
     * -1 marks no pending sound request; both values survive the permission and settings round
     * trips and activity recreation.
     */
    private int pendingItemIndex = -1;
    private int pendingRequestCode = -1;
    private int secondaryColor = -536870913;
    /**
     * Toolbar color from the swatch callback, used as the controls' background.
     */
    private int toolbarColor;

    /**
     * Each tick shows or hides the current time label, so it blinks while the blinker runs.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Uses the value before the flip: false hides the label and sets the flag, so the
                // next tick shows it again.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Both buttons are looked up lazily; updatePlayPauseButtons always shows exactly one of them.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * Connection to the playback service: on connect it refreshes the UI, lines up the playlists,
     * runs any waiting autoplay and redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks, so the controls reflect whatever the service is
            // playing at the time of connecting.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }

            // A service that plays some other, non-matching playlist is left alone; neither branch
            // below runs.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle or empty service receives this list, with auto resume off so it does not
                // start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // A matching service list replaces the local one, so the screen and the
                    // service share one instance and its current index and state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the same instance so the rows show the service's
                    // current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // Only reached with a playlist; a start track from the intent wins over
                // playFirstOnConnect, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Icons are redrawn even without a playlist, from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast so quick messages replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Builds "audio_event": "Audio" lowercased to "audio" and joined with "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item. With a title, any album, artist and year go in parentheses
     * behind it, and the URI follows when hasUrl; without a title the URI alone is used. The
     * result always goes through the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            // An empty title counts as no title, so such items share only their URI.
            boolean hasTitle = title != null && title.length() > 0;

            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");

                    // Album comes first, then artist and year, joined with ", ".
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) builder.append(", ").append(artist);
                        if (hasYear) builder.append(", ").append(year);
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) builder.append(", ").append(year);
                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                text = title;

                // Only the titled branch appends the URI after a space; the untitled branch
                // already uses it as the whole text.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String fileUrl = item.uri;
                if (fileUrl != null && fileUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Private preferences file shared under PREFS_SHARED; it holds the shuffle and repeat modes,
     * while the list position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_SHARED,
                Context.MODE_PRIVATE);
    }

    /**
     * Maps the RINGTONE_TYPE_* values 1, 2 and 4 to display names; any other value throws, so
     * passing REQUEST_ALARM (3) in place of RINGTONE_TYPE_ALARM (4) would raise
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeResId;

        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RINGTONE_TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
        }

        return getString(typeResId);
    }

    /**
     * Asks the manager to build the playlist again from the resource arrays: an empty shell with
     * the name, source, modes and owner class is set as the manager's current playlist, then
     * EXPAND is sent. The reply is PLAYLIST_EXPANDED or ERROR, both of which end the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio76171.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio76171_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = PLAYLIST_STATE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Owner class name ties the built list to this screen.
        builder.ownerClassName = getClass().getName();

        // The shell goes through the manager's static setter, not the intent, so it is set before
        // the service is started.
        Audio76171_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four parallel arrays: files, titles, descriptions and track types.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio76171_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio76171_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio76171_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio76171_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Makes the manager save the expanded list itself, which is why the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Started after the request so the spinner shows while the manager works.
        startRefreshAnimation();
    }

    /**
     * Starts a row: sets the playlist's current index, fetches the item through the adapter, and
     * when both the item and the service exist, hands the playlist over and sends the service its
     * play action with the index. Without a service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // recyclerView must already be set, as onCreate does.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The whole local list replaces whatever the service was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Index is the row position, the same one set on the playlist above.
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulling the view forces the next setTrackTitle to look it up again, and makes
                // refreshPlaybackUi reload the title from the service.
                titleView = null;

                // When the service is not bound yet it is bound with the play intent; the refresh
                // then happens in onServiceConnected.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shows the playlist in the list: the adapter is created on the first call with this screen as
     * all three listeners, and later calls only swap its playlist. It then restores the scroll
     * position and, once the service is bound, plays any waiting start track.
     */
    private void refreshList() {
        // Does nothing before onCreate has set up the list.
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio76171));
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Runs before the autoplay checks, so the saved scroll position is restored even when
        // nothing plays.
        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist; onServiceConnected handles
        // it otherwise.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist
                    .matches(audioService.getPlaylist());

            // && binds tighter than ||: playback starts when the service is stopped, or paused on
            // a different playlist. Example: paused on this same list gives false, so the paused
            // track is not restarted.
            boolean canPlay = audioService.isStopped()
                    || audioService.isPaused() && !isSamePlaylist;

            if (canPlay) {
                playTrack(autoPlayTrack);
            }

            // Cleared whether or not it played, so a start track is tried only once.
            autoPlayTrack = -1;
        } else if (playFirstOnConnect) {
            // Same rule as for the start track, with track 0.
            boolean isSamePlaylist = playlist
                    .matches(audioService.getPlaylist());

            boolean canPlay = audioService.isStopped()
                    || audioService.isPaused() && !isSamePlaylist;

            if (canPlay) {
                playTrack(0);
            }
        } else {
            // Nothing was waiting, so playFirstOnConnect is left as it is.
            return;
        }

        // Reached only after one of the two autoplay branches ran.
        playFirstOnConnect = false;
    }

    /**
     * Reads the saved row from the activity's own preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Starts the blinker and shows the time label at once, so blinking always starts from a
     * visible label.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, together with the playlist's player state and current index; commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, index);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Looks the label up lazily because onStop does not keep it and it can be absent from the
     * layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the current time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAgeMilliSeconds;
     * it replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expanding.
     */
    private void startPlaylistLoad(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.obvavik.shelat.Audio76171.PlaylistManager.action.LOAD", null, this,
                Audio76171_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Puts the progress layout in place of the refresh action; before the menu exists it only
     * records the request, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed does not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        startProgressWhenReady = false;
    }

    /**
     * True only with a bound service whose playlist matches this one; most controls and all
     * service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    // Matches the current track of the service's playlist in the new playlist, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service without any playlist skips the index lookup and is simply given the new
            // list below.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // A service playlist that is neither isEqualTo the current list nor matches
                // the new one is left in place. The method returns without handing anything
                // to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's own index; when it is -1 or that slot does
                    // not hold the service's current item, the item is searched in the new list by
                    // equality and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Example: the old index 3 still holds the playing item, so index 3 is applied
                    // to the new list as it stands; if the item had moved, indexOf would find its
                    // new index instead.
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item nothing can be matched, so -1 keeps the new
                            // list's own index.
                            currentIndex = -1;
                        }
                    }

                    // Only an index valid for the new list is applied, so a miss from both
                    // searches leaves its index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's state for any service that has a playlist, including one
                // equal to the current list.
                newPlaylist.playerState = audioService.getState();
            }

            // Handing the list over restarts from position 0 rather than resuming mid-track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Maps a cache file name to a full path through the cache service and checks whether that file
     * exists; a null or empty name, or no service, gives false.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. When this playlist is not the
     * one playing, everything is reset to the idle look and the method returns early, without
     * installing the seek listener.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The idle look shows no track, zeros both times, disables dragging and redraws the
            // rows.
            if (audioService == null || isPlayingPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            // Dragging is allowed only while this playlist is the service's.
            seekBar.setEnabled(true);

            // Without a track only the bar is zeroed; the time labels keep their earlier text.
            if (audioService.hasTrack() == false) {
                seekBar.setProgress(0);
            } else {
                // The maximum is set before the progress, so the position is not clamped to an
                // old, shorter duration.
                seekBar.setMax(audioService.getDuration());

                // The title is reloaded only when there is no cached view or it shows nothing or
                // no track, so a title set by broadcasts is not overwritten.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means no position yet and shows 0:00.
                int position = audioService.getPosition();
                String currentTime;

                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once per second polling; every call while playing posts another run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }

            // Replaces any earlier listener, so only one is ever active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    // fromUser is false for progress set in code, so position broadcasts never
                    // seek the player back.
                    if (fromUser && audioService != null) {
                        // The label follows the thumb even when the service plays another list,
                        // but seeking only happens for this list.
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Final button state comes from the service, which may differ from what the branches
            // above assumed.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Redraws the repeat indicator: OFF and any unlisted mode show the plain icon in the secondary
     * color, ONE_TRACK shows the single-track icon in the accent color, ALL_TRACKS the plain icon
     * in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The accent filter set on the next line replaces this one, so the icon ends
                    // up in the accent color.
                    indicatorRepeat.setColorFilter(ThemeUtils
                            .resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws the shuffle indicator: sequential or any unlisted mode gets the shuffle icon in the
     * secondary color, while SHUFFLE keeps the current drawable and only tints it with the accent
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                default:
                    indicatorShuffle
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorShuffle
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the pause button only when the caller says playing and this playlist is the service's;
     * otherwise the play button, so exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // GONE rather than INVISIBLE, so the visible button takes the shared space.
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
     * Saves the current playlist to PLAYLIST_FILENAME through the manager; the list is handed over
     * through the static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio76171.PlaylistManager.action.SAVE", null, this,
                Audio76171_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio76171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a shuffle mode: turning shuffle on reorders the local list, the service's list gets
     * the same mode, the mode is saved to preferences and an optional toast is shown. Menu callers
     * pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Only turning shuffle on reorders; turning it off keeps the present order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not match the local list, so a
                // matching list is not reordered a second time.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The stored mode name is what getShuffleMode returns from now on, whatever the
                // playlists hold.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Null or empty messages show nothing, as the menu paths need.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service, the local list, the icon and preferences, then shows
     * an optional toast.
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
                // Stored by name and read back with valueOf in loadRepeatMode.
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the info dialog for an item: the task and pending item are cleared at once, then on
     * the UI thread the progress dialog is removed, the fields are filled from the stream
     * statistics and the item, and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;

        // The handler is final and set at construction, so this check never stops the method.
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removed rather than dismissed, so onCreateDialog builds a fresh progress dialog
                // next time.
                removeDialog(DIALOG_PROGRESS_ID);

                String description = "";

                // TrackInfo2.empty() is compared by reference, so only that object counts as no
                // info.
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    String lineSeparator = System
                            .getProperty("line.separator");

                    // Example: item title "Radio", song "News" gives "Radio", two line breaks,
                    // then "News"; an empty song title leaves just "Radio".
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator
                                + lineSeparator
                                + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Non-zero status picks the online text; listener counts, peak, maximum and
                    // bitrate follow, one per line.
                    description = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                // Artist, album and year are blanked here; the artist lookup in onPrepareDialog
                // fills them afterwards.
                trackInfoShoutcast = description;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // A new dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO_ID);
                isNewMetadata(item.uri);
            }
        });
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage, a playlist, a valid index and a non-live track, and for ringtones
     * a phone; each failed check shows its own toast.
     */
    private void setSoundFromItem(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index leaves item null and ends in the could not get item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused with the
                    // sound type named.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasTelephony() && soundType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Item, playlist folder and sound type go to the service; its reply comes back
                    // as a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later
     * comparisons and saved state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * False for a null URL or the URL of the last failed live stream lookup.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use.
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
     * Colors the playback controls. A baseColor of -1 takes the primary text color of the toolbar
     * theme, keeping the old accent when the theme attribute is missing; any other value becomes
     * the accent. Transport icons and times use the accent, shuffle and repeat indicators the
     * secondary color.
     */
    private void applyToolbarTheme(int baseColor) {
        int themeRes;

        if (baseColor == -1) {
            themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme resource of 0 means the attribute is not set, so the accent keeps its
            // earlier value.
            if (themeRes != 0) {
                baseColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, themeRes));

                accentColor = baseColor;
            }
        } else {
            accentColor = baseColor;
        }

        // Secondary falls back to the accent when no toolbar theme is set.
        secondaryColor = accentColor;
        themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeRes),
                    accentColor);
        }

        int colorFilter = accentColor;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(colorFilter, mode);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(colorFilter, mode);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorFilter);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorFilter);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(colorFilter, mode);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(colorFilter, mode);
        }

        // Indicators use the secondary color here, though updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is active.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, mode);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, mode);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorFilter);
        }
    }

    /**
     * Returns the stored shuffle mode; the playlist, then the service, then SEQUENTIAL serve as
     * fallbacks only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode storedMode = loadShuffleMode();

        if (storedMode == null) {
            if (playlist != null) {
                storedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                storedMode = audioService.getShuffleMode();
            } else {
                storedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return storedMode;
    }

    /**
     * Non-null whenever preferences exist, with SEQUENTIAL when nothing was stored; an unknown
     * stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Same fallback chain as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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

    /**
     * Non-null whenever preferences exist, with OFF when nothing was stored; an unknown stored
     * name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only media counts as
     * unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M no write settings grant exists, so it counts as allowed; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Records the request and asks the user to open the write settings screen; OK launches it for
     * this package with REQUEST_WRITE_SETTINGS, and onActivityResult carries on. Cancel, back or
     * the negative button clear the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            default:
                            // Any other button id falls through to the negative case and drops the
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app alone.
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: with storage permission it sets the sound at once, otherwise
     * it asks for the permission using the request code, so onRequestPermissionsResult can map the
     * answer back to a sound type.
     */
    private void requestSoundSetting(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // The pending values are recorded first, because the permission answer arrives later and
        // reads pendingItemIndex.
        boolean permitted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!permitted) {
            // When Android wants a reason shown, the permission request waits behind the app's own
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code as the request code,
                                        // matching the direct request below.
                                        ActivityCompat.requestPermissions(Audio76171.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Returns with the request still pending; onRequestPermissionsResult finishes it.
            return;
        }

        // REQUEST_* codes 1, 2 and 3 map to sound types 1, 2 and 4; other codes set nothing.
        switch (requestCode) {
            default:
                break;
            case REQUEST_RINGTONE:
                setSoundFromItem(itemIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setSoundFromItem(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setSoundFromItem(itemIndex, RINGTONE_TYPE_ALARM);
                break;
        }

        // A finished or unknown request leaves nothing pending.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one click listener told apart by button id; back or touching outside goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Treats a missing TelephonyManager as having a phone; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Title and type below are reported to the analytics base class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76171_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared checker with the "material" variant.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a sound request after the write settings screen: if writing is allowed now, the
     * pending request moves on to the storage permission step; otherwise it is dropped. Other
     * request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a request cleared in the meantime is not
                // resumed.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundSetting(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the mode indicators by view id; views with other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service, even if the service was
                    // playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Plays the list's current index, or 0 without a playlist.
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play",
                            "Audio76171");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent whenever the service is bound, without checking which
                // playlist it plays.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While this list plays, prev and next go to the service; otherwise only the local
                // index moves and the rows are redrawn, with no sound started.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks the step as user driven for the playlist's next logic.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between the two modes, turning shuffle on from SEQUENTIAL and off from
                // any other mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row tap: negative positions such as -1 are ignored; others play that row and log a play
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76171");
    }

    /**
     * Builds a row's context menu; every entry uses the row position as item id and its action
     * constant as group id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item, while the sound and share
                // entries are added anyway.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setSoundFromItem.
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs a context menu action: the item id is the row index and the group id is the action.
     * Handled actions return true even when a missing playlist or service means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 did not come from onCreateItemContextMenu, so super handles it.
        int listIndex = item.getItemId();
        if (listIndex == -1) return super.onContextItemSelected(item);

        int menuId = item.getGroupId();

        switch (menuId) {
            default:
                return super.onContextItemSelected(item);
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null) {
                        // The lookup itself starts in onPrepareDialog, which reads pendingItem
                        // when the progress dialog is prepared.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }

                break;
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(listIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76171");
                break;
            case MENU_PAUSE:
                if (audioService != null) {
                    // Pausing acts only on the row that is current in the service's matching
                    // playlist.
                    boolean canPlay = playlist != null
                            && playlist.matches(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(listIndex);

                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }

                break;
            // Stop follows the same rule as pause and also turns auto resume off.
            case MENU_STOP:
                if (audioService != null) {
                    boolean canPlay = playlist != null && (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(listIndex);

                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent playIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(playIntent);
                    }
                }
                break;
            case MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row the player seeks to 0 and the cached progress is
                    // cleared; for any other row only the cached progress is cleared, which needs
                    // the cache service.
                    boolean canPlay = (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(listIndex);

                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Clears saved progress for a row that is not playing, so it starts from 0
                        // next time.
                        audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            case MENU_DOWNLOAD:
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(listIndex);
                // Only remote, non-live tracks can be downloaded; anything else ends the case
                // silently.
                if (audioItem == null || !audioItem.isRemote()
                        || audioItem.type.isLiveStream()) break;
                // A bound cache service is called directly; otherwise the request is sent as an
                // intent to that service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                    // AUTOPLAY false means the download only stores the file.
                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                break;
            // Download and play: a play intent for AudioService is wrapped in a PendingIntent and
            // given to the cache service, which can fire it after the download. The play intent
            // also carries a PendingIntent that reloads this playlist's file.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null) break;

                AudioItem playItem = playlist.getItem(listIndex);

                if (playItem != null && playItem.isRemote()
                        && !playItem.type.isLiveStream()) {
                    // A fresh request code from IdGenerator keeps this PendingIntent from matching
                    // an earlier one, since PendingIntent matching ignores extras.
                    int rc = IdGenerator.next();

                    String title = playItem.title;

                    Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
                            AudioService.class);

                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", listIndex);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                    if (playlist != null) {
                        // Playlist id and manager action prefix let the service identify and
                        // reload this playlist when the intent fires.
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                    }

                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio76171_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                    }

                    // Load intent for PLAYLIST_FILENAME, wrapped with its own fresh request code.
                    Intent playlistLoadIntent = Audio76171_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent playlistLoadPendingIntent = PendingIntent
                            .getService(this, IdGenerator.next(),
                                    playlistLoadIntent, 0);

                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                            playlistLoadPendingIntent);

                    PendingIntent startPlayPendingIntent = PendingIntent.getService(
                            this, rc, playIntent, 0);

                    // A null PendingIntent ends in the unable to start toast and no download.
                    if (startPlayPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(playItem.uri, false, true,
                                    startPlayPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                                    playItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                    startPlayPendingIntent);

                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio76171");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case MENU_STOP_AND_DELETE:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist == null || audioCacheService == null) break;
                AudioItem cancelItem = playlist.getItem(listIndex);

                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }

                break;
            // Deleting works bound or unbound, falling back to a DELETE intent to the cache
            // service.
            case MENU_DELETE:
                if (playlist == null) break;
                AudioItem deleteItem = playlist.getItem(listIndex);
                if (deleteItem == null) break;

                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(deleteItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", deleteItem.uri);

                    startService(deleteIntent);
                }

                break;
            case MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    // With write settings allowed the request goes straight to the storage
                    // permission step; otherwise the write settings screen comes first.
                    if (canWriteSettings()) {
                        requestSoundSetting(REQUEST_RINGTONE, listIndex);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE,
                                listIndex);
                    }
                }

                break;
            case MENU_SET_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSoundSetting(REQUEST_NOTIFICATION, listIndex);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION,
                                listIndex);
                    }
                }

                break;
            case MENU_SET_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSoundSetting(REQUEST_ALARM, listIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, listIndex);
                    }
                }

                break;
            case MENU_SHARE:
                if (canShare) {
                    Intent intent = null;
                    int errorMessageId = -1;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(listIndex);

                        if (shareItem != null) {
                            // Shares the row's listening text through ACTION_SEND; a zero-length
                            // text falls back to the app name.
                            String listeningText = getListeningText(shareItem);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    listeningText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (intent == null) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(intent);
                    }
                }

                break;
        }

        // Returning true marks the selection as consumed so super does not handle it again.
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved state,
     * and then either asks the manager to load an expandable playlist or builds the list at once
     * from resources. It ends by tinting the controls from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local flag that shadows the field: it also turns true when a restored pendingItem shows
        // a lookup was running, and then forces a fresh playlist load.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        Intent intent = null;
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio76171_activity_title);
        // The controls live in a ViewStub that is filled here with the music controls layout.
        ViewStub contentView = (ViewStub) findViewById(R.id.music_controls);

        if (contentView != null) {
            contentView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated view.
            contentView.setInflatedId(View.NO_ID);

            if (contentView.inflate() == null) {
                contentView.setVisibility(View.GONE);
            }
        }

        // Lookups are guarded because the controls layout may lack any of these buttons.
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

        // The layout must contain the list; setHasFixedSize holds because rows never change the
        // list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback text needs it.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restores the pending sound request, track info dialog state, last failed stream, title
        // and menu flags; these are the values onSaveInstanceState writes.
        if (savedInstanceState != null) {
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            // The field keeps the saved dialog flag while the local may be raised further below.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingItem = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);

            // A saved title is shown at once, before any service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        intent = this.getIntent();
        if (intent != null) {
            // A start track is honored only on a fresh launch, so recreating the activity does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;

            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Autoplay of track 0 is never requested from onCreate.
        playFirstOnConnect = false;

        // If the manager is already loading, as after recreation mid-load, no new request is made;
        // the list arrives through its broadcast.
        if (!Audio76171_PlaylistManager.isLoading(this)) {
            // Expandable means the track arrays hold entries the manager must expand, so the list
            // cannot be built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76171_track_types,
                    R.array.Audio76171_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMilliSeconds;

                // Either flag forces a fresh load with a maximum age of 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMilliSeconds = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old
                    // is reused.
                    maxAgeMilliSeconds = 24 * 60 * 60 * 1000;
                }

                startPlaylistLoad(maxAgeMilliSeconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_STATE_KEY;
                // The four arrays are read in the order files, titles, descriptions and types.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio76171_track_files,
                        R.array.Audio76171_track_titles,
                        R.array.Audio76171_track_descriptions,
                        R.array.Audio76171_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                // Builds the list at once and shows it; refreshList also runs autoplay if the
                // service is already bound.
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio76171_track_types,
                                R.array.Audio76171_track_files);
            }

            // An expansion already running gets its spinner back.
            if (Audio76171_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the accent from the toolbar theme.
        int primaryColor = -1;
        applyToolbarTheme(primaryColor);
    }

    /**
     * Creates the two app dialogs; other ids go to super. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS_ID:
                // Indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling aborts the running lookup and clears the pending
                                // item; without a task it does nothing, and the dialog is not
                                // removed.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_PROGRESS_ID);
                                }
                            }
                        });

                break;
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because it becomes the dialog's content view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // OK and cancel both clear the flag, so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action with its icon, and keeps or
     * removes the refresh action. A spinner requested earlier is started here once the refresh
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation request that arrived before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the refresh action, start and stop requests only touch the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument form with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again into the same layout once the base class's delayed load runs.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Stops blinking, cancels any running lookup and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items. Shuffle items leave handled false, so super also receives them
     * after the mode change; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the no current track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so the rebuilt list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh",
                        "Audio76171");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.share:
                String listeningText = "";

                // With a track loaded the share text comes from the service's now playing text,
                // skipped when it is the no track string, followed by the current item's URI;
                // otherwise it comes from the local current item.
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0
                            && !streamTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                // An empty result falls back to "listening to" with the app name.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        // Unhandled items go to super.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the visible row, player state and current index every time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepares the two dialogs. For the progress dialog it starts the lookup for pendingItem by
     * track type: live streams use StreamInfoTask2, assets AssetInfoTask on the opened asset,
     * anything else StreamInfoTask. For the info dialog it fills each section and hides those with
     * no text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS_ID: {
                // Captured in a final local so the listeners still see the item after pendingItem
                // is cleared.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream that failed before skips the lookup and shows empty info
                        // at once; for example, when lastBadHtml equals item.uri, showTrackInfo
                        // runs with TrackInfo2.empty().
                        if (isNewMetadata(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public final void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Records the failing URI so later requests for the same
                                    // stream skip the lookup.
                                    lastBadHtml = item.uri;
                                }
                            };
                            // metadataTask is set before execute, so cancelling the progress
                            // dialog can reach it.
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;
                    // Non-live tracks first show the dialog with the item's own title and
                    // description, then fill artist, album and year from the result.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // Called with empty info so the title and description come from the
                            // item.
                            showTrackInfo(item, TrackInfo2.empty());
                            if (info != null && handler != null) {
                                // After showTrackInfo's runnable, which blanks these fields.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // Removing and showing again makes Android create and
                                        // prepare the dialog anew with the new fields.
                                        removeDialog(DIALOG_TRACK_INFO_ID);
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read through a file descriptor from the app's assets instead of a
                    // URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String fileUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileUrl : fileUrl;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed open clears the lookup state and shows the dialog with
                            // empty info instead of leaving the spinner up.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }

                            return;
                        }
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // Without a pending item the spinner is removed and a could not get track info
                // toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                            Toast.makeText(Audio76171.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
            }
            case DIALOG_TRACK_INFO_ID:
                // Filled only while the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    // Each section has a heading, a divider line and a text view that are shown or
                    // hidden together.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);

                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);

                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            // Without the description view the scroll position is not restored
                            // either.
                            return;
                        }

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out, when the
                            // content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL checks the off entry; any other mode checks the on entry.
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(modeId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int modeId;

                // OFF and any unlisted mode check the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: a grant sets the sound for pendingItemIndex by the
     * code's type, a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }

                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }

                break;
        }

        // Cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed; a resource-built list does not change.
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's last status decides: EXPANDED expands again, SAVED reloads with a
            // one-day maximum age, any other status does nothing.
            PlaylistStatus status = Audio76171_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending request, track info dialog state, title and menu flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putInt("PendingRequestCode", pendingRequestCode);

        // A running lookup's item is saved so onCreate can treat the dialog as showing after
        // recreation.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog view; otherwise the last recorded value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The title text is restored in onCreate before any service connects.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services once, registers the three local receivers, and redraws the playback UI,
     * which shows the idle look until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Player type is read again on each start so a changed preference is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // One bindRequested flag guards both bindings, so they are made and released together.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            // The START action intent is used only for binding here, with BIND_AUTO_CREATE
            // creating the service if needed.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.broadcast.STATE_CHANGED");

            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so the filter takes broadcasts that carry that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point; onServiceConnected redraws again
        // once it is.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving, so two saves do not overlap.
        if (playlistExpandable && !Audio76171_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a binding that has not connected yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so the next lookups find the current layout.
        titleView = null;
        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * Colors the controls bar with the toolbar color and tints the controls from the primary
     * color; -1 for the toolbar color leaves the background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main is the layout every view lookup in this screen searches.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Launch extra with a start track index, read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Instance state key for the last failed stream URI.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Key for the saved list row in the activity's own preferences.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * File the manager loads and saves this screen's playlist in.
     */
    private static final String PLAYLIST_FILENAME = "Audio76171_playlist.json";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Preference keys for the stored shuffle and repeat mode names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Name given to every playlist this screen builds.
     */
    private static final String PLAYLIST_STATE_KEY = "Audio76171/playlist_25";

    /**
     * Name of the shared preferences file for the playback modes.
     */
    private static final String PREFS_SHARED = "com.obvavik.shelat.AudioActivity";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY
            = "StartProgressWhenActionReady";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    /**
     * Key for the current track index written by saveListPosition.
     */
    private static final String TRACK_KEY = "currentTrack";

    /**
     * Dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Activity request code for the write settings screen, separate from the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes, also the context menu groups that trigger them
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Sound types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * The alarm type is 4, not 3, so REQUEST_ALARM and RINGTONE_TYPE_ALARM cannot be swapped.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Values 11 to 19 are handled in onContextItemSelected; onCreateItemContextMenu adds only
     * track info, the sound entries and share.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_STOP_AND_DELETE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;
}
