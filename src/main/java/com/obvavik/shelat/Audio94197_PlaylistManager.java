/*
 * Runs playlist work on the single worker thread of an IntentService, one queued intent at a time:
 * LOAD reads a playlist file, EXPAND rebuilds the current playlist with tracks from string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can poll it through the static getters, even after the service has stopped. Results go out as
 * local broadcasts. The static currentPlaylist is the playlist that EXPAND and SAVE work on, and
 * successful loads and expansions replace it. CANCEL is handled early in onStartCommand, where it
 * flags the running loader or expander.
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

public class Audio94197_PlaylistManager extends IntentService {
    /**
     * Last status set on this instance; it is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader for the load or save in progress, kept in a field so that a CANCEL arriving on the
     * main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared afterwards, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all service instances and callers and outlives the service; it
     * stays null until a load, expansion or setCurrentPlaylist stores one.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the loaded playlist, or null with the reason in status. With the 24-hour default of
     * 86,400,000 ms, a playlist stamped 25 hours ago gives an age of 90,000,000 ms, which exceeds
     * the timeout and yields STALE. A timeout of 0 skips the age check.
     */
    private Playlist loadPlaylist(String filename, long cacheTimeout) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (this.loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured from the start of
                // the load.
                long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader that throws nothing leaves the caller's LOADING
                // status and returns null.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillis = nowMillis - this.loader.timestamp;
                    // A positive timeout rejects playlists that are too old or dated in the future.
                    if (cacheTimeout > 0L && (ageMillis < 0L || ageMillis > cacheTimeout)) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    // AudioService is told only about playlists that pass the age check.
                    loadedPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status moves from SAVING to SAVED, and the receivers are told of the outcome
     * in either case.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the save loader in the field lets CANCEL mark it, while onDestroy leaves it
        // alone as long as status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this to
     * report the right failure. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status both to the field and to shared preferences, so getStatus can report it
     * from any context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously on the calling worker thread, so the stored value is in place
     * before any broadcast that follows.
     */
    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences("com.obvavik.shelat.Audio94197.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, s.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.obvavik.shelat.Audio94197.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist without changing the status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Putting 0 in MAX_AGE_MILLISECS turns off the age check in loadPlaylist. An intent without
     * that extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.obvavik.shelat.Audio94197.PlaylistManager.action.LOAD", null, context, Audio94197_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Actions and broadcasts use this prefix. Extra keys start with
     * "com.obvavik.shelat.PlaylistManager.extra." and do not.
     */
    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio94197.PlaylistManager.";
    }

    public Audio94197_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio94197_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelled = false;
        this.loader = null;
        this.expander = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
        // manager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obvavik.shelat.Audio94197.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancellation found after loading wins over the result: even a playlist
                    // that loaded is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent reportIntent = new Intent();
                            reportIntent.setAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio94197_PlaylistManager.currentPlaylist = loadedPlaylist;
                            reportIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                            reportIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(reportIntent);
                        }
                    } else {
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if the loader failed without throwing.
                        Intent reportIntent = new Intent();
                        reportIntent.setAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        reportIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
                        reportIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(reportIntent);
                    }
                }
            } else if ("com.obvavik.shelat.Audio94197.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an existing current playlist; without one it ends with
                // ERROR_EXPANDING and a null playlist id.
                Playlist currentPlaylist = Audio94197_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // Each id must name a string-array resource; 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameForSaving = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                    // A missing filename (null) passes this check when SAVE_AFTER_EXPANDING is
                    // true, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filenameForSaving) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If CANCEL has already arrived, the method returns before any resources are
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and name, and the lines below
                            // copy the remaining metadata, so the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.artwork = currentPlaylist.artwork;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over any playlist that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent reportIntent = new Intent();
                            reportIntent.setAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // goes out.
                            Audio94197_PlaylistManager.currentPlaylist = expandedPlaylist;
                            reportIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(reportIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filenameForSaving);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.obvavik.shelat.Audio94197.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the static holds; if nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio94197_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
            } else if ("com.obvavik.shelat.Audio94197.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled by onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.obvavik.shelat.Audio94197.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader or expander that might still be in progress, unless a save is running.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null && (this.loader.isPending() || this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * Null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here. The values come from the stored preference, so a
     * status left by a run that was interrupted stays in place until the next setStatus.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
