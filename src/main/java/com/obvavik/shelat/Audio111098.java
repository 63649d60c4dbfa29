/*
 * Shows an audio playlist as a scrolling list with transport controls, and drives a separately
 * bound AudioService and AudioCacheService from it. The playlist is either built straight from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio111098_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Playback state flows the other way: AudioServiceReceiver and the
 * progress runnable update the seek bar, times, title and play/pause buttons, but only while the
 * service is playing a playlist that matches this one. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the local and the service playlist. The context menu adds track
 * info dialogs, sharing, downloads, and setting a track as a sound after a write-settings and
 * storage permission chain. Services are bound and receivers registered in onStart, and released
 * in onStop.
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
 * Acts as the click listener for its own transport buttons and as item-click and context-menu
 * listener for the rows of PlaylistAdapter, which receives this activity in all three roles when
 * refreshPlaylistView creates it.
 */
public class Audio111098 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledDefault = true;
    /**
     * Last text passed to setTrackTitle. It is compared against the no_track string to decide
     * whether a real title is showing, and it is saved across recreation under StatusText.
     */
    private String statusText;
    /**
     * Set when cacheConnection connects and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Every use checks it, and several context menu actions
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a pass over the cache states never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of TRACK_INFO_DIALOG, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog is showing and
     * is reapplied by a posted scrollTo once the description has been filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. showTrackInfo sets title, shoutcast text and
     * description and blanks artist, album and year, which only the TrackInfoCallback path fills
     * in afterwards.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before CONTEXT_MENU_DIALOG is shown and is
     * parcelled on save, so a recreated activity can prepare that dialog again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL whose status page last failed with NO_STATUS_PAGE or BAD_HTML. It is declared
     * volatile, is written by the download listener's onError, and is read through hasChangedHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and it is cleared wherever it is honoured.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry kept from onCreateOptionsMenu so showRefreshAction and hideRefreshAction can
     * swap its action view. It is null before the menu exists or when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so that onCreateOptionsMenu
     * can show the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. onPrepareDialog fills the dialog only
     * when this is set, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced by a loaded or expanded playlist, or by the service's
     * own instance when the two match in onServiceConnected.
     */
    private Playlist playlist;
    private MetadataTask metadataTask;

    /**
     * Resolves the repeat mode from saved preferences first, then the local playlist, then the
     * service, then OFF. readSavedRepeatMode already falls back to OFF whenever preferences exist,
     * so the later branches are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result != null) {
            return result;
        }

        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to the name of OFF. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant, so only names
     * written by setRepeatMode belong under that key.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Uses the same order of sources as getRepeatMode, ending at SEQUENTIAL when nothing else is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result != null) {
            return result;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * PLAYLIST_MODE holds a ShuffleMode name written by setShuffleMode. An unknown name makes
     * valueOf throw instead of returning null.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Connection to AudioService. On connect it reconciles the two playlists and runs any pending
     * autoplay; on disconnect only the bound flag drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef. Later steps still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes first, so the seek bar and buttons reflect whatever the service was
            // already doing before any autoplay below changes it.
            refreshPlaybackUi();

            // A paused service playing this playlist starts the blinker, so the current time
            // flashes just as it does after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. A matching one is adopted instead, so the
                // activity and the service then share one Playlist object and its current index. A
                // non-matching, non-empty service playlist is left alone, so playback of another
                // playlist keeps running.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
                // consumed once: it is set to -1 after use, so a later reconnect does not restart
                // it. For example, AutoPlayTrack 2 plays track 2 and also clears pendingAutoPlay.
                // With no playlist yet, refreshPlaylistView honours it later.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {

                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed even when playlist is null, using whatever getShuffleMode and
            // getRepeatMode resolve.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private android.content.ServiceConnection cacheConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is switched before the merge-and-delete request is made; both file
            // names are fixed strings.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio111098_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataTask = null;
        }

    };

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so after a pause or stop it ends, and refreshPlaybackUi must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means there is no position. The seek bar receives the value
                    // unchanged, while the label is fixed at 0:00 instead of being formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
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
     * Builds share text from the title, followed by a parenthesised, comma-separated list of
     * whichever of artist, album and year are non-empty, then the URI for remote items, all
     * wrapped in the listening_to string. For example, title Song, artist A, no album and year
     * 1999 give Song (A, 1999). A null item yields the wrapper around an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The title is already non-empty at this point, so the space before the URI is
                // always added.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                // Untitled items fall back to their URI; if that is empty too, the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing by back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the text instead of queueing several toasts.
     * Null or empty messages are ignored.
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
     * Non-null only between its registration in onStart and its unregistration in onStop.
     */
    AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the service's local broadcasts and mirrors state, position, now-playing text and
     * errors onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped entirely unless the service is playing a playlist matching
            // this one, so another playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:

                        // The seek bar may not have been looked up yet, or onStop may have cleared
                        // it, so it is found again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title after a stop unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:

                        // Preparing counts as playing for the buttons, so pause is visible before
                        // audio starts, and the position resets to 0:00 for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        // refreshPlaybackUi resets the seek bar maximum to the new duration and
                        // posts progressUpdater again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        // Paused flashes the current time through the blinker until a later state
                        // calls stopBlinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {

                // Position broadcasts are applied only when the seek bar has already been looked
                // up.
                if (seekBar != null) {
                    int progress =
                            intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text =
                        intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped and
                // a real title is showing is replaced by an empty title, matching what the Stopped
                // case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {

                String message =
                        intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                // Errors replace the title text; a null message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. Every access in the task goes through
         * this field rather than the enclosing instance.
         */
        Audio111098 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Tells onPostExecute whether any cache state was written, and so whether the list
            // needs redrawing.
            boolean changes = false;

            // Nothing is checked until both the playlist and the cache service exist.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return changes;
            }

            // File checks count only when NetworkState.isWifi() is true; otherwise exists is false
            // for every item. Downloads of QUEUED items start only when NetworkState.isOnline() is
            // true.
            boolean storageAvailable = NetworkState.isWifi();
            boolean downloadAllowed = NetworkState.isOnline();

            if (owner.audioService != null) {
                boolean playingPlaylist =
                        owner.playlist.matches(owner.audioService.getPlaylist());
                AudioItem currentItem;
                // The current item is looked up only when the service is playing this playlist.
                // Otherwise the comparison is made against AudioItem.empty().
                if (playingPlaylist) {
                    currentItem = owner.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per item, so cancel(true) from onStop ends the
                    // loop at the next track.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    // Cache entries are keyed by the item's URI.
                    String key = item.uri;
                    boolean playing = item.isSameTrack(currentItem);

                    if (owner.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(key);
                        // Pinned entries whose file is missing are marked not downloaded. Pinned
                        // entries with a file are left untouched and flag no change.
                        if (cacheItem.pinned) {
                            boolean exists = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
                            if (!exists) {
                                owner.audioCacheService.setDownloaded(key, false);
                                changes = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
                            if (exists) {
                                owner.audioCacheService.setDownloaded(key, true);
                            } else {
                                owner.audioCacheService.setState(key,
                                        CacheItem.CacheState.NONE);
                            }
                            changes = true;
                        }

                        // QUEUED items start downloading while online, except those that are not
                        // downloadable or are live streams. PLAYING or STREAMING entries that are
                        // not the service's current track are set to STOPPED, which clears play
                        // states left from earlier playback.
                        CacheItem.CacheState state = cacheItem.state;
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.download(item.uri);
                            }
                        } else if (
                                ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && (!playingPlaylist || !playing)) {
                            owner.audioCacheService.setState(key,
                                    CacheItem.CacheState.STOPPED);
                            changes = true;
                        }
                    }

                    // The current track's entry is rewritten from the live service: STREAMING or
                    // PLAYING while playing, PAUSED while paused. In any other service state the
                    // item is skipped. For example, isPlaying true with isStreaming false gives
                    // PLAYING.
                    if (playingPlaylist && playing) {
                        CacheItem.CacheState state;
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (owner.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        owner.audioCacheService.setState(key, state);
                        changes = true;
                    }
                }
            } else {

                // Without the player service only the file checks run: no playback states are set
                // and no queued downloads start.
                int count = owner.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String key = item.uri;
                    if (owner.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(key);
                        // Here a pinned entry whose file is present continues without flagging a
                        // change, and any entry that is neither pinned nor DOWNLOADED is skipped.
                        // Every other entry falls through and sets changes.
                        if (cacheItem.pinned) {
                            boolean exists = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
                            if (!exists) {
                                owner.audioCacheService.setDownloaded(key, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = storageAvailable && owner.cachedFileExists(cacheItem.fileName);
                            if (exists) {
                                owner.audioCacheService.setDownloaded(key, true);
                            } else {
                                owner.audioCacheService.setState(key,
                                        CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changes = true;
                    }
                }
            }

            return changes;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean boxed from the boolean that doInBackground returned.
            Boolean changes = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changes && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resolves the name through the cache service's getPath and checks the file. An empty or null
     * name, or no cache service, counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Called from fetch callbacks and error paths. It clears the pending fetch at once and does
     * all view work in a post to handler, which removes the progress dialog and shows
     * TRACK_INFO_DIALOG with the collected fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio111098.this.removeDialog(CONTEXT_MENU_DIALOG);

                    String text = "";
                    // The != test compares references with the object that TrackInfo2.empty()
                    // returns; only other objects add stream details.
                    if (info != null && info != TrackInfo2.empty()) {
                        String line = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. For example, item Radio One with song Tune
                        // gives Radio One, a blank line, then Tune.
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title +
                                    line + line +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status gives the online text. The lines that follow report
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        text = info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        text = text + line +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year start empty for every dialog; only the
                    // TrackInfoCallback path writes them afterwards.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the value still reaches
     * onSaveInstanceState.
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
     * Looks up the view lazily and caches it, and does nothing if the layout lacks it.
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
     * Uses the same lazy lookup as setCurrentTimeText, for the total-duration label.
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
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens only on the switch to SHUFFLE, and the local list is reordered
            // first.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If hasSameOrder reports that the service list already has the order of the
                // just-shuffled local list, it is not shuffled again; otherwise it is shuffled on
                // its own. A null local playlist always leads to the service list being shuffled.
                boolean identicalPlaylists = true;
                if (playlist == null) {
                    identicalPlaylists = false;
                } else
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    identicalPlaylists = false;
                }
                if (identicalPlaylists) {
                    servicePlaylist.shuffleMode = shuffleMode;
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                ed.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle button passes an on or off message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with activeColor. SEQUENTIAL and any other value
     * reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffleMode) {
                case SHUFFLE:

                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:

                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, so playback follows the choice even when the local
     * playlist is null. It then updates the local playlist, the icon, the REPEAT_MODE preference
     * and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in colour; ONE_TRACK switches
     * to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case ALL_TRACKS:

                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:

                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause. playing is forced false unless the service is playing
     * this playlist, so another playlist's playback leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the time label visible again, since the blinker may stop while the label is hidden.
     * Does nothing if the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local cursor, hands this playlist to the service and starts it with a play intent
     * carrying TRACK_INDEX. The index is set on the local playlist even when the adapter has no
     * item there or the service is missing, in which case nothing plays.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The action and component of the intent come from the bound service instance itself.
        Intent notificationIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        notificationIntent.putExtra(
                "com.obvavik.shelat.extra.TRACK_INDEX", position);
        startService(notificationIntent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // If the service is not bound yet, the same intent is used to bind it, and serviceStarting
        // keeps onStart from binding a second time. Once it connects, onServiceConnected refreshes
        // the UI.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(notificationIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio111098.PlaylistManager.action.SAVE",
                null, this, Audio111098_PlaylistManager.class);

        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio111098_playlist.json");

        // The playlist is handed over through the manager's static setPlaylist before the SAVE
        // intent is sent; the intent itself carries only the file name.
        Audio111098_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. It hands over a playlist built without fromResources, carrying this screen's id,
     * source, modes and owner class, and turns on the refresh spinner, which PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status turns off again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio111098.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio111098_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(Audio111098.this);
        builder.id = "Audio111098/playlist_78";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio111098_PlaylistManager.setPlaylist(builder.build());

        // Resource ids, not array contents, are sent in the intent.
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio111098_track_files);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio111098_track_titles);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111098_track_descriptions);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio111098_track_types);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio111098_playlist.json");
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMS as MAX_AGE_MILLISECS.
     * onCreate passes 0 while restoring track info and DateUtils.DAY_IN_MILLIS (86,400,000)
     * otherwise, as onRestart also does. Replies arrive through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio111098.PlaylistManager.action.LOAD", null,
                this, Audio111098_PlaylistManager.class);

        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio111098_playlist.json");

        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);

        startService(intent);
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position, then honours
     * any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created once, with this activity as context and both listeners; after
        // that it only receives new playlists.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio111098);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay never interrupts playback of this playlist: it runs only when the service is
        // stopped, or paused on a different playlist. For example, a service paused on this same
        // playlist with autoPlayTrack 3 stays paused, yet autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.matches(servicePlaylist));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.matches(servicePlaylist));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
     * playlist's player state and current index. It writes to the activity's own getPreferences
     * file, not the one from getPrefs, and runs in onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int saveIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (saveIndex == RecyclerView.NO_POSITION) {
            saveIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", saveIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                }
                if (playlist != null) {
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, defaulting to 0. The stored player state and current track are not
     * read here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {

            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. If the menu is not built yet,
     * startProgressWhenReady defers this to onCreateOptionsMenu.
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
     * Removes the spinner and also cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The test behind most UI updates. It is true only when both objects exist and the local
     * playlist matches the service's, as decided by Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.matches(servicePlaylist);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Brings every playback control in line with the service. When the service is playing this
     * playlist, it enables the seek bar, sets its maximum, position and times, fills in a missing
     * title, restarts progressUpdater while playing and installs a seek listener. Otherwise it
     * disables and resets all controls to the no_track state.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no real title is showing
                    // yet, so an error message or a title from a broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String progressStr = "0:00";
                    // A value of -1 from getPosition or getDuration means unknown and shows as
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressStr = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressStr);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        progressStr = TimeFormatter.format(duration);
                    } else {
                        progressStr = "0:00";
                    }
                    setTotalTimeText(progressStr);

                    // progressUpdater is posted only while playing; from then on it keeps itself
                    // going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only user drags seek, and only while
                // this playlist is the one playing; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(
                                    TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // All rows are redrawn after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered in onStart for the two SetRingtoneService actions.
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

    // Hands the new playlist to the player, keeping its current track where the playlists match.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Acts only when the service exists and a new playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the new one is handed over directly, without index mapping
            // or player state.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service still holds a playlist equal to the local one, the new playlist
                // keeps its own index. Only a differing service playlist needs its position
                // mapped.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    // A service playlist that does not match the new one is not replaced: the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentPosition =
                            servicePlaylist.getCurrentIndex();

                    // The service index is reused only if the item at that index is the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI. For example, service index 3
                    // holding another item, with the current item found at 5, gives 5. Not finding
                    // it gives -1, which isValidIndex rejects.
                    if (currentPosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentPosition),
                                    audioService.getCurrentItem())) {

                        AudioItem mappedCurrent =
                                audioService.getCurrentItem();
                        if (mappedCurrent != null) {

                            currentPosition =
                                    newPlaylist.indexOf(mappedCurrent);

                            if (currentPosition == -1) {
                                currentPosition =
                                        newPlaylist.indexOfUri(
                                                mappedCurrent.uri);

                            }
                        } else {

                            currentPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // The new playlist takes on the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the new playlist, NOT_LOADED starts
     * an expansion, and ERROR stops the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // resend is decided before playlist is replaced. It is true when the service has
                // no playlist, or plays one matching the old local playlist, so the service is
                // given the new one as well.
                boolean resend = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame =
                            (servicePlaylist == null) ||
                                    servicePlaylist.matches(playlist);
                    if (isSame) {
                        resend = true;
                    }
                }

                // Modes are read before the swap, so the new playlist takes the modes in effect
                // now rather than any stored with it.
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio111098_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    // Maps the service's current track onto the new list before the view is
                    // refreshed from it.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (resend) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // The same paused-state blink as in onServiceConnected, now checked against
                    // the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // This closes the load-then-expand chain that onCreate starts for expandable
                // playlists.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED except for savePlaylist, since the
                // expand request already set SAVE_AFTER_EXPANDING; the spinner is hidden at the
                // end.
                boolean resend = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame =
                            (servicePlaylist == null) ||
                                    servicePlaylist.matches(playlist);
                    if (isSame) {
                        resend = true;
                    }
                }

                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio111098_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resend) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }   else if ("com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, hiding the spinner.
                String statusName = intent.getStringExtra(
                        "com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);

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
     * Checks the track and hands it to SetRingtoneService. The checks run in order: external
     * storage mounted, playlist present, valid index holding an item, not a live stream, and for
     * TYPE_RINGTONE a phone radio. Each failure shows a long toast and stops.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent downloaderIntent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist's folder and the requested sound type.
        downloaderIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
        downloaderIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        downloaderIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(downloaderIntent);
    }

    /**
     * Maps the three RingtoneManager types that setAsRingtone receives to display names; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older versions return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request and track, then asks the user to open the system write-settings screen
     * for this package. The result arrives in onActivityResult under WRITE_SETTINGS_REQUEST;
     * declining or cancelling forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(
                                        Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Opens the private preferences file named from the package plus .AudioActivity. The name does
     * not include this class, so the modes stored there are shared with any code that opens the
     * same file.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.obvavik.shelat" +
                ".AudioActivity";
        SharedPreferences prefs =
                getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio111098");
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back as
     * the track index, while the group id picks the action. Invalid positions get no entries at
     * all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_ITEM_GROUP, position,
                    CONTEXT_MENU_ITEM,
                    R.string.audio_context_menu_track_info);
        }

        // The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(SET_RINGTONE_GROUP, position,
                    CONTEXT_MENU_ITEM,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION_SOUND_GROUP, position,
                    CONTEXT_MENU_ITEM,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_ALARM_SOUND_GROUP, position,
                    CONTEXT_MENU_ITEM,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP, position,
                    CONTEXT_MENU_ITEM,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * True when the device reports any phone type. A null TelephonyManager is also treated as
     * having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches on the group id, with the item id as the track position. An id of -1 and unknown
     * groups go to the superclass; every other group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case SHARE_GROUP:
                // Shares the describeItem text for the chosen track as a plain-text ACTION_SEND.
                if (shareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem == null) {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String text = describeItem(selectedItem);
                            if (text.length() == 0) {
                                text = AppUtils.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, text);
                            }

                            Intent shareIntent = null;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT, text);

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                    }
                }
                break;

            case SET_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm entries first need write-settings
                    // permission, then storage permission; requestStorageThenSet sets the sound
                    // once both are held.
                    if (canWriteSettings()) {
                        requestStorageThenSet(SET_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemId);
                    }
                }
                break;

            case SET_NOTIFICATION_SOUND_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(SET_NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(
                                SET_NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;

            case SET_ALARM_SOUND_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(SET_ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_GROUP:
                if (playlist == null) {
                    break;
                }

                // Track info stores the item in pendingItem and shows the progress dialog, whose
                // onPrepareDialog starts the fetch.
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem == null) {
                } else {
                    pendingItem = selectedItem;
                    showDialog(CONTEXT_MENU_DIALOG);
                }
                break;

            // Download-and-play builds a PendingIntent that plays this track with this playlist's
            // id, the manager prefix and a PendingIntent that reloads the saved playlist. It then
            // passes that with an autoplay download request for the item's URI.
            case DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        // IdGenerator supplies distinct request codes, because PendingIntents that
                        // differ only in extras would otherwise be treated as the same one.
                        int requestCode = IdGenerator.next();
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio111098_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio111098_PlaylistManager.createLoadIntent(this,
                                "Audio111098_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise AudioCacheService is started with a DOWNLOAD intent carrying
                        // the same URI, AUTOPLAY true and the PendingIntent.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true,
                                        autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio111098");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        // A plain download calls the service directly when it is bound, and
                        // otherwise sends a DOWNLOAD intent with AUTOPLAY false. Live streams and
                        // non-downloadable items are skipped.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD_GROUP: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            }

            case PLAY_GROUP:
            case PLAY_DOWNLOADED_GROUP:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio111098");
                break;

            case PAUSE_GROUP:
                // Pause and stop act only when the row is the current track of the service's
                // playlist, and that playlist matches this one.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case RESET_POSITION_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting the current track seeks the player to 0 and clears the cached
                    // progress. For other tracks only the cached progress is cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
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
            }

            case DELETE_CACHED_GROUP: {
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(itemId);
                    if (cachedItem != null) {
                        // Without the bound cache service the deletion goes through a DELETE
                        // intent; with it, deleteDownload is called directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", cachedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(cachedItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    // Play gives the service this playlist and starts at the local current index;
                    // with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio111098");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local cursor moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                String message = "";
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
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

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio111098_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * On return from the write-settings screen the permission is checked again. If it is now
     * granted, a remembered request continues to the storage step; otherwise it is forgotten.
     * Every request code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of the permission chain. With storage permission it sets the sound at once and
     * clears the pending request. Without it, it asks for WRITE_EXTERNAL_STORAGE using
     * requestCode, which is one of the SET_*_REQUEST values, so onRequestPermissionsResult can
     * tell the sound type. When a rationale should be shown, a confirm dialog comes first.
     */
    private void requestStorageThenSet(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = item;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        String permission = android.Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE;
                                        // pendingRequestCode is read when the user taps OK; it
                                        // holds the requestCode stored at the start of this
                                        // method.
                                        ActivityCompat.requestPermissions(
                                                Audio111098.this,
                                                new String[] {permission},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[] {permission},
                        requestCode);
            }
        } else {

            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The track comes from pendingTrackIndex, which survives recreation through
     * onSaveInstanceState. An empty grantResults, as after an interrupted request, counts as
     * denied. The pending request is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case SET_ALARM_REQUEST:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio111098_activity_title);

        // The controls stub is inflated with music_controls. NO_ID makes the inflated view keep
        // the id from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {

                controlsStub.setVisibility(View.GONE);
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

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once and reused for share text.
        if (appNameResId == -1) {

            appNameResId = AppUtils.getAppNameResId(this);
        }

        // restoreTrackInfo is true when the dialog was showing, or a fetch was pending, at save
        // time. It forces a fresh load with max age 0.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoreTrackInfo = showingTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is not already loading, the playlist is either loaded from its saved file
        // (expandable case) or built at once from resources. If a load is under way, the playlist
        // arrives later through PlaylistManagerReceiver, and only the flags and spinner are
        // restored here.
        if (!Audio111098_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio111098_track_types,
                    R.array.Audio111098_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                long maxAgeMS = 0;
                if (showingTrackInfo || restoreTrackInfo) {

                    maxAgeMS = 0;
                } else {

                    maxAgeMS = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAgeMS);
            } else {

                // The built playlist uses the same id as the expandable path, with its modes taken
                // from preferences.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.id = "Audio111098/playlist_78";

                builder = builder.fromResources(this,
                        R.array.Audio111098_track_files,
                        R.array.Audio111098_track_titles,
                        R.array.Audio111098_track_descriptions,
                        R.array.Audio111098_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();

                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio111098_track_types,
                        R.array.Audio111098_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio111098_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take colours from the toolbar theme; onToolbarSwatchReady
        // may later call it with a real swatch.
        applyThemeColor(-1);
    }

    /**
     * Sets activeColor from the swatch, or from the toolbar theme's primary text colour when
     * swatchColor is -1, and derives inactiveColor as the theme's secondary text colour for it. It
     * then tints the controls: play, pause, prev, next and the text labels take activeColor, while
     * shuffle and repeat take inactiveColor. If the theme attribute does not resolve,
     * inactiveColor simply equals activeColor.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Creates the two managed dialogs. Android keeps each one for later showDialog calls until
     * removeDialog is called, and onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogIface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case CONTEXT_MENU_DIALOG:

                // Progress dialog shown while track info is fetched. Cancelling it cancels the
                // task, forgets the item and removes the dialog, so the next request builds a
                // fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(CONTEXT_MENU_DIALOG);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For TRACK_INFO_DIALOG it copies the trackInfo fields into the view, hiding each heading,
     * rule and text whose value is empty. For CONTEXT_MENU_DIALOG it starts the fetch for
     * pendingItem: a StreamInfoTask2 for live streams, AssetInfoTask for assets and StreamInfoTask
     * for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title shows track_has_no_title.
                String text = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                }
                title.setText(text);
            }
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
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
            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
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
            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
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
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out, when the view can reach trackInfoScrollY.
                        scrollView.post(new Runnable() {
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == CONTEXT_MENU_DIALOG) {
            final AudioItem selectedItem = pendingItem;
            // Without an item, the dialog is removed and an error toast is shown, both in a post
            // so they run after the current prepare call has finished.
            if (selectedItem == null) {

                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(CONTEXT_MENU_DIALOG);
                            Toast.makeText(Audio111098.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return;
            }

            // A live stream whose URL last failed as NO_STATUS_PAGE or BAD_HTML is not fetched
            // again; the dialog shows the basic item info at once.
            if (selectedItem.type.isLiveStream()) {
                if (hasChangedHtml(selectedItem.uri)) {

                    pendingItem = selectedItem;
                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                        @Override
                        public void onDownloaded(TrackInfo2 trackInfo) {
                            showTrackInfo(selectedItem, trackInfo);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only these two codes are remembered in lastBadHtml.
                            if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                lastBadHtml = url;
                            }
                        }
                    };
                    StreamInfoTask2 task = new StreamInfoTask2(listener);
                    pendingTask = task;
                    task.execute(new String[] {selectedItem.uri});
                } else {

                    showTrackInfo(selectedItem, TrackInfo2.empty());
                }
                return;
            }

            pendingItem = selectedItem;
            TrackInfoCallback listener = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    showTrackInfo(selectedItem, TrackInfo2.empty());
                    // Posted after showTrackInfo's runnable, which blanks these fields.
                    if (trackInfo != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                removeDialog(TRACK_INFO_DIALOG);
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            };

            // Asset tracks are opened through the AssetManager, with a non-empty playlist folder
            // as prefix. For example, folder music and file a.mp3 give music/a.mp3.
            if (selectedItem.isAsset()) {

                AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;
                try {

                    String trackFileName = selectedItem.uri;
                    String trackFolderName = playlist != null ? playlist.folder : null;
                    String assetPath = null;
                    if (trackFolderName == null ||
                            "".equals(trackFolderName)) {
                        assetPath = trackFileName;
                    } else {
                        assetPath = trackFolderName + "/" + trackFileName;
                    }

                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    task.execute(new AssetFileDescriptor[] {afd});

                } catch (IOException ie) {
                    // If the asset cannot be opened, the basic item info is shown instead of tags.
                    ie.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                showTrackInfo(selectedItem, TrackInfo2.empty());
                            }
                        });
                    }
                }
            } else {

                // Tracks that are neither live streams nor assets are probed by their URI.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] {selectedItem.uri});
            }
        }
    }

    /**
     * When enabled, share stays as an always-shown action; otherwise it is removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested earlier is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subMenuItem = submenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId = -1;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = submenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a playlist; without one, handled stays false and the item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                return true;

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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing title (ignoring the no_track
                // text) plus a remote item's URI, then the local current item through
                // describeItem, and finally the app name wrapped in listening_to. For example,
                // Tune playing from a remote stream gives the listening_to text for Tune, a space
                // and the stream URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + playingItem.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {

                } else {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = AppUtils.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, text);
                }

                Intent shareIntent = null;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT, text);

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before expanding, so the refreshed list can return
                // to it.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio111098");

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expandable playlists are refreshed on return: status EXPANDED starts a new expansion, and
     * SAVED starts a load that accepts files up to a day old. Other statuses do nothing.
     */
    @Override

    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus pluginPlaylistStatus =
                    Audio111098_PlaylistManager.readStatus(this);

            if (pluginPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pluginPlaylistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player and cache services once, registers the three local receivers if they are
     * absent, and refreshes the controls.
     */
    @Override

    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first is still connecting. Both services
        // are bound together under this one check.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent(
                    "com.obvavik.shelat.audio.action.START", null, this,
                    AudioService.class);

            startIntent.putExtra(
                    "com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.obvavik.shelat.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                    "com.obvavik.shelat.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.obvavik.shelat.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.obvavik.shelat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override

    public Object onRetainCustomNonConfigurationInstance() {
        // Paired with onPause, which clears the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved every time the screen leaves the foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves under the same keys that onCreate reads, including the pending permission request, the
     * item whose info is being fetched, and all track info fields. The dialog's scroll offset is
     * read from the live view only while the dialog is showing.
     */
    @Override

    public void onSaveInstanceState(Bundle outState) {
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

        outState.putBoolean(
                "StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop; it keeps onStart and playTrack from
     * binding twice.
     */
    private boolean serviceStarting = false;

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds both services, unregisters the receivers, drops cached views and
     * hides the spinner.
     */
    @Override

    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio111098_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only if a bind was requested, since unbindService throws
        // IllegalArgumentException for a connection that was never bound.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A toolbarSwatch of -1 leaves the controls' background as it is. textSwatch still goes to
     * applyThemeColor, where -1 again means taking the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout mcv =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (mcv != null) {
                mcv.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * True when the URL is non-null and differs from the one that last failed. It is used to skip
     * fetching a stream status page again after it came back without usable data.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Each run flips the current time label between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int vis = View.INVISIBLE;
                if (blinkVisible) {
                    vis = View.VISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Order value shared by every context entry, so entries keep the order in which they are
     * added.
     */
    private static final int CONTEXT_MENU_ITEM = 0;

    /**
     * Context menu group ids; onContextItemSelected dispatches on these.
     */
    private static final int SET_RINGTONE_GROUP = 1;

    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;

    private static final int SET_ALARM_SOUND_GROUP = 3;

    private static final int SHARE_GROUP = 4;

    private static final int CONTEXT_MENU_ITEM_GROUP = 6;

    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;

    private static final int DOWNLOAD_GROUP = 12;

    private static final int CANCEL_DOWNLOAD_GROUP = 13;

    private static final int PLAY_GROUP = 14;

    private static final int PLAY_DOWNLOADED_GROUP = 15;

    private static final int PAUSE_GROUP = 16;

    private static final int STOP_GROUP = 17;

    private static final int RESET_POSITION_GROUP = 18;

    private static final int DELETE_CACHED_GROUP = 19;

    /**
     * Managed dialog ids for showDialog. Some share numbers with group ids, but the two kinds are
     * passed to separate calls.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int CONTEXT_MENU_DIALOG = 3;

    /**
     * Sound request waiting for a permission, with its track in pendingTrackIndex; -1 means none.
     * Both survive recreation through the saved state.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * These request codes double as permission request codes, so they must stay distinct from each
     * other and from WRITE_SETTINGS_REQUEST.
     */
    private static final int SET_RINGTONE_REQUEST = 1;

    private static final int SET_NOTIFICATION_REQUEST = 2;

    private static final int SET_ALARM_REQUEST = 3;

    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Initial tint used until applyThemeColor resolves a theme or swatch colour.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Switches for the context menu entries; each entry is offered and handled only while its flag
     * is true.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blinker applies to the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it touch views
     * there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * -1 means no autoplay request.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;

    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameResId = -1;
}
