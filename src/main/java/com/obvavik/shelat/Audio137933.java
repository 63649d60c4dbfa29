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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * all run here on the main thread.
 */
public class Audio137933 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as its
     * group and the track position as its item id, and onContextItemSelected switches on the group
     * to choose the action.
     */
    private static final int TRACK_INFO_CONTEXT_ITEM_ID = 6;
    private static final int SHARE_CONTEXT_ITEM_ID = 4;

    /**
     * The three sound ids serve as context-menu group ids and also as the request code given to
     * requestPermissions, so onRequestPermissionsResult can tell from the code alone which sound
     * type to set once storage access is granted.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_ID = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_ID = 2;
    private static final int ALARM_PERMISSION_REQUEST_ID = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to continue the pending save.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;

    // AudioActivity shared prefs
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys store an enum constant's name; loadRepeatModePref and loadShuffleModePref turn it
     * back with valueOf, so a stored string that is not a constant name throws
     * IllegalArgumentException when read.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // AudioActivity shared prefs default values
    private static final String PREF_PLAYLIST_MODE_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL.name();
    /**
     * Used when a key is absent, so a first run reads SEQUENTIAL and OFF from the preferences.
     */
    private static final String PREF_REPEAT_MODE_DEFAULT = Playlist.RepeatMode.OFF.name();

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new now-playing text may overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu reads it
     * and shows the progress view on the refresh item once that item is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only on the expandable path,
     * and it survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshPlaylistView or service connection plays track 0 under the same
     * conditions as autoPlayIndex; onCreate resets it to false.
     */
    private boolean startFromFirstTrack;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private MetadataTask setupTask;
    /**
     * Sound type and track index waiting for a permission answer, with -1 meaning nothing pending.
     * Both are saved in onSaveInstanceState and reset after each grant, denial, decline or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start with a placeholder and are overwritten by applyToolbarTheme, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the accent colour.
     */
    private int primaryColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Feature switches for the context menu and the action bar; each sound and share switch is
     * checked when the menu is built and again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped by the blinker's runnable on each tick; it holds the visibility the next tick will
     * apply to the current-time label.
     */
    private boolean timeBlinkVisible = false;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is used once by
     * onServiceConnected or refreshPlaylistView and then set back to -1.
     */
    private int autoPlayIndex = -1;

    // broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service's broadcasts describe whatever list it plays, so they are ignored unless
            // that list matches ours; another screen's playback then never moves this screen's
            // seek bar or buttons.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is null or not a PlaybackState constant
                // name, so any sender of STATE_CHANGED has to include a valid state.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pending title and the pause button at once and resets
                    // the position to 0:00 before the player reports any progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing re-reads duration and position through refreshPlaybackUi, which also
                    // starts the once-per-second progressUpdater while the service plays.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused leaves the position where it is and starts the blinker, which keeps
                    // flashing the current-time label until stopTimeBlink runs.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // onStop clears seekBar, so it is looked up again here. The title is blanked
                    // only when it shows something other than the no_track text, so that
                    // placeholder is left in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After any state change all rows are redrawn. recyclerView is dereferenced
                // without a check, so this relies on onCreate having found it in the layout.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra feeds both the seek bar and the time label; refreshPlaybackUi
            // sets the seek bar's max from getDuration, so progress and max are in the same units
            // as the service reports.
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }

            // A null or empty text shows no_track. Otherwise, when the service is Stopped and the
            // title already shows something other than no_track, the title is blanked, which
            // matches the Stopped branch above.
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                String ourText = nowPlayingText;
                if (ourText == null || ourText.length() == 0) {
                    ourText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            ourText = "";
                        }
                    }
                }
                setTrackTitle(ourText);
                return;
            }

            if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the track title; a missing message leaves the title as it
            // was.
            if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the ringtone service's two result actions; both actions return
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                return;
            }

        }

    }

    /**
     * Receives the playlist manager's replies to LOAD, EXPAND and SAVE requests. LOADED and
     * EXPANDED read the new list from the static Audio137933_PlaylistManager.getLoadedPlaylist
     * slot rather than from the intent, and then replace the playlist field and resync the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matchingPlaylist is worked out before the playlist field is replaced, so it
                // compares the service's list with our previous one; a service with no list counts
                // as matching. It stays false while audioService is null, which keeps the later
                // audioService calls from running.
                boolean matchingPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    matchingPlaylist = audioServicePlaylist == null ||
                            audioServicePlaylist.matches(playlist);
                }

                // Modes come from the preferences first, so the loaded list takes the user's saved
                // shuffle and repeat rather than the ones it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio137933_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over into the new
                    // list before the view is rebuilt, so the highlighted row stays on the track
                    // being played.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load the list is written back through savePlaylist, which also
                    // places this list in the manager's static slot before starting the SAVE
                    // request.
                    savePlaylist();
                    // When the service held no list or the previous local one, it now receives the
                    // new list with a start position of 0.
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on our list, the time label goes back to blinking,
                    // the same look the Paused broadcast gives.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // NOT_LOADED falls back to expandPlaylist, which builds the list from the resource
            // arrays through the manager.
            if ("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // EXPANDED does the same swap as LOADED, but without savePlaylist, since the expand
            // request already carried SAVE_AFTER_EXPANDING, and without refreshPlaybackUi; it ends
            // by removing the refresh spinner.
            if ("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    matchingPlaylist = audioServicePlaylist == null ||
                            audioServicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio137933_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // hideRefreshItem runs even when no list came back, so the spinner started by
                // expandPlaylist does not stay on after an expand reply.
                hideRefreshItem();
                return;
            }

            if ("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING acts, by
            // clearing the spinner that expandPlaylist turned on.
            if ("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusFlagName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusFlagName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusFlagName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }

        }

    }

    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * the service's current track, returning true when any entry changed so onPostExecute redraws
     * the list. The activity field has to be assigned before execute, because doInBackground
     * dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        Audio137933 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Nothing happens until the cache service is bound; in that case the pass returns
            // false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // wifi is part of every downloaded check below: while not on Wi-Fi an entry is
                // treated as not downloaded, whatever file is on disk.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this same
                    // list; otherwise AudioItem.empty() is used, so playingOrPlayed is computed
                    // against the empty item.
                    boolean isMainPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isMainPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so the cancel(true) in onStop ends the
                    // pass between two items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playingOrPlayed = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is marked not downloaded when its file name is
                                // empty, its file is missing, or Wi-Fi is off; with its file
                                // present it is left alone.
                                if (cacheItem.pinned) {
                                    boolean downloaded = wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state from the cacheItem fetched above. Any
                                // setDownloaded or setState call made earlier in this pass is
                                // not reflected here, so a DOWNLOADED item reset to NONE is still
                                // handled as DOWNLOADED in this branch.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while online, and only for
                                // items that are downloadable and not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isMainPlaylist || !playingOrPlayed) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item then takes the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. This runs whether or
                            // not the item had a cache entry.
                            if (isMainPlaylist && playingOrPlayed) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setState(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; continue skips the
                    // changed flag for pinned entries whose file is present and for entries in
                    // other states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean downloaded = wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass was not cancelled and
         * changed an entry.
         */
        @Override
        protected void onPostExecute(Boolean value) {
            if (!isCancelled() && value && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * connection arrives, so most callers check it or go through isPlayingOurPlaylist first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    private static boolean defaultFlag = true;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the activity's managed dialogs: TRACK_INFO_DIALOG_ID shows fetched track details,
     * GET_TRACK_INFO_DIALOG_ID is the progress dialog shown while they are fetched.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // static fields
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * Primary colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;

    // service handling and progress bar update
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays: each run copies getPosition to the seek bar
     * and the time label, then reposts itself only if the service is still playing, so the loop
     * ends on its own at pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // After onDestroy clears audioService, a run still queued on the seek bar ends here.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Each tick flips the current-time label between visible and invisible; stopTimeBlink stops
     * the ticks and forces the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Completes a bind: stores the service, refreshes the playback UI, adopts or hands over the
     * playlist, runs any pending auto-play, and redraws both mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the steps below still guard against
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingOurPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty list that matches ours, its instance
            // replaces the local one, so both sides share one Playlist object and one current
            // index; a service with no list or an empty one is given our list instead.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    boolean switchPlaylist = playlist.matches(activePlaylist);
                    if (switchPlaylist) {
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter recyclerAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayIndex takes precedence over startFromFirstTrack; both are cleared after
                // one use, so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    int position = autoPlayIndex;
                    playTrack(position);
                    autoPlayIndex = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Binding the cache service also switches it to the shared audio_cache.dat file and requests a
     * merge and delete of this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio137933_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            setupTask = null;
        }

    };

    // track info dialog state
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; it is non-null while a fetch is pending and is saved as a
     * parcelable, which onCreate uses to tell that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    /**
     * Texts for the result dialog; onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * True while the result dialog is up; OK and cancel on that dialog clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by differsFromLastBad; when they are equal,
     * onPrepareDialog skips querying the stream and shows empty info. volatile makes a write from
     * any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Resolved once in onCreate and used to name the app in share text when the track gives none.
     */
    int appNameResId = -1;

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write access is
     * granted. Without it the request is recorded and permission is asked for, after a rationale
     * dialog when the platform suggests one; type is the request code, so
     * onRequestPermissionsResult resumes with pendingTrackIndex.
     */
    private void saveTrackWithPermission(int type, int trackIndex) {
        int permissionCheck;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The positive button reads pendingPermissionType rather than the
                                // argument, so it asks with whichever request is pending at tap
                                // time.
                                ActivityCompat.requestPermissions(Audio137933.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            }
                            // Cancel, or any other button value, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No rationale is needed, so permission is requested straight away with type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            return;
        }

        // Already granted, so the sound is set now. A type other than the three sound ids does
        // nothing, and the pending state is cleared in every case.
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST_ID:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_ID:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_ID:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Formats an item for sharing: the title, then whichever of artist, album and year are
     * non-empty in parentheses joined by commas, then the uri for remote items, all wrapped in the
     * listening_to string. Title Song, artist A, no album, year 1999 and remote uri u give Song
     * (A, 1999) u; with no title only the uri is used, and a null item gives an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            listeningText = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                listeningText += " (";
                if (hasArtist) {
                    listeningText += artist;
                    if (hasAlbum) {
                        listeningText += ", " + album;
                    }
                    if (hasYear) {
                        listeningText += ", " + year;
                    }
                } else if (hasAlbum) {
                    listeningText += album;
                    if (hasYear) {
                        listeningText += ", " + year;
                    }
                } else if (hasYear) {
                    listeningText += year;
                }
                listeningText += ")";
            }
            if (item.isRemote()) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            listeningText = item.uri;
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Records the pending request and, through a confirm dialog, opens the system write-settings
     * screen for this package; onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST_ID rechecks
     * and continues to saveTrackWithPermission. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        DialogInterface.OnClickListener onClickListener;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON list with the given maximum age;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.obvavik.shelat.Audio137933.PlaylistManager.action.LOAD", null,
                this, Audio137933_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137933_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137933_activity_title);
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
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared static ParentChecker with the material
     * key.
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
     * True only for a non-null argument that differs from lastBadHtml; a null argument gives
     * false.
     */
    private boolean differsFromLastBad(String html) {
        boolean differs = html != null && !html.equals(lastBadHtml);
        return differs;
    }

    /**
     * Receives fetched info: clears the pending task and item at once, then on the main thread
     * replaces the progress dialog with the result dialog. With null or empty info only title and
     * description are filled; otherwise the song title is added under the track title after two
     * line breaks and a block of status, listener, peak, max and bitrate lines is built. Artist,
     * album and year are set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                String trackInfoShoutcastText;
                // TrackInfo2.empty() is compared by reference, which matches the instance
                // onPrepareDialog passes for a stream it skips.
                if (info == null || info == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcastText = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    // A non-zero status is shown as online, zero as offline.
                    String onlineOfflineStatus = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    String listeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate,
                            info.bitrate);
                    trackInfoShoutcastText = onlineOfflineStatus + lineSeparator +
                            listeners + lineSeparator +
                            peakListeners + lineSeparator +
                            maxListeners + lineSeparator +
                            bitrate;
                }
                trackInfoShoutcast = trackInfoShoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(TRACK_INFO_DIALOG_ID);

                differsFromLastBad(item.uri);
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing to do unless both a service and a loaded list exist.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist activePlaylist = audioService.getPlaylist();
        // When the service's list is not equal to our current one but matches the loaded one, the
        // service's track is located in the loaded list: its current index if that still points at
        // the service's current item, else the item's index, else its uri's index. A service list
        // that matches neither returns early and is left with the service.
        if (activePlaylist != null) {
            Playlist.prepare();
            if (!activePlaylist.isEqualTo(playlist)) {
                if (!activePlaylist.matches(loadedPlaylist)) {
                    return;
                }
                int activeTrack = activePlaylist.getCurrentIndex();
                if (activeTrack == -1 ||
                        !AudioItem.areSame(activePlaylist.getItem(activeTrack),
                                audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        activeTrack = loadedPlaylist.indexOf(serviceItem);
                        if (activeTrack == -1) {
                            activeTrack = loadedPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        activeTrack = -1;
                    }
                }
                // An index of -1 fails isValidIndex, so the loaded list keeps its own current
                // index.
                if (loadedPlaylist.isValidIndex(activeTrack)) {
                    loadedPlaylist.setCurrentIndex(activeTrack);
                }
            }
            // The loaded list takes the service's playback state, so a later saveListState stores
            // the real state.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the highlight colour and SHUFFLE tints it with the
     * primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = highlightColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and then to the service's list, shuffling each when the
     * mode is SHUFFLE, then redraws, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // A service list whose order already matches ours is not reshuffled, so the two lists keep
        // one order when SHUFFLE is set.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ?
                    !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode returns the new mode from the next call
        // on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The pause button shows only when playback is on and the service plays our list; playback of
     * another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the no_track comparisons elsewhere
     * still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * OFF shows the plain repeat icon in the highlight colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = highlightColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local list through its field; the
     * mode is then drawn, stored with commit and optionally toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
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

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and telephony is present for a ringtone; the first failing check
     * shows a long toast and returns.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        AudioItem trackToSet;

        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(soundType);
            String warning = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        trackToSet = null;
        if (playlist.isValidIndex(trackIndex)) {
            trackToSet = playlist.getItem(trackIndex);
        }

        if (trackToSet == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackToSet.type.isLiveStream()) {
            String typeName = getSoundTypeName(soundType);
            String warning = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
            return;
        }

        // A device with no phone type cannot get a ringtone; notification and alarm sounds still
        // go ahead.
        if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, playlist folder and sound type go to SetRingtoneService, whose result
        // broadcasts are received by SetRingtoneReceiver.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", trackToSet);
        serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stops the blink and forces the label visible so it is not left hidden mid-blink; does
     * nothing while currentTimeView has not been looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no colour was given: the toolbar theme's primary text colour is used when that
     * theme resolves, otherwise primaryColor keeps its previous value. highlightColor starts equal
     * to the primary colour and becomes the theme's secondary text colour derived from it when a
     * toolbar theme exists.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        highlightColor = this.primaryColor;

        // Controls and labels below take the primary colour; the shuffle and repeat indicators
        // take the highlight colour.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            highlightColor = ThemeUtils.getSecondaryTextColor(themedContext, this.primaryColor);
        }

        ImageView buttonImage;

        buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textLabel;

        textLabel = (TextView)findViewById(R.id.track_title);
        if (textLabel != null) {
            textLabel.setTextColor(this.primaryColor);
        }

        textLabel = (TextView)findViewById(R.id.time_current);
        if (textLabel != null) {
            textLabel.setTextColor(this.primaryColor);
        }

        buttonImage = (ImageView)findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textLabel = (TextView)findViewById(R.id.time_total);
        if (textLabel != null) {
            textLabel.setTextColor(this.primaryColor);
        }
    }

    /**
     * Builds a Playlist from this screen's id, AUTOMATIC source, current modes and owner class
     * only, places it in the manager's static slot, and asks the manager service to fill it from
     * the four resource arrays and save it to the JSON file. The reply comes as PLAYLIST_EXPANDED
     * or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {

        final Intent serviceIntent = new Intent("com.obvavik.shelat.Audio137933.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio137933_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio137933/playlist_93";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist builtPlaylist = builder.build();
        // The manager reads this built list from its static slot, since the intent carries only
        // resource ids, the file name and the save flag.
        Audio137933_PlaylistManager.setLoadedPlaylist(builtPlaylist);

        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137933_track_files);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137933_track_titles);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137933_track_descriptions);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137933_track_types);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137933_playlist.json");
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshItem();
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, along with the
     * playlist's player state name and current index; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        int listIndex;

        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, as for an empty list, is stored as 0.
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        int listIndex;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace the text on screen instead of queuing
     * separate toasts.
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
     * True only when a service is bound, a local list exists, and the service's list matches ours;
     * this decides whether broadcasts, seeks and prev or next taps apply to this screen.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playing = audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
        return playing;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the position as current in the local list, then asks the adapter for that item; with
     * no item, as for a bad position or a missing adapter, it returns after the index was already
     * set. recyclerView is dereferenced without a check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (recyclerAdapter != null) {
            selectedItem = recyclerAdapter.getItem(position);
        }
        // Otherwise the service is given the list with a zero start and no auto resume, and a play
        // intent carrying the index is started.
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playTrackIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(playTrackIntent);

            trackTitleView = null;
            // While unbound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the UI.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBinding = true;
                bindService(playTrackIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Write settings needs a runtime grant only from API 23; older versions give true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = (Build.VERSION.SDK_INT >= 23) ?
                Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE means
     * none, which hides the ringtone context entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm;

        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Preference first; the fallbacks to the playlist, the service and then OFF apply only when
     * loadRepeatModePref returns null, which happens when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
     * A fixed file name not tied to this class, so the modes are read from the same file by any
     * screen using that name, unlike the list state kept by getPreferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The default name applies when the key is absent, so the result is non-null whenever the
     * preferences are.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, PREF_REPEAT_MODE_DEFAULT);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, PREF_PLAYLIST_MODE_DEFAULT);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position; the rest needs a playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio137933));
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null) {
            return;
        }

        if (audioService != null) {
            // A pending auto-play starts only when the service is stopped, or paused on a list
            // other than ours, so playback of our own list is not cut off. autoPlayIndex is
            // cleared even when nothing starts.
            if (autoPlayIndex >= 0) {
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startFromFirstTrack) {
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startFromFirstTrack = false;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The current list goes into the manager's static slot before the SAVE request starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obvavik.shelat.Audio137933.PlaylistManager.action.SAVE",
                null, this, Audio137933_PlaylistManager.class);
        serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio137933_playlist.json");
        Audio137933_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Clearing the action view brings back the refresh item's normal icon.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Redraws seek bar, time labels, title and buttons from the service. When not playing our list
     * everything resets to 0:00 and no_track, the blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        String noTrackText;

        // seekBar is looked up afresh on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar max becomes the duration, and the title is replaced by the service's
            // text only when it is unset or still shows no_track.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                noTrackText = getString(R.string.no_track);
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(noTrackText)) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTimeText;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
                String totalTimeText;
                int totalTime = audioService.getDuration();
                // A position or duration of -1 is shown as 0:00; the updater starts only while the
                // service plays.
                if (totalTime != -1) {
                    totalTimeText = TimeFormatter.format(totalTime);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTimeText(totalTimeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener acts only on user drags: it seeks the service when it plays our list
            // and updates the time label either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
        }

    }


    /**
     * Routes control taps by view id. Play gives the service our list and plays its current index,
     * or 0 without a list; pause and stop send the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int resId = view.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                // A list with no current item passes -1 from getCurrentIndex as the track index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", track);
                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio137933");
            }
            return;
        }

        if (resId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }

        if (resId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            return;
        }

        if (resId == R.id.prev) {
            Intent prevIntent;

            // Prev and next go to the service only for our list; otherwise they move the local
            // index and redraw the rows, or toast when there is no list.
            if (isPlayingOurPlaylist()) {
                prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                String warning;
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    warning = getString(R.string.error_no_playlist);
                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (resId == R.id.next) {
            Intent nextIntent;

            if (isPlayingOurPlaylist()) {
                nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                String warning;
                if (playlist != null) {
                    Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(advanceReason);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    warning = getString(R.string.error_no_playlist);
                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Shuffle switches between SEQUENTIAL and SHUFFLE, reading the current mode from the
        // preferences.
        if (resId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
        if (resId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio137933");
    }

    /**
     * Each entry's group id picks the action and its item id holds the track position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_ITEM_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Entries are added only while their feature switch is on.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_PERMISSION_REQUEST_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_PERMISSION_REQUEST_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_PERMISSION_REQUEST_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_CONTEXT_ITEM_ID, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * On return from the settings screen the grant is checked again; with a request still pending,
     * saveTrackWithPermission continues to the storage check, and without the grant the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_ID: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        saveTrackWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles context entries by group id, using the item id as the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex;

        // An item id of -1 carries no track position and goes to the superclass.
        trackIndex = item.getItemId();
        if (trackIndex == -1) {
            handled = super.onContextItemSelected(item);
            return handled;
        }

        // Sound entries go to saveTrackWithPermission when settings are writable, else through
        // requestWriteSettingsPermission first.
        switch (item.getGroupId()) {
            case RINGTONE_PERMISSION_REQUEST_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(RINGTONE_PERMISSION_REQUEST_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ID, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(NOTIFICATION_PERMISSION_REQUEST_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_ID, trackIndex);
                    }
                }
                break;
            case ALARM_PERMISSION_REQUEST_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(ALARM_PERMISSION_REQUEST_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_ID, trackIndex);
                    }
                }
                break;
            // Share builds the text with buildListeningText, falling back to the app name, and
            // starts a text/plain send; a missing list or item shows a toast instead.
            case SHARE_CONTEXT_ITEM_ID: {
                if (!shareEnabled) {
                    break;
                }

                Intent sendIntent = null;

                String shareMessage;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        shareMessage = buildListeningText(selectedItem);
                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to,
                                AppUtils.getAppName(this, appNameResId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    } else {
                        shareMessage = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, shareMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    shareMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, shareMessage, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch for trackInfoItem.
            case TRACK_INFO_CONTEXT_ITEM_ID: {
                AudioItem selectedItem = null;
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
                break;
            }
            // Groups 14 and 15 both play the track as a row tap does and log a play event.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio137933");
                break;
            }
            // Group 12 downloads a downloadable, non-live item, on the bound cache service
            // directly or through a DOWNLOAD intent with autoplay off when unbound.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            String sourceUri = selectedItem.uri;
                            audioCacheService.download(sourceUri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Group 11 downloads and then plays: it builds a PLAY intent for AudioService with the
            // index, playlist id, manager prefix and title, attaches a PendingIntent that reloads
            // the saved list, wraps the PLAY intent in its own PendingIntent and hands that to the
            // cache service as the autoplay intent.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        int nextId = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = selectedItem.title;
                        Intent playTrackIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrackIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playTrackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio137933_PlaylistManager.getBasePrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.obvavik.shelat.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio137933_PlaylistManager.createLoadIntent(this,
                                "Audio137933_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // platform keeps the load and play intents apart instead of matching them
                        // as one.
                        int pendingId = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, pendingId, loadIntent, 0);
                        playTrackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextId, playTrackIntent, 0);
                        boolean scheduled = pendingIntent != null;
                        if (!scheduled) {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                String sourceUri = selectedItem.uri;
                                audioCacheService.download(sourceUri, false, true, pendingIntent);
                            } else {
                                Intent intent;
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            Analytics.logEvent("Audio", "Play", "Audio137933");
                        }
                    }
                }
                break;
            }
            // Group 13 cancels the download of the chosen item, only while the cache service is
            // bound.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Group 19 deletes the chosen item's download, directly or through a DELETE intent
            // when the cache service is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Group 16 pauses only when the chosen row is the current track of the list the
            // service plays.
            case 16: {
                if (audioService != null) {
                    boolean playingOurPlaylist =
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    boolean playingCurrentTrack =
                            playingOurPlaylist &&
                            playlist.isCurrentIndex(trackIndex);
                    if (playingCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Group 17 stops, under the same current-track condition as group 16.
            case 17: {
                if (audioService != null) {
                    boolean playingOurPlaylist =
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    boolean playingCurrentTrack =
                            playingOurPlaylist &&
                            playlist.isCurrentIndex(trackIndex);
                    if (playingCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Group 18 resets progress to 0: it seeks the service to 0 when the row is the current
            // track of our list, and clears the cache entry's saved progress when the cache
            // service is bound; the rows are redrawn if either ran.
            case 18: {
                if (audioService == null) {
                    return true;
                }
                if (playlist == null) {
                    return true;
                }
                boolean ready = false;

                boolean playingOurPlaylist = playlist.matches(audioService.getPlaylist());
                boolean playingCurrentTrack = playingOurPlaylist &&
                        playlist.isCurrentIndex(trackIndex);
                if (playingCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String itemUrl = playlist.getUri(trackIndex);
                        audioCacheService.setProgress(itemUrl, 0);
                    }
                    ready = true;
                } else if (audioCacheService != null) {
                    String itemUrl = playlist.getUri(trackIndex);
                    audioCacheService.setProgress(itemUrl, 0);
                    ready = true;
                }
                if (ready) {
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                return handled;
            }
        }
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores saved state, then
     * obtains a playlist: built from resources when not expandable, or loaded through the manager
     * when expandable. While the manager is already loading, it only recomputes the flags and
     * shows the spinner if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio137933_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsLayout = musicControls.inflate();
            if (musicControlsLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView has to exist in the layout; it is dereferenced without a check here and in
        // several methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the pending permission, track info state, title and menu flags; a non-null
        // trackInfoItem marks a fetch that was in progress.
        if (savedInstanceState != null) {
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // The auto-play extra is read only on a fresh start, so recreating the activity does
            // not play the track again.
            autoPlayIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startFromFirstTrack = false;

        // A load is started only when the manager is not already loading, so recreation does not
        // send a second request.
        if (!Audio137933_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio137933_track_types, R.array.Audio137933_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or shown track info dialog asks for a maximum age of 0; otherwise a
                // saved list up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is accepted.
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored modes and shown without a manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio137933/playlist_93";
                builder = builder.fromResources(this,
                    R.array.Audio137933_track_files, R.array.Audio137933_track_titles,
                    R.array.Audio137933_track_descriptions, R.array.Audio137933_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they keep the
            // restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio137933_track_types, R.array.Audio137933_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio137933_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets applyToolbarTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);

    }

    /**
     * The result dialog inflates its view into trackInfoView for onPrepareDialog to fill, and both
     * OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener).create();
                break;
            }
            // Cancelling the progress dialog cancels the fetch task and removes the dialog, so the
            // next showDialog builds it afresh through onCreateDialog.
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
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
     * Share is pinned to the action bar or removed depending on shareInActionBar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and any fetch; clearing audioService makes a queued progressUpdater run
     * return early.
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

    /**
     * Repeat entries count as handled only with a playlist; shuffle entries apply the mode but
     * leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.RepeatMode newMode = null;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                newMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The scroll position is saved before expanding, so refreshPlaylistView restores it
            // when the expanded list arrives.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio137933");

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // The share text comes from the service's now-playing text plus the uri for remote
            // items, or else from the local current item, and falls back to the app name when
            // empty.
            case R.id.share: {
                String shareMessage;
                Intent sendIntent;

                shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String ourMessage = audioService.getNowPlayingText();
                    if (ourMessage != null && ourMessage.length() > 0 &&
                            !ourMessage.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, ourMessage);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else {
                    // Without a service track, the local current item is used only when the list
                    // has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = buildListeningText(currentItem);
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameResId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The visible row and playlist state are saved whenever the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView infoText;
        View infoHeading,infoDivider;
        String dialogTitle;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Each section below shows its heading, divider and text only when its text is
                // non-empty, and hides all three otherwise.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    dialogTitle = trackInfoTitle;
                    if (dialogTitle == null || dialogTitle.length() == 0) {
                        dialogTitle = getString(R.string.track_has_no_title);
                    }
                    infoText.setText(dialogTitle);
                }
                infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                infoDivider = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoDivider = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoDivider = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoDivider = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been handled,
                        // which restores the saved position in a long description.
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
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the fetch. Without an item, TrackInfoMissingRunnable is posted; results come
            // back through the callback objects, which hold this activity.
            case GET_TRACK_INFO_DIALOG_ID: {
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoMissingRunnable(this));
                    }
                    break;
                }
                final AudioItem item = trackInfoItem;
                // A live stream is queried with StreamInfoTask2 unless its uri equals lastBadHtml,
                // in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        Audio137933StreamInfoCallback streamInfoCallback = new Audio137933StreamInfoCallback(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio137933AssetInfoCallback assetInfoCallback = new Audio137933AssetInfoCallback(this, item);
                    // Assets open through the asset manager; any other non-live item is fetched
                    // with StreamInfoTask from its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullName;
                            // The asset path is folder/uri, for example folder music and uri a.mp3
                            // give music/a.mp3, or the uri alone with no folder; an IOException
                            // clears the fetch and posts AssetFailureRunnable.
                            if (folder == null || "".equals(folder)) {
                                fullName = url;
                            } else {
                                fullName = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleItem;
        SubMenu shuffleSubMenu;
        Playlist.RepeatMode repeatMode;
        MenuItem repeatItem;
        SubMenu repeatSubMenu;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = getShuffleMode();
                shuffleItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type; a grant sets the pending track as that sound, and a
     * denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_ID: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_ID: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST_ID: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending state is cleared for every request code, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: an EXPANDED status runs the expansion again and a SAVED status
     * reloads when the saved copy is older than 24 hours.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio137933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L /* 24 hours */);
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

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending permission, track info texts, title and menu flags for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the result dialog is showing.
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

    /**
     * Binds both services once per start cycle, registers each receiver only if it is not already
     * registered, then draws the current state; before the connection arrives that is the reset,
     * no_track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound in the same branch, which is why onStop unbinds both under the
        // audio service flags.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // within this app reach them.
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
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Drawn now with whatever service is known; onServiceConnected draws again once the
        // binding completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * both services, unregisters the receivers and removes the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio137933_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The two connections are unbound together because onStart binds them together.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are cleared so they are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A known primary colour paints the music controls' background; the accent colour then goes to
     * applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        LinearLayout musicControls;

        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the screen's layout to the superclass.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
