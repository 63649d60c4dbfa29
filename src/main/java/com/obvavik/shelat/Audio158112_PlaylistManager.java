/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from
 * string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current playlist to
 * a file. Each step records its PlaylistStatus in a volatile field and also in private
 * SharedPreferences, so the static isExpanding-style queries can read progress from any
 * ContextWrapper without a reference to the service. Results go out as local broadcasts through
 * the LocalBroadcastManager that onCreate sets up. The loaded or expanded playlist is kept in a
 * static field that getCurrentPlaylist exposes, and a CANCEL intent is acted on in onStartCommand
 * on the main thread, so it does not wait behind the job already running.
 */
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

public class Audio158112_PlaylistManager
        extends IntentService {
    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audio158112_PlaylistManager() {
        super(Audio158112_PlaylistManager.class.getSimpleName());
    }

    /*package*/ static Intent newLoadIntent(Context context, String fileName) {
        // A LOAD intent built here always carries a maximum age of 0, so loadPlaylist accepts the
        // file whatever its timestamp; an intent without that extra falls back to one day in
        // onHandleIntent.
        Intent intent = new Intent("com.obvavik.shelat.Audio158112.PlaylistManager.action.LOAD", null, context, Audio158112_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set it affects every later LOAD and EXPAND handled by this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The builder of the latest EXPAND, kept so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The loader of the latest LOAD or save, replaced on each one and kept so it can be marked
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * setStatus copies every change of this field into preferences under STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances: LOAD and EXPAND replace it, while SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * recent enough; otherwise it returns null and the reason is in status, except that a failed
     * or cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        long now;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // call.
                now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                    return playlist;
                // A non-positive maximum age accepts a playlist of any age
                if ((maxAgeMillis <= 0L) || ((now - this.loader.timestamp >= 0L) && (now - this.loader.timestamp <= maxAgeMillis))) {
                    // Reached when, for example, maxAgeMillis is 86,400,000 and the file is
                    // 3,600,000 ms old; an age of 90,000,000 ms, or a timestamp after now, which
                    // gives a negative age, goes to STALE instead.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty file name, ends at ERROR_SAVING with an error broadcast;
     * a successful save ends at SAVED with a PLAYLIST_SAVED broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the new loader in the field lets a CANCEL during the save mark it CANCELLED,
        // although onDestroy leaves it alone while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so by the time this returns readStatus elsewhere sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.obvavik.shelat.Audio158112.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored so readStatus can turn it back into a constant with
                // valueOf.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Each error broadcast carries the current status name, which tells receivers which step
        // failed or was cancelled; file name and playlist id are added only when non-null.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // Reads the persisted status rather than the instance field, so it reflects whatever the
        // service last wrote.
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path in onHandleIntent sends through this manager, so it must be set before
        // any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled; otherwise a pending or
        // running loader is, and an active expander is cancelled, before the service goes away.
        if (this.status != PlaylistStatus.SAVING)
            if ((this.loader != null) && ((this.loader.isPending() || (this.loader.isRunning()))))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending() || this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * Gives UNKNOWN when no status has been written yet; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.obvavik.shelat.Audio158112.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPackagePrefix() {
        // Action and broadcast names start with this prefix, but the extra keys start with
        // "com.obvavik.shelat.PlaylistManager." instead.
        return "com.obvavik.shelat.Audio158112.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; an action other than LOAD, EXPAND, SAVE or CANCEL does
        // nothing.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.obvavik.shelat.Audio158112.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the intent has no age extra.
            long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((fileName != null) && (!"".equals(fileName))) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, because CANCEL is handled on
                // the main thread while the load runs; the expander checked here may be the one
                // left over from an earlier EXPAND in this instance.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null) {
                    // status tells receivers why nothing came back, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is updated before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // Reached for a null or empty file name.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            return;
        }
        if ("com.obvavik.shelat.Audio158112.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever playlist LOAD or a previous EXPAND left in currentPlaylist;
            // without one it ends at ERROR_EXPANDING.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // A missing resource id extra defaults to 0, which is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
            // Saving afterwards needs both the flag and a non-empty name; a null file name passes
            // this test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(fileName))
                    && (intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expanded = null;
            // True only after a CANCEL reached onStartCommand earlier in this instance's life.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the properties of the original one
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.author = source.author;
                        builder.category = source.category;
                        builder.description = source.description;
                        builder.artwork = source.artwork;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL that arrives while the builder runs marks it cancelled, and the result is
            // then dropped even if build returned a playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the source playlist, not the expanded one, before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(source);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.obvavik.shelat.Audio158112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the PLAYLIST_EXPANDED broadcast, so status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expanded, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.obvavik.shelat.Audio158112.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing file name makes savePlaylist end at
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
        if ("com.obvavik.shelat.Audio158112.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each intent before it is queued, so a CANCEL reaches the
        // loader and builder of the job now running instead of waiting behind it.
        if ((intent != null)
                && ("com.obvavik.shelat.Audio158112.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
