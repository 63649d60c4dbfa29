/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is
 * stored in the static currentPlaylist before its broadcast goes out, and expand and save requests
 * take their input from that field, so something must be loaded first. Cancel requests are handled
 * in onStartCommand on the main thread, which flags the service and the active loader or builder;
 * the worker checks those flags after each step.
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
 * A service that manages the loading, expansion, and saving of the current playlist.
 */
public class Audio96547_PlaylistManager extends IntentService {
        
    /**
     * Last status set by setStatus; sendErrorBroadcast and sendNotLoadedBroadcast copy its name
     * into EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String STATUS_KEY = "STATUS";

    /**
     * Also names the SharedPreferences file: with its trailing dot removed it gives the literal
     * name that readStatus opens.
     */
    private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio96547.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel it while
     * onHandleIntent uses it on the worker thread; savePlaylist also replaces it with a saving
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expand request so a cancel request or onDestroy can stop the build while tracks
     * are added.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request; load checks it after loading and expand checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so it outlives a service instance, which stops once its queue is empty; callers reach
     * it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a new intent that will perform a Playlist load operation.
     * @param packageContext
     * @param filename
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio96547_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so an intent built here
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the current status of this service according to stored preferences.
     * @param contextwrapper
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and key that saveStatusPreference writes, since "STATUS" equals STATUS_KEY;
        // with no stored status the result stays UNKNOWN.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.obvavik.shelat.Audio96547.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            if(sharedpreferences.contains("STATUS"))
            {
                String s = sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * Returns true if the current playlist is being expanded according to stored preferences.
     * @param contextwrapper
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean expanding = false;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            expanding = true;
        return expanding;
    }
    
    /**
     * Returns true if the current playlist is being loaded or expanded according to stored 
     * preferences.
     * @param contextwrapper
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        boolean loading;
        PlaylistStatus status = readStatus(contextwrapper);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            loading = true;
        else
            loading = false;
        return loading;
    }
    
    /**
     * Returns true if the current playlist is being saved or expanded according to stored 
     * preferences.
     * @param contextwrapper
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        boolean saving;
        PlaylistStatus status = readStatus(contextwrapper);
        // EXPANDING counts as saving too, because an expand request can go on to save its result.
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            saving = true;
        else
            saving = false;
        return saving;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio96547_PlaylistManager() {
        super("Audio96547_PlaylistManager");
    }

    /**
     * Handles the load, expand and save requests provided in the intent.
     * @param intent  The request to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String filename;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so that polling callers see the job as in progress while the
            // file is read.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails at once with ERROR_LOADING; a null filename is
            // then left out of the error broadcast.
            if (filename == null || "".equalsIgnoreCase(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancelled job reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || ((loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    sendLoadedBroadcast(playlist, filename);
                } else {
                    sendNotLoadedBroadcast(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever the last load or expand left in currentPlaylist; with
            // none, it ends as ERROR_EXPANDING.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            playlist = null;
            String sourceId = source.id;
            // Each extra names a string-array resource, and the four arrays go together into
            // addTracks.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a non-empty filename; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean isSave = (!"".equalsIgnoreCase(filename) && intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copied into a local so the builder is read from the volatile field once;
                        // metadata other than id and name is taken from the source.
                        Playlist.PlaylistBuilder currentExpander = this.expander;
                        currentExpander.description = source.description;
                        currentExpander.author = source.author;
                        currentExpander.category = source.category;
                        currentExpander.artwork = source.artwork;
                        playlist = currentExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A null expander (no resources) leaves playlist null and ends as ERROR_EXPANDING; a
            // builder cancelled during addTracks or build ends as CANCELLED_EXPANDING whatever it
            // returned.
            if (this.expander == null || 
                    !this.expander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, and sendExpandedBroadcast then
                    // replaces currentPlaylist; with saving on, status runs EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(source);
                    sendExpandedBroadcast(playlist);
                    if(isSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourceId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, sourceId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves currentPlaylist; a null playlist or a missing or empty filename ends as
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Loads a playlist file.
     * @param filename  Name of the playlist file.
     * @param maxAgeMilliSecs  0 indicates load at any age.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is read before loading, so time spent loading does not count toward the
                // file's age.
                long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without setting a new status.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long thenMilliSecs = loader.timestamp;
                    long ageMilliSecs = nowMilliSecs - thenMilliSecs;
                    // Example: with a max of 86,400,000 and a file stamped 90,000,000 ms before
                    // now, the age exceeds the max, so the status is STALE and null is returned; a
                    // future timestamp (negative age) is also stale.
                    if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs >  maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is returned and passed to AudioService; the caller
                        // stores it through sendLoadedBroadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is busy; the queued cancel intent later does nothing there.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING 
                && loader != null 
                && (loader.isPending() || loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS_KEY, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        // The file name is ACTION_PREFIX without its trailing dot, matching the literal name used
        // in readStatus.
        SharedPreferences sp = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null) {
                String statusStr = status.name();
                spEdit.putString(key, statusStr);
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                spEdit.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell cancellation from other errors; a null filename or
        // playlist id is left out.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the
        // new playlist.
        Audio96547_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending for the same reason; a following save also reads from this field.
        Audio96547_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Status becomes SAVING only for valid input; invalid input and an IOException both fall
        // through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field; while the status is SAVING, onDestroy leaves
            // it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}
