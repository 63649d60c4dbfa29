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
 * A service that manages the reading, writing and expanding of playlists.
 */
public class Audio129259_PlaylistManager extends IntentService {
    /**
     * The trailing "." lets names be built by concatenation. readStatus and writeStatus strip it
     * to get the preferences file name, so both must strip it the same way or status is read from
     * a different file than it is written to.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.obvavik.shelat.Audio129259.PlaylistManager.";
    // extras use a prefix without the "Audio129259" part
    private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.";

    /**
     * Actions and broadcasts use PLAYLIST_MANAGER_PREFIX, but extras use EXTRA_PREFIX. Senders and
     * receivers must use these constants rather than retyping the strings.
     */
    static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast." + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * CANCEL is acted on in onStartCommand on the main thread. That lets it reach a load or
     * expansion already running on the worker thread instead of waiting in the queue behind it.
     */
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // the current playlist being loaded, saved or expanded
    private static Playlist currentPlaylist = null;


    /**
     * Creates a LOAD intent for loading a playlist of the given file.
     * @param ctx the context creating the intent
     * @param filename the file name of the playlist to be loaded.
     * @return LOAD intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio129259_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the staleness check in loadPlaylist, so this intent reads the
        // file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // the current status of the load, save or expansion operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // sends broadcasts to notify listeners of the state of playlist management
    private LocalBroadcastManager bm;
    // the playlist loader
    private volatile Playlist.PlaylistLoader loader;
    // the playlist expander
    private volatile Playlist.PlaylistBuilder expander;
    // whether the playlist load was cancelled
    private volatile boolean cancelled;

    /**
     * Default constructor
     */
    public Audio129259_PlaylistManager() {
        // Intents are handled one at a time on this worker thread while onStartCommand and
        // onDestroy run on the main thread, which is why the fields they share are volatile.
        super("Audio129259_PlaylistManager");
    }

    /**
     * Loads a playlist file.
     * @param filename the playlist file name
     * @param maxAge the maximum age allowed of a playlist, in milliseconds
     * @return the playlist loaded or null if unable to load the file
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null for a stale, missing, unreadable, failed or cancelled file; the caller then
        // sends a not-loaded or cancellation broadcast.
        Playlist result = null;

        // Stored in the field before opening so a cancel from onStartCommand or onDestroy can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed open sets no status here; onHandleIntent decides what to
                // report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastMod = loader.timestamp;
                    // Example: maxAge 86,400,000 (24 h) and a file modified 25 h ago gives age
                    // 90,000,000, so STALE. A negative age, meaning a modification time in the
                    // future, is also stale. A maxAge of 0 or less skips the check.
                    long age = now - lastMod;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read the playlist into the Playlist structure
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException so a missing file reports NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * @param cw the ContextWrapper of the Activity or Application requesting the playlist service status
     * @return the current playlist status or UNKNOWN if not recognized
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same file as writeStatus, so any component of the app can read the status the service
        // last wrote, even after the service has stopped.
        SharedPreferences prefs = cw.getSharedPreferences(
                PLAYLIST_MANAGER_PREFIX.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        // If the key is missing, the result is UNKNOWN.
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return the prefix used for actions, broadcasts and preferences of the playlist manager
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }


    /**
     * Sets the current playlist.
     *
     * @param playlist a Playlist object containing the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and reports the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        // A null playlist, or a null or empty filename, skips writing and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it. onDestroy does not cancel it while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                ok = true;
                // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the status name, so ERROR_SAVING must be set first.
            sendErrorBroadcast(filename, null);
        }
    }


    /**
     * Sets the current state of the playlist.
     *
     * @param status the current state of the playlist
     */
    private void setStatus(PlaylistStatus status) {
        // Kept both in the field, for this instance's broadcasts, and in shared preferences, for
        // readStatus from other components.
        this.status = status;
        writeStatus(STATUS, status);
    }

    /**
     * Notifies listeners that the playlist was saved.
     * @param filename the filename of the saved playlist
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        bm.sendBroadcast(intent);
    }

    /**
     * Writes the state of the playlist load, save or expansion to the
     * shared preferences.
     *
     * @param key the key to write the status value to
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                PLAYLIST_MANAGER_PREFIX.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1), // remove "."
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Notifies listeners that an error has occurred.
     * @param filename the filename of the playlist, or null
     * @param playlistId the id of the playlist, or null
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must already be set by the caller. The filename and id extras are present only
        // when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        bm.sendBroadcast(intent);
    }

    /**
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param cw the ContextWrapper of the Activity or Application requesting the playlist service status
     * @return true if the playlist is being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted status. If the process ends mid-expansion, EXPANDING stays stored
        // until the next setStatus.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param cw the ContextWrapper of the Activity or Application requesting the playlist service status
     * @return true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param cw the ContextWrapper of the Activity or Application requesting the playlist service status
     * @return true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // bm must exist before any broadcast. onCreate runs before onStartCommand and
        // onHandleIntent.
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress; loads and expansions are flagged
        // cancelled so the worker reports cancellation.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hours default
                Playlist playlist = null;
                // A null or empty filename reports ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // a cancelled load reports an error instead of a result
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, and before the broadcast,
                        // so receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        bm.sendBroadcast(bi);
                    }
                } else {
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set during the load, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bm.sendBroadcast(bi);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean ok = true;
                Playlist target = null;
                // Expands whatever is current. If no playlist is current, the result is
                // ERROR_EXPANDING with a null playlist id.
                Playlist playlist = currentPlaylist;
                String source = null;
                if (playlist != null) {
                    source = playlist.id;
                    // All four resource ids must be supplied; 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not "". A null filename
                    // still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // cancelled is only ever set to true in this class, so after a CANCEL every
                    // later intent on this instance reports cancellation.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // The current playlist's details are kept; the resource
                                // arrays are what expand adds to them.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                target = expander.addTracks(files, titles, descriptions, types).build();
                                if (target == null) {
                                    ok = false;
                                }
                            } else {
                                ok = false;
                            }
                        } else {
                            ok = false;
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a target was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    if (target != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (target != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast; the optional save below writes this
                            // expanded playlist.
                            currentPlaylist = target;
                            bi.putExtra(EXTRA_PLAYLIST_ID, target.id);
                            bm.sendBroadcast(bi);

                            // Saving comes after the expanded broadcast, so receivers get EXPANDED
                            // first, then separately SAVED or an error.
                            if (saveAfter) {
                                this.savePlaylist(target, filename);
                            }
                        }
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }

                if (!ok) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, source);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is when the intent is handled, including one set
                // through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs at once on the main thread, setting flags the worker thread checks, rather than
            // waiting behind queued work.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any running loader or expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
