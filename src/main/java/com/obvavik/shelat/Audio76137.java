/*
 * Shows one playlist of audio tracks with transport controls and drives playback through two bound
 * services: one plays audio and the other caches downloaded files. The playlist is either built
 * directly from resource arrays or loaded and expanded by a separate playlist manager service,
 * which passes it back through a static holder plus a local broadcast that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three local-broadcast receivers, and onStop
 * unbinds and unregisters them, so the service references can be null at almost any point.
 * Playback state reaches the screen three ways: from the service connection callback, from
 * AudioServiceReceiver broadcasts, and from a one-second position poll that runs while a track
 * plays. Context-menu choices on rows lead to setting a sound through a two-step permission flow,
 * sharing, a track-info dialog filled by background tasks, and cache downloads.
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
 * Serves as the click listener for every transport button wired in onCreate, and as both the
 * row-click and row-context-menu listener handed to the PlaylistAdapter in refreshAdapter.
 */
public class Audio76137 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                       PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the playback service is doing. doInBackground returns a Boolean
     * telling whether any record was rewritten. onPostExecute repaints the list only when that is
     * true and the task was not cancelled. The constructor leaves host unset, so the creator must
     * assign host before execute, or doInBackground fails on its first dereference.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list view this task reads; it is assigned by
         * whoever creates the task.
         */
        Audio76137 host;

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if (currentPlaylist == null || host.audioCacheService == null) {
                if (host.playlist != null) {
                    AudioCacheService cacheService = host.audioCacheService;
                }
                return Boolean.valueOf(false);
            }
            // storageReady holds the result of the Wi-Fi check, and below it decides whether an
            // existing cached file counts as usable; downloadAllowed holds the online check and
            // gates only the start of queued downloads.
            boolean storageReady = NetworkState.isWifi();
            boolean downloadAllowed = NetworkState.isOnline();
            // With the playback service bound, the pass also writes play states onto the cache
            // records; without it, the else branch below only reconciles file presence.
            if (host.audioService != null) {
                // Playback states are applied only when the service plays a playlist that matches
                // this one; otherwise currentItem is the AudioItem.empty() placeholder used for
                // the isSameTrack comparison.
                boolean isCurrentPlaylist = host.playlist.matches(host.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                int count = host.playlist.size();
                // isCancelled is checked on every iteration, so the cancel issued from onStop ends
                // the pass between items rather than after the whole list.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = host.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (host.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(uri);
                            // A pinned record keeps its state, but if its file cannot be confirmed
                            // (no Wi-Fi result or missing file) it is marked not downloaded.
                            if (cacheItem.pinned) {
                                if (!(storageReady && host.isCachedFileAvailable(cacheItem.fileName))) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && host.isCachedFileAvailable(cacheItem.fileName)) {
                                    host.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Uses the state held by the record fetched at the top of this
                            // iteration, which decides whether a download starts or a stale play
                            // state is cleared.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only while online, and only when the
                            // item is downloadable and not a live stream; live streams have no
                            // finite file to cache.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The track the service is currently on gets its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused; in any other
                        // service state the iteration ends here without marking a change.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState playState;
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!host.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            host.audioCacheService.setState(uri, playState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the playback service, only file presence is reconciled, using the same
                // pinned and DOWNLOADED rules as above.
                int count = host.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = host.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        if (host.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(uri);
                            // A pinned record with a usable file needs no update; a pinned record
                            // without one falls through and is marked not downloaded.
                            if (cacheItem.pinned) {
                                if (storageReady && host.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                host.audioCacheService.setDownloaded(uri, false);
                            } else {
                                // Unpinned records in any state other than DOWNLOADED are left
                                // alone, so only downloaded records can be downgraded to NONE
                                // here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && host.isCachedFileAvailable(cacheItem.fileName)) {
                                    host.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the writes above, so changed is true
                            // exactly when some record was rewritten.
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built in doInBackground; a cancelled task or a pass with
            // no writes leaves the list untouched.
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() || !changed)
                return;
            if (host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask() {
            super();
        }
    }

    /**
     * Applies playback-service broadcasts to the control bar, but only while the service is
     * playing a playlist that matches this one; broadcasts about another playlist fall into the
     * empty first branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio76137.this.isPlayingPlaylist()) {
            }
            else if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with valueOf, so a missing or unknown name throws
                // instead of being ignored.
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (Audio76137.this.seekBar == null) {
                            Audio76137.this.seekBar = (SeekBar) Audio76137.this.findViewById(R.id.seekbar);
                        }
                        if (Audio76137.this.seekBar != null) {
                            Audio76137.this.seekBar.setProgress(0);
                        }
                        Audio76137.this.setCurrentTimeText("0:00");
                        Audio76137.this.updatePlayPauseButtons(false);
                        Audio76137.this.stopTitleBlink();
                        // The title is cleared only when it does not already show the no-track
                        // text; for example, a title of "Song (Album)" becomes empty, while the
                        // no-track text stays.
                        if (Audio76137.this.statusText != null && !Audio76137.this.statusText.equals(getString(R.string.no_track))) {
                            Audio76137.this.setTrackTitle("");
                        }
                        break;

                    // Shows the service's now-playing text while the track loads, with the pause
                    // button visible and the position reset to 0:00.
                    case Preparing:
                        if (Audio76137.this.audioService != null) {
                            Audio76137.this.setTrackTitle(Audio76137.this.audioService.getNowPlayingText());
                        }
                        Audio76137.this.updatePlayPauseButtons(true);
                        Audio76137.this.stopTitleBlink();
                        if (Audio76137.this.seekBar != null) {
                            Audio76137.this.seekBar.setProgress(0);
                        }
                        Audio76137.this.setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi re-reads the duration and position and starts the
                    // one-second poll, because the track may have just started.
                    case Playing:
                        Audio76137.this.refreshPlaybackUi();
                        Audio76137.this.updatePlayPauseButtons(true);
                        Audio76137.this.stopTitleBlink();
                        break;

                    // A paused track shows the play button, and the blinker starts toggling the
                    // current-time text as a paused indicator.
                    case Paused:
                        Audio76137.this.updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change repaints the rows so each one can show its per-track state;
                // recyclerView is assigned in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = Audio76137.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar's max (the service's
                // duration), so it feeds both the bar and TimeFormatter unchanged.
                if (Audio76137.this.seekBar != null) {
                    int playbackPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio76137.this.seekBar.setProgress(playbackPosition);
                    Audio76137.this.setCurrentTimeText(TimeFormatter.format(playbackPosition));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string, so the title view never ends
                // up blank for that reason.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio76137.this.getString(com.obvavik.shelat.R.string.no_track);
                }
                else {
                    // When the service is Stopped, incoming text is dropped unless the title
                    // already shows the no-track string; this matches the Stopped handling above.
                    if (Audio76137.this.audioService != null &&
                    		Audio76137.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio76137.this.statusText != null && !Audio76137.this.statusText.equals(getString(com.obvavik.shelat.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio76137.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio76137.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results; a loaded or expanded playlist is read from the
     * manager's static holder, not from the intent, and becomes this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist file was read successfully.
            if ("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the match is tested against the
                // old list: true when the service is bound and either has no playlist or plays one
                // matching the old list.
                boolean updateService = Audio76137.this.audioService != null &&
                                        (Audio76137.this.audioService.getPlaylist() == null ||
                                            Audio76137.this.audioService.getPlaylist().matches(Audio76137.this.playlist));
                // Resolved before the swap, so when no preference exists the modes come from the
                // old playlist and carry over onto the new one.
                Playlist.RepeatMode repeatMode = Audio76137.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio76137.this.resolveShuffleMode();
                // A null result leaves the current playlist, adapter and service untouched.
                Playlist playlist = Audio76137_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio76137.this.playlist = playlist;
                    Audio76137.this.playlist.repeatMode = repeatMode;
                    Audio76137.this.playlist.shuffleMode = shuffleMode;

                    // Both syncPlaylist and the updateService block below hand the new list to the
                    // service; syncPlaylist also carries over the service's current track and
                    // player state.
                    syncPlaylist(Audio76137.this.playlist);
                    Audio76137.this.refreshAdapter();

                    Audio76137.this.updateShuffleIcon(Audio76137.this.resolveShuffleMode());
                    Audio76137.this.updateRepeatIcon(Audio76137.this.resolveRepeatMode());

                    // Writes the loaded list back through the manager, which also refreshes the
                    // manager's static holder with this object.
                    Audio76137.this.savePlaylist();
                    
                    if (updateService) {
                    	Audio76137.this.audioService.setPlaylist(Audio76137.this.playlist);
                    	Audio76137.this.audioService.startPosition = 0;
                    }
                    		
                    Audio76137.this.refreshPlaybackUi();
                    // After a reload the blinker is restarted when the service is paused on this
                    // playlist, since the UI refresh above does not restart it.
                    if (Audio76137.this.audioService != null && Audio76137.this.isPlayingPlaylist() && 
                    		Audio76137.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio76137.this.expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no explicit save here:
                // expandPlaylist asks the manager to save after expanding.
                boolean updateService = Audio76137.this.audioService != null &&
                                        (Audio76137.this.audioService.getPlaylist() == null ||
                                                Audio76137.this.audioService.getPlaylist().matches(Audio76137.this.playlist));
                Playlist.RepeatMode repeatMode = Audio76137.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio76137.this.resolveShuffleMode();
                Playlist playlist = Audio76137_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio76137.this.playlist = playlist;
                    Audio76137.this.playlist.repeatMode = repeatMode;
                    Audio76137.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audio76137.this.playlist);
                    Audio76137.this.refreshAdapter();

                    Audio76137.this.updateShuffleIcon(Audio76137.this.resolveShuffleMode());
                    Audio76137.this.updateRepeatIcon(Audio76137.this.resolveRepeatMode());

                    if (updateService) {
                    	Audio76137.this.audioService.setPlaylist(Audio76137.this.playlist);
                    	Audio76137.this.audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops even when no playlist came back, so a failed expansion
                // does not leave it spinning.
                Audio76137.this.stopRefreshAnimation();
            }
            else if ("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so an unknown name throws; only
                // ERROR_EXPANDING has an effect, which is to stop the refresh spinner.
                String error = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio76137.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the current track of the service when the loaded playlist replaces the one it plays.
        private void syncPlaylist(Playlist playlist) {
            // Does nothing when the playback service is not bound or the new list is null.
            AudioService service = Audio76137.this.audioService;
            if (service != null && playlist != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // Both callers pass this.playlist, so this compares the service's list with
                    // the new one; when they are equal, no index has to be carried over.
                    if (!servicePlaylist.isEqualTo(Audio76137.this.playlist)) {
                        // A service list that does not match the new one belongs to some other
                        // playlist and is left completely alone.
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        }
                        // Keeps the service's own index when it still points at the service's
                        // current item; otherwise the current item is looked up in the new list,
                        // first by object and then by uri. Example: the service is on item B at
                        // index 2, and the new list has B at index 4, so index becomes 4. With no
                        // current item the index is -1.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                            AudioItem currentItem = service.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1, or one outside the new list, leaves the new list's
                        // current index unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Copies the service's play state onto the new list so that later saves and
                    // repaints reflect it.
                    playlist.playerState = service.getState();
                }
                // Reached whenever the service is bound and the list is non-null, including the
                // case where the service had no list at all.
                service.setPlaylist(playlist);
                service.startPosition = 0;
            }
        }
    }

    private static boolean sEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar swatch color applied as the background of the music controls; it is set only when a
     * swatch arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several methods compare it with the no-track string to
     * decide whether a new title should replace it, and it survives recreation through the saved
     * bundle.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connect callback and its disconnect or the unbind in
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks for that cancellation between items.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields below hold what the track-info dialog (id 2) shows; listeners fill
     * them, onPrepareDialog reads them, and they are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. A non-null value restored in
     * onCreate makes the playlist load with a zero age limit.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status page failed; onPrepareDialog skips fetching again for
     * the same uri and shows empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; this decides
     * whether the list is loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready; it is
     * cleared at the first of those points.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it once the menu is built.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; it is saved across recreation so the dialog
     * can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After a service connect it can be the very same object the
     * service plays, so index changes then affect both.
     */
    private Playlist playlist;

    private MetadataTask pendingTaskHolder;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app-name resource id has not been resolved yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    private PlayerType playerType;
    private Toast toast;
    /**
     * activeColor tints controls and indicators that are on; inactiveColor tints indicators that
     * are off. Both are set in applyToolbarTheme.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound becomes true on connect; serviceStarting is set as soon as a bind is issued.
     * Together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the blink; it flips on every blinker tick.
     */
    private boolean titleBlinkVisible;

    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Track index from the launch intent to play once the service is ready; -1 means none. It is
     * consumed either on connect or in refreshAdapter.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    
    /**
     * Each blinker tick shows or hides the current-time text and flips the phase; stopTitleBlink
     * restores visibility, since a stop can land on the hidden phase.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
    	@Override
    	public void run() {
    		if (currentTimeView != null) {
        		currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        		titleBlinkVisible = !titleBlinkVisible;
        	}
    	}        
    });
    
    /**
     * Polls the service position once a second while a track plays. It reposts itself only while
     * isPlaying is true, so the poll ends by itself after a pause or stop, and refreshPlaybackUi
     * or the Playing broadcast restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
    	
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 from the service shows 0:00 instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the defaults and builds the two ServiceConnection objects once, so that bindService in
     * onStart and unbindService in onStop use the same instances.
     */
    public Audio76137() {
    	appNameResId = -1;
    	playerType = PlayerType.STREAM;
    	pendingPermissionCode = -1;
    	pendingTrackIndex = -1;
        // Both colors start at the same fixed value and are replaced by applyToolbarTheme, which
        // onCreate calls.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        toast = null;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        titleBlinkVisible = false;
        autoPlayTrack = -1;
        displayRotation = -1;
        
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service object itself, so the activity
                // calls the service's methods directly instead of through IPC.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // Refreshes the controls first so the bar reflects the service's state before any
                // playlist handoff.
                refreshPlaybackUi();
                
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }

                Playlist audioPlayList = null;
                if (playlist != null && audioService != null) {
                    audioPlayList = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's list, with
                    // no auto-resume.
                    if (audioPlayList == null || audioPlayList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                    }
                    else {
                        // When the service already plays a matching list, the activity adopts the
                        // service's object, so both share one index and one set of states, and the
                        // adapter switches to it; a non-matching service list is left as it is.
                        if (playlist.matches(audioPlayList)) {
                            playlist = audioPlayList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlayList);
                            }
                        }
                    }

                    // A track requested by the launch intent takes priority over the play-first
                    // request, and both are cleared so neither fires a second time from
                    // refreshAdapter.
                    if (autoPlayTrack >= 0) {
                        Audio76137.this.playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        playFirstPending = false;
                    }
                    else {
                        if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                }
                // Indicators are redrawn here because the mode fallbacks can now read from the
                // service.
                updateShuffleIcon(resolveShuffleMode());
                updateRepeatIcon(resolveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {

                // The cache service is pointed at the shared cache file and asked, by
                // requestMergeAndDelete, to handle this screen's own cache file.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchToCache("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Audio76137_cache.dat");

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Drops the pending metadata task holder along with the cache connection.
                pendingTaskHolder = null;
            }
        };
    }

    /**
     * Builds share text as the title followed by the non-empty parts of album, artist and year in
     * parentheses, then the uri when the item has a URL. Example: title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)". An item with no title falls back to its uri, and
     * a null item gives an empty part. The result is always wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String audioItemInfo = "";
        if(item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_flag = (album != null && album.length() > 0) ? true : false;
                boolean artist_flag = (artist != null && artist.length() > 0) ? true : false;
                boolean year_flag = (year != null && year.length() > 0) ? true : false;
                audioItemInfo = item.title;
                if ((album_flag) || (artist_flag) || (year_flag)) {
                    audioItemInfo = (new StringBuilder()).append(item.title).append(" (").toString();
                    String album_artist_text = "";
                    if (album_flag) {
                        album_artist_text = (new StringBuilder()).append(album_artist_text).append(album).toString();
                        if (artist_flag) {
                            album_artist_text = (new StringBuilder()).append(album_artist_text).append(", ").append(artist).toString();
                        }
                        if (year_flag) {
                            album_artist_text = (new StringBuilder()).append(album_artist_text).append(", ").append(year).toString();
                        }
                    } else if (artist_flag) {
                        album_artist_text = (new StringBuilder()).append(album_artist_text).append(artist).toString();
                        if (year_flag) {
                            album_artist_text = (new StringBuilder()).append(album_artist_text).append(", ").append(year).toString();
                        }
                    } else if (year_flag) {
                        album_artist_text = (new StringBuilder()).append(album_artist_text).append(year).toString();
                    }
                    audioItemInfo = (new StringBuilder()).append(audioItemInfo).append(album_artist_text).append(")").toString();
                }
                // The uri is appended after a space only for items with a URL and a title; the
                // uri-only fallback below does not reach here.
                if(item.hasUrl()) {
                    if(audioItemInfo.length() > 0) {
                        audioItemInfo = (new StringBuilder()).append(audioItemInfo).append(" ").toString();
                    }
                    audioItemInfo = (new StringBuilder()).append(audioItemInfo).append(item.uri).toString();
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                audioItemInfo = item.uri;
            }
        }
        
        return getString(com.obvavik.shelat.R.string.listening_to, audioItemInfo);
    }

    private int pendingPermissionCode;
    private int pendingTrackIndex;
    
    /**
     * On API 23 and above this asks whether the app may modify system settings; older versions
     * grant that at install time, so the check returns true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * False for a null or empty name or with no cache service bound; otherwise true only when the
     * file exists at the path the cache service gives for the name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Seeds the manager's static holder with an empty playlist carrying this screen's id, modes
     * and owner class. It then sends EXPAND with the resource array ids, so the manager can build
     * the tracks and save the result to the JSON file. The answer comes back as PLAYLIST_EXPANDED
     * or ERROR, and the spinner shown here is stopped in either case.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio76137.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76137_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio76137/playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio76137_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", com.obvavik.shelat.R.array.Audio76137_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", com.obvavik.shelat.R.array.Audio76137_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.obvavik.shelat.R.array.Audio76137_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.obvavik.shelat.R.array.Audio76137_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76137_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * A color of -1 means no swatch was found, so the controls keep their layout background; the
     * toolbar theme is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int dominantColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(dominantColor);
    }

    /**
     * With -1 the active color comes from the toolbar theme's primary text color; otherwise it is
     * the dominant swatch color. The inactive color is the theme's secondary text color derived
     * from the active one, or the active color itself when the theme attribute is missing.
     */
    private void applyToolbarTheme(int dominantColor) {
        if (dominantColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = dominantColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later recolor them by mode.
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
    
    /**
     * position is the track index and soundType the sound type: 1 ringtone, 2 notification,
     * 4 alarm, as getSoundTypeLabel accepts. Checks run in the order storage, playlist, item,
     * live stream, phone radio. The first failure shows a toast and nothing is set.
     */
    private void setAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.obvavik.shelat.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Live streams have no file that can be installed as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.obvavik.shelat.R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && soundType == 1) {
                    Toast.makeText(this, com.obvavik.shelat.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The actual work happens in SetRingtoneService, which gets the item, the
                    // playlist folder and the sound type; it reports back through broadcasts that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.obvavik.shelat.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the view up lazily and caches it, so calls made before the layout has it are no-ops.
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
     * Shuffles this screen's list first, then shuffles the service's list only when its order now
     * differs, so a shared object or an identical order is not shuffled a second time. Switching
     * to SEQUENTIAL only changes the mode field and leaves the current order as it is. The mode is
     * stored under PLAYLIST_MODE, which resolveShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastmsg) {
        Playlist audioPlayList;
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        audioPlayList = null;
        if(audioService != null)
            audioPlayList = audioService.getPlaylist();
        if(audioPlayList != null) {
            audioPlayList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if(playlist != null) {
                    reshuffle = !audioPlayList.hasSameOrder(playlist);
                } else {
                    reshuffle = true;
                }
                if(reshuffle)
                    audioPlayList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // commit writes synchronously, so the next resolveShuffleMode call sees the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastmsg != null && toastmsg.length() > 0)
            showToast(toastmsg);
    }

    /**
     * Same lazy lookup-and-cache as setCurrentTimeText.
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
     * Starts the track at position in this playlist: sets the index, hands the playlist to the
     * service and sends the play intent. Nothing is sent when the adapter has no item at position
     * or the service is not connected.
     */
    private void playTrack(int position) {
        RecyclerView.Adapter adapter;
        if (playlist != null) {
            // The index is set even when nothing is sent below, so the list highlight can move
            // without playback.
            playlist.setCurrentIndex(position);
        }
        // recyclerView comes from onCreate; the item is taken from the adapter, which may be
        // showing a different list object than this.playlist.
        adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again on its next call.
            trackTitleView = null;
            // When the service is not yet bound, the play intent also binds it, and the connection
            // callback refreshes the UI; when it is bound, the UI is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the lowercase key "audio_event".
     */
    private static String getEventKey() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Only sound types 1, 2 and 4 have labels; any other value throws IllegalArgumentException.
     * Permission codes 1, 2 and 3 map to these types in requestStorageAndSave and
     * onRequestPermissionsResult.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundTypeLabel = null;

        switch (soundType) {
            default:
                 throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
            case 1:
                 soundTypeLabel = getString(com.obvavik.shelat.R.string.ringtone);
                break;
            case 2:
                soundTypeLabel = getString(com.obvavik.shelat.R.string.notification_sound);
                break;
            case 4:
                soundTypeLabel = getString(com.obvavik.shelat.R.string.alarm_sound);
                break;
        }
        return soundTypeLabel;
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons with the no-track
     * string still see the latest title.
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
     * Asks the manager to read the saved JSON playlist, passing the age limit through. onCreate
     * passes one day normally and 0 when track info is shown or being fetched. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.obvavik.shelat.Audio76137.PlaylistManager.action.LOAD", null, this, Audio76137_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76137_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the control bar from the service. seekBar is looked up again on every call because
     * onStop drops it, and without a seek bar in the layout nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls appear only while the service plays a playlist matching this one; in
            // any other case the bar is reset to a disabled no-track state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    // The duration sets the seek bar's range, so progress values and positions
                    // share the service's time units.
                    seekBar.setMax(duration);

                    // The service title replaces the current one only when nothing meaningful is
                    // shown yet: no cached view, no text, or the no-track string.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                   
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                    else {
                        seekBar.setProgress(0);
                        String zeroTime = "0:00";
                        setCurrentTimeText(zeroTime);
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormatter.format(duration);
                        setTotalTimeText(time);
                    }
                    else {
                        String zeroTime = "0:00";
                        setTotalTimeText(zeroTime);
                    }

                    // Starts the one-second poll only while playing; a paused track keeps a fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                        
                // The listener is attached again on every refresh. Only user drags seek, and only
                // while this playlist is playing, but the time text follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                	
                    @Override
                	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio76137.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));                           
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                // audioService is non-null in this branch, since isPlayingPlaylist returned true.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrackTitle = getString(R.string.no_track);
                setTrackTitle(noTrackTitle);
                stopTitleBlink();

                // Repaints the rows so no row keeps showing a playing state after playback left
                // this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays a playlist that matches this screen's list;
     * most playback UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so it returns null only when the preferences
     * object itself is null; valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; null comes back only when the
     * preferences object is null, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * The mode preferences live in a named file opened in private mode (0), so every reader and
     * writer of the two modes shares one store.
     */
    private SharedPreferences getAudioPreferences() {
        String TAG = "com.obvavik.shelat.AudioActivity";
        int MODE_PRIVATE = 0;
        return getSharedPreferences(TAG, MODE_PRIVATE);
    }

    /**
     * When there is no TelephonyManager, the device is assumed to have a phone radio.
     */
    private boolean hasCellularPhone() {
       TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       boolean result = true;
       if (tm != null) {
           result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
       }
       return result;
    }

    /**
     * Compares the storage state with the "mounted" value that Environment reports for usable
     * external storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * The pause button is shown only while playing and while the service is on this playlist; in
     * every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean updatePlayPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlayPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * If the refresh menu item exists, a progress view is put in its place right away; otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed will not
     * appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        refreshAnimating = false;
    }

    /**
     * Needs the current-time view to have been found; it is made visible again because the blinker
     * may stop on its hidden phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Precedence: stored preference, then this playlist's mode, then the service's, then OFF.
     * Since the preference read defaults to OFF, the fallbacks are reached only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode result = readRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as resolveRepeatMode: preference, this playlist, the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode result = readShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The playlist travels to the manager through its static holder, set right before the SAVE
     * request; the same holder carries results of load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio76137.PlaylistManager.action.SAVE", null, this, Audio76137_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76137_playlist.json");
        Audio76137_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        Audio76137.getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76137");
    }
    
    /**
     * Each menu entry encodes the action as its group id and the track position as its item id;
     * onContextItemSelected decodes both. The menu is built only for a valid position, and entries
     * follow the enable flags, with ringtone also requiring a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.obvavik.shelat.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.obvavik.shelat.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, com.obvavik.shelat.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.obvavik.shelat.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.obvavik.shelat.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.obvavik.shelat.R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.obvavik.shelat.R.string.Audio76137_activity_title);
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
        return getResources().getStringArray(com.obvavik.shelat.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * Request 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission was granted, the parked request moves on to the storage-permission step;
     * otherwise it is dropped. super still gets every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSave(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The second step of setting a sound, after write-settings. The request is parked in
     * pendingPermissionCode and pendingTrackIndex, which holds the track index. It stays there
     * until the permission result or a dialog answer clears it.
     */
    private void requestStorageAndSave(int permissionCode, int trackIndex) {
        // Parked before any prompt, so that the dialog, the system permission result and
        // onSaveInstanceState can all see the request.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog asks first; otherwise the system prompt
            // opens at once. Either way the permission code becomes the request code that
            // onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.obvavik.shelat.R.string.file_save_permission_request), 
                   new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio76137.this, 
                                   new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, 
                   new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                         pendingPermissionCode = -1;
                         pendingTrackIndex = -1;
                     }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 
                    permissionCode);
                return;
            }
        }
        // Maps permission codes to sound types: 1 ringtone, 2 notification, 3 alarm (sound type
        // 4). Any other code sets nothing but still clears the parked request.
        switch (permissionCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;

            case 2:
                setAsSound(trackIndex, 2);
                break;

            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound when write-settings access is missing; it parks the request
     * and, on OK, opens the system screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.obvavik.shelat.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.obvavik.shelat"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
           @Override
           public final void onCancel(DialogInterface dialog) {
               pendingPermissionCode = -1;
               pendingTrackIndex = -1;
           }
        }); 
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling with back goes to the cancel listener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            // Hands this playlist to the service and plays from this list's current index; with no
            // playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                     }
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio76137.getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76137");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev) {
                // While the service plays this list, prev and next are sent to the service;
                // otherwise only the local index moves and the rows repaint, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.obvavik.shelat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.obvavik.shelat.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.obvavik.shelat.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.obvavik.shelat.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.obvavik.shelat.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.obvavik.shelat.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * The group id selects the action and the item id is the track position, as encoded in
     * onCreateItemContextMenu; an item id of -1 goes to super. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        boolean result = true;
        Intent intent;
        String shareText;
        int position = menuItem.getItemId();
        if(position == -1){
            result = super.onContextItemSelected(menuItem);
        } else {
            AudioItem item;
            switch(groupId) {
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;

                case 2:
                    // Setting a sound first needs write-settings access and then storage access;
                    // each request is parked with its permission code and track position.
                    if(notificationEnabled)
                        if(canWriteSettings())
                            requestStorageAndSave(2, position);
                        else
                            requestWriteSettings(2, position);
                    break;

                case 3:
                    if(alarmEnabled)
                        if(canWriteSettings())
                            requestStorageAndSave(3, position);
                        else
                            requestWriteSettings(3, position);
                    break;

                case 4:
                    if(shareEnabled) {
                        intent = null;
                        if(playlist != null) {
                            item = playlist.getItem(position);
                            if(item != null) {
                                // Shares the text built for this item; the app-name fallback
                                // applies if that text comes back empty.
                                shareText = buildNowPlayingText(item);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                int id = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int id = R.string.error_no_playlist;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if(playlist != null) {
                        item = playlist.getItem(position);
                        if(item != null) {
                            // Only parks the item and shows the progress dialog; onPrepareDialog
                            // for id 3 starts the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if(item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;

                // Download, then play. A play intent aimed at AudioService carries the track
                // index, the playlist id, the manager's action prefix, the title, and a pending
                // intent that reloads the saved playlist. A fresh request code from IdGenerator
                // keeps each PendingIntent distinct, since PendingIntents with the same request
                // code and an equal intent are reused.
                case 11:
                    if(playlist != null) {
                        item = playlist.getItem(position);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = com.obvavik.shelat.IdGenerator.next();
                            String title = item.title;
                            intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                            if(playlist != null)
                                intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio76137_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                                intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                            Intent loadIntent = Audio76137_PlaylistManager.createLoadIntent(this, "Audio76137_playlist.json");
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, com.obvavik.shelat.IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if(pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service, with autoplay on
                                // and the pending play intent attached.
                                if(audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                Audio76137.getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio76137");
                            } else
                            {
                                int id = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    Audio76137.getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76137");
                    break;

                // Restart from the beginning. For the service's current track this seeks to 0 and
                // clears the saved progress; for any other track only the saved progress is
                // cleared, which needs the cache service.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean updated = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }
                        if(updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 16:
                    // Pause and stop act only when the selected row is the service's current track
                    // in this playlist; other rows are ignored.
                    if(audioService != null && playlist != null) {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if(audioService != null && playlist != null) {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                    
                // Plain download without autoplay, through the cache service when it is bound or
                // through a DOWNLOAD intent when it is not.
                case 12:
                    if(playlist != null) {
                        item = playlist.getItem(position);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                            if(audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }
                    break;

                case 1:
                    // Same two-step flow as notification and alarm, with the condition written in
                    // reverse order.
                    if(ringtoneEnabled)
                        if(!canWriteSettings())
                            requestWriteSettings(1, position);
                        else
                            requestStorageAndSave(1, position);
                    break;

                // Deletes the cached file, through the bound service or through a DELETE intent.
                case 19:
                    if(playlist != null) {
                        item = playlist.getItem(position);
                        if(item != null)
                            if(audioCacheService != null) {
                                audioCacheService.deleteDownload(item.uri);
                            } else
                            {
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                    }
                    break;
            }
        }
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.obvavik.shelat.R.string.Audio76137_activity_title);
        // The music controls start as a ViewStub; setInflatedId(-1) lets the inflated layout keep
        // its own id, and a failed inflate hides the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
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
       
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
        // The layout must contain this list; other methods call getAdapter on recyclerView without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean updateRequested = false;
        if (savedInstanceState != null) {
            // The bundle key "PendingPermissionType" holds the parked track index, matching what
            // onSaveInstanceState writes.
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionType", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                updateRequested = true;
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
            // Restores a spinner request so that onCreateOptionsMenu can show it again after
            // recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Autoplay applies only on a fresh launch; a recreated activity ignores the extra.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // If the manager is not already loading, an expandable list is requested from the saved
        // file, and any other list is built directly from the resource arrays. While the manager
        // is busy, the list arrives later by broadcast.
        if (!Audio76137_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.obvavik.shelat.R.array.Audio76137_track_types,
                                                              com.obvavik.shelat.R.array.Audio76137_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // Zero age while track info is shown or being fetched; otherwise files up to a day
                // old are accepted.
                if (showingTrackInfo || updateRequested) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                
                builder.id = "Audio76137/playlist_22";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						com.obvavik.shelat.R.array.Audio76137_track_files,
						com.obvavik.shelat.R.array.Audio76137_track_titles,
						com.obvavik.shelat.R.array.Audio76137_track_descriptions,
						com.obvavik.shelat.R.array.Audio76137_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
            
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // Expandability is computed here only on a fresh launch; a recreated activity already
            // restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.obvavik.shelat.R.array.Audio76137_track_types,
                                                                  com.obvavik.shelat.R.array.Audio76137_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio76137_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adlayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display sDisplay = windowManager.getDefaultDisplay();
        if (sDisplay != null) {
            displayRotation = sDisplay.getRotation();
        }

        // Theme colors are applied from the theme at startup; onToolbarSwatchReady can replace
        // them later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // Track-info dialog. Closing it with OK or cancel clears showingTrackInfo, so a later
        // recreation does not refill it.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        // Indeterminate progress dialog shown while info is fetched; cancelling it cancels the
        // running task and forgets the item, but only when a task exists.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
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

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar when sharing is enabled and removed otherwise.
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareItem != null) {
	            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for playlists that need it; a spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean next = true;
        return super.onCreateOptionsMenu(inflater, menu, next);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adlayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blinker and any info fetch so they do not reach into a destroyed activity; the
        // service reference is dropped as well.
        titleBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
            int id = menuItem.getItemId();
            Intent intent;
            switch(id) {
                // The shuffle items leave handled false, so super also receives them after the
                // mode changes.
                case R.id.shuffle_mode_on:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    break;

                case R.id.shuffle_mode_off:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    break;

                case R.id.stop:
                    if(audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case R.id.goto_current_track:
                    handled = true;
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;

                // Repeat items count as handled only when a playlist exists; without one they fall
                // through to super.
                case R.id.repeat_mode_off:
                    if(playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if(playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if(playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;

                // Saves the scroll position before the list is rebuilt, so refreshAdapter can
                // restore it.
                case R.id.refresh:
                    handled = true;
                    saveListPosition();
                    expandPlaylist();

                    Audio76137.getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Refresh", "Audio76137");
                    break;

                case R.id.share:
                    String text = "";
                    String nowPlayingItem = null;
                    // With a track loaded in the service, the share text comes from its
                    // now-playing text (unless it is the no-track string) followed by the current
                    // item's URL. Otherwise it comes from this playlist's current item, and the
                    // app name is the final fallback.
                    if(audioService != null && audioService.hasTrack()) {
                        nowPlayingItem = audioService.getNowPlayingText();
                        if(nowPlayingItem != null && nowPlayingItem.length() > 0 && !nowPlayingItem.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, new Object[] {
                                nowPlayingItem
                            });
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null && item.hasUrl()) {
                            if(text.length() > 0)
                                text = (new StringBuilder()).append(text).append(" ").toString();
                            text = (new StringBuilder()).append(text).append(item.uri).toString();
                        }
                    } else
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    String shareText = text;
                    if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[] {
                        AppUtils.getAppName(this, appNameResId)
                    });
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
            }

        if(!handled)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, player state and current index on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 3, a fetch is started that fits the item. For id 2, the dialog views are filled
        // from the trackInfo fields.
        if (id != 2) {
            if (id == 3) {
                AudioItem item = pendingItem;
                // With no item to query, the progress dialog is removed and a toast shown on a
                // later message-loop turn, outside the dialog preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio76137.this, com.obvavik.shelat.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }});
                    }
                }
                else if (item.type.isLiveStream()) {
                    // A live stream whose status page failed last time is not queried again; it
                    // shows empty info instead.
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;
                        Audio76137.StreamInfoTaskListener listener = 
                        		 new Audio76137.StreamInfoTaskListener(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio76137.PodcastTaskListener listener =  
                    		 new Audio76137.PodcastTaskListener(this, item);
                    // Assets are read through a file descriptor. Example: folder "music" and uri
                    // "a.mp3" open "music/a.mp3". Without a folder, the uri is used as given.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = (new StringBuilder()).append(folder).append("/").append(uri).toString();
                            }
                            AssetFileDescriptor assetfd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetfd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio76137.PodcastTaskFinished(this, item));
                            }
                            return;
                        }
                    }
                    else {
                        // Any other item has its metadata read from its uri by a background task.
                        StreamInfoTask podcastInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = podcastInfoTask;
                        podcastInfoTask.execute(new String[] {
                                                     item.uri
                                                 });
                    }
                }
            }
            return;
        }

        // Dialog 2 is filled only while it is meant to be showing.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() <= 0) {
                title = getString(R.string.track_has_no_title);
            }
            titleText.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        String artist = trackInfoArtist;
        // Each metadata section (heading, divider line and text) is shown only when its value is
        // non-empty; the later sections follow the same pattern.
        if (artist != null && artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        String album = trackInfoAlbum;
        if (album != null && album.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(album);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        String year = trackInfoYear;
        if (year != null && year.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(year);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        String shoutcast = trackInfoShoutcast;
        if (shoutcast != null && shoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(shoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        String description = trackInfoDescription;
        if (description != null && description.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(description);
                descriptionText.setVisibility(View.VISIBLE);

                // Restoring the scroll is posted so it runs after the dialog has laid out its
                // text; an earlier scroll would be clamped to the empty content.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode, resolved the same way the button
        // icons are.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int shuffleOn = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOn = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleOn);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatOff = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatOff = R.id.repeat_mode_single;
                    break;
                
                case ALL_TRACKS:
                    repeatOff = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatOff);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, 
            int[] grantResults) {
        // The request codes are the permission codes 1, 2 and 3 from requestStorageAndSave, mapped
        // to sound types 1, 2 and 4. A denial sets nothing, and the parked request is cleared in
        // every case.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: a manager status of EXPANDED triggers a new expansion, and
        // SAVED reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio76137_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Marks a configuration-change restart; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingPermissionCode", pendingPermissionCode);
        // The parked track index is stored under "PendingPermissionType", the key onCreate reads
        // it back from.
        bundle.putInt("PendingPermissionType", pendingTrackIndex);
        
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, since the preference may have changed while stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates each service for the binding; both bindings are
        // issued once and guarded by the flags that onStop resets.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            Audio76137.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            Audio76137.this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio76137.PlaylistManager.broadcast.ERROR");
         
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar reference was dropped in onStop, so the bar is rebuilt now; the service may
        // not be bound yet, and then the no-track state shows until the connect callback refreshes
        // it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio76137_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together, using the audio flags, since onStart binds both
        // in one step.
        if (serviceBound || serviceStarting) {            
            Audio76137.this.unbindService(audioConnection);
            Audio76137.this.unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(com.obvavik.shelat.R.layout.audio_main);
    }

    /**
     * Attaches an adapter on first use, or gives the existing one the current list, then restores
     * the saved scroll. A pending track, or the play-first request, plays only when the service is
     * stopped, or is paused on a different playlist. Example: autoPlayTrack 3 while the service is
     * paused on another list plays track 3. Both requests are cleared, but only when playlist and
     * service are both present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.obvavik.shelat.R.layout.audio_list_row_audio76137));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }        
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean trackPlaying = false;
            if (autoPlayTrack >= 0) {
                trackPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (playFirstPending) {
                    trackPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !trackPlaying)) {
                        playTrack(0);
                    }
                }
            }
            playFirstPending = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when no row is fully visible, is stored together
            // with the playlist's player state and current index.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the stored row; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A null uri never counts as different, so no stream fetch starts for it.
     */
    private boolean isDifferentFromLast(String text) {
        return text != null && !text.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service and this playlist, redraws the icon, stores REPEAT_MODE with
     * a synchronous commit, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * One Toast is reused and its text replaced, so quick toggles update the visible message
     * instead of queueing several.
     */
    private void showToast(String s) {
    	if (s != null && s.length() > 0) {
    	    if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	    }
    	    if (toast != null) {
    		toast.setText(s);
    		toast.show();
    	    }
    	}
    }

    // Fills the track info fields of a live stream; without metadata only title and description are shown.
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Only non-empty metadata adds the song line and the server status block;
        // TrackInfo2.empty() is treated the same as null.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title goes below the item title after a blank line; for example "Radio" and
            // "Tune" give "Radio", an empty line, then "Tune".
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = (new StringBuilder()).append(item.title).append(separator).append(separator).append(trackInfo.getSongTitle()).toString();
            else
                trackInfoTitle = item.title;
            // The status block lists online or offline (a non-zero status means online), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = (new StringBuilder())
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)
                    }))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, new Object[] {
                        Integer.valueOf(trackInfo.peakListeners)
                    }))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, new Object[] {
                        Integer.valueOf(trackInfo.maxListeners)
                    }))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, new Object[] {
                        Integer.valueOf(trackInfo.bitrate)
                    }))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so that values from an earlier track do not show;
        // only the shoutcast block and the description carry stream details.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then on the handler removes the progress dialog, fills the
     * fields, resets the scroll and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
    }
    
    /**
     * OFF shows the plain icon with the inactive color, ONE_TRACK the repeat-one icon with the
     * active color, ALL_TRACKS the plain icon ending with the active color; any other value gets
     * the plain icon with the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * SEQUENTIAL resets the plain icon with the inactive color; SHUFFLE keeps the current drawable
     * and recolors it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fallback shown when no metadata could be read: it removes the progress dialog and opens the
     * info dialog with only the item's title and description, through fillTrackInfo with null
     * info.
     */
    public static class PodcastTaskFinished implements Runnable {

        private Audio76137 host;
        private AudioItem item;

        @Override
        public void run() {
            host.removeDialog(3);
            host.trackInfoTask = null;
            host.pendingItem = null;
            host.fillTrackInfo(item, null);
            host.trackInfoScrollY = 0;
            host.showingTrackInfo = true;
            host.showDialog(2);
        }

        PodcastTaskFinished(Audio76137 activity, AudioItem item) {
            super();
            host = activity;
            this.item = item;
        }
    }

    public class PodcastTaskListener implements TrackInfoCallback {

        /**
         * A null result is handed to PodcastTaskFinished on the handler; otherwise the progress
         * dialog is removed and the info dialog opens with the track's title, artist, album and
         * year, plus the item's own description.
         */
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            host.trackInfoTask = null;
            host.pendingItem = null;
            if (trackInfo == null) {
                if (host.handler != null) {
                    host.handler.post(new Audio76137.PodcastTaskFinished(host, item));
                }
            }
            
            else  {
                host.removeDialog(3);
                host.showingTrackInfo = true;
                host.trackInfoTitle = trackInfo.title;

                host.trackInfoArtist = trackInfo.artist;
                host.trackInfoAlbum = trackInfo.album;
                host.trackInfoYear = trackInfo.year;
                host.trackInfoShoutcast = "";
                host.trackInfoDescription = item.description;
                host.trackInfoScrollY = 0;

                host.showDialog(2);
            }
        }

        PodcastTaskListener(Audio76137 activity, AudioItem item) {
            super();
            host = activity;
            this.item = item;
        }
        
        private Audio76137 host;
        private AudioItem item;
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

    /**
     * Receives the result of the live-stream status query that onPrepareDialog starts.
     */
    class StreamInfoTaskListener implements Downloader.DownloadListener {

        @Override
        public void onDownloaded(TrackInfo2 info) {
            TrackInfo2 trackInfo = null;
            // Anything other than a TrackInfo2 becomes null, which fillTrackInfo shows as title
            // and description only.
            if (info instanceof TrackInfo2) {
                trackInfo = info;
            }
            host.showTrackInfo(item, trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            // A stream with no status page, or with unreadable HTML, is recorded as the last bad
            // uri so the next info request for it skips the query.
            if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                host.lastBadHtml = url;
            }
        }

        private final AudioItem item;

        StreamInfoTaskListener(Audio76137 activity, AudioItem item) {
            super();
            host = activity;
            this.item = item;
        }
        
        private Audio76137 host;
    }
}
