/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. A load reads a file
 * through Playlist.PlaylistLoader and, if it is recent enough, stores it in the static
 * currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources through
 * Playlist.PlaylistBuilder and can chain a save, and a save writes currentPlaylist to a file. Each
 * stage records a PlaylistStatus in shared preferences so the static helpers can query it from any
 * context. A cancel intent is handled in onStartCommand on the calling thread and flags the
 * running loader or builder.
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
 * A simple background service to load, expand and save playlists.
 */
public class Audio150821_PlaylistManager extends IntentService {

    /**
     * Request actions. Only ACTION_LOAD has a builder here (createLoadIntent), and ACTION_CANCEL
     * takes effect in onStartCommand rather than in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio150821.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio150821.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.obvavik.shelat.Audio150821.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.obvavik.shelat.Audio150821.PlaylistManager.action.SAVE";

    /**
     * Extras use the "com.obvavik.shelat.PlaylistManager" prefix, not the one from getActionPrefix,
     * so receivers must use these constants rather than build names.
     */
    private static final String PLAYLIST_SAVED = "com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions and extras for receivers. ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS
     * holding a PlaylistStatus name, and EXTRA_PLAYLIST_ID holds Playlist.id.
     */
    public static final String PLAYLIST_LOADED = "com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.obvavik.shelat.Audio150821.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which putStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. cancelled is set only in
     * onStartCommand and is never cleared in this class.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileHandler; //Loads and saves playlist files
    private volatile Playlist.PlaylistBuilder expander; //Expands playlists
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist. It is written after a successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio150821_PlaylistManager() {
        super("Audio150821_PlaylistManager");
    }

    /**
     * A max age of 0L turns off the staleness check in loadPlaylist. An intent that lacks this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio150821_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and the file
     * is recent enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is sampled before load, so the time the load takes does not count
                // toward the file's age.
                long currentMillis = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long elapsedMillis = currentMillis - fileHandler.timestamp;
                    // A timestamp in the future also counts as stale. Example: maxAgeMillis
                    // 86400000 and a file saved two days ago gives elapsedMillis of about
                    // 172800000, which is greater than the limit, so the result stays null and the
                    // status is STALE.
                    if (maxAgeMillis > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillis)) {
                        //Playlist file is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by putStatus, so it answers even without a running service
     * instance. valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.obvavik.shelat.Audio150821.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The same prefix starts every action and broadcast constant above.
     */
    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio150821.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * ERROR broadcast. Success returns early, after setting SAVED and sending PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // onDestroy checks for SAVING so that it leaves an active write uncancelled.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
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
     * Set the current status and save it to prefs.
     */
    private void setStatus(PlaylistStatus newValue) {
        // The field feeds EXTRA_STATUS in broadcasts, and the preference copy serves the static
        // queries. Callers therefore set the status before they broadcast.
        status = newValue;
        putStatus(STATUS, newValue);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio150821.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers check the persisted status, not the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is still pending or running, unless a save is in progress. Any
        // running or pending builder is cancelled either way.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, so load, expand and save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age defaults to one day; createLoadIntent
                // always supplies 0L.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); //Default max age of one day
                if (filename != null && !("".equals(filename))) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand, a cancelled loader or a cancelled builder all
                    // count. The check wins over a non-null result.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        final Intent response = new Intent();
                        response.setAction(PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        //Broadcast the loaded playlist
                        if (result != null) {
                            final Intent response = new Intent();
                            response.setAction(PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from currentPlaylist, so a load or setCurrentPlaylist
                // has to come before it.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    // Any resource id missing from the intent stays 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result = null;
                    // A cancel that arrives before the build starts stops the expand here, and no
                    // builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Seeds the expander with the current playlist's details
                                // before addTracks.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that onStartCommand or onDestroy issued while addTracks or
                    // build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (result != null) {
                                final Intent response = new Intent();
                                response.setAction(PLAYLIST_EXPANDED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                response.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(response);
                            }
                            // The save runs after PLAYLIST_EXPANDED has been sent, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, there is nothing to expand; the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running on the worker thread. super still queues the CANCEL
        // intent, and onHandleIntent then ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
