/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers can query progress from
 * any ContextWrapper. Each error or not-loaded broadcast carries the status name. A loaded or
 * expanded playlist becomes the static current playlist, which later expand and save requests
 * read. Cancel requests are caught in onStartCommand on the main thread and set flags that the
 * worker checks after loading or building.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93342_PlaylistManager extends IntentService {

    public static final String PM_ACTION_LOAD = "com.obvavik.shelat.Audio93342.PlaylistManager.action.LOAD";
    /**
     * Every broadcast action below is built from this prefix, and the action constants around it
     * spell out the same prefix in full.
     */
    public static final String PM_ACTION_PREFIX = "com.obvavik.shelat.Audio93342.PlaylistManager.";
    public static final String PM_ACTION_EXPAND = "com.obvavik.shelat.Audio93342.PlaylistManager.action.EXPAND";
    public static final String PM_ACTION_SAVE = "com.obvavik.shelat.Audio93342.PlaylistManager.action.SAVE";
    public static final String PM_ACTION_CANCEL = "com.obvavik.shelat.Audio93342.PlaylistManager.action.CANCEL";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PLAYLIST_MGR = "com.obvavik.shelat.Audio93342.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public static final String PM_BROADCAST_PLAYLIST_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PM_BROADCAST_PLAYLIST_SAVED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PM_BROADCAST_ERROR = PM_ACTION_PREFIX + "broadcast.ERROR";
    public static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PM_EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PM_EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    public static final String PM_EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    public static final String PM_EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PM_EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    /**
     * Static, so it is shared by every instance of the service. The loaded and expanded broadcasts
     * and setCurrentPlaylist write it, and expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public Audio93342_PlaylistManager() {
        super("Audio93342_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable saved playlist
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audio93342_PlaylistManager.class);
        intent.putExtra(PM_EXTRA_FILENAME, filename);
        intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PM_ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until writeStatus has stored something; after that it parses the stored enum
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so the save in progress can finish. A
        // running or pending builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) // keep running in save mode
        {
            if (loader != null
                    && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null
                && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PM_ACTION_LOAD.equals(action)) {
                // The status is set first so that readStatus reports LOADING for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs
                        = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once. A null filename means the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns, because onStartCommand
                    // can set the flags while loadPlaylist is still running. A cancel wins over
                    // any result.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        // A null playlist with no cancel leaves the reason in status: NOT_FOUND,
                        // STALE or ERROR_LOADING, or LOADING if the loader itself failed. That
                        // name goes out in the not-loaded broadcast.
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PM_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(PM_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (PM_ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist with tracks from four parallel
                // string-array resources and keeps the playlist's id and name.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String currentPlaylistId;
                Playlist newPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    currentPlaylistId = playlist.id;
                    // Each of these four ids must name a string-array resource, because the
                    // default of 0 is not a resource id.
                    int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                    boolean save = true;
                    // Saving happens only when the flag is set and the filename is not empty. With
                    // the flag set and a null filename, save stays true and savePlaylist then
                    // reports ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false))
                        save = false;
                    // A cancel that arrives before building starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so that onStartCommand and onDestroy can
                                // cancel the build while addTracks runs.
                                builder = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.name);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // Copies description, category, author and artwork from the
                                    // current playlist, so only the tracks differ.
                                    builder.description = playlist.description;
                                    builder.category = playlist.category;
                                    builder.author = playlist.author;
                                    builder.artwork = playlist.artwork;
                                    newPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A build cancelled partway reports CANCELLED_EXPANDING, even if build
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcastPlaylistExpanded makes the new playlist current before
                        // listeners are told. The save runs after that broadcast, so the expanded
                        // broadcast always comes before the saved broadcast.
                        if (newPlaylist != null)
                            broadcastPlaylistExpanded(newPlaylist);
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                }
            } else if (PM_ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. savePlaylist reports ERROR_SAVING if there
                // is none or no filename is given.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PM_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so handling cancel here takes effect at once
        // instead of waiting in the queue behind the request being cancelled.
        if (intent != null)
            if (PM_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Stopping the service also leads to onDestroy, which repeats the cancellation for
                // any running or pending loader or builder.
                stopSelf();
            }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds this instance's broadcasts, and the preference feeds readStatus callers in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller sends any
                // broadcast that reports it.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only if the file loaded and is fresh enough. Otherwise it returns null
     * and leaves the reason in the status, or LOADING if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long beforeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()
                        || loader.hasFailed())
                    return null;
                // Example: with a max age of one day (86400000) and a timestamp two days old, the
                // age is 172800000, which gives STALE and null. A timestamp later than now gives a
                // negative age and is also STALE. A max age of 0 skips the check.
                long ageMillisecs = beforeMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0
                        || ageMillisecs > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a fresh playlist before onHandleIntent broadcasts
                    // it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the write. It replaces the loader field, so a
            // later cancel or onDestroy acts on this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
     * the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PM_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(PM_EXTRA_FILENAME, filename);
            intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PM_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename,
                                    String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PM_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the status before calling. Filename
        // and id extras are added only when they are not null.
        intent.putExtra(PM_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(PM_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
