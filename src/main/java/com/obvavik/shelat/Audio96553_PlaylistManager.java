/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read, so those requests rely on an earlier
 * successful load. Each step records a PlaylistStatus both in a field and in shared preferences,
 * and the static readStatus helpers read it from there. A CANCEL request is acted on at once on
 * the main thread. It marks the current loader or builder cancelled, so the worker reports
 * cancellation instead of a result.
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

public class Audio96553_PlaylistManager extends IntentService {
    /**
     * Holds the last playlist set by a load or expand broadcast; being static, it outlives this
     * service instance and is what every caller of getSharedPlaylist sees.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so once set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio96553_PlaylistManager() {
        // The name given to the superclass becomes the worker thread's name.
        super("Audio96553_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; only a pending or running load is
        // marked cancelled, whereas the builder below is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent, since the worker thread is busy with the
            // request being cancelled and would only reach this intent after that request ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio96553_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, whereas an intent without
        // this extra gets one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // Status stays LOADING unless loadPlaylist replaces it, which it does not do
                    // when the loader ends cancelled or failed without throwing.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is tested first, so a cancel wins even if a playlist was
                    // produced; the status is set before broadcastError because that method reads
                    // the status field.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // A null result without cancellation carries the status loadPlaylist left,
                        // such as STALE or NOT_FOUND, so receivers can tell why nothing loaded.
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist stored by an earlier load or expand; with none
                // stored it ends in ERROR_EXPANDING below.
                final Playlist playlist = getSharedPlaylist();

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four ids must name a string array resource; a missing extra
                    // reads as 0, which names no resource, so getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel request may have arrived before the expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] artTrackFilenames = resources.getStringArray(filesResId);
                                final String[] artTrackTitles = resources.getStringArray(titlesResId);
                                final String[] artTrackDescriptions = resources.getStringArray(descrResId);
                                final String[] artTrackTypes = resources.getStringArray(typesResId);

                                // These values are copied so the expanded playlist keeps the
                                // source playlist's artwork, author, description and category.
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.addTracks(artTrackFilenames, artTrackTitles, artTrackDescriptions, artTrackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a CANCEL on the main thread can cancel the
                    // builder while tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        // previously cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The expanded playlist becomes the shared one in
                        // broadcastPlaylistExpanded; if it is then saved, the stored status moves
                        // on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is shared now; savePlaylist reports ERROR_SAVING if none
                // is stored or the filename is null or empty.
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // This action is only processed in onStartCommand()
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it; success broadcasts SAVED and
     * returns early, while bad input or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can find it and, with status SAVING, leave it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Loads a playlist from the given file; a positive maximum age rejects older playlists as stale.
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long deltaMillis = currentTimeMillis - loader.timestamp;
                    // Example: now 10000 and timestamp 4000 give delta 6000, which is STALE with
                    // max age 5000 but FRESH with 0; a timestamp later than now gives a negative
                    // delta, also STALE when a limit is set.
                    if (maxAgeMilliseconds > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        final Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Each status change goes to both the field and shared preferences, so readStatus in other
     * components sees it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_NAME_STATUS, newStatus);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent broadcastIntent = new Intent();

        final String action = BROADCAST_PLAYLIST_LOADED;
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast is sent, so receivers reading
        // getSharedPlaylist find the new one.
        Audio96553_PlaylistManager.setSharedPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();

        final String action = BROADCAST_PLAYLIST_SAVED;
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio96553_PlaylistManager.setSharedPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Always carries the current status; filename and playlist id are added only when not
        // null.
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // The current playlist is handed to other components through a static field.
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    private void saveStatusPref(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the calling thread, so the value is stored by the
                // time setStatus returns.
                editor.commit();
            }
        }
    }

    // Reads stored status from preferences
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        final String key = PREF_NAME_STATUS;
        // Returns UNKNOWN when the key was never written; stored values are enum names from
        // setStatus, which valueOf maps back.
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(key)) {
                final String statusName = sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name());
                retValue = PlaylistStatus.valueOf(statusName);
            }
        }

        return retValue;
    }

    // Convenience method to check if playlist is being expanded
    static boolean isExpanding(final ContextWrapper wrapper) {
        // These helpers read the last persisted status, which remains after the service finishes;
        // for example, EXPANDING stays until a later setStatus replaces it.
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Convenience method to check if playlist is being expanded or loaded
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Convenience method to check if playlist is being saved or expanded
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio96553.PlaylistManager.";
    }

    /**
     * Must stay above the constants built from it, since static fields are initialized in textual
     * order and a later position would make them start with "null".
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio96553" part.
    private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One preferences file holds the single STATUS key shared by setStatus and readStatus.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.obvavik.shelat.Audio96553.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
}
