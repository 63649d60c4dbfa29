/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status in a volatile field and in
 * private shared preferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. LOAD reads a file through a PlaylistLoader, rejects
 * it if it is older than a maximum age, and stores the result in the static loadedPlaylist. EXPAND
 * builds a new playlist from string-array resources plus the loaded playlist's metadata, replaces
 * loadedPlaylist with it and can then save it; SAVE writes loadedPlaylist to a file, so both rely
 * on an earlier LOAD or setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * where it sets a flag, cancels the current loader and builder and stops the service.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 */
public class Audio129264_PlaylistManager extends IntentService {


    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra, so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request in onStartCommand and never cleared here; it is checked after a
     * load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Every action and broadcast action string is this prefix plus a suffix, and getPrefix exposes
     * it so receivers can build matching filters.
     */
    private static final String PACKAGE_NAME = 	"com.obvavik.shelat.Audio129264.PlaylistManager.";

    private static final String PREFS_NAME = "com.obvavik.shelat.Audio129264.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String LOAD = PACKAGE_NAME + "action.LOAD";
    private static final String EXPAND = PACKAGE_NAME + "action.EXPAND";
    private static final String SAVE = PACKAGE_NAME + "action.SAVE";
    private static final String CANCEL = PACKAGE_NAME + "action.CANCEL";

    /**
     * Extra keys use their own prefix, which differs from the action prefix above.
     */
    private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String RESOURCE_FILE_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_ARRAY_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_ARRAY_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TYPES_ARRAY_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate, and every broadcast method uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;


    // Playlist currently loaded into this Service.
    private static Playlist loadedPlaylist;


    public Audio129264_PlaylistManager() {
        super("Audio129264_PlaylistManager");
    }


    /**
     * The caller passes the returned intent to startService. The age limit is set to 0, so loads
     * built here skip the age check.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        // Supply intent with additional info required to process the request.
        Intent intent = new Intent(LOAD, null, ctx, Audio129264_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);  // default 0 == no limit
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancellation, loader failure, staleness, a missing
     * file or an I/O error. Staleness, a missing file and an I/O error each set their own status,
     * while cancellation and loader failure return without changing it, which leaves LOADING in
     * place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is read before the load, so the time the load takes is not counted toward
            // the file's age.
            long timeNow = System.currentTimeMillis();

            playlistLoader.load(this, fileName);

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // Example: with a one-day limit of 86400000 and a timestamp 90000000 ms before
            // timeNow, fileAge is 90000000, which is over the limit, so the playlist is STALE. A
            // negative age from a timestamp after timeNow is also treated as stale.
            long fileAge = timeNow - playlistLoader.timestamp;
            if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            newPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(newPlaylist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }


    /**
     * Reads the shared preferences rather than the field, so it works from any context and
     * reflects the last status committed by any instance. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the last status written to shared preferences.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            playlistStatus =  PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getPrefix() {
        return PACKAGE_NAME;
    }


    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }



    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
     * writing anything. Otherwise the playlist is wrapped in a new loader and saved, and the
     * result is reported as SAVED or ERROR_SAVING with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy sees it while the status is SAVING and leaves
            // it to finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated before the preference write, so a broadcast built right after this call
     * carries the new status.
     */
    private void setStatus(PlaylistStatus mode) {
        status = mode;
        writeStatus(PREF_STATUS, mode);
    }

    private void broadcastPlaylistSaved(String strFilename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(FILENAME, strFilename);
        broadcastManager.sendBroadcast(messageIntent);
    }


    private void writeStatus(String key, PlaylistStatus value) {

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {

            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {

                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees
                // this value.
                editor.commit();
            }
        }
    }


