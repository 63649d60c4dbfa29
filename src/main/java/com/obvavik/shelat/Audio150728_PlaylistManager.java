/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in a private SharedPreferences file, so other components can query progress through
 * readStatus and the is* helpers even while the service is not running. Load and expand replace
 * the static currentPlaylist on success, and expand and save both start from it, so a load has to
 * come first. Cancellation arrives through onStartCommand on the main thread: it sets the volatile
 * flags that the worker checks after each step.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.obvavik.shelat.PlaylistStatus.*;

public class Audio150728_PlaylistManager extends IntentService {

    /**
     * Actions read by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead, and is
     * ignored when it reaches the worker.
     */
    private static final String ACTION_LOAD   = "com.obvavik.shelat.Audio150728.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio150728.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.obvavik.shelat.Audio150728.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio150728.PlaylistManager.action.CANCEL";

    /**
     * Keys used both for incoming intent extras and for the extras of outgoing broadcasts
     * (filename, status, playlist id).
     */
    private static final String EXTRA_FILENAME               = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE                = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                 = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID            = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID           = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * BROADCAST_ERROR_LOADING is sent for load, expand and save failures and for cancellations
     * alike; receivers tell them apart by EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED    = "com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED     = "com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_LOADING      = "com.obvavik.shelat.Audio150728.PlaylistManager.broadcast.ERROR";

    /**
     * Stores the enum name of the last status under this key in the FILENAME_PREFERENCES file.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String FILENAME_PREFERENCES = "com.obvavik.shelat.Audio150728.PlaylistManager";

    // 24 hours
    private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread; each load and each save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Puts a max age of 0, and loadPlaylist checks age only when maxAge > 0, so loads started this
     * way never end as STALE; the 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String aFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio150728_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * In-memory copy of the status, kept in step with the stored one by setStatus; broadcasts read
     * it through status.name().
     */
    private volatile PlaylistStatus status = UNKNOWN;
    public Audio150728_PlaylistManager() {
        super("Audio150728_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, stale, unreadable, cancelled
     * or failed. A cancelled or failed loader leaves the status at whatever the caller set
     * (LOADING). Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
     * which exceeds maxAge, so the result is STALE and null. A timestamp in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String aDirectory, final long maxAge) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load so that the time spent loading does not count toward the
                // playlist's age.
                final long loadingAt = System.currentTimeMillis();
                loader.load(this, aDirectory);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = loadingAt - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(STALE);
                    }
                    else {
                        ret = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the caller sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper aContext) {
        PlaylistStatus ret = UNKNOWN;

        ContextWrapper contextWrapper = aContext;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(FILENAME_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String rc = prefs.getString(PREF_STATUS, UNKNOWN.name());
            ret = PlaylistStatus.valueOf(rc);
        }
        return ret;
    }

    /**
     * Matches the start of the action and broadcast strings above, but not the extra keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio150728.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
     * playlist in a fresh PlaylistLoader and saves through it, ending in either SAVED plus
     * BROADCAST_PLAYLIST_SAVED or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist aPlaylist, final String aFileName) {
        if ((aPlaylist == null) || (aFileName == null) || aFileName.equals("")) {
            setStatus(ERROR_SAVING);
            broadcastError(aFileName, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, aFileName);
                    setStatus(SAVED);
                    broadcastSaved(aFileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(aFileName, null);
                }
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus in another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(final String key, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(FILENAME_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this; filename and id
     * are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_LOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored status, which stays as written until the service writes again.
     */
    static boolean isExpanding(final ContextWrapper aContext) {
        return readStatus(aContext) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper aContext) {
        PlaylistStatus ps = readStatus(aContext);
        return ps == LOADING || ps == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper aContext) {
        final PlaylistStatus ps = readStatus(aContext);
        return ps == SAVING || ps == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is not cancelled, but a pending or running load is.
     */
    @Override
    public void onDestroy() {
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancels by writing the loader's state field directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String action;
        String filename;
        long   max_age;
        Playlist playlist = null;
        Intent broadcast;
        int folderArrayId;
        int titleArrayId;
        int descArrayId;
        int trackTypeArrayId;
        String[] mp3FileArray;
        String[] title_array;
        String[] desc_array;
        String[] titleExtras_array;
        Resources resources;
        boolean doSave = false;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the intent has no max-age extra.
                max_age = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DEFAULT_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, max_age);

                    // Any cancellation, whether by the flag, the loader or an expander left from
                    // an earlier expand in this instance, turns the result into CANCELLED_LOADING,
                    // even if a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when the load succeeded and was not
                                // cancelled.
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Carries the status so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart, or see LOADING if the loader failed or was
                            // cancelled without throwing.
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String currentPlaylistId = playlist.id;
                    // The ids default to 0, so callers must supply all four array resource ids;
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    folderArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, and "".equals(null) is false, so doSave
                    // can still become true. The later savePlaylist call then rejects the null
                    // name with ERROR_SAVING.
                    doSave = !"".equals(filename);

                    doSave = doSave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist pl;
                    if (cancelled) {
                        pl = null;
                    }
                    else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name and copies its
                            // other metadata, so the expanded playlist replaces it under the same
                            // id.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                mp3FileArray = resources.getStringArray(folderArrayId);
                                title_array = resources.getStringArray(titleArrayId);
                                desc_array = resources.getStringArray(descArrayId);
                                titleExtras_array = resources.getStringArray(trackTypeArrayId);
                                Playlist.PlaylistBuilder playlistBuilder = expander;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.artwork = playlist.artwork;
                                playlistBuilder.author = playlist.author;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and addTracks receives them as they
                                // stand.
                                pl = playlistBuilder.addTracks(mp3FileArray, title_array, desc_array, titleExtras_array).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }
                    else {
                        pl = null;
                    }

                    // Checked after building, so a cancel that arrives during the build discards
                    // the built playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else {
                        if (pl != null) {
                            setStatus(EXPANDED);
                            // AudioService receives the playlist as it was before expanding;
                            // currentPlaylist is switched to the built one just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (pl != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED before SAVED or the save error.
                            if (doSave) {
                                savePlaylist(pl, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist overwrites SAVING with SAVED or ERROR_SAVING, including when no
                // current playlist exists.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in service start command
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches running work at once
     * instead of waiting behind it in the worker queue. The cancel intent is still passed to super
     * and queued.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
