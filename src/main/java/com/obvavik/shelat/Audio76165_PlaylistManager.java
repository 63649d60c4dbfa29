/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the Intent action. Each job records its progress through setStatus. setStatus keeps
 * the status in a field and in a private shared-preferences file, so the static readStatus helpers
 * can query it from other components. Each outcome goes out as a local broadcast carrying the
 * status, the file name or the playlist id. A loaded or expanded playlist is published in the
 * static currentPlaylist before its broadcast, and EXPAND and SAVE work on whatever is held there.
 * CANCEL is handled in onStartCommand on the main thread, which flags and stops the loader or
 * builder that the worker thread checks afterwards.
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

/**
 * An IntentService subclass for loading, expanding or saving a playlist.
 *
 * Call the static <code>Audio76165_PlaylistManager.createLoadIntent()</code> method to create the
 * Intent that launches the task to load a playlist.
 * 
 * The status of the tasks is kept in shared preferences and reported through local broadcasts.
 */
public class Audio76165_PlaylistManager extends IntentService {
    /**
     * Latest status of this instance; volatile because onDestroy on the main thread reads what the
     * worker thread writes, and it also feeds the status extra of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; savePlaylist replaces it, and onStartCommand and
     * onDestroy read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder of the current expansion, kept so a CANCEL or onDestroy can cancel it while it
     * builds.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Shared by every instance and read by receivers through getCurrentPlaylist; assigned only
     * after a successful load or expansion or by setCurrentPlaylist, and used as the input of
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL intent; once true it stays true for the life of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Created in onCreate, and every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Custom Intent actions
    private static final String ACTION_PROTOTYPE = "com.obvavik.shelat.Audio76165.PlaylistManager.action.";
    /**
     * Each action is the prototype plus a suffix, so all of them start with the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = ACTION_PROTOTYPE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PROTOTYPE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PROTOTYPE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PROTOTYPE + "CANCEL";
    private static final String BROADCAST_PROTOTYPE = "com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.";
    /**
     * Success broadcasts; every failure goes out as BROADCAST_ERROR, declared at the end of the
     * class, and a load that ends without a playlist sends PLAYLIST_NOT_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PROTOTYPE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PROTOTYPE + "PLAYLIST_NOT_LOADED";    
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PROTOTYPE + "PLAYLIST_EXPANDED";
    // Custom Intent Extras
    private static final String EXTRA_PROTOTYPE = "com.obvavik.shelat.PlaylistManager.extra.";
    /**
     * Keys used both on incoming intents and on outgoing broadcasts; their prefix differs from the
     * action prefix and is not matched by getActionPrefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PROTOTYPE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PROTOTYPE + "MAX_AGE_MILLISECS";
    /**
     * Array resource ids read by EXPAND; the four arrays go to PlaylistBuilder.addTracks together.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PROTOTYPE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PROTOTYPE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PROTOTYPE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PROTOTYPE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PROTOTYPE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PROTOTYPE + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PROTOTYPE + "STATUS";
    // Shared Preferences
    private static final String SHARED_PREFS_NAME = "com.obvavik.shelat.Audio76165.PlaylistManager";
    /**
     * Key under which readStatus looks up the stored status name.
     */
    private static final String STATUS_KEY = "STATUS";
    // Misc
    private static final String CATEGORY = "android.intent.category.DEFAULT";

    /**
     * IntentService needs a no-argument constructor here; the name given to super names its worker
     * thread.
     */
    public Audio76165_PlaylistManager() {
        super("Audio76165_PlaylistManager");
    }

