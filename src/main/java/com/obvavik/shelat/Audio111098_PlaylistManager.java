/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * driven by intents carrying the ACTION_ constants, and reports each outcome through local
 * broadcasts built from the BROADCAST_ and EXTRA_ keys. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components can query progress through the
 * static readStatus, isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is
 * kept in a static field. Expand and save read that field, and getPlaylist exposes it. Cancel
 * intents are intercepted in onStartCommand, which flags the loader and builder that the worker
 * may be using.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111098_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.obvavik.shelat.Audio111098.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obvavik.shelat.Audio111098.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvavik.shelat.Audio111098.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.obvavik.shelat.Audio111098.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio111098.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private preferences file that holds the status; this string plus a dot is what
     * getPrefix returns.
     */
    private static final String prefsName = "com.obvavik.shelat.Audio111098.PlaylistManager";
    private static final String prefix = prefsName + ".";
    private static final String statusKey = "STATUS";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, applied when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read or
     * changed on the main thread by onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, EXPAND
     * and SAVE read it, and setPlaylist and getPlaylist give other classes access.
     */
    private static Playlist sharedPlaylist;
    /**
     * A new loader is created for each load and each save; it is kept in a field so a cancel or
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; setStatus keeps it equal to the stored value, and the
     * broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    public Audio111098_PlaylistManager() {
        super("Audio111098_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check and accept a saved copy of any
     * age; without the extra, the worker would apply the one-day default.
     */
    static Intent createLoadIntent( Context context, String filename) {
        Intent i = new Intent( ACTION_LOAD,  null, context, Audio111098_PlaylistManager.class);
        i.putExtra( EXTRA_FILENAME, filename);
        i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return i;
    }

    /**
     * Returns the playlist, or null when the saved copy is stale, missing, unreadable, cancelled
     * or failed. A cancelled or failed loader that throws nothing leaves the status at LOADING,
     * and onHandleIntent then reports that status.
     */
    private Playlist loadPlaylist( String filename,  long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // now is taken before load runs, so age counts from the start of this call.
                long now = System.currentTimeMillis();
                loader.load( this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000, which is over the limit, so the status becomes
                    // STALE; with maxAgeMillis 0, the check is skipped whatever the age.
                    long age = now - loader.timestamp;
                    // a saved copy older than maxAgeMillis, or dated in the future, is stale
                    if (maxAgeMillis> 0 && (age < 0 || age> maxAgeMillis)) {
                        setStatus( PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist( this);
                        setStatus( PlaylistStatus.FRESH);
                        // AudioService is told before the playlist goes back to onHandleIntent,
                        // which then publishes it and broadcasts.
                        AudioService.onPlaylistLoaded( playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Every status change goes through here, so the field and the stored copy read by readStatus
     * stay equal.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus( statusKey, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences( prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString( key, s.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // to its next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string goes through
     * valueOf, so it must be a PlaylistStatus constant name, as saveStatus writes it.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        String key = statusKey;
        SharedPreferences prefs = cw.getSharedPreferences( prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains( key)) {
            String statusName = prefs.getString( key, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf( statusName);
        }
        return s;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; an expand may end by saving.
     */
    static boolean isLoading(android.content.ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus( cw);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(android.content.ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus( cw);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus( cw);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist( Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, because savePlaylist also uses the
        // loader field for saving; the builder is cancelled whatever the status.
        if (status!= PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals( action)) {
                setStatus( PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra( EXTRA_FILENAME);
                // A missing max-age extra falls back to one day, but createLoadIntent always
                // passes 0.
                long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                boolean success = false;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist( filename, maxAgeMillis);
                    success = (playlist != null);
                    // Cancellation outranks the result: a load cancelled by ACTION_CANCEL or by
                    // onDestroy reports CANCELLED_LOADING through BROADCAST_ERROR even when a
                    // playlist came back.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null);
                    }
                    else {
                        if (success) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                                // The playlist is published to the static field before the
                                // broadcast, so a receiver calling getPlaylist finds it.
                                Audio111098_PlaylistManager.sharedPlaylist = playlist;
                                broadcastIntent.putExtra( EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast( broadcastIntent);
                            }
                        }
                        else {
                            // The load failed without being cancelled; EXTRA_STATUS tells
                            // receivers why, for example STALE or NOT_FOUND as set in
                            // loadPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra( EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast( broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                }
            }
            else if (ACTION_EXPAND.equals( action)) {
                // expands the shared playlist with the tracks listed in the given string array resources
                boolean success;
                String filename;
                boolean save;
                setStatus( PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from whatever playlist is shared at this moment; if there is
                // none, ERROR_EXPANDING is broadcast with no id.
                Playlist source = sharedPlaylist;
                String playlistId = null;
                if (source != null) {
                    playlistId = source.id;
                    // Each resource id extra defaults to 0 when it is absent.
                    int files_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra( EXTRA_FILENAME);
                    save = false;
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false))
                        save = true;
                    // A cancel that arrived before this point ends the expand at once and leaves
                    // the shared playlist as it was.
                    if (cancelled) {
                        success = false;
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder carries over the source's id, name, description,
                            // category, author and artwork, then adds tracks from the four string
                            // arrays passed side by side to addTracks.
                            builder = new Playlist.PlaylistBuilder( source.id, source.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray( files_id);
                                String[] titles = resources.getStringArray( titles_id);
                                String[] descriptions = resources.getStringArray( descriptions_id);
                                String[] track_types = resources.getStringArray( track_types_id);
                                builder.description = source.description;
                                builder.category = source.category;
                                builder.author = source.author;
                                builder.artwork = source.artwork;
                                playlist = builder.addTracks( files, titles, descriptions, track_types).build();
                                success = (playlist != null);
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                    // A builder cancelled during the build outranks success, as in the load
                    // branch.
                    if (builder != null && builder.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    } else if (success) {
                        setStatus( PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; the expanded playlist
                        // replaces it in sharedPlaylist just after.
                        AudioService.onPlaylistExpanded( source);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                            Audio111098_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast( broadcastIntent);
                        }
                        // The save runs within this same call, after the expanded broadcast, and
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist( playlist, filename);
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            }
            else if (ACTION_SAVE.equals( action)) {
                // Saves whatever sharedPlaylist holds at this moment; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING);
                String filename = intent.getStringExtra( EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals( action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean cancel = ACTION_CANCEL.equals( action);
            if (cancel) {
                // onHandleIntent reads this flag after loading and before expanding; the loader
                // and builder, if any, are marked cancelled as well.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to super here, so it is queued, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand( intent, flags, startId);
    }

    /**
     * Writes the playlist to filename through a new loader that wraps it and replaces the loader
     * field; because the status is SAVING, onDestroy leaves that loader alone. Success broadcasts
     * BROADCAST_PLAYLIST_SAVED, while bad input or an IOException broadcasts BROADCAST_ERROR with
     * ERROR_SAVING.
     */
    private void savePlaylist( Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals( filename)) {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null);
        }
        else {
            setStatus( PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader( playlist);
            if (loader != null) {
                try {
                    loader.save( this, filename);
                    setStatus( PlaylistStatus.SAVED);
                    broadcastSaved( filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING);
                    broadcastError( filename, null);
                }
            }
        }
    }

    /**
     * Receivers tell cancellation from failure by EXTRA_STATUS, which carries the current status;
     * the filename and id are added only when they are known.
     */
    private void broadcastError( String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast( broadcastIntent);
    }

    private void broadcastSaved( String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( broadcastIntent);
    }

}
