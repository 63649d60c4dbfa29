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

/**
 * An {@link android.app.IntentService} subclass for handling playlists in a background thread.
 *
 * {@link Audio77653_PlaylistManager} manages everything to do with the playlist
 * such as loading it from a file, expanding it and saving it to a file.
 * Results are reported with local broadcasts, and loaded or expanded playlists
 * are also handed to {@link AudioService}.
 *
 * The most recently loaded playlist is kept by {@link Audio77653_PlaylistManager} as a static.
 */
public class Audio77653_PlaylistManager extends IntentService {

    /**
     * Static so the loaded or expanded playlist outlives this service instance. EXPAND and SAVE
     * read it, and get null if nothing has been loaded since the process started.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the status written to preferences. It is volatile because onDestroy and
     * onStartCommand run on the main thread while intents are handled on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread and read from the main thread to cancel work in progress, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader fileTask = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Never reset to false, so any LOAD or EXPAND this instance handles after a CANCEL reports as
     * cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;

    public Audio77653_PlaylistManager() {
        super("Audio77653_PlaylistManager");
    }

    /**
     * Creates an intent to start this service and load a new playlist.
     * @param context an instance of {@link Context}.
     * @return an instance of {@link Intent}.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // This action must match the LOAD string checked in onHandleIntent and start with
        // getActionPrefix().
        Intent intent = new Intent("com.obvavik.shelat.Audio77653.PlaylistManager.action.LOAD", null,
                context, Audio77653_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", playlistFilename);
        // A maximum age of 0 accepts a playlist file of any age.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file on the service's worker thread.
     * @param filename The name of the file to load the playlist from.
     * @param maxAgeMS The maximum age of the file to accept; 0 or less accepts any age.
     * @return An instance of {@link Playlist} or null if loading fails.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;
        // A new loader per call. onDestroy and CANCEL act on whichever loader this field holds at
        // that moment.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before opening, so the time spent opening does not count towards the
                // file's age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancelled or failed open returns null and leaves the status as it was, LOADING
                // when called from onHandleIntent.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // Check if the playlist is recent enough.
                    final long age = now - fileTask.timestamp;
                    // A negative age, a file time ahead of the clock, is rejected unless any age
                    // is accepted. Example: maxAgeMS 86400000 and a file modified 3600000 ms ago
                    // gives age 3600000, which is accepted.
                    if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS))) {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace; other I/O errors
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Action and broadcast names start with this prefix; extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio77653.PlaylistManager.";
    }

    /**
     * Reads the status persisted by writeStatus and returns UNKNOWN if nothing is stored yet.
     * valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Get the status from the preferences.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.obvavik.shelat.Audio77653.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expand may end with a save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps the field and the preference in step. Broadcasts report the field; readStatus sees the
     * preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // Save the status to the preferences.
        SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio77653.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step or
                // broadcast on this thread.
                editor.commit();
            }
        }
    }

    /**
     * Ends in SAVED or ERROR_SAVING with a matching broadcast. A null playlist or a null or empty
     * filename fails without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            success = true;
        } else {
            success = false;
        }

        if (success) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this instance, created before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is cancelled on
        // destroy.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null)
                && (fileTask.isRunning() || (fileTask.isPending()))) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions on the worker thread.
     * The results are reported with local broadcasts; error broadcasts carry
     * the playlist status as a string extra.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obvavik.shelat.Audio77653.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // createLoadIntent always sends 0, so the one-day default applies only to intents
                // built without the extra.
                final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAge = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);// Do not do this on the main application thread, because it does a lot of I/O.
                    // Checked after loading returns, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || ((fileTask != null) && fileTask.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {// Successfully loaded a playlist.
                            if (playlist != null) {
                                // Notify the main thread that the load has completed.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the loaded playlist as currentPlaylist in
                                // a place that allows all threads in the
                                // application to access it.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                // currentPlaylist is set before this broadcast, so receivers can
                                // fetch it with getCurrentPlaylist.
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {// Failed to load playlist.
                            // Notify the main thread that the load did not complete.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                            // if the open failed or was cancelled without an exception.
                            loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
                            loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                } else {// The filename was null or empty. Do not try to load the playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.obvavik.shelat.Audio77653.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so the whole expansion works on one playlist even if it
                // is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist newPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename passes this test and
                    // later fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this intent reports CANCELLED_EXPANDING without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlistId = playlist.id;
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Id and title are copied here and the other settings below; only the
                            // tracks come from the four string arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel flag, set by onStartCommand or onDestroy, takes
                    // precedence over a successful build.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            // Notify the main thread that the expansion has completed.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a following SAVE see
                            // the expanded playlist.
                            setCurrentPlaylist(newPlaylist);
                            loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {// Save after expanding.
                            // Runs on this same worker thread; status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {// Playlist expansion has failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {// The current playlist was null. Do not try to expand it.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.obvavik.shelat.Audio77653.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
            } else if ("com.obvavik.shelat.Audio77653.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(saveIntent);
    }

    /**
     * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread, because onHandleIntent would only see it
        // after the current work finishes.
        if ((intent != null) && ("com.obvavik.shelat.Audio77653.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service rather than waiting for queued intents; onDestroy then cancels the
            // loader and builder again.
            stopSelf();
        }
        // The CANCEL intent is still passed on, so onHandleIntent receives it and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
