/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * shared in-memory playlist with tracks from string-array resources, saving it, or cancelling.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is...ing helpers without binding to the
 * service. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. A loaded or expanded playlist is stored in the static sharedPlaylist, which EXPAND
 * and SAVE read, so a LOAD or a setSharedPlaylist call must come first. CANCEL is caught in
 * onStartCommand on the main thread and sets volatile flags that the worker checks.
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

public class Audio129280_PlaylistManager extends IntentService {

    /**
     * Each action string is built from getActionPrefix, so senders and receivers must use the same
     * prefix for intents to match.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name, and readStatus turns it
     * back with valueOf.
     */
    private static final String PREFS_NAME = "com.obvavik.shelat.Audio129280.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, which is why they are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The field is static, so the playlist outlives any one service instance and stays available
     * as the input to later EXPAND and SAVE requests.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio129280_PlaylistManager() {
        super(Audio129280_PlaylistManager.class.getSimpleName());

    }

    /**
     * The max age is set to 0, which loadPlaylist treats as accepting a file of any age, so the
     * one-day default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio129280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on a stale file or on any failure and leaves the reason in status. Example with
     * maxAge = DAY_IN_MILLIS (86400000): a timestamp two days old gives age 172800000 > maxAge, so
     * STALE. A timestamp later than now gives a negative age, which is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isRunning() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist that was accepted;
                        // stale or failed loads do not reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    /**
     * Reads the persisted value rather than the field, so any Context can check the state without
     * an instance of the service. If the key is absent, UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio129280.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * The do/while(false) lets each failed check break to the shared error tail, while success
     * returns early. A null playlist or a null or empty filename ends as ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        do {
            if(playlist == null || filename == null || "".equals(filename))
                break;
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value.
     * This runs on the worker thread, so the blocking write stays off the main thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus(PREF_STATUS, playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included so receivers can tell which step failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here because every broadcast helper uses it and
        // onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is stopped unless a save is in progress, so a save is not cut off
        // halfway. A running or pending expander is always cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A one-day limit applies only when the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A result is reported only if no cancel arrived, the loader has finished, and the
                // expander was not cancelled. Otherwise the load is reported as CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isRunning()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null, newPlaylist = null;
                playlist = sharedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The labelled block lets any outcome jump to its end with break name, which
                    // skips the ERROR_EXPANDING fallback at the bottom.
                    name:
                    {
                        // A missing resource-id extra defaults to 0.
                        final int defaultResId = 0;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // Saving is requested only when the flag is set and the filename is not
                        // the empty string.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            break name;
                        } else {
                            // If getResources returns null, newPlaylist stays null and the code
                            // below falls through to ERROR_EXPANDING.
                            do {
                                if (playlist == null)
                                    break;
                                Resources resources = getResources();
                                if (resources != null) {
                                    // The new builder keeps the current playlist's id, name,
                                    // author, description, artwork and category, and adds tracks
                                    // from four parallel string arrays.
                                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                    if (expander != null) {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expander.author = playlist.author;
                                        expander.description = playlist.description;
                                        expander.artwork = playlist.artwork;
                                        expander.category = playlist.category;
                                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                        break;
                                    }
                                }

                            } while (false);
                        }
                        // Cancellation is checked again after the build, because a CANCEL can
                        // reach the expander from the main thread while tracks are being added.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            break name;
                        }
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if(newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getSharedPlaylist see the expanded playlist.
                                sharedPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the final status is
                            // SAVED or ERROR_SAVING rather than EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }

                            break name;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once even while the worker is busy. cancelled stays true for the life of this
        // instance, so later LOAD and EXPAND requests it handles report cancellation.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
