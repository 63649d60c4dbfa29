/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist, checks its age
 * and publishes it in the static currentPlaylist. An expand rebuilds that playlist with tracks
 * taken from four string-array resources, and can then save it. A save writes currentPlaylist to a
 * file. Each status change is kept in a volatile field and copied to SharedPreferences, so the
 * static is...() helpers can read it without a service instance. Cancel intents are handled in
 * onStartCommand on the main thread, so they can stop work that onHandleIntent is still running.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93339_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file; setStatus writes the status there under the key
     * "STATUS", and readStatus reads it back.
     */
    static final String PREFS_KEY = "com.obvavik.shelat.Audio93339.PlaylistManager";
    /**
     * Prefix for the broadcast and action strings; the EXTRA_ keys below use a different prefix
     * that lacks the Audio93339 segment.
     */
    public static final String PREFIX = "com.obvavik.shelat.Audio93339.PlaylistManager.";
    
    public static final String BROADCAST_ERROR            = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED   = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED  = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /**
     * Extra keys: STATUS carries a PlaylistStatus name, the *_RES_ID keys carry string-array
     * resource ids for ACTION_EXPAND, and MAX_AGE_MILLISECS is a long used by ACTION_LOAD.
     */
    public static final String EXTRA_STATUS                    = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME                  = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID               = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS         = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID              = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID             = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from whichever ran last, loadPlaylist or savePlaylist; onDestroy uses
     * status to tell the two uses apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; the load and expand paths check it.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it, while SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Audio93339_PlaylistManager() {
        super("Audio93339_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent call, because every result path broadcasts through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so only a load in progress is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still inside onHandleIntent; a queued cancel would only run after that
        // intent finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and it reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 3600 * 1000 = 86,400,000 ms (one day) fits in an int;
                // createLoadIntent passes 0L, which accepts any age.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Both arguments end up null or empty, so the error broadcast carries only the
                    // ERROR_LOADING status.
                    broadcastError(filename, (String)null);
                }
                else {
                    Playlist playlistToSave = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after loadPlaylist returns and wins over any result,
                    // including a playlist that loaded successfully.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || 
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    }
                    else if (playlistToSave == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (playlistToSave != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist; status stays FRESH from
                        // loadPlaylist.
                        currentPlaylist = playlistToSave;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist realPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String realPlaylistId = null;
                boolean savePlaylist = false;
                String name = null;
                if (realPlaylist != null) {
                    realPlaylistId = realPlaylist.id;
                    // A missing id defaults to 0, which is not a valid resource id, and
                    // Resources.getStringArray throws NotFoundException for it; all four ids are
                    // required.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    name = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this check ("".equals(null) is false), so saving can be
                    // requested, but savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(name)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before the build starts ends the expand here, and the
                    // error broadcast carries the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, realPlaylist.id);
                        return;
                    }
                    else if (realPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            
                            // The builder gets the original id and name, the four metadata fields
                            // are copied over, and the tracks come only from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(realPlaylist.id, 
                                    realPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = realPlaylist.description;
                                expander.artwork = realPlaylist.artwork;
                                expander.author = realPlaylist.author;
                                expander.category = realPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Outcomes are checked in order: a cancelled builder, then a null result, then
                // success. The null case also covers having no current playlist, and then
                // realPlaylistId is null and the error carries no id.
                if (realPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, realPlaylistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, realPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives realPlaylist, the playlist as it was before expansion,
                    // not expandedPlaylist.
                    AudioService.onPlaylistExpanded(realPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving moves status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, name);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename
                // leads to ERROR_SAVING in savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Also called from the expand path, where status is EXPANDED, so it sets SAVING again itself.
     * It replaces the loader field, so onDestroy sees a saving loader.
     */
    private void savePlaylist(Playlist playlistToSave, String fromFile) {
        if (playlistToSave == null || 
                fromFile == null || 
                "".equals(fromFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fromFile, (String)null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, fromFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fromFile);
                }
                catch (IOException e) {
                    // FileNotFoundException is a subclass of IOException, so a missing target path
                    // also ends up here as ERROR_SAVING.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fromFile, (String)null);
                }
            }
        }
    }
    
    
    /**
     * Returns a playlist only when the load succeeds and the playlist is fresh; every other case
     * returns null, and status records why.
     */
    private Playlist loadPlaylist(String fromFile, long maxAgeInMillisecs) {
        Playlist playlistToSave = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so time spent loading does not count toward
                // age. With timestamp 1,000, now 90,001,000 and max 86,400,000, age is 90,000,000,
                // which exceeds the max, so the result is STALE. A negative age (timestamp in the
                // future) is also STALE.
                long currentTimeVal = System.currentTimeMillis();
                loader.load(this, fromFile);
                // If the loader reports cancelled or failed without throwing, null is returned and
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTimeVal - loader.timestamp;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlistToSave = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistToSave);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistToSave;
    }
    
    /**
     * Reads the stored status, not the field, so any ContextWrapper can ask. The value is the last
     * one setStatus wrote, and it remains after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastError(String fromFile, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so receivers can tell the failure kinds apart; null file
        // or id arguments are left out of the intent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fromFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fromFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String fromFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fromFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code set the playlist that a later SAVE or EXPAND intent will use.
        currentPlaylist = playlist;
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio93339_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 fails the maxAgeInMillisecs > 0 test in loadPlaylist, so a playlist
        // loaded through this intent is never STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
}
