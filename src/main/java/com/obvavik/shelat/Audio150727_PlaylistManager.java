/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a new playlist from the current one plus four string-array resources, SAVE
 * writes the current playlist, and CANCEL stops whatever is running. Every step goes through
 * setStatus, which keeps the status in a field and also writes it to SharedPreferences, so the
 * static readStatus helpers can report it to other components. The result of a LOAD or EXPAND is
 * kept in the static currentPlaylist, and SAVE and later EXPAND requests work from that. Outcomes
 * are reported as local broadcasts whose actions start with BROADCAST_PREFIX. CANCEL works because
 * onStartCommand runs on the main thread while onHandleIntent is still busy, so it can flag and
 * stop the loader or builder in flight.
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

public class Audio150727_PlaylistManager extends IntentService {
    private static final String PKG_NAME = "com.obvavik.shelat.Audio150727";
    private static final String CLS_NAME = "PlaylistManager";
    /**
     * Evaluates to "com.obvavik.shelat.Audio150727.PlaylistManager.", the prefix of every action
     * and, through BROADCAST_PREFIX, every broadcast.
     */
    private static final String ACTION_PREFIX = PKG_NAME + "." + CLS_NAME + ".";

    public static final String  BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use "com.obvavik.shelat.PlaylistManager" without the Audio150727 part that actions and
     * broadcasts carry, so build keys only from these constants.
     */
    public static final String EXTRA_FILENAME = "com.obvavik.shelat." + CLS_NAME + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat." + CLS_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat." + CLS_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat." + CLS_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat." + CLS_NAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat." + CLS_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat." + CLS_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat." + CLS_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.obvavik.shelat." + CLS_NAME + ".extra.STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress.
     */
    volatile private Playlist.PlaylistLoader playlistFile;
    volatile private Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL in onStartCommand and never reset here, so once true it makes every
     * later LOAD or EXPAND handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status passed to setStatus, read by onDestroy and copied into the
     * EXTRA_STATUS of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String SHARED_PREF_NAME = "com.obvavik.shelat.Audio150727.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio150727_PlaylistManager() {
        super("Audio150727_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio150727_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the playlist or null. Null comes back on cancel or loader failure (status left as
     * the caller set it), on a stale file (STALE), on a missing file (NOT_FOUND) and on other I/O
     * errors (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the time the load itself takes does not
                // count toward the file's age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // If the load was cancelled...
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // ... return without doing anything else.
                    return null;
                }

                // Example: now 10,000, timestamp 4,000 gives age 6,000, which is stale under a
                // 5,000 limit. A negative age, meaning a timestamp in the future, is also treated
                // as stale.
                long age = now - playlistFile.timestamp;
                // If there is a max age and the playlist is older than it...
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // ... the playlist is not fresh enough, so we need to report it as such
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.getPlaylist(this);
                // FRESH is set only after the file has been read and passed the age check.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Returns UNKNOWN when nothing has been written yet. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* [*********************************************************************************************
     * Start Private Methods
     * **********************************************************************************************/

    private void savePlaylist(Playlist playlist, String filename) {
        // If we didn't receive everything we need to do the save, set the error status and get out.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // The status is set before broadcastError because broadcastError copies the current
            // status into the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // We passed the sanity check.  Set up the loader and do the save.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist to save and kept in playlistFile, where
        // onDestroy checks it.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                // SAVED and its broadcast come only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set a status value and write it out to persistent storage.
     *
     * @param status identifies the current state of the PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Setting the field and persisting it together keeps readStatus in other components in
        // step with this instance.
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        // The type of action this broadcast represents
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // DEFAULT_CATEGORY is always needed to receive implicit broadcasts
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put the filename in the broadcast.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously. Here it runs on the worker thread, so the new status can be
     * read from storage as soon as setStatus returns.
     */
    private void writeStatus(String attrName, PlaylistStatus attrValue) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name, which is the form readStatus parses back with valueOf.
                editor.putString(attrName, attrValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR tagged with the current status, so callers set the status before
     * calling this. The filename and playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        // The type of action this broadcast represents
        broadcastIntent.setAction(BROADCAST_ERROR);
        // DEFAULT_CATEGORY is always needed to receive implicit broadcasts
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always put the error status value in the intent data so callers can play with it
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // If we have a filename, include it in the intent data
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // If we have a playlist ID, include it in the intent data
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast it
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * in the app without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return ((loadStatus == PlaylistStatus.EXPANDING));
    }
    /**
     *
     * @return true if a LOAD or EXPAND is in progress, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return ((loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return ((loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    /* [*********************************************************************************************
     * Service lifecycle callbacks.
     * **********************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // goes through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During a SAVE the loader is not marked cancelled, so a write in progress is left to finish.
     * A pending or running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop the loader by setting its state to CANCELLED, unless a save is running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Stop a running expand.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /* [*********************************************************************************************
     * IntentService method overrides
     * **********************************************************************************************/

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents to this method one at a time on a single worker
        // thread, so LOAD, EXPAND and SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit when the extra is missing is 1000 * 60 * 60 * 24 = 86,400,000
                // ms, one day, which still fits in an int.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns. It wins over any result,
                    // so a cancelled load is reported as an error with CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled() ||
                            (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null){
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            // The type of action this broadcast represents
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            // DEFAULT_CATEGORY is always needed to receive implicit broadcasts
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            // Put two strings' worth of data in the broadcast.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the loader reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        // The type of action this broadcast represents
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        // DEFAULT_CATEGORY is always needed to receive implicit broadcasts
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Always put the error status value in the intent data so callers can play with it
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist. A
                // LOAD queued before this EXPAND has already finished, because intents run in
                // order.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    // Get stuff out of the Intent.
                    final String playlistId = loadedPlaylist.id;
                    // All four resource IDs default to 0, which getStringArray below rejects with
                    // Resources.NotFoundException, so callers must supply each one.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true);
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point ends the expand without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while addTracks or build runs.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] assetFilenames = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // Copy the metadata fields over.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expander.artwork = loadedPlaylist.artwork;

                                expandedPlaylist =
                                        expander.addTracks(assetFilenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expand was cancelled...
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            // The type of action this broadcast represents
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            // DEFAULT_CATEGORY is always needed to receive implicit broadcasts
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist with the expanded one before the
                            // broadcast, so receivers and a later SAVE use the expanded version.
                            currentPlaylist = expandedPlaylist;
                            // Put one string's worth of data in the broadcast.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread right away, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
                            // queued intent.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent's turn comes. Null or an
                // empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after earlier queued work, so
        // a CANCEL can reach the loader or builder that onHandleIntent is using right now.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, including CANCEL, is still handed to super, which queues it. A queued
        // CANCEL later reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
