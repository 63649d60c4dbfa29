/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader into the static loadedPlaylist. An expand builds a new playlist from
 * four string-array resources with Playlist.PlaylistBuilder and replaces loadedPlaylist. A save
 * writes loadedPlaylist back out. Each step records a PlaylistStatus both in the status field and
 * in a private preferences file, so static helpers such as readStatus can query progress from
 * other components. A cancel intent is caught in onStartCommand on the main thread before it is
 * queued, so it can flag the loader and builder the worker is using; expand and save need a
 * playlist already loaded or set through setLoadedPlaylist.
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

public class Audio93302_PlaylistManager
extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Shared across service instances and callers; written by a successful load or expand and by
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, flag the loader and
     * builder for cancellation while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this instance; checked after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it to fill EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    static final String PACKAGE = "com.obvavik.shelat";

    public static final String EXTRA_PROPERTIES = PACKAGE + ".PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PROPERTIES + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PROPERTIES + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PROPERTIES + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PROPERTIES + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PROPERTIES + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PROPERTIES + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PROPERTIES + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PROPERTIES + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PROPERTIES + ".STATUS";

    private static final String ACTION_PROPERTIES = PACKAGE + ".Audio93302.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_PROPERTIES + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PROPERTIES + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PROPERTIES + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PROPERTIES + ".CANCEL";
    private static final String BROADCAST_PROPERTIES = PACKAGE + ".Audio93302.PlaylistManager.broadcast";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PROPERTIES + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PROPERTIES + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PROPERTIES + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PROPERTIES + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PROPERTIES + ".ERROR";
    /**
     * The trailing dot is stripped to form the preferences file name,
     * "com.obvavik.shelat.Audio93302.PlaylistManager".
     */
    public static final String PREFERENCES_PREFIX = PACKAGE + ".Audio93302.PlaylistManager.";

    /**
     * Key under which the status name is stored in the preferences file.
     */
    private static final String STATUS = "STATUS";

    public Audio93302_PlaylistManager() {
        super("Audio93302_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent aimed at this service; the caller still has to start it.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio93302_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the staleness check off
        long maxAgeMs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMs);
        return intent;
    }

    /**
     * Reads filename and returns the playlist, or null when the load is cancelled, fails, finds
     * the file stale, or throws. minMillisecs is the maximum allowed age. On cancel or failure the
     * status is left as the caller set it, so onHandleIntent decides between CANCELLED_LOADING and
     * a not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String filename,
            final long minMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) return playlist;
                // Example: with a limit of 86400000 and a file stamped 172800000 ms before now,
                // age is 172800000, which is over the limit, so the status becomes STALE and null
                // is returned.
                final long age = now - playlistStore.timestamp;
                // A positive limit marks older (or future-dated) files as stale
                if (minMillisecs > 0 && (age < 0 || age > minMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about playlists that passed the age check.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnfex) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last saved by any instance and returns UNKNOWN when the key has never been
     * written. The isExpanding-style helpers below build on it.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            caller.getSharedPreferences(PREFERENCES_PREFIX.substring(0,
                        PREFERENCES_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFERENCES_PREFIX;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio93302_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes playlist to filename, then broadcasts PLAYLIST_SAVED with status SAVED. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field used by this instance's broadcasts and the preferences copy that
     * readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(in);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_PREFIX.
                substring(0, PREFERENCES_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage synchronously, which is acceptable because this runs on
                // the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlistId are attached
     * only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Errors are saved in EXTRA_STATUS:
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            in.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(in);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is in progress, according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so the file write is not marked cancelled; a
        // pending or running load is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isPending()
                || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so readStatus callers see the load before the file
                // is even opened.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS); // 86400000 = 1 day in milliseconds
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: a playlist that loadPlaylist already
                    // returned is neither broadcast nor stored in loadedPlaylist.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            in.putExtra(EXTRA_FILENAME, filename);
                            in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(in);
                        }
                    } else {
                        // Reached on STALE, NOT_FOUND or ERROR_LOADING, and also on a loader
                        // failure, where the status is still LOADING; EXTRA_STATUS tells receivers
                        // which case applies.
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(in);
                    }
                } else {
                    // Errors are saved in EXTRA_STATUS:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static loadedPlaylist, so a load or setLoadedPlaylist
                // must come first; otherwise the outer else reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio93302_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids name string arrays of parallel track data that are
                    // passed together to addTracks; 0 is the default when an extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving then depends on the flag alone,
                    // and savePlaylist reports ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this intent ran stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Errors are saved in EXTRA_STATUS:
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files =
                                    resources.getStringArray(filesResId);
                                String[] titles =
                                    resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // The builder copies the source playlist's metadata, and the
                                // playlist name is also used as its category.
                                playlistExpander.category =
                                    playlist.name;
                                playlistExpander.author =
                                    playlist.author;
                                playlistExpander.description =
                                    playlist.description;
                                playlistExpander.artwork =
                                    playlist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building overrides the built result, so loadedPlaylist keeps
                    // the unexpanded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Errors are saved in EXTRA_STATUS:
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // intent writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(in);
                        }
                        // Saving runs after the expanded broadcast, so the final persisted status
                        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Errors are saved in EXTRA_STATUS:
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Errors are saved in EXTRA_STATUS:
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist currently holds; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Catches cancel intents on the main thread before they join the worker queue, so they take
     * effect while an earlier load or expand is still running. Every intent, cancel included, is
     * still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which flags any loader or builder that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
