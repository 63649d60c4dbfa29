/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist itself lives in a static field that
 * is shared across service instances, and expanding works on whatever that field holds, so a LOAD
 * (or setCurrentPlaylist) must come before EXPAND or SAVE. Every status change is written both to
 * a volatile field and to SharedPreferences, so other components can query progress through the
 * static helpers even when the service is not running. CANCEL is handled on the main thread in
 * onStartCommand, where it flags the loader or builder in use by the running request.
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

public class Audio98718_PlaylistManager extends IntentService {

    /**
     * Preferences file where setStatus persists the latest status under STATUS_KEY, so readStatus
     * can answer from any context.
     */
    private static final String PREFS_NAME = "com.obvavik.shelat.Audio98718.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio98718.PlaylistManager.";
    /**
     * LOAD, EXPAND and SAVE are queued for onHandleIntent; CANCEL is acted on in onStartCommand as
     * soon as it arrives.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static so that it outlives a single service instance; the EXPAND branch reads it as its
     * source, and LOAD and EXPAND both replace it before broadcasting.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are written by the worker thread in onHandleIntent and read or changed on the
     * main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader reader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status, which is put into the status extra of the error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio98718_PlaylistManager() {
        super("Audio98718_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise it turns the stored
     * enum name back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as busy in isBusy, so callers see both flags
        // set during an expansion.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted;
     * without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                Audio98718_PlaylistManager.ACTION_LOAD, null, context, Audio98718_PlaylistManager.class);
        result.putExtra(Audio98718_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio98718_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper in this class goes through this instance, so it must exist before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in use during SAVING is performing a save, so it is left alone; any
        // pending or running builder is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (reader != null)) {
            if (reader.isPending() || reader.isRunning()) {
                reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // LOAD checks this flag after loading, and EXPAND checks it before building.
                cancelled = true;
                if (reader != null) {
                    reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so observers see the
                // attempt even if it is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours default
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH, and it returns a
                // non-null playlist only on the FRESH path.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a playlist read just before a cancel is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled || ((reader != null) && reader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left behind, which lets receivers tell
                    // STALE from NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever a previous LOAD or setCurrentPlaylist stored; if none
                // exists, the expansion fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = sourcePlaylist.id;
                // Each missing resource-id extra becomes 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before building starts, so CANCEL or
                        // onDestroy can cancel it mid-build.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's id, name, author,
                            // description, category and artwork, and takes its tracks from the
                            // four parallel string arrays.
                            Playlist.PlaylistBuilder builder = expander;
                            builder.author = sourcePlaylist.author;
                            builder.description = sourcePlaylist.description;
                            builder.category = sourcePlaylist.category;
                            builder.artwork = sourcePlaylist.artwork;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build takes priority over any playlist the build returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, notified before currentPlaylist
                    // is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the expanded broadcast, so the status goes from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * The new loader goes into the shared field first so a cancel can reach it. Age is the time
     * taken before the load minus the loader's timestamp. For example, with maxAge at one day
     * (86,400,000 ms), a file timestamped two days earlier gives an age of 172,800,000 ms, which
     * means STALE and a null result. A future timestamp gives a negative age and is also STALE,
     * and a maxAge of 0 turns the check off.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        reader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (reader != null) {
            try {

                long timestamp = System.currentTimeMillis();
                reader.load(this, filename);
                if (!reader.hasFailed() && !reader.isCancelled()) {
                    long age = timestamp - reader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = reader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reuses the reader field with a loader that wraps the playlist, which is why onDestroy skips
     * the reader while SAVING. Success returns early; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            reader = new Playlist.PlaylistLoader(playlist);
            if (reader != null) {
                try {
                    reader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * The field and the preference are updated together so that broadcasts and readStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus newValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so the new status is stored by the time the next
                // step or broadcast happens.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status from the field, so each caller sets the status first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
