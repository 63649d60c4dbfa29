/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent chooses a branch by action:
 * loading goes through loadPlaylist, expanding builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and saving goes through savePlaylist. Every
 * step records a PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can poll it with readStatus and the is* helpers. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding. broadcastLoaded and broadcastExpanded replace currentPlaylist, which later expand and
 * save requests read.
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

public class Audio150726_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names below; the extra keys use EXTRA_PREFIX instead.
     */
    public final static String PREFIX =
            "com.obvavik.shelat.Audio150726.PlaylistManager.";

    /**
     * Shared-preferences file that holds only the PREF_STATUS entry written by writeStatus.
     */
    private final static String PREFS_NAME =
            "com.obvavik.shelat.Audio150726.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    public final static String ACTION_LOAD =
            PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE =
            PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    // These are used to communicate information between Activities and the
    // background PlaylistManager thread over start commands and broadcasts.
    public final static String EXTRA_PREFIX =
            "com.obvavik.shelat.PlaylistManager.extra.";
    /**
     * Each suffix is appended to EXTRA_PREFIX to form a full extra key. FILENAME names the load
     * source, the save target, and the target of a save after expanding.
     */
    public final static String EXTRA_SUFFIX_FILENAME =
            "FILENAME";
    public final static String EXTRA_SUFFIX_MAX_AGE_MILLISECS =
            "MAX_AGE_MILLISECS";
    public final static String EXTRA_SUFFIX_STATUS =
            "STATUS";
    public final static String EXTRA_SUFFIX_PLAYLIST_ID =
            "PLAYLIST_ID";
    public final static String EXTRA_SUFFIX_FILES_RES_ID =
            "FILES_RES_ID";
    public final static String EXTRA_SUFFIX_TITLES_RES_ID =
            "TITLES_RES_ID";
    public final static String EXTRA_SUFFIX_DESCRIPTIONS_RES_ID =
            "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_SUFFIX_TRACK_TYPES_RES_ID =
            "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SUFFIX_SAVE_AFTER_EXPANDING =
            "SAVE_AFTER_EXPANDING";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which fits in an int before widening. It is the maximum
     * age used when a load intent carries no max-age extra.
     */
    private static long ONE_DAY_IN_MILLISECS =
            60 * 60 * 24 * 1000;

    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty. Set by broadcastLoaded, broadcastExpanded and setCurrentPlaylist, and read as the
     * seed for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker uses it. savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared, so every later expand in the same instance ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The max age of 0 turns off the age check in loadPlaylist, which tests only values above 0,
     * so a stored playlist of any age is accepted. An intent built without this extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(Audio150726_PlaylistManager.ACTION_LOAD,
                null, context, Audio150726_PlaylistManager.class);
        load.putExtra( Audio150726_PlaylistManager.EXTRA_PREFIX +
            Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME,
                filename);
        load.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
            Audio150726_PlaylistManager.EXTRA_SUFFIX_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    public Audio150726_PlaylistManager() {
        super("Audio150726_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not marked CANCELLED
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // (don't cancel if we're saving)

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load, and sets the
     * matching status on every path except cancel and failure. On those two the LOADING status set
     * by the caller is left in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Taken before the load, so the age is measured from when this request started.
            long timestamp = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a loader timestamp two days
                    // earlier, the age is 172,800,000, which is above the limit, so the status
                    // becomes STALE. A negative age, where the timestamp lies after the start
                    // time, is also treated as stale.
                    long ageMillisecs = timestamp - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (ageMillisecs < 0 ||
                                ageMillisecs > maxAgeMillisecs) {
                            // the stored playlist is too old, so none is returned.
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh load. currentPlaylist is not set
                    // here; broadcastLoaded sets it later.
                    AudioService.onPlaylistLoaded(playlist);
                }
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

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null playlist, a null filename or an empty filename all end as ERROR_SAVING with an
        // error broadcast, and nothing is written.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a cancel intent reach this save, while onDestroy leaves
        // it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename =
                    intent.getStringExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME);
            long maxAge = intent.getLongExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_MAX_AGE_MILLISECS,
                    ONE_DAY_IN_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist returns, so a cancel overrides whatever status it set.
            // The caller then gets an error broadcast with CANCELLED_LOADING rather than a
            // not-loaded broadcast.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result covers stale, not-found and read-error loads. The not-loaded broadcast
            // carries the status name so receivers can tell these apart.
            if (playlist == null) {
                broadcastNotLoaded(filename);
                return;
            }
            broadcastLoaded(filename, playlist);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs an earlier load, expand or setCurrentPlaylist call in this process;
            // otherwise it reports ERROR_EXPANDING with neither filename nor id.
            Playlist seedPlaylist = currentPlaylist;
            if (seedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String clientId = seedPlaylist.id;
            boolean saveAfterExpanding = false;
            // All four resource ids default to 0 when absent, and each is passed straight to
            // getStringArray.
            int filesResId = intent.getIntExtra(
                    Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_FILES_RES_ID,
                0);
            int titlesResId = intent.getIntExtra(
                    Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_TITLES_RES_ID,
                0);
            int descriptionsResId = intent.getIntExtra(
                    Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_DESCRIPTIONS_RES_ID,
                0);
            int trackTypesResId = intent.getIntExtra(
                    Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_TRACK_TYPES_RES_ID,
                0);
            String saveAfterExpandingTo = intent.getStringExtra(
                    Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME);
            // The save runs only when the flag is true and the filename is not "". A missing
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(saveAfterExpandingTo) &&
                    intent.getBooleanExtra(
                            Audio150726_PlaylistManager.EXTRA_PREFIX +
                                    Audio150726_PlaylistManager.EXTRA_SUFFIX_SAVE_AFTER_EXPANDING,
                        false)) {
                saveAfterExpanding = true;
            }
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, seedPlaylist.id);
                return;
            } else if (seedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the seed's id, name, description, category, author
                    // and artwork. Its tracks come from the four string arrays.
                    expander = new Playlist.PlaylistBuilder(seedPlaylist.id,
                            seedPlaylist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = seedPlaylist.description;
                        expander.category = seedPlaylist.category;
                        expander.author = seedPlaylist.author;
                        expander.artwork = seedPlaylist.artwork;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel made during the build takes priority over a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, clientId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the seed playlist, not the expanded one. broadcastExpanded
                // then replaces currentPlaylist before any save.
                AudioService.onPlaylistExpanded(seedPlaylist);
                    if (playlist != null) {
                        broadcastExpanded(playlist);
                    }
                    // The save runs after the expanded broadcast, so the EXPANDED status is
                    // overwritten by SAVING and then by SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveAfterExpandingTo);
                        return;
                    }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, clientId);
                return;
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename =
                    intent.getStringExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                            Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. This lets a
     * cancel reach a loader or expander that is already running on the worker. The cancel intent
     * is still passed on to the superclass and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the most recently loaded or expanded playlist, or null if
     * there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the seed for EXPAND or the source for SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so another component calling readStatus right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * We store the current status in the shared preferences so it is
     * accessible by others later.
     *
     * @param key the preference key
     * @param status the status to store
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(key, status.name());
                prefs.commit();
            }
        }
    }

    /**
     * Reads the current status as written by writeStatus().
     *
     * @return returns the current status of this playlist, or UNKNOWN if none.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                return PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Tells whether the stored status shows that a playlist is being
     * loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is in progress, as recorded by the last setStatus call.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist gets
     * this result.
     */
    private void broadcastLoaded(String filename, Playlist result) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = result;
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME, filename);
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
     * why nothing was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_STATUS, status.name());
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As in broadcastLoaded, currentPlaylist is replaced before sending. Only the playlist id is
     * included.
     */
    private void broadcastExpanded(Playlist result) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = result;
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; the filename and playlist id are included only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                    Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                    Audio150726_PlaylistManager.EXTRA_SUFFIX_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returns without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio150726_PlaylistManager.EXTRA_PREFIX +
                Audio150726_PlaylistManager.EXTRA_SUFFIX_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    public static String getPrefix() {
        return PREFIX;
    }

}
