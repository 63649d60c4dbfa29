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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is
 * intercepted in onStartCommand on the main thread, so it does not wait behind the running job.
 * Status is also kept in SharedPreferences, so other components can read it with readStatus when
 * no instance is running.
 */
public class Audio95155_PlaylistManager extends IntentService
{
    /**
     * List of actions that can be handled by PlaylistManager
     */
    static final String ACTION_CANCEL = "com.obvavik.shelat.Audio95155.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.obvavik.shelat.Audio95155.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.obvavik.shelat.Audio95155.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.obvavik.shelat.Audio95155.PlaylistManager.action.SAVE";

    /**
     * List of actions that can be used in broadcasts from PlaylistManager
     */
    static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Constants used in extras
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

    /**
     * PREFS_NAME is the SharedPreferences file name. PREFS_PREFIX is the same string with a
     * trailing dot, so every action and broadcast name starts with it.
     */
    private static final String PREFS_PREFIX = "com.obvavik.shelat.Audio95155.PlaylistManager.",
                                PREFS_NAME = "com.obvavik.shelat.Audio95155.PlaylistManager",
                                PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, since the service stops itself once
     * its queue is empty. It lives only in memory and is lost with the process.
     */
    private static Playlist currentPlaylist = null;   // Playlist most recently loaded, expanded or set
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio95155_PlaylistManager()
    {
        super("Audio95155_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     * @param context Context that will be used to try to load playlist.
     * @param playlistFileName Name of file to try to load.
     * @return Intent containing necessary extras.
     */
    static Intent createLoadIntent(Context context, final String playlistFileName)
    {
        // An explicit component, so the intent reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio95155_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        // a max age of 0 turns off the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Try to load a playlist from saved file.
     * Will fail if file doesn't exist.
     * @param playlistFileName Name of file to try to load from.
     * @param maxAgeMillis If positive and playlist file is older than this, it is discarded as "stale" and nothing will be loaded.
     * @return Loaded playlist, or null if unable to load it.
     */
    private Playlist loadPlaylist(final String playlistFileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before open(), so a slow open does not make the file look older than it
                // was when loading began.
                long timeBeforeLoading = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                // open() can leave the loader cancelled or failed without throwing. Then null is
                // returned and status is left as the caller set it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // if a max age is given and the playlist is older than that (or dated in the future),
                    // mark it as stale and don't load it
                    long playlistAge = timeBeforeLoading - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller decides whether the load was
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of the wider IOException, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Load playlist status from shared preferences.
     * @param wrapper Context that can access shared preferences.
     * @return Last known PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     *
     * @return prefix shared by the names of this service's actions and broadcasts.
     */
    public static String getPrefsPrefix()
    {
        return PREFS_PREFIX;
    }

    /**
     * Force current playlist to desired playlist, so it can be expanded and/or play things again.
     * @param newPlaylist Playlist to make current.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
        // Replacing the playlist here does not touch the stored status.
        Audio95155_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Write a playlist to text file for later loading.
     * @param playlist Playlist to save.
     * @param filename Where it should be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING.
        // The filename is still passed to the error broadcast, even when it is null.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returns early so a successful save never reaches the error path below. An
                    // IOException falls through to it.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set status and save to SharedPreferences, so that it can be read back later with readStatus.
     * @param newStatus New status to set.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds this instance's broadcasts, and the stored copy feeds readStatus.
        // Callers must set status before broadcasting, because broadcasts read it.
        status = newStatus;
        storeStatus(PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Notify BroadcastReceivers that expanded playlist has been saved.
     * @param filename Path of expanded playlist file saved.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save playlist status to SharedPreferences.
     * @param key Key to save it under.
     * @param status Status to store.
     */
    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously. It is only reached from the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Notify BroadcastReceivers that error has occurred.
     * @param filename Filename of playlist that had error, if applicable.  Otherwise null.
     * @param playlistId Id of playlist that had error, if applicable.  Otherwise null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so setStatus must come before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio95155_PlaylistManager.currentPlaylist;
    }

    /**
     *
     * @param wrapper Context that can access shared preferences.
     * @return true if most recent status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param wrapper Context that can access shared preferences.
     * @return true if most recent status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param wrapper Context that can access shared preferences.
     * @return true if most recent status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay within this app's process. onHandleIntent runs only after this, so
        // broadcastManager is set whenever it is used.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone. Only one that is still reading or parsing is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);  // one day
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMs);
                    // Cancellation is checked after loading finishes. A playlist already read and
                    // passed to AudioService is then not made current, and CANCELLED_LOADING is
                    // broadcast.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a load that succeeded and was not
                            // cancelled.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else
                {
                    // A missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                // A local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
                // expanded partway through.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    playlistId = originalPlaylist.id;
                    // Resource ids default to 0, which is not a valid id. Resources.getStringArray
                    // throws Resources.NotFoundException for it, so all four array ids must be
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set to true. An empty filename turns it off.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelRequested)
                    {
                        if (originalPlaylist != null)
                        {
                            String[] tracks;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                this.playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                                if (this.playlistExpander != null)
                                {
                                    tracks = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypeResId);

                                    // The expanded playlist keeps the original's id, title,
                                    // description, artwork, author and category. Only its tracks
                                    // come from the resource arrays.
                                    this.playlistExpander.description = originalPlaylist.description;
                                    this.playlistExpander.artwork = originalPlaylist.artwork;
                                    this.playlistExpander.author = originalPlaylist.author;
                                    this.playlistExpander.category = originalPlaylist.category;
                                    expandedPlaylist = this.playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylist.id);
                        return;
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                // The expander can be cancelled by CANCEL or onDestroy while build() runs. A
                // playlist it still returns is then discarded.
                if (this.playlistExpander != null
                        && this.playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
                        // and then SAVED or an error.
                        savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, which lets CANCEL reach a job
        // already running on the worker thread.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Never reset on this instance. A later start after stopSelf gets a fresh instance
            // with the flag false.
            cancelRequested = true;
            if (playlistLoader != null)
            {
                // The loader is marked cancelled by setting its state directly, and isCancelled()
                // then reports it.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id asks the service to stop no matter which requests are
            // still queued.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
