/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which is the input for later expand and save requests. An expand or save
 * therefore needs an earlier successful load or a setSharedPlaylist call. Every status change goes
 * both to the status field and to private shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read progress from any Context without a service instance. Cancel
 * requests are acted on in onStartCommand on the main thread, which marks the running loader or
 * builder cancelled while the worker is still busy.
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
public class Audio141925_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the STATUS key; readStatus and writeStatus
     * must both use this name.
     */
    static final String PREFS_NAME = "com.obvavik.shelat.Audio141925.PlaylistManager";
    static final String ACTION_LOAD        = "com.obvavik.shelat.Audio141925.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE        = "com.obvavik.shelat.Audio141925.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND      = "com.obvavik.shelat.Audio141925.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL      = "com.obvavik.shelat.Audio141925.PlaylistManager.action.CANCEL";
    static final String EXTRA_STATUS       = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID  = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum accepted age of the stored playlist in milliseconds. Zero or a negative value
     * accepts any age, and a missing extra falls back to one day.
     */
    static final String EXTRA_MAX_AGE      = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME     = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String STATUS = "STATUS";
    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Matches the start of PREFS_NAME, the ACTION_ names and the broadcast names, but not the
     * EXTRA_ names, which use "com.obvavik.shelat.PlaylistManager.extra.".
     */
    public static String getPrefix() {
        return "com.obvavik.shelat.Audio141925.PlaylistManager.";
    }

    /**
     * Status as last set on the worker thread. sendErrorBroadcast and the NOT_LOADED broadcast
     * copy it, so setStatus has to run before either is sent. It is volatile because onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String BROADCAST_PLAYLIST_LOADED    = "com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED   = "com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR            = "com.obvavik.shelat.Audio141925.PlaylistManager.broadcast.ERROR";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or builder that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never reset, so later load and expand requests handled by the
     * same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    public Audio141925_PlaylistManager() {
        super("Audio141925_PlaylistManager");
    }

    /**
     * Uses a max age of 0, so loadPlaylist accepts the stored playlist no matter how old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio141925_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Stores the new loader in the field so a cancel can reach it. Returns a playlist only when
     * the loader finished without being cancelled or failing and the data is young enough.
     * Otherwise it returns null and leaves the reason in the status: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING after a cancel or a failure that threw no exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus status;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a load that starts at 1000 with a stored timestamp of 400 gives an
                    // age of 600, which is fresh under the one-day default. A timestamp later than
                    // the start gives a negative age, which counts as stale unless the age check
                    // is off.
                    long age = start - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise it parses the enum name that
     * writeStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * before the loader is touched. The loader field is then replaced by a saving loader, and
     * onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
    }

    /**
     * Persists the status with commit, which writes synchronously, so a readStatus from another
     * component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Carries the current status field as EXTRA_STATUS. The filename and playlist id are added
     * only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can rely on this
        // manager being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load when the service is destroyed, but leaves the loader alone
        // while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so the static isLoading check reports progress during the
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result: even a playlist that did load
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishing it as the shared playlist makes it the base for a later
                            // EXPAND or SAVE request.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the reason left by loadPlaylist, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without any load
                    // attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a shared playlist from an earlier load; without one the request
                // ends as ERROR_EXPANDING.
                Playlist basePlaylist = getSharedPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String id = basePlaylist.id;
                // All four resource ids default to 0 when absent. Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must send every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so with the flag set savePlaylist still runs
                // and ends in ERROR_SAVING. An empty filename turns saving off.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the base playlist's id, name, artwork, description,
                        // category and author, and gets its tracks from the four string arrays.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artwork = basePlaylist.artwork;
                            expander.description = basePlaylist.description;
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrived while build ran is checked before the result is used, so a
                // cancelled expand does not replace the shared playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylist.id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast goes
                        // out, so receivers that call getSharedPlaylist see it.
                        sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED before
                    // SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist. A missing shared playlist or
                // filename then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService handles intents one by one on a worker thread, but onStartCommand runs
            // on the main thread as each intent arrives. A cancel therefore reaches the loader or
            // builder the worker is using now, instead of waiting in the queue.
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
        // The cancel intent is still passed on to super, which queues it for onHandleIntent, where
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
