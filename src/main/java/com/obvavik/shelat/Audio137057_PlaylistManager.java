/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Callers build intents
 * (createLoadIntent for loading) and start the service. onHandleIntent dispatches on the action,
 * keeps the resulting playlist in the static currentPlaylist, and then broadcasts a loaded,
 * not-loaded, expanded, saved or error intent. Each step writes a PlaylistStatus both to a field
 * and to private shared preferences, so static helpers such as readStatus and isLoadingOrExpanding
 * can check progress from any ContextWrapper without binding. Cancel requests skip the queue
 * through onStartCommand, which flags the running loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio137057_PlaylistManager extends IntentService {

    /**
     * Loader for the load or save in progress. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Builder for the expansion in progress, cancelled from the main thread in the same way as
     * store.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so the playlist outlives each service instance. LOAD and EXPAND replace it and SAVE
     * writes it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus. broadcastError and the not-loaded broadcast copy its name into
     * STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    // Constants
    private static final String INTENT_ACTION_PREFIX =
            "com.obvavik.shelat.Audio137057.PlaylistManager.action.";
    public static final String BROADCAST_INTENT_PREFIX =
            "com.obvavik.shelat.Audio137057.PlaylistManager.broadcast.";
    /**
     * Name of the preferences file that holds the status. getPrefix exposes it with a trailing
     * dot.
     */
    private static final String PREFS_NAME =
            "com.obvavik.shelat.Audio137057.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Broadcast support
    private LocalBroadcastManager broadcaster;

    static final String FILENAME_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.FILENAME";

    // Actions this service can perform
    private static final String ACTION_LOAD =
            INTENT_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND =
            INTENT_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE =
            INTENT_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL =
            INTENT_ACTION_PREFIX + "CANCEL";
    
    private static final String MAX_AGE_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_ID_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.obvavik.shelat.PlaylistManager." +
            "extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_PLAYLIST_LOADED = 
            BROADCAST_INTENT_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_INTENT_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_INTENT_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            BROADCAST_INTENT_PREFIX + "ERROR";

    /**
     * Creates an intent for the Load action with the given file name. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this class, so IntentService queues it behind any request
        // that is already running.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio137057_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of zero makes loadPlaylist accept the stored playlist however old it is. The
        // one-day default in onHandleIntent applies only when this extra is missing.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load runs to completion and its stored timestamp is fresh
     * enough, after passing it to AudioService.onPlaylistLoaded. Otherwise it returns null, with
     * the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader
     * reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // now is taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                boolean synchronous = !(store.isCancelled() || store.hasFailed());
                if (synchronous) {
                    // This is the age of the stored playlist. With maxAgeMillis 86400000 and a
                    // timestamp 1000 ms before now, the age is 1000 and the playlist is fresh. A
                    // timestamp later than now gives a negative age, which counts as stale unless
                    // maxAgeMillis is zero or below.
                    long timestamp = now - store.timestamp;
                    boolean fresh = (maxAgeMillis <= 0) ||
                                    ((timestamp >= 0) && (timestamp <= maxAgeMillis));
                    if (fresh) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O failures so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed and returns UNKNOWN when none has been
     * stored. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to filename and broadcasts the saved action. A null playlist, a null or empty
     * filename, or an IOException from the loader instead leaves ERROR_SAVING and sends an error
     * broadcast with the filename and no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in store where onDestroy can see it, and onDestroy does not
            // cancel it while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps the success path from reaching the error broadcast
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the volatile field, for this instance, and preferences, for
     * readStatus callers elsewhere in the app.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, which tells receivers whether loading,
     * expanding or saving failed or was cancelled. The filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(ACTION_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS_EXTRA, status.name());
            if (filename != null) {
                intent.putExtra(FILENAME_EXTRA, filename);
            }
            if (playlistId != null) {
                intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
            }
            broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audio137057_PlaylistManager() {
        super("Audio137057_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read preferences, not the instance field, so they work from any component, even
     * after the service stops. They report the last status that was committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcaster, so it must be set before any intent is handled,
        // and IntentService calls onCreate before that.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is flagged cancelled only while it is pending or running and the status is not
     * SAVING, so a save in progress is allowed to finish. A pending or running builder is
     * cancelled regardless of status.
     */
    @Override public void onDestroy() {
        //
        // If there is a store, signal it to stop.
        //
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
            (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order. Each branch sets an
        // in-progress status first so readStatus callers can see that work has started.
        if (intent != null) {
            Resources res;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default, 24*60*60*1000 = 86400000 ms, applies only when the intent
                // lacks MAX_AGE_EXTRA.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
                    24*60*60*1000L);
                //
                // Try to load the playlist. When it is done (or has failed)
                // send a broadcast with the results.
                //
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a CANCEL that arrives mid-load
                    // still yields CANCELLED_LOADING and drops any playlist that came back.
                    if (cancelled ||
                            ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        //
                        // Indicate that no playlist was loaded by sending this
                        // broadcast.
                        //
                        Intent broadcast = new Intent();
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped without throwing.
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS_EXTRA, status.name());
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (loaded != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loaded;
                            i.putExtra(FILENAME_EXTRA, filename);
                            i.putExtra(PLAYLIST_ID_EXTRA, loaded.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD or setCurrentPlaylist left in currentPlaylist.
                // If there is none, it sends only an error with no filename or id.
                final Playlist loaded = currentPlaylist;
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expanded;
                    final String loadedId = loaded.id;
                    // Each resource id defaults to 0 when missing. The four ids name the string
                    // arrays that are read below.
                    final int filesResId = intent.getIntExtra(
                        FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(
                        TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off whatever the flag says. A missing
                    // filename does not, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that has already been seen returns before any resources are read.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded == null) {
                        expanded = null;
                    } else if ((res = getResources()) == null) {
                        expanded = null;
                    } else {
                        // The builder keeps the loaded id and name, and the lines below copy the
                        // description, category, author and artwork, so only the tracks come from
                        // the resource arrays.
                        expander = new Playlist.PlaylistBuilder(loaded.id,
                            loaded.name);
                        if (expander == null) {
                            expanded = null;
                        } else {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(
                                descriptionsResId);
                            String trackTypes[] = res.getStringArray(
                                trackTypesResId);
                            Playlist.PlaylistBuilder current = expander;
                            current.description = loaded.description;
                            current.category = loaded.category;
                            current.author = loaded.author;
                            current.artwork = loaded.artwork;
                            // All four arrays go to addTracks in one call, and build produces the
                            // expanded playlist.
                            expanded = current.addTracks(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks runs, so
                    // its flag is checked before the result is used.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives loaded, the playlist the expansion started from.
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(loaded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a later SAVE writes the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfter) {
                            // Saving runs on this same worker thread, so EXPANDED is followed by
                            // SAVING and then SAVED or ERROR_SAVING before the next intent is
                            // handled.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the static currentPlaylist. savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before IntentService queues it,
        // so a CANCEL takes effect while an earlier request is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

}
