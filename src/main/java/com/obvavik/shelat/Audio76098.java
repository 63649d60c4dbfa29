/*
 * Hosts an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService, while mirroring that service's state
 * in a seek bar, time labels and play/pause buttons. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers. Service broadcasts about state,
 * position and text then update the controls, and playlist-manager broadcasts swap in loaded or
 * expanded playlists. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local playlist and the service's playlist, and per-track context menu choices are dispatched
 * by group id in onContextItemSelected.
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
 * Acts as the click listener for its own transport buttons and as the adapter's row-click and
 * context-menu listener. The fields audioService, cacheService and playlist are the shared state
 * that nearly every method reads. Many decisions hinge on isPlayingThisPlaylist, which compares
 * the service's playlist with this screen's playlist, so this screen does not disturb playback
 * started from another playlist.
 */
public class Audio76098 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles the cache service's entries with the playlist's items and
     * with the files on disk. It returns a Boolean saying whether any entry was changed, and
     * onPostExecute uses that to decide whether to rebind the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        /**
         * Not set by any constructor. It must be assigned before execute, because doInBackground
         * dereferences it without a null check.
         */
        Audio76098 activity = null;

        @Override
        protected final Object doInBackground(Object... params) {
            // Set whenever a cache entry's state or downloaded flag is written, and returned boxed
            // as a Boolean. That matches the cast in onPostExecute.
            boolean changed = false;

            // With no playlist or no bound cache service, nothing is scanned and the task returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // This flag from NetworkState.isWifi decides how pinned and DOWNLOADED entries are
                // treated. When it is false, pinned entries are marked not downloaded and unpinned
                // DOWNLOADED entries are reset to NONE without looking at the disk. When it is
                // true, the file is checked for existence first.
                boolean isStreamCompatible =
                    NetworkState.isWifi();
                // This flag from NetworkState.isOnline is consulted only when deciding whether a
                // QUEUED entry may start downloading. The pinned and downloaded checks above do
                // not use it.
                boolean isWifiAvailable = NetworkState.isOnline();

                boolean isPlaying = false;
                AudioItem currentItem = null;

                // There are two loops. With the audio service bound, the scan also resets stale
                // PLAYING/STREAMING entries, starts queued downloads and mirrors the live playback
                // state onto the current track. Without it, only the pinned and downloaded
                // reconciliation runs.
                if (activity.audioService != null) {
                    // True when the service holds a playlist that matches this screen's. Only then
                    // can a row be the service's current track.
                    isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int tracks = activity.playlist.size();
                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // scan between items instead of finishing the whole playlist.
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            // Computed once per item and used twice below: to stop stale playing
                            // indicators on other rows, and to copy the live state onto this row.
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Items the cache service has never seen are skipped here. They can
                            // still receive a playback state from the block further down.
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A pinned entry is left alone when its file still exists.
                                // Otherwise, or when the isWifi flag is false, it is marked not
                                // downloaded.
                                if (cacheItem.pinned) {
                                    if (!isStreamCompatible) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    } else {
                                        boolean actuallyCached = false;
                                        // A null or empty fileName counts as not cached, so the
                                        // entry falls through to being marked not downloaded.
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            // getPath turns the stored file name into a full path.
                                            // File.exists only confirms presence, not that the
                                            // file is complete.
                                            String cachePath =
                                                activity.cacheService.getPath(cacheItem.fileName);
                                            File cache = new File(cachePath);
                                            actuallyCached = cache.exists();
                                        }
                                        if (!actuallyCached) {
                                            activity.cacheService.setDownloaded(path, false);
                                            changed = true;
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStreamCompatible) {
                                        boolean actuallyCached = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String cachePath =
                                                activity.cacheService.getPath(cacheItem.fileName);
                                            File cache = new File(cachePath);
                                            actuallyCached = cache.exists();
                                        }
                                        if (actuallyCached) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setState(path,
                                                CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from cacheItem after the branches above.
                                // Queued downloads and stale playing markers are then handled from
                                // that value.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when isOnline reported
                                // true, the item says it is downloadable, and it is not a live
                                // stream. Live streams stay QUEUED.
                                if (isWifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.cacheService.setState(path,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs even when the cache had no entry for the path. The current
                            // row gets STREAMING if the service reports streaming, PLAYING if it
                            // is playing, or PAUSED if it is paused. Any other service state
                            // leaves the entry as it was.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    activity.cacheService.setState(path, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setState(path, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, playback state is unknown. This loop therefore
                    // repeats only the pinned and downloaded reconciliation: no queued downloads
                    // start and no playing markers are cleared.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (!isStreamCompatible) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    } else {
                                        boolean actuallyCached = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String cachePath =
                                                activity.cacheService.getPath(cacheItem.fileName);
                                            File cache = new File(cachePath);
                                            actuallyCached = cache.exists();
                                        }
                                        if (!actuallyCached) {
                                            activity.cacheService.setDownloaded(path, false);
                                            changed = true;
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStreamCompatible) {
                                        boolean actuallyCached = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String cachePath =
                                                activity.cacheService.getPath(cacheItem.fileName);
                                            File cache = new File(cachePath);
                                            actuallyCached = cache.exists();
                                        }
                                        if (actuallyCached) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setState(path,
                                                CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Stays false when the playlist or cache service was missing, or when no entry needed
            // a write.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run leaves the list untouched, so a task cancelled in onStop cannot
            // redraw a stopped screen.
            if (!isCancelled()) {
                // The cast is valid because doInBackground returns the boxed changed flag on every
                // path.
                boolean changed = (Boolean)result;
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            // A full rebind, because any number of rows may have changed cache
                            // state during the scan.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every broadcast is ignored unless the
     * service's playlist matches this screen's, so playback from another playlist never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Audio76098 activity = Audio76098.this;
            if (!activity.isPlayingThisPlaylist())
                return;
            // The state extra is parsed with Enum.valueOf. A missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException, so the
            // service must send one of PlaybackState's exact names.
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the new now-playing text and the pause button, stops any
                // paused-time blinking, and zeroes the position so the old track's time is not
                // shown during buffering.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.resetTimeBlink();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again because onStop nulls the field and the
                    // receiver can fire before updateSeekBar has run.
                    if (activity.seekBar == null) {
                        activity.seekBar =
                            (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    activity.resetTimeBlink();
                    // On stop the title is blanked, unless it already shows the no-track string.
                    // In that case the placeholder stays.
                    if (activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateSeekBar re-reads duration and position from the service and restarts
                    // the one-second progress polling, which only continues while the service
                    // reports playing.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.resetTimeBlink();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // While paused, the current-time label blinks. Any other state change calls
                    // resetTimeBlink, which stops it and leaves the label visible.
                    activity.startTimeBlink();
                    break;
                default:
                    break;
                }
                // After every state change the rows are rebound so the highlighted or playing row
                // follows the service. This relies on recycler having been set in onCreate.
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position extra is in the same units as the seek bar's max, which
                    // updateSeekBar takes from getDuration, so it can be applied directly. A
                    // missing extra reads as 0.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String s = TimeFormatter.format(position);
                    activity.setCurrentTimeText(s);
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. When the service reports
                // Stopped, non-empty text is replaced by a blank title, unless the label currently
                // shows the no-track string, in which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null &&
                        activity.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) &&
                "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions, and unregistered
     * in onStop.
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
     * Reacts to the playlist manager service. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion instead, and an ERROR whose status is
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Audio76098 activity = Audio76098.this;
            if ("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. It is true when the service is
                // bound and either holds no playlist or holds one matching the outgoing playlist.
                // In that case the service is switched to the new instance below, so it keeps
                // following this screen.
                boolean isPlayingFromNewPlaylist = false;
                if (activity.audioService != null) {
                    isPlayingFromNewPlaylist = true;
                    if (activity.audioService.getPlaylist() != null) {
                        isPlayingFromNewPlaylist =
                            activity.audioService.getPlaylist().matches(activity.playlist);
                    }
                }
                // Modes are captured before the swap. Because getRepeatMode and getShuffleMode
                // prefer the values stored in preferences, the incoming playlist takes the user's
                // saved modes rather than whatever the loaded file carried.
                Playlist.RepeatMode oldRepeatMode = activity.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = activity.getShuffleMode();
                Playlist playlist = Audio76098_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.repeatMode = oldRepeatMode;
                    activity.playlist.shuffleMode = oldShuffleMode;
                    // Order matters here. The service is synced first so its current index carries
                    // over, then the adapter is pointed at the new list, then the indicators are
                    // redrawn, and the loaded list is written back through the manager.
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshList();
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    activity.savePlaylist();
                    // A service already bound to the old list is handed the new instance and told
                    // to start from position 0 on the next play.
                    if (isPlayingFromNewPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startPosition = 0;
                    }
                    // Re-evaluates isPlayingThisPlaylist against the new instance. If that
                    // playback is paused, the time label resumes blinking, because updateSeekBar
                    // itself does not start it.
                    activity.updateSeekBar();
                    if (activity.audioService != null) {
                        if (activity.isPlayingThisPlaylist()) {
                            if (activity.audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                                activity.startTimeBlink();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from the bundled resource
                // arrays. The manager later answers with PLAYLIST_EXPANDED.
                activity.expandPlaylist();
            } else if ("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Same adoption as the LOADED branch, but nothing is saved here. The expand
                // request asked the manager to save after expanding.
                boolean isPlayingFromNewPlaylist = false;
                if (activity.audioService != null) {
                    isPlayingFromNewPlaylist = true;
                    if (activity.audioService.getPlaylist() != null) {
                        isPlayingFromNewPlaylist =
                            activity.audioService.getPlaylist().matches(activity.playlist);
                    }
                }
                Playlist.RepeatMode oldRepeatMode = activity.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = activity.getShuffleMode();
                Playlist playlist = Audio76098_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.repeatMode = oldRepeatMode;
                    activity.playlist.shuffleMode = oldShuffleMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshList();
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    if (isPlayingFromNewPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist to hand over, so the spinner never
                // stays on after an expansion finishes.
                activity.stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action)) {
            } else if ("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a status name PlaylistStatus does not define. Only
                    // ERROR_EXPANDING has an effect; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        activity.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect, this screen's playlist is merged with whatever the
     * service already holds, and any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands out a reference whose get may yield null. The code after this
            // checks audioService for null before relying on it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist merge, so the controls first reflect whatever playlist the
            // service had at connect time.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist originalPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's list,
                // and auto-resume is turned off.
                if (originalPlaylist == null || originalPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(originalPlaylist)) {
                    playlist = originalPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        playlistAdapter.setPlaylist(originalPlaylist);
                    }
                }
                // An explicit track from the launch intent takes priority over autoPlayPending,
                // which plays track 0. Both are cleared, so auto-play fires at most once per
                // connection. Neither runs while playlist is still null, so refreshList handles
                // them later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn on every connect, since the modes may come from the service when preferences
            // are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected, the service is switched to the shared cache
     * file name and asked, through requestMergeAndDelete, to process this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio76098_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops any metadata task reference tied to the cache connection.
            pendingInfoTask = null;
        }
    };

    /**
     * Preference keys for the repeat and shuffle mode names, stored in the file named by
     * PREFS_STRING.
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    public static final String PREFS_STRING = "com.obvavik.shelat.AudioActivity";

    /**
     * Key for the first visible row index. It is stored with getPreferences, the activity's own
     * file, not the PREFS_STRING file.
     */
    public static final String PRIVATE_PREF = "listIndex";

    /**
     * Builds the share text for an item. Example: title "Song", album "A", artist "B", no year
     * gives "Song (A, B)". With a URL, a space and the item's uri are appended. Without a title,
     * the uri alone is used, or an empty string. The result is always passed through the
     * listening_to format string, including for a null item.
     */
    private String getTrackLabel(AudioItem item) {
        String s = "";
        if (item != null) {
            String oldTitle = item.title;
            if (oldTitle != null && oldTitle.length() > 0) {
                String title = oldTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum =
                    album != null && album.length() > 0;
                boolean haveArtist =
                    artist != null && artist.length() > 0;
                boolean haveYear =
                    year != null && year.length() > 0;
                // The parenthesised part lists album, artist and year in that order,
                // comma-separated and skipping empty ones. Example: only artist "B" and year
                // "1999" gives " (B, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                s = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }
    /**
     * Remember which ringtone kind was asked for (1 ringtone, 2 notification, 3 alarm) and the
     * track position across the permission prompts. -1 means nothing is pending. Both are saved in
     * onSaveInstanceState, so they survive recreation while a prompt is open.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Second step of setting a ringtone. With storage write permission already granted,
     * setAsRingtone runs at once and the pending values are cleared. Otherwise a rationale dialog
     * or the system prompt is shown, and onRequestPermissionsResult finishes the job. A
     * requestType outside 1 to 3 does nothing when permission is granted.
     */
    private void requestSaveWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestCode = position;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android says a rationale should be shown, the user first sees a confirm dialog.
            // Only OK leads to the system prompt; Cancel, other buttons and back-cancel all clear
            // the pending request.
            if (shouldExplain) {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type doubles as the permission request code, which
                                // is how onRequestPermissionsResult knows which RingtoneManager
                                // type to apply.
                                ActivityCompat.requestPermissions(
                                    Audio76098.this,
                                    new String[] {
                                        Manifest.permission.
                                            WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                        }
                    };
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                        }
                    };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is requested directly, again using
                // the type as the request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        } else {
            switch (requestType) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
            .show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes one day, or 0 when a track info dialog is being restored, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.obvavik.shelat.Audio76098.PlaylistManager.action.LOAD", null, this,
            Audio76098_PlaylistManager.class);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio76098_playlist.json");
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager service. An empty playlist carrying
     * the id, source, current modes and owner class is stored as the manager's current playlist
     * first, because the service expands into that shared instance using the resource array ids in
     * the intent. The manager is told to save afterwards and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.obvavik.shelat.Audio76098.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio76098_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio76098/playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio76098_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio76098_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio76098_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio76098_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio76098_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76098_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only records that the spinner is wanted,
        // and onCreateOptionsMenu starts it.
        startRefreshAnimation();
    }

    /**
     * Shared by all instances and consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track types allow the list to be expanded through the manager. It is set in
     * onCreate and saved across recreation, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The refresh menu item. It is null until the menu is created, or when needRefreshAction
     * removed it.
     */
    private MenuItem refreshItem;
    /**
     * True while a spinner has been requested but the menu item did not exist yet.
     * onCreateOptionsMenu then starts it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private MetadataTask pendingInfoTask;
    private boolean retainingInstance;
    private boolean shareActionVisible = true;
    /**
     * Track index from the AUTO_PLAY_TRACK launch extra, read only on a fresh create. -1 means
     * none, and playback clears it back to -1 after use.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * These four flags gate both adding the ringtone, notification, alarm and share context
     * entries and acting on them when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76098_activity_title);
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Central refresh of the transport area. The seek bar is looked up each time because onStop
     * nulls it. When the service is bound and holds this playlist, the bar is enabled and filled
     * from the service; otherwise every control is reset to zero and the no-track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration becomes the seek bar's max, so positions from the service and
                    // from POSITION_CHANGED broadcasts can be applied without conversion.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when the label has not been
                    // found yet or still shows the no-track placeholder, so newer broadcast text
                    // is not overwritten.
                    if (trackTitleText == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service means none is known; the bar and label
                    // then show zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling is scheduled only while playing. progressUpdater reposts itself each
                    // second and stops once the service is no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags are acted on. A seek is sent to the service only when it holds
                // this playlist, but the time label follows the drag whenever a service is bound.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String positionText = TimeFormatter.format(progress);
                                setCurrentTimeText(positionText);
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                // audioService is known to be non-null inside this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Rows are rebound so no row keeps a playing highlight once this playlist is no
                // longer the service's.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException; setAsRingtone receives only the three types, through
     * requestSaveWithPermission, onRequestPermissionsResult and onActivityResult.
     */
    private String getRingtoneTypeName(int type) {
        String s = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(type));
        }
        return s;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23, writing system settings is granted at install time, so the result is true.
     * From API 23 on, Settings.System.canWrite reports the user's per-app choice.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * First step of setting a ringtone on API 23 and later. After confirmation the system
     * write-settings screen for this package is opened, and onActivityResult rechecks and
     * continues into the storage-permission step. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestCode = position;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                            Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent,
                            REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                    }
                }
            };
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
            };
        showConfirmDialog(message, listener, cancelListener);
    }
    /**
     * A colorFromSettings of -1 means no explicit color was given, so the active color is the
     * toolbar theme's primary text color. If the theme attribute does not resolve, activeColor
     * keeps its previous value. The inactive color is derived from the active one and is used only
     * for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int colorFromSettings) {
        if (colorFromSettings == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = colorFromSettings;
        }

        // Falls back to the active color when the toolbar theme is not found, so the indicators
        // are never left without a tint.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playButtonView =
            (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView =
            (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView titleView =
            (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView =
            (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevButtonView =
            (ImageView)findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView =
            (ImageView)findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        // This is only the initial tint. updateShuffleIndicator and updateRepeatIndicator retint
        // by mode later.
        ImageView shuffleIndicatorView =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView =
            (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private Toast toast = null;

    /**
     * One Toast is reused, so rapid shuffle or repeat toggles replace the visible text instead of
     * queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current drawable
     * and uses the active tint. Any other mode gets the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
     * the active tint, and ALL_TRACKS shows the plain icon. The SRC_IN filter set after the switch
     * replaces the colorPrimary filter, so the final tint is activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and preferences. commit writes synchronously, so getRepeatMode reads the new value right
     * away. Menu choices pass a null message and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffles the local playlist when switching to SHUFFLE. The service's playlist gets the new
     * mode whether or not it is this screen's list, and it is shuffled only when hasSameOrder says
     * its order differs from the local playlist. The mode is then persisted and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            boolean samePlaylist = playlist != null ?
                audioPlaylist.hasSameOrder(playlist) : false;
            boolean doShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (doShuffle && !samePlaylist)
                audioPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE,
                    shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The argument is forced to false unless the service holds this playlist, so another
     * playlist's playback never shows the pause button here. Exactly one of play and pause is
     * visible after this runs, when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing
     * and the seek bar field is set, so pausing, stopping, or onStop nulling the seek bar ends the
     * chain.
     */
    final Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            String positionText =
                                TimeFormatter.format(position);
                            setCurrentTimeText(positionText);
                        } else {
                            // A -1 position is passed to the bar as is, while the label shows
                            // "0:00".
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

    /**
     * The manager service reads the playlist from its shared current-playlist slot, so
     * setCurrentPlaylist must happen before startService. The resulting PLAYLIST_SAVED broadcast
     * is received but needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.obvavik.shelat.Audio76098.PlaylistManager.action.SAVE", null,
            this, Audio76098_PlaylistManager.class);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio76098_playlist.json");
        Audio76098_PlaylistManager.setCurrentPlaylist(
            playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track. When the
     * service's list differs from the playlist field but matches newPlaylist, the current index is
     * taken from the service if it still points at the service's current item. Otherwise the item
     * is searched in newPlaylist by identity, then by uri. If the service's list matches neither,
     * it returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers in the playlist receiver assign the playlist field to newPlaylist first,
                // so this compares the service's list against the new one.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's player state so rows show the correct
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Compares by Playlist.matches, not identity, and is false when either side is null. It is
     * true whenever the service holds a matching list, even when that service is stopped or
     * paused.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            result = playlist.matches(audioPlaylist);
        }
        return result;
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null between
     * onStop's unbind and the next connect.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * serviceBound becomes true on connect. bindRequested becomes true as soon as a bind is
     * issued, so onStart and playTrack do not bind twice before the connection arrives. onStop
     * clears all three.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * The label is forced visible after stopping, because the blinker may stop while the label is
     * invisible.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeText != null) {
                timeBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Holds the visibility the next blink applies. Each run flips the label and then inverts this
     * flag.
     */
    private boolean timeBlinkOn = false;
    private Blinker timeBlinker = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    int visibility = View.INVISIBLE;
                    if (timeBlinkOn)
                        visibility = View.VISIBLE;
                    currentTimeText.setVisibility(visibility);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    /**
     * The label is looked up lazily and cached. onStop does not clear this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Last text passed to setTrackTitle. Several places compare it with the no-track string to
     * decide whether to overwrite, and it is saved and restored with the instance state.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    /**
     * Moves the playlist's current index, then takes the item from the adapter. An index the
     * adapter cannot resolve stops here, after the index has already moved. With a service
     * available, it hands over the playlist and sends the play action with the track index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter =
            recycler.getAdapter();
        PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
        AudioItem item = null;
        if (audioAdapter != null) {
            item = audioAdapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceCreateIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                serviceCreateIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                    index);
                startService(serviceCreateIntent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleText = null;

                // If the connection has not arrived yet, binding with the same intent makes
                // onServiceConnected refresh the controls. Otherwise the controls are refreshed
                // immediately.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceCreateIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0)
            return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76098");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands the service this screen's playlist and sends the current index, or
            // 0 when there is no playlist. This takes the service over from any other playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76098");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go through it. Otherwise
                // only the local current index moves and the rows are rebound, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming the new mode.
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The text color is passed on as the
     * settings color, so -1 there falls back to the theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            accentColor = color;
            LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(textColor);
    }

    private int accentColor;

    /**
     * Counts a device as a phone when it reports a phone type other than NONE. It also returns
     * true when no TelephonyManager is available. The ringtone context entry and ringtone setting
     * depend on this.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean result = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Inflates the options menu. The share item is pinned to the toolbar with its icon or removed,
     * and the refresh item is kept only when needRefreshAction is set. A spinner requested before
     * the menu existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * The trackInfo* fields below hold the contents of the track info dialog (id 2). They are
     * filled by the metadata callbacks and saved and restored with the instance state so the
     * dialog survives recreation.
     */
    private boolean showingTrackInfo;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    int trackInfoScrollY;
    private LocalBroadcastManager broadcastManager;
    View trackInfoView;
    /**
     * The item whose info is being fetched. When non-null across recreation, onCreate treats a
     * track info request as still in progress.
     */
    AudioItem currentItem;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    int appNameResId = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only cancelled in onStop.
     */
    private Audio76098.CacheSyncTask cacheTask;
    /**
     * Bound to the thread that creates the activity. Metadata callbacks post through it so dialog
     * changes happen on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sets up the controls and list, restores saved state, then obtains a playlist. If the manager
     * service is idle, an expandable list is loaded from its saved file, and any other list is
     * built directly from resource arrays. If the manager is busy, nothing new is started and its
     * result arrives by broadcast once onStart has registered the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76098_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated layout keeps its own ids, so the findViewById calls below can
            // find the buttons inside it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
            (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
            (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_DIALOG);
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A non-null item means a track info fetch was running. showTrackInfo then requests a
            // fresh load below.
            currentItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (currentItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the title text before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean(PROGRESS_REQUIRES_UPDATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch, so a rotation does not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio76098_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76098_track_types,
                R.array.Audio76098_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // maxAgeMillis becomes 0 when a track info dialog is being restored, instead of
                // one day.
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list needs no service. It is built synchronously from the four
                // resource arrays and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.id = "Audio76098/playlist_15";
                builder =
                    builder.fromResources(this,
                        R.array.Audio76098_track_files,
                        R.array.Audio76098_track_titles,
                        R.array.Audio76098_track_descriptions,
                        R.array.Audio76098_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                String tag = getClass().getName();
                builder.ownerClassName = tag;
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state. Only a fresh launch
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio76098_track_types,
                    R.array.Audio76098_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio76098_PlaylistManager.isExpanding(this);
            if (expanding) {
                // An expansion started earlier is still running, so the spinner is requested
                // again.
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the theme. onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The saved scroll position
     * is then restored and any pending auto-play is handled. Auto-play starts only when the
     * service is stopped, or paused on a different playlist, so active playback is never
     * interrupted. With no service bound yet, onServiceConnected handles the pending request
     * instead.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio76098);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter =
                (PlaylistAdapter) recycler.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());
                boolean startPlaying = false;
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused() &&
                    !isCurrentlyPlaying) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());
                boolean startPlaying = false;
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused() &&
                    !isCurrentlyPlaying) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left as is.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            PREFS_STRING, MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when none was saved. Enum.valueOf throws if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
                PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The fallbacks below run only if loadShuffleMode returned null, which happens only when
        // getPrefs returned null.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the stored mode, or OFF when none was saved. Enum.valueOf throws if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                prefs.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.
                        name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // As with shuffle, these fallbacks apply only when the preferences object itself was null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the activity's own preferences file, separate from the PREFS_STRING file. With no
     * saved value it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PRIVATE_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PRIVATE_PREF, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Keys for the instance state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String SHOW_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_REQUIRES_UPDATE_KEY =
        "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY =
        "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY =
        "PlaylistIsExpandable";

    /**
     * Handles the options menu. Items that leave handled false go to the superclass, and the
     * repeat entries do nothing while there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast toast =
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is replaced, so refreshList can restore
            // it after expansion.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio76098");
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.share:
            String trackName = "";
            // Sharing prefers the service's current track, even when it belongs to another
            // playlist. Its now-playing text is wrapped in listening_to and its uri appended when
            // it has one. Without a service track, the local current item's label is used. If both
            // give nothing, the app name is shared.
            if (audioService != null && audioService.hasTrack()) {
                String info = audioService.getNowPlayingText();
                if (info != null && info.length() > 0 &&
                    !info.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, info);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null) {
                    if (playingItem.hasUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += playingItem.uri;
                    }
                }
            } else if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
                AudioItem currentTrack = playlist.getCurrentItem();
                trackName = getTrackLabel(currentTrack);
            }
            if (trackName.length() == 0)
                trackName = getString(R.string.listening_to,
                    AppUtils.getAppName(this, appNameResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        }
        break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        }
        break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
            handled = true;
            break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean shuffleEnabled =
                    getShuffleMode() !=
                        Playlist.ShuffleMode.SEQUENTIAL;
                int savedShuffleMode = shuffleEnabled ?
                    R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem menuItem =
                    shuffleSubmenu.findItem(savedShuffleMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode =
                    getRepeatMode();
                // Defaults to the off entry for any repeat mode not listed.
                int savedRepeatMode = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    savedRepeatMode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    savedRepeatMode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    savedRepeatMode = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(savedRepeatMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    private int displayRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is later destroyed without
        // onStop running again.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration-change instance is being retained, and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services, once per start cycle, and registers the three local receivers when not
     * yet registered. updateSeekBar runs immediately, usually before the connection arrives, so
     * the controls show the reset state until onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or
        // expanding, which would overwrite or race with that work.
        if (playlistExpandable && !Audio76098_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services are unbound together because onStart binds them together.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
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
        // Dropping these views forces fresh lookups on the next start and stops the progress
        // polling, which needs the seek bar field.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the blinker and any metadata fetch, then drops the item and service references before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        timeBlinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists react to a restart. If the manager last expanded the list, it is
     * expanded again. If it last saved, the saved file is reloaded with a one-day limit. Other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio76098_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the pending permission request, the in-progress track info item, the dialog contents
     * and flags, and the title text, so onCreate can restore all of them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestType", pendingRequestType);
        if (currentItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, currentItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOW_TRACK_INFO_DIALOG, showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing, and it is written
        // to the bundle only when the scroll view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_REQUIRES_UPDATE_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    /**
     * Dialog 2 shows the track info. Its inflated view is kept in trackInfoView so onPrepareDialog
     * can fill it, and OK or cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it stops the fetch and removes the dialog so the next request
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        currentItem = null;
                        removeDialog(3);
                    }
                }
            };
            progressDialog.setOnCancelListener(listener);
        }
        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Android calls this before every showDialog, including when a dialog is restored after
     * recreation. For dialog 2 it fills the sections from the trackInfo fields. For dialog 3 it
     * starts the metadata fetch for currentItem, so a restored progress dialog restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    String text;
                    // An empty or missing title shows a placeholder instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    trackTitleText.setText(text);
                }
                View header, line;
                TextView textView;
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections follow the same
                // pattern: heading, divider and text are shown only when the value is non-empty,
                // and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // immediately could be clamped to the old content height.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem requestedItem = currentItem;
            if (requestedItem != null) {
                // Live streams fetch stream status through StreamInfoTask2. A uri equal to
                // lastBadHtml skips the network and shows the dialog with empty stream info right
                // away.
                if (requestedItem.type.isLiveStream()) {
                    if (hasNewHtml(requestedItem.uri)) {
                        currentItem = requestedItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            // The listener passes the result to showShoutcastInfo, which moves the
                            // dialog switch onto the handler.
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                // remember a stream whose status could not be read
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadHtml = requestedItem.uri;
                                }
                                showShoutcastInfo(requestedItem, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        infoTask = task;
                        task.execute(new String[] { requestedItem.uri });
                        return;
                    }
                    showShoutcastInfo(requestedItem, TrackInfo2.empty());
                    return;
                }
                currentItem = requestedItem;
                // Shared by both tag readers below. The work happens on the handler, which removes
                // the progress dialog and shows dialog 2.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is replaced by an empty TrackInfo, so each tag simply
                        // reads as null.
                        final TrackInfo tags = (info != null) ? info : new TrackInfo();
                        final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        infoTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // Tags without a title fall back to the playlist's title. The
                                    // stream section is blanked, and the description comes from
                                    // the playlist item.
                                    trackInfoTitle = title != null && title.length() > 0 ?
                                        title : requestedItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = requestedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read from an asset file descriptor; anything else goes
                // through StreamInfoTask with the uri.
                if (requestedItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = requestedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                        // empty folder uses the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillShoutcastInfo(requestedItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[] { requestedItem.uri });
                return;
            }
            // Reached only when no item was recorded. The progress dialog is removed and an error
            // toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio76098.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * volatile so a write made by the download listener is seen by later hasNewHtml checks,
     * whichever thread runs that listener.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields for a live stream. With real info, the title becomes the item title,
     * two line separators and the song title, or the item title alone when the song title is
     * empty. The stream section lists the online or offline status, then current and unique
     * listeners, peak, maximum and bitrate, one per line. Without info, only the item title is
     * used and the stream section is empty. Artist, album and year are blanked in both cases.
     */
    private void fillShoutcastInfo(AudioItem item, TrackInfo2 titleInfo) {
        String shoutcastInfo;
        if (titleInfo != null &&
            titleInfo != TrackInfo2.empty()) {
            String lineSeparator =
                System.getProperty("line.separator");
            String title = titleInfo.getSongTitle();
            if (title.length() > 0) {
                title = item.title + lineSeparator + lineSeparator + title;
            } else {
                title = item.title;
            }
            trackInfoTitle = title;
            String status;
            String connected =
                getString(titleInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            status = connected + lineSeparator;
            String shoutcastListeners = status +
                getString(
                    R.string.metadata_current_listeners,
                    titleInfo.currentListeners,
                    titleInfo.uniqueListeners);
            status = shoutcastListeners + lineSeparator;
            String peakListeners = status +
                getString(
                    R.string.metadata_peak_listeners,
                    titleInfo.peakListeners);
            status = peakListeners + lineSeparator;
            String maxListeners = status +
                getString(
                    R.string.metadata_max_listeners,
                    titleInfo.maxListeners);
            status = maxListeners + lineSeparator;
            String bitRate = status +
                getString(
                    R.string.metadata_bitrate,
                    titleInfo.bitrate);
            shoutcastInfo = bitRate;
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state immediately, then posts the dialog switch to the handler, so
     * removeDialog and showDialog run on the handler's thread even when the caller is a worker.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackInfo2 titleInfo) {
        infoTask = null;
        currentItem = null;
        if (handler != null) {
            final Runnable poster = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, titleInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(poster);
        }
    }

    /**
     * True for a non-null uri that differs from the last one whose stream status could not be
     * read.
     */
    private boolean hasNewHtml(String html) {
        boolean result = html != null &&
            !html.equals(lastBadHtml);
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The menu item's id is the track position and its group id selects the action. Group 6 opens
     * track info, 1 to 3 set a ringtone kind, 4 shares, and 11 to 19 play, download, pause, stop,
     * reset progress or delete. Unknown groups and id -1 go to the superclass, and every listed
     * group returns true even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(position);
                    if (audioItem != null) {
                        // Recording the item is what makes onPrepareDialog for dialog 3 start the
                        // fetch.
                        currentItem = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a ringtone needs two permissions in order: write-settings first,
                        // through the settings screen, then storage, through
                        // requestSaveWithPermission.
                        if (canWriteSettings()) {
                            requestSaveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        int messageId = -1;
                        if (playlist != null) {
                            AudioItem audioItem =
                                playlist.getItem(position);
                            if (audioItem != null) {
                                String trackName = getTrackLabel(audioItem);
                                // The label is wrapped in listening_to, so the app-name fallback
                                // is used only if that wrapping produces an empty string.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Downloads a non-live item and plays it when the download finishes. The cache
                // service is given a PendingIntent for the play action, carrying the track index,
                // playlist id, manager prefix, title, and a PendingIntent that reloads this
                // playlist's saved file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // A fresh id from IdGenerator is used as the request code for
                                    // each PendingIntent. PendingIntent.getService would otherwise
                                    // return an existing PendingIntent whose intent differs only
                                    // in extras.
                                    int id = IdGenerator.next();
                                    String title = audioItem.title;
                                    final Intent playIntent =
                                        new Intent(
                                            "com.obvavik.shelat.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                                        position);
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        String playlistId = playlist.id;
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID",
                                            playlistId);
                                    }
                                    String playlistPrefix =
                                        Audio76098_PlaylistManager.getPrefix();
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                        playlistPrefix);
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                    }
                                    Intent loadIntent =
                                        Audio76098_PlaylistManager.buildLoadIntent(this,
                                            "Audio76098_playlist.json");
                                    int requestCode = IdGenerator.next();
                                    PendingIntent pendingLoadIntent =
                                        PendingIntent.getService(this, requestCode,
                                            loadIntent, 0);
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadIntent);
                                    PendingIntent pendingPlayIntent =
                                        PendingIntent.getService(this, id,
                                            playIntent, 0);
                                    if (pendingPlayIntent != null) {
                                        // Uses the bound cache service directly when available.
                                        // Otherwise the download is requested by intent with
                                        // AUTOPLAY set and the same play PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri,
                                                false, true, pendingPlayIntent);
                                        } else {
                                            Intent cacheIntent = new Intent(
                                                "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                            cacheIntent.putExtra(
                                                "com.obvavik.shelat.extra.FROM_URI",
                                                audioItem.uri);
                                            cacheIntent.putExtra(
                                                "com.obvavik.shelat.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra(
                                                "com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                            startService(cacheIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio76098");
                                    } else {
                                        Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Plain download without auto-play, via the bound service or an intent when it is
                // not bound. Live streams and non-downloadable items are ignored.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService == null) {
                                        Intent intent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                                            audioItem.uri);
                                        intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Group 14 has no statements and falls through to group 15, so both play the
                // track.
                case 14:

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76098");
                    break;
                case 16:
                    // The pause action is sent only when the row is the current track of the
                    // playlist the service holds, so pausing from a row never affects other
                    // playback.
                    if (audioService != null) {
                        boolean playFile = false;
                        if (playlist != null) {
                            Playlist audioPlaylist =
                                audioService.getPlaylist();
                            if (playlist.matches(audioPlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    playFile = true;
                                }
                            }
                        }
                        if (playFile) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent playIntent =
                                new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // Same rule as pause, but sends the stop action.
                case 17:
                    if (audioService != null) {
                        boolean stopFile = false;
                        if (playlist != null) {
                            Playlist audioPlaylist =
                                audioService.getPlaylist();
                            if (playlist.matches(audioPlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    stopFile = true;
                                }
                            }
                        }
                        if (stopFile) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the track the service is on, playback seeks to 0 and the cached progress is
                // reset. For other tracks, only the cached progress is reset, which needs the
                // cache service. Rows are rebound when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cached = false;
                        Playlist audioPlaylist =
                            audioService.getPlaylist();
                        if (playlist.matches(audioPlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position),
                                    0);
                            }
                            cached = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position),
                                    0);
                                cached = true;
                            }
                        }
                        if (cached) {
                            RecyclerView.Adapter adapter =
                                recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, via the bound service or a DELETE intent when it is not
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds a row's context menu with the same group ids that onContextItemSelected switches on,
     * and the row index as each item id. Invalid rows get no menu. The info entry needs a real
     * item, and the ringtone entry also needs isCellularAvailable.
     */
    @Override
    public void onCreateItemContextMenu(
        ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean isAndroidPhone = isCellularAvailable();
        if (ringtoneMenuEnabled && isAndroidPhone) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestSaveWithPermission. On a grant,
     * the position saved in pendingRequestCode is applied. The pending values are cleared
     * afterwards in every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
            switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }

    /**
     * Called on return from the write-settings screen. resultCode is not used; the permission is
     * checked directly. If granted and a request is pending, the flow continues into the
     * storage-permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestCode != -1)
                        requestSaveWithPermission(pendingRequestType,
                            pendingRequestCode);
                } else {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and, for the ringtone type only, that
     * the device is a phone. Each failure shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                ringtoneName);
            Toast toast =
                Toast.makeText(this, message, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String message = null;
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String ringtoneName = getRingtoneTypeName(ringtoneType);
                    message =
                        getString(R.string.unable_to_set_live_stream, ringtoneName);
                    Toast toast =
                        Toast.makeText(this, message, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                } else {
                    boolean isPhone = isCellularAvailable();
                    if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast =
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    } else {
                        Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast toast =
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
        }
    }

    /**
     * With the menu item present, the progress layout replaces its icon and no later start is
     * needed. Without it, refreshAnimating records the request so onCreateOptionsMenu starts the
     * spinner.
     */
    private void startRefreshAnimation() {
        boolean isPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            isPending = false;
        }
        refreshAnimating = isPending;
    }

    /**
     * Clears both the visible spinner and any start recorded for later, so a menu created
     * afterwards does not show it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        refreshAnimating = false;
    }

}
