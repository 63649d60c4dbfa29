/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. It loads a
 * playlist from a file, expands the loaded playlist with tracks from string-array resources, or
 * saves it, and reports each outcome through local broadcasts. Progress is kept in a volatile
 * field and also persisted in private SharedPreferences, so the static isExpanding-style helpers
 * can query it from other components without a service instance. The current playlist lives in a
 * static field shared across service instances, so EXPAND and SAVE only work after a LOAD or
 * setLoadedPlaylist has filled it. ACTION_CANCEL is acted on in onStartCommand on the main thread,
 * and the worker checks the flags it sets after each step.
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

public class Audio76138_PlaylistManager extends IntentService {

    /**
     * Built from getActionPrefix() during static initialisation, so actions and broadcasts share
     * one prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file in which the last status is stored under
     * PROPERTY_STATUS.
     */
    private static final String PREFS_NAME = "com.obvavik.shelat.Audio76138.PlaylistManager";

    private static final String PROPERTY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel whatever the worker is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Static, so it outlives the service instance; EXPAND and SAVE read it, and getLoadedPlaylist
     * exposes it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Set by a cancel request in onStartCommand and checked by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audio76138_PlaylistManager() {
        super("Audio76138_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check; a LOAD intent without this extra falls
     * back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio76138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
     * failed loader returns null without changing the status. The caller sends the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != this.fileLoader) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the age.
                long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (this.fileLoader.isCancelled() || this.fileLoader.hasFailed()) {
                    return null;
                }
                boolean cacheMaxAgeExpired = false;
                long age = now - this.fileLoader.timestamp;
                // With a one-day limit (86,400,000 ms), a timestamp 25 hours old gives an age of
                // 90,000,000, which exceeds the limit and makes the playlist STALE. A negative
                // age, meaning a timestamp in the future, is treated the same way. A limit of 0 or
                // less skips the check entirely.
                if (maxAgeMillis > 0L) {
                    if (age < 0L || age > maxAgeMillis) {
                        cacheMaxAgeExpired = true;
                    } else {
                        cacheMaxAgeExpired = false;
                    }
                }
                if (cacheMaxAgeExpired) { // too old or invalid
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller broadcasts the result.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf accepts only enum constant
     * names, which is what writeStatusPref stores.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PROPERTY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio76138.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Null or empty input gives ERROR_SAVING plus an error broadcast. Success gives SAVED plus a
     * saved broadcast. An IOException falls through to the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces fileLoader, so a later cancel or onDestroy acts on this saver.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        if (null == this.fileLoader) {
            return;
        }
        try {
            this.fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * Keeps the field and the stored preference in step, so readStatus in other components sees
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PROPERTY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to its next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which step failed. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so callers need only a context and not the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress; an
        // active expander is cancelled in every case.
        if (PlaylistStatus.SAVING != this.status && null != this.fileLoader && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. The cancel intent is still
        // passed to super and reaches onHandleIntent, which ignores it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.fileLoader) {
                this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || ((null != this.fileLoader && this.fileLoader.isCancelled()) || (null != this.expander && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // get this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist that reuses the loaded playlist's id, name and metadata
                // and adds tracks from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = loadedPlaylist;
                if (null == current) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = current.id;
                Playlist expanded = null;
                // Each id defaults to 0 when absent, so callers must supply all four for
                // getStringArray to find the arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving is requested only when the flag is true and the filename is not empty. A
                // missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                } else if (null != current) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Keeping the current id means the EXPANDED broadcast carries the same
                        // playlist id that LOAD reported.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (null != this.expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.description = current.description;
                            playlistBuilder.artwork = current.artwork;
                            playlistBuilder.author = current.author;
                            playlistBuilder.category = current.category;
                            expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence over a built result.
                if (null != this.expander && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if (null != expanded) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);
                    if (null != expanded) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast, so a following SAVE
                        // writes the expanded version.
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see that first and then a
                    // SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
