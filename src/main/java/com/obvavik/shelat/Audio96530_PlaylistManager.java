/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. The current playlist lives in a static
 * field that callers share through getCurrentPlaylist and setCurrentPlaylist. Load and expand
 * replace it, and save writes whatever it holds. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and the isXxx helpers without a service instance. A cancel intent is caught in
 * onStartCommand before it is queued: it flags the loader and builder and stops the service, and
 * the worker thread checks those flags after loading and around expanding.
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

public class Audio96530_PlaylistManager extends IntentService {

    /**
     * Loader from the most recent load or save. onStartCommand and onDestroy may cancel it from
     * the main thread while the worker thread is using it, which is why the field is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Replaced on each expand. Its cancelled flag is checked after build to choose between
     * EXPANDED and CANCELLED_EXPANDING.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand and never reset to false in this class.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus. Broadcasts copy its name into EXTRA_STATUS, and onDestroy
     * reads it to leave a saving loader alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    // constants
    private static final String SERVICE_NAME = "Audio96530_PlaylistManager";
    /**
     * Commands are ACTION_PREFIX + "action." + name and broadcasts are ACTION_PREFIX +
     * "broadcast." + name. For example, the load command ends in action.LOAD and its reply ends in
     * broadcast.PLAYLIST_LOADED.
     */
    private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio96530.PlaylistManager.";
    private static final String ACTION = ACTION_PREFIX + "action.";
    private static final String BROADCAST_ACTION = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";
    public static String getActionPrefix() { return ACTION_PREFIX; }
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_ACTION + "ERROR";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA = "com.obvavik.shelat.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA + "STATUS";
    /**
     * Status is kept in this private preferences file under PREF_STATUS so the static helpers can
     * read it from any context.
     */
    private static final String PREFS_NAME = "com.obvavik.shelat.Audio96530.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance and is shared with every caller of
     * getCurrentPlaylist. Here it is written by successful loads and expands and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audio96530_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(SERVICE_NAME);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp. An
     * intent without this extra would fall back to one day instead.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio96530_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * These checks read the persisted preference rather than the instance field, so they work from
     * any component with a context. A status that was never saved reads as UNKNOWN.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate (){

        super.onCreate();

        Context context = this;
        // Every outcome path in onHandleIntent sends through this manager, so it must be set
        // before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }


    @Override
    public void onDestroy() {

        // On teardown, the loader is marked cancelled unless status is SAVING, so a save in
        // progress is not flagged. A pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null
            && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread and dispatches on the action. LOAD, EXPAND and SAVE each set a
     * starting status before doing any work, so pollers can see that work is in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // load playlist
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the limit defaults to one day. buildLoadIntent always
                // sets 0, which means no age limit.
                long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (playlistFilename != null && !"".equals(playlistFilename)) {

                    // load the playlist
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);

                    // if not cancelled...
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        // A null result that was not cancelled carries the status loadPlaylist
                        // left behind. That is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader reported failure without throwing.
                        if (playlist != null) {

                            if (playlist != null) {

                                // broadcast playlist loaded intent
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current one before
                                // receivers are notified, so they can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {

                            // broadcast playlist not loaded intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers can tell a stale, missing or failed load apart by this
                            // status name.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation goes out as the generic error broadcast, with
                        // CANCELLED_LOADING as its status.
                        broadcastError(playlistFilename, null);
                    }
                } else {

                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a load or setCurrentPlaylist
                // must come first. Without a playlist the intent ends in ERROR_EXPANDING.
                Playlist playlist = Audio96530_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent, and all four arrays
                    // are read from Resources below.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is read whenever the filename is anything other than the empty
                    // string, including null. A null filename then reaches savePlaylist, which
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                    // expand the playlist
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point reports CANCELLED_EXPANDING and
                    // returns without building anything.
                    if (!cancelled) {

                        // if expanding...
                        if (playlist != null) {

                            // check resources
                            Resources resources = getResources();
                            if (resources != null) {

                                // build the playlist
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                        playlist.name);
                                if (playlistExpander != null) {

                                    // get track info
                                    String[] mediaFiles = resources.getStringArray(filesResourceId);
                                    String[] mediaTitles = resources.getStringArray(titlesResourceId);
                                    String[] mediaDescriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] mediaTrackTypes = resources.getStringArray(trackTypesResourceId);

                                    // previous media info
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.category = playlist.category;

                                    // expand the playlist
                                    expandedPlaylist = playlistExpander.addTracks(mediaFiles, mediaTitles,
                                            mediaDescriptions, mediaTrackTypes).build();
                                }
                            }
                        }
                    } else {

                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }

                    // expansion cancelled?
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {

                        // if expanded...
                        if (expandedPlaylist != null) {

                            // update status
                            setStatus(PlaylistStatus.EXPANDED);

                            // broadcast playlist expanded intent
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared current one before the
                                // broadcast goes out.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // save playlist
                            if (saveAfterExpanding) {
                                // Saving runs on this same worker thread, so status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the
                                // next queued intent starts.
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {

                            // error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {

                        // expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // save current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If there is none, or no filename,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio96530_PlaylistManager.currentPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is handled here on the main thread, before the intent is queued, because the
        // worker thread only reaches queued intents after the current one finishes. The intent is
        // still passed to super and queued, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                // The loader is cancelled by writing its state directly, while the builder is
                // cancelled through its own method.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMillis) {

        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        // if store...
        if (playlistStore != null) {

            try {
                // attempt to load
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, playlistFilename);

                // if loaded and not cancelled...
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age is measured against the timestamp the loader read. For example, now
                    // 100000 and timestamp 40000 gives 60000 ms. A limit of 0 or less accepts any
                    // age. Otherwise a negative age (a future timestamp) or an age above the limit
                    // counts as stale, e.g. 90000000 ms against one day's 86400000.
                    long ageMillis = nowMillis - playlistStore.timestamp;

                    // if not stale...
                    if (playlistMaxAgeMillis <= 0L
                        || (ageMillis >= 0L && ageMillis <= playlistMaxAgeMillis)) {

                        // Only a fresh playlist is built and passed to AudioService. A stale one
                        // leaves the result null with status STALE.
                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException must be caught before its superclass IOException. Keeping
                // it separate lets the not-loaded broadcast say NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Writes the playlist through a loader wrapped around it, then reports SAVED with a saved
     * broadcast. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // if playlist...
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets a cancel intent reach this save, while
            // onDestroy skips it because status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            // if no store...
            if (playlistStore == null) {
                return;
            }

            try {

                // attempt to save
                playlistStore.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        // error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }


    private void setStatus(PlaylistStatus status) {

        // Keeps the in-memory and persisted status in step. commit writes synchronously, so
        // pollers see the new value once this returns.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }


    private void broadcastPlaylistSaved(String playlistFilename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it returns the enum constant
     * whose name was saved by saveStatusPref.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Shared error broadcast. The status name tells receivers which step failed or was cancelled,
     * and the filename and id are added only when they are known.
     */
    private void broadcastError(String playlistFilename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sets the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Audio96530_PlaylistManager.currentPlaylist = playlist;
    }


}
