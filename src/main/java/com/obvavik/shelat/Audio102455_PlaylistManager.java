/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in the volatile status field and in SharedPreferences, so static helpers
 * such as isLoading can check progress from any ContextWrapper without reaching the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * work on; without it they end in ERROR_EXPANDING or ERROR_SAVING. Cancel intents are caught in
 * onStartCommand on the main thread and reach the busy worker through the volatile flag and the
 * loader and expander fields.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102455_PlaylistManager extends IntentService {

    public static final String PACKAGE_NAME = "com.obvavik.shelat";
    public static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio102455.PlaylistManager.";
    public static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    public static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".Audio102455.PlaylistManager.broadcast.";
    /**
     * Preferences file holding the last status under the key "STATUS"; setStatus writes it and
     * readStatus reads it.
     */
    public static final String SHARED_PREFS_NAME = "com.obvavik.shelat.Audio102455.PlaylistManager";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each request replaces them, so they refer to the latest load or save and the
     * latest expansion.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared, so for the rest of this service instance every
     * LOAD and EXPAND request ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts for errors and for a playlist that was not loaded send this value's name, so it
     * has to be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    public Audio102455_PlaylistManager() {
		super("Audio102455_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
		        Audio102455_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

    /**
     * Returns the playlist only when the load finished without cancel or failure and, with a
     * positive maxAge, is not stale; success also sets FRESH and notifies AudioService. A
     * cancelled or failed load returns null and leaves the status the caller set. Example: maxAge
     * 86,400,000 and a file timestamp 90,000,000 ms before start give an age above maxAge, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
        if (loader != null) {
            // This local shadows the field and is used only by the catch branches, since the try
            // block always returns.
            PlaylistStatus status;
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is taken against the time read before the load, so the load's own
                    // duration does not count toward it.
                    long age = start - loader.timestamp;
                    // a positive maxAge rejects files that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, giving UNKNOWN when the key is absent. Enum.valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    
    public static String getActionPrefix(){
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
     * and an error broadcast, which leaves out a null filename; success sets SAVED and sends
     * PLAYLIST_SAVED. The loader field is replaced first, so while the status is SAVING onDestroy
     * leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || filename.equals("")) {
        	error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which is why every caller sets the status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as both loading and saving, as an expansion may end in savePlaylist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
        super.onCreate();
        // Every broadcast from onHandleIntent goes through this app-local manager, so it has to
        // exist before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        // A loader that is saving is not interrupted; otherwise a running or pending loader is
        // marked cancelled by setting its state directly, and a busy expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without this extra reject files older than one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !filename.equals("")) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrives mid-load turns any
                // result into CANCELLED_LOADING; a cancelled expander left by an earlier expansion
                // in this instance has the same effect.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Null without a cancel covers NOT_FOUND, ERROR_LOADING, STALE and a failed
                    // load, whose status is still LOADING; receivers tell these apart by the
                    // status extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist; with none, the request ends in
            // ERROR_EXPANDING with neither filename nor id.
            Playlist playlist = currentPlaylist;
            String playlistId = playlist == null ? null : playlist.id;
            if (playlist != null) {
                Playlist outPlaylist = null;
                // Each id defaults to 0 when absent and names a string array read below; the four
                // arrays go together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns the save off; a null one still reaches savePlaylist,
                // which reports ERROR_SAVING.
                if ("".equals(filename)) saveAfterExpanding = false;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the source id and name and copies category, author,
                        // description and artwork, while the track data comes from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            outPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // onStartCommand or onDestroy can cancel the builder from the main thread while
                // build runs, so its flag is checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (outPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, and only afterwards is
                    // currentPlaylist switched to the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (outPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(outPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel reaches a request already running in onHandleIntent. The cancel intent is still
     * passed to super, and in onHandleIntent it matches a branch that does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