    /**
     * Returns a LOAD Intent for use with this IntentService.
     *
     * @param context
     * @return an Intent that can be passed in a call to <code>startService()</code>
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio76165_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted; without this extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads the preferences file, not the field, so it works from any component and reports the
     * last status written even after the service has stopped; UNKNOWN when none was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPrefs = null;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (  sharedPrefs != null && sharedPrefs.contains(STATUS_KEY) )
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would see it only after the
            // running job ended; the worker thread checks the flag and the cancelled loader or
            // builder once load or build returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) 
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt the loader while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Signal loader to stop if it is still working
            if (playlistFile != null) {
                // Only a pending or running loader is marked; a finished one keeps its state.
                if (playlistFile.isPending() || playlistFile.isRunning())
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Signal expander to stop if it is still working
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) )
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Load, expand or save the playlist.
     * 
     * @param intent the Intent supplied to <code>onStartCommand()</code>
     * Contents of the Intent contain input data for the task.  
     */
    @Override
    protected void onHandleIntent(Intent intent) {       
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);               
                // The default of 86,400,000 ms, one day, applies only when the intent has no
                // max-age extra; createLoadIntent always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) { // File name is missing!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError leaves out the filename extra when it is null.
                    broadcastError(filename, null);
                } else { // Try to load playlist
                    // Returns null unless a fresh playlist was read; on the way loadPlaylist sets
                    // FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Bail out if canceled
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
                                     || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancelled expander left from an earlier EXPAND on this instance also
                        // ends the load here, and nothing is published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY);

                        // Publish playlist for the receivers
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Receivers get only the file name and id and fetch the playlist itself
                        // through getCurrentPlaylist, which is why it was set first.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The status extra tells receivers why nothing was loaded, e.g. STALE when
                        // the max age is 1000 ms and the file was written 5000 ms before loading.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(CATEGORY);
                        // Send playlist status
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion needs a playlist already published by a load, an earlier expansion or
                // setCurrentPlaylist.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) { // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String sourcePlaylistId = sourcePlaylist.id;
                // A missing extra defaults to 0; callers must supply all four ids, since
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);               
                // With filename "" the flag is false whatever the extra says; a null filename
                // passes this test, and savePlaylist then rejects it as ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Don't expand if canceled
                if (cancelled) {
                    // Catches a CANCEL raised before any resources are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                    
                        // Starts from the source's id and name and is kept in the field so a
                        // CANCEL can stop it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        
                        if (playlistExpander != null) {
                            String[] filesArray  = res.getStringArray(filesResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);
                            // The metadata is copied from the source, while the tracks come from
                            // the four resource arrays.
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlist = playlistExpander
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }

                // Bail out if canceled
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    // Checked before publishing, so a cancelled expansion never replaces
                    // currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the expanded one, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(CATEGORY);
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveExpandedPlaylist) {      // Save expanded playlist if requested
                        // Status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    // Reached when resources were unavailable or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the playlist from the file unless it is older than the given age.
     *
     * @param filename
     * @param maxAgeMilliSecs maximum age of the file, no limit if not positive
     * @return the playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null)
            return null;
       
        long nowMilliSecs;
        long ageMilliSecs;
        try {
            // Taken before loading, so the age is measured from the start of the load.
            nowMilliSecs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled or failed load leaves playlist null and the status as it was.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) { 
                ageMilliSecs = nowMilliSecs - playlistFile.timestamp;
                // A non-positive max age accepts any file; otherwise the age must lie between 0
                // and maxAge, e.g. now 100000, timestamp 40000 and max 60000 give age 60000,
                // accepted, while timestamp 39999 gives 60001, STALE.
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                    // Read playlist
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file becomes NOT_FOUND, not ERROR_LOADING; this catch must stay before
            // IOException, its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
	 * @param playlist
	 */
    static void setCurrentPlaylist(Playlist playlist) {
		// Lets other components publish the playlist that later EXPAND or SAVE intents use.
		currentPlaylist = playlist;
	}

    /**
     * Sets SAVING, writes through a loader wrapping the playlist, then reports SAVED with a
     * PLAYLIST_SAVED broadcast; a null playlist, a null or empty file name or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // From here on, CANCEL and onDestroy see this saving loader in the field.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
     * @param playlistStatus
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // The field serves this instance's broadcasts and onDestroy, the preferences copy serves
        // the static readers; the literal key equals STATUS_KEY.
        writeStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
	 * @param filename
     * @param playlistId 
	 */
    private void broadcastError(String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        // Every failure shares this action; the status extra, such as NOT_FOUND or
        // CANCELLED_EXPANDING, tells receivers which one it was.
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Copy playlist status to shared preferences file
    private void writeStatus(String key,
            PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = null;
        sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                    editor.putString(key, playlistStatus.name());
                    // commit writes synchronously, so the status is stored before the broadcast
                    // that follows setStatus is sent.
                    editor.commit();
                }
            }
    }    

	/**
     * @return
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * @param context
     * @return 
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Like isExpanding, this reads the persisted status, not a live check of the worker
        // thread.
        PlaylistStatus playlistStatus = readStatus(context);
        return  playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

	/**
	 * @param context
	 * @return
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return  playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the prefix shared by the names of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        // The class prefix plus a dot, which both ACTION_PROTOTYPE and BROADCAST_PROTOTYPE start
        // with.
        return SHARED_PREFS_NAME + ".";
    }

    // Broadcasts for external consumption
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PROTOTYPE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PROTOTYPE + "ERROR";

}
