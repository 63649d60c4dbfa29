/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist out. CANCEL is caught earlier, in onStartCommand on the main thread, where it
 * sets volatile flags that the worker checks. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. Results go out as local broadcasts. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so a LOAD must succeed first.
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

public class Audio132629_PlaylistManager extends IntentService {
    /**
     * The loader for the current load or save. It is volatile because onStartCommand and onDestroy
     * mark it cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * The builder for the current EXPAND, shared with the main thread for cancellation in the same
     * way as playlistFile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * read it, so each must run after the matching setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance between intents and holds the playlist that
     * EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    public Audio132629_PlaylistManager() {
        super("Audio132629_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The intent carries the file name and a zero
     * max age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio132629_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 skips the freshness check
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio132629.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are local to the app process. The manager is fetched here because every
        // result and error path calls sendBroadcast on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing operations

        // Don't cancel saving the playlist
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            // A loader is cancelled by writing its state directly, while the builder below uses
            // its cancel() method.
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the field, so callers outside the
     * service get the last committed state without needing a service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only on success and sets FRESH. Otherwise it returns null, having set
     * STALE, NOT_FOUND or ERROR_LOADING, or no status at all when the loader reports cancelled or
     * failed without throwing.
     */
    private Playlist loadPlaylist(String xmlAssetName, long minFreshnessMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            long createdTime = 0;
            long now = System.currentTimeMillis();

            // Open the playlist file
            playlistFile.load(this, xmlAssetName);

            // Stop if opening was cancelled or failed
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return null;
            } else {
                createdTime = playlistFile.timestamp;
            }

            // Check the freshness of the playlist file
            long age = now - createdTime;
            // The check applies only for a positive max age. A timestamp in the future (negative
            // age) also counts as stale. Example: with the default of one day (86,400,000 ms), a
            // file written two days ago has an age of 172,800,000, which is greater, so the result
            // is STALE and null.
            if (minFreshnessMillisecs > 0 &&
                    (age < 0 || age > minFreshnessMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Create the playlist object from the file
            playlist = playlistFile.getPlaylist(this);

            // Indicate successful loading and return the playlist object
            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified here, before onHandleIntent checks for cancellation and
            // sets currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String xmlAssetName) {
        // The status recorded by every path that does not return after a successful save.
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;

        // A null playlist, such as SAVE before any successful LOAD, or a null or empty name skips
        // straight to ERROR_SAVING.
        if (playlist != null && xmlAssetName != null && !("".equals(xmlAssetName))) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, xmlAssetName);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast is sent only after the save call returns without an
                // IOException.
                broadcastPlaylistSaved(xmlAssetName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(status);
        broadcastError(xmlAssetName, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws for a string that is not
     * a constant name. saveStatus writes name(), so the values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences("com.obvavik.shelat.Audio132629.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * The field and the preference are updated together, so the broadcast extras and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences("com.obvavik.shelat.Audio132629.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.putString(key, newStatus.name()).commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist = null;
                String filename;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to one day. createLoadIntent
                // always supplies 0, which turns the freshness check off.
                long maxFileAge = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                              DateUtils.DAY_IN_MILLIS);

                // A missing name fails at once with ERROR_LOADING, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from any local file that exists
                playlist = loadPlaylist(filename, maxFileAge);

                // A cancel that arrives during loading overrides even a successful load. The
                // playlist is dropped and is not made current.
                if (cancelled ||
                        ((playlistFile != null && playlistFile.isCancelled()) ||
                         (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Inform listeners that the playlist has been loaded
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }

                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() +
                       "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra carries whatever loadPlaylist left in the status field.
                notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",
                                                            status.name());
                notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the static current playlist, so it depends on an earlier LOAD,
                // or an earlier EXPAND, in this process.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;
                final int files_res_id =
                    intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id =
                    intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id =
                    intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id =
                    intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                    intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                // An empty file name disables saving. A null name does not, so saving is attempted
                // and ends in ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel received before this point stops the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create a new Playlist.PlaylistBuilder object
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {

                            // Read data from resource arrays

                            String files_array[] =
                                resources.getStringArray(files_res_id);

                            String titles_array[] =
                                resources.getStringArray(titles_res_id);

                            String descriptions_array[] =
                                resources.getStringArray(descriptions_res_id);

                            String track_types_array[] =
                                resources.getStringArray(track_types_res_id);

                            // Metadata is copied from the current playlist, and only the tracks
                            // come from the resource arrays.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;

                            // Build the playlist
                            expandedPlaylist = expander.addTracks(files_array,
                                                      titles_array,
                                                      descriptions_array,
                                                      track_types_array)
                                                  .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled build reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    // Inform listeners that the playlist has been expanded
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
                                           expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs on this same worker pass, after the expanded broadcast, and
                    // sets its own SAVED or ERROR_SAVING status.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Sends one error broadcast whose STATUS extra is the current status field. File name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Deal with cancel requests here, because otherwise they would just be queued up

        if (intent != null && (getActionPrefix() + "action.CANCEL")
                                                .equals(intent.getAction())) {
            // This runs on the main thread while the worker may still be inside loadPlaylist or
            // the build, which is why the shared fields are volatile.
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which cancels the loader unless a save is in progress.
            stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