    /**
     * Either identifier may be null, and it is then left out of the intent; the STATUS extra
     * always carries the current status.
     */
    private void broadcastError(String strFilename, String playlistID) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(PACKAGE_NAME + "broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(STATUS, status.name());
        if (strFilename != null) {
            messageIntent.putExtra(FILENAME, strFilename);
        }
        if (playlistID != null) {
            messageIntent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion in progress also counts as loading here, and it also counts as saving in
     * isSaving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return (ps == PlaylistStatus.LOADING
                || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return (ps == PlaylistStatus.SAVING
                || ps == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers registered inside this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is left to finish while saving.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The builder is cancelled whatever the status is, unlike the loader above.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles intents from startService requests.
     */
    @Override
    protected void onHandleIntent(Intent incomingIntent) {
        if (incomingIntent == null) {
            return;
        }

        String action = incomingIntent.getAction();

        if (LOAD.equals(action)) {

            // LOADING is written before the file name is checked, so pollers see activity as soon
            // as the request is picked up.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = incomingIntent.getStringExtra(FILENAME);
            // The one-day default applies only when the extra is absent; intents from
            // createLoadIntent carry 0, which means no limit.
            final long maxAgeMilliSecs = incomingIntent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

            // Cancellation is checked before the result, so a playlist that finished loading just
            // before a CANCEL is reported as cancelled and is not stored.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            } else if (newPlaylist != null) {

                if (newPlaylist != null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_LOADED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is replaced before the broadcast goes out, so a receiver that
                    // calls getLoadedPlaylist gets the new playlist.
                    loadedPlaylist = newPlaylist;
                    messageIntent.putExtra(FILENAME, fileName);
                    messageIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                }

            } else {
                // The STATUS extra tells receivers why the load did not succeed, for example
                // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
                // exception.
                Intent messageIntent = new Intent();
                messageIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(STATUS, status.name());
                messageIntent.putExtra(FILENAME, fileName);
                broadcastManager.sendBroadcast(messageIntent);
            }

        } else if (EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            String id = null;
            Playlist newPlaylist = null;
            // Takes a local copy of the static field, so a setLoadedPlaylist call during the
            // expansion does not change the playlist being used.
            Playlist playlist = loadedPlaylist;

            if (playlist != null) {
                id = playlist.id;

                // returns zero if not passed in...
                int resourceFileID = incomingIntent.getIntExtra(RESOURCE_FILE_ID, 0);
                // A missing extra gives 0, which is not a valid resource id, so an optional array
                // with id 0 is passed on as null instead of being looked up.
                int optTitleArrayID = incomingIntent.getIntExtra(TITLES_ARRAY_ID, 0);
                int optDescArrayID = incomingIntent.getIntExtra(DESCRIPTIONS_ARRAY_ID, 0);
                int optTypesArrayID = incomingIntent.getIntExtra(TYPES_ARRAY_ID, 0);
                // For EXPAND this extra names the file to save the expanded playlist to.
                String resourceFileName = incomingIntent.getStringExtra(FILENAME);
                boolean doSave = false;
                // Only a non-empty name enables saving; a null name passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(resourceFileName)) {
                    doSave = incomingIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {


                    // Expand playlist into new Playlist using array(s) in current source file resources:
                    Resources res = getResources();
                    if (res != null) {

                        // Stored in the field so that a CANCEL or onDestroy can reach the builder
                        // while it works.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (playlistBuilder != null) {

                            // The item array is always looked up, even when its id is 0, unlike
                            // the optional arrays below.
                            String[] items = res.getStringArray(resourceFileID);
                            String[] titles = optTitleArrayID != 0 ? res.getStringArray(optTitleArrayID) : null;
                            String[] descriptions = optDescArrayID != 0 ? res.getStringArray(optDescArrayID) : null;
                            String[] types = optTypesArrayID != 0 ? res.getStringArray(optTypesArrayID) : null;

                            // Copy settings across from the loaded playlist:
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.artwork = playlist.artwork;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.author = playlist.author;

                            newPlaylist = playlistBuilder.addTracks(items, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation is checked before success, so a builder cancelled partway reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);

                } else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, because
                    // loadedPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        messageIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(newPlaylist, resourceFileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else {
                // No playlist was loaded, so the error broadcast carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }

        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no loaded playlist or no file name, savePlaylist reports ERROR_SAVING instead
            // of writing.
            savePlaylist(loadedPlaylist, incomingIntent.getStringExtra(FILENAME));

        } else if (CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    // A cancel request stops any loading or expansion in progress:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the request now running. The CANCEL intent is
        // still handed on to super, and onHandleIntent ignores it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // Go to onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }

}
