/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status persisted in private
 * SharedPreferences. Other components poll readStatus, isLoading, isSaving or isExpanding, which
 * read that persisted status rather than the instance field. The static lastPlaylist carries data
 * between requests: a successful load or expand replaces it, expand builds from it, and save
 * writes it out. Cancel intents act in onStartCommand on the main thread by flagging the running
 * loader or expander, and the worker checks those flags after each step.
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

public class Audio98716_PlaylistManager extends IntentService {
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them;
	 * error and not-loaded broadcasts carry the status name current at send time in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PREFIX = "com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio98716.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Names used for the SharedPrefs that store the playlist status
    private static final String SHAREDPREFS_PREFIX = "com.obvavik.shelat.Audio98716.PlaylistManager.";
    /**
     * This is the preferences file holding the status; SHAREDPREFS_PREFIX differs by a trailing
     * dot and is used only by getPrefix.
     */
    private static final String SHAREDPREFS_NAME = "com.obvavik.shelat.Audio98716.PlaylistManager";
	private static final String SHAREDPREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of setLastPlaylist
     * and getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent reads them on the worker thread; cancelled is only ever set to true, so
	 * it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	
	public Audio98716_PlaylistManager() {
        super("Audio98716_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would get the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio98716_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

/**
 * Loads the playlist stored in the specified file if it is recent enough
 * (i.e. if not older than <code>maxItemAgeMillisecs</code> milliseconds).
 *
 * @param filename
 *            The name of the file from which the playlist is to be loaded.
 * @param maxItemAgeMillisecs
 *            The maximum age, in milliseconds, of the stored playlist; zero
 *            or less for no limit.
 * @return The loaded playlist, or null if it could not be loaded.
 */
	private Playlist loadPlaylist(String filename, long maxItemAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorLoading;
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so age is measured from the request: with a max
            // age of 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the
            // limit and STALE is set.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Stop if the loader was cancelled or closed.
            if (loader.isCancelled() || loader.hasFailed()) {
                // This returns null without setting a status, so a failed but uncancelled load
                // leaves LOADING stored and the caller broadcasts NOT_LOADED with that status.
                return null;
            }
            long items_age_in_millisecs = now - loader.timestamp;
            // A negative age means the stored timestamp lies in the future; it is treated as
            // stale, just like an over-age one.
            if (maxItemAgeMillisecs > 0
                    && (items_age_in_millisecs < 0
                    || items_age_in_millisecs > maxItemAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);

            // AudioService is told before the caller stores lastPlaylist and broadcasts
            // PLAYLIST_LOADED.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so its catch must come first to report
            // NOT_FOUND rather than ERROR_LOADING; both paths return null.
            errorLoading = PlaylistStatus.NOT_FOUND;
            setStatus(errorLoading);
        } catch (IOException e) {
            e.printStackTrace();
            errorLoading = PlaylistStatus.ERROR_LOADING;
            setStatus(errorLoading);
        }
		return playlist;
	}

    /**
     * Any component with a context can call this static read. It returns UNKNOWN when nothing has
     * been stored, and Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHAREDPREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHAREDPREFS_STATUS)) {
            String statusStr = sharedPrefs.getString(SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPrefix() {
        return SHAREDPREFS_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast; otherwise the loader does the writing.
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel or onDestroy now sees this save loader;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

    private void setStatus(PlaylistStatus status) {
        // The in-memory status and the persisted one are kept in step; broadcastError reads the
        // field, so every error path calls this first.
        this.status = status;
        saveStatus(SHAREDPREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs == null)
            return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null)
            return;
        editor.putString(preference, status.name());
        // commit writes synchronously on the calling thread, so the stored status is current
        // before the next broadcast goes out.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present so receivers can tell which stage failed; filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so a request that expands and then saves
        // reports busy to either check.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // This must be set before onHandleIntent runs, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // Unless the playlist is being saved, stop a loader that is still active.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, even while saving.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String filename = null;
        String playlistId = null;
        int files_res_id;
        int titles_res_id;
        int descriptions_res_id;
        int track_types_res_id;

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra this falls back to 24 * 60 * 60 * 1000 = 86,400,000 ms;
			// createLoadIntent always passes 0 for no limit.
			long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, max_age_millisecs);
                // After loading the playlist, check to make sure that the
                // list was not cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    final Intent build = new Intent();
                    build.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					build.addCategory(Intent.CATEGORY_DEFAULT);
					build.putExtra(EXTRA_STATUS, status.name());
					build.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(build);
				} else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is stored before broadcasting, so receivers that call
                        // getLastPlaylist get this playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by the last load or expand; without one it
            // fails at once with ERROR_EXPANDING.
            final Playlist original = lastPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = original.id;
			// Missing resource ids default to 0, which getStringArray cannot resolve, so it throws
			// Resources.NotFoundException.
			files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean shouldSave = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // This is checked once before building; a cancel that arrives during addTracks is
            // caught by expander.isCancelled() below.
            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else {
                final Resources resources = this.getResources();
				if (resources == null) {
                    playlist = null;
                } else {
                    // The builder is stored in the field so onStartCommand and onDestroy can
                    // cancel it while addTracks runs.
                    this.expander = new Playlist.PlaylistBuilder(
                            original.id, original.name);

                    if (this.expander == null)
                        playlist = null;
                    else {
                        String[] files = resources.getStringArray(files_res_id);

                        String[] titles = resources.getStringArray(titles_res_id);

                        String[] descriptions = resources.getStringArray(descriptions_res_id);

                        String[] track_types = resources.getStringArray(track_types_res_id);

                        // Metadata is copied from the original; only the tracks come from the four
                        // resource arrays.
                        this.expander.description = original.description;
                        this.expander.author = original.author;
                        this.expander.category = original.category;
                        this.expander.artwork = original.artwork;
                        playlist = this.expander
                                .addTracks(files, titles,
                                        descriptions, track_types)
                                .build();
                    }
                }
            }
            // Cancellation wins over a built playlist, so a cancelled expansion never replaces
            // lastPlaylist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the original playlist, not the expanded one.
                AudioService.onPlaylistExpanded(original);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Once replaced, later SAVE requests write the expanded playlist.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (shouldSave) {
                    savePlaylist(playlist, filename);
                }
            }
		} else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever lastPlaylist holds; a null one ends in ERROR_SAVING inside
            // savePlaylist.
            playlist = lastPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // already running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then applies its own cancellation
                // rules.
                stopSelf();
            }
        }
		// The superclass still queues the cancel intent, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
