/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * tracks taken from string-array resources, or saves it to a file. Work runs one intent at a time
 * on the worker thread, and each outcome is reported as a local broadcast. Every step goes through
 * setStatus, which keeps the status in a field and also writes its name to SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers. The static currentPlaylist
 * is shared across the process: a successful load or expansion replaces it, and SAVE writes it
 * out. CANCEL is acted on in onStartCommand on the main thread, so it can flag the running loader
 * or builder while onHandleIntent is still busy.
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

public class Audio100317_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist read by EXPAND and SAVE. In this class it is replaced only after a
     * load or expansion that was not cancelled.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status, used for the STATUS extra of error and not-loaded
     * broadcasts. Other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this instance; LOAD checks it after
     * loading, EXPAND before building.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;


    public Audio100317_PlaylistManager() {
        super("Audio100317_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age loads.
     * Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio100317_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancel or failure; in those last two cases the status stays LOADING. Staleness example: max
     * age 86,400,000 ms and a file stamped 90,000,000 ms before now give fileAge > maxAge, so
     * STALE. A timestamp in the future gives a negative age and also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file is not added to its age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long fileAge = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only of fresh playlists, before onHandleIntent replaces
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy sees it; onDestroy leaves the loader running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is set first, so broadcasts built afterwards carry the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * The preferences file is named after the action prefix without its trailing dot, and
     * readStatus must use the same name. commit() writes synchronously, so the status is stored
     * before the broadcast that follows.
     */
    private void putStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * A null filename or id leaves out that extra; STATUS always carries the current in-memory
     * status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }


    /**
     * Gives UNKNOWN when nothing is stored yet. Stored values come from name() in putStatus, so
     * valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Shared prefix for the action strings, the broadcast actions and, minus its dot, the
     * preferences name. The extra keys are written out separately.
     */
    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio100317.PlaylistManager.";
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }


    /**
     * These helpers read the persisted status, so they need no running service. They reflect the
     * last status written, which may belong to work that has already finished.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcaster, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // work again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override  // IntentService
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save already under way can
        // finish; load loaders are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override  // IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used only when the extra is
                // absent.
                long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after load returns. An expander left cancelled by an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Tells receivers why no playlist came back: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                }
                // Reached for an empty filename and for a cancelled load; both send an error
                // broadcast.
                broadcastError(filename, null);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // Each id defaults to 0 when its extra is absent; 0 is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty test; if saving is asked for, savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpansion = ! "".equals(filename)
                                                    && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that came earlier skips
                    // the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the base playlist's id and name, and the lines
                            // below copy its description, author, category and artwork.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.artwork = basePlaylist.artwork;
                                expandedPlaylist = expander.addTracks(
                                        filenames,
                                        titles,
                                        descs,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // Checked after build, so a builder cancelled during the build from the main
                    // thread reports CANCELLED_EXPANDING instead of a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(basePlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Replaced before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get the expanded list.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs in the same handler call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpansion) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast has neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again for valid input; for invalid input it goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
