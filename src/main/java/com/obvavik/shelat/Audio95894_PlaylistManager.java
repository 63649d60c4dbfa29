/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time on
 * the IntentService worker thread. onHandleIntent dispatches by action; each branch first records
 * a PlaylistStatus and ends with a local broadcast of the result. The static currentPlaylist is
 * the hand-off between jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Status is
 * kept both in a field and in SharedPreferences, so other components can poll it through the
 * static is* helpers. CANCEL is acted on in onStartCommand, on the main thread, by flagging the
 * running loader or builder while the worker is busy.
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

public class Audio95894_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; set before each success broadcast so
     * receivers that call getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * The task fields and the cancelled flag are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read them on the main thread; cancelled is never cleared
     * in this class.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; onDestroy and the STATUS extra of broadcasts read it, so
     * it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio95894_PlaylistManager() {
	super(Audio95894_PlaylistManager.class.getSimpleName());
    }

    static Intent newLoadIntent(final Context context, final String filename) {
	Intent i = new Intent("com.obvavik.shelat.Audio95894.PlaylistManager.action.LOAD", null, context, Audio95894_PlaylistManager.class);
	i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
	/*
	 * if max age in millisecs is 0, status never returns STALE
	 */
	i.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

	return i;
    }

    /**
     * Returns the loaded playlist, or null when stale, missing, unreadable, cancelled or failed;
     * in the cancelled and failed cases the status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	Playlist playlist = null;
	long now, diff;

	fileTask = new Playlist.PlaylistLoader();
	if(fileTask != null) {
	    try {
		// The clock is read before loading, so a slow load does not add to the file's apparent
		// age.
		now = System.currentTimeMillis();
		fileTask.load(this, filename);

		if(!fileTask.isCancelled() && !fileTask.hasFailed()) {
		    diff = now - fileTask.timestamp;
		    // Stale means older than the limit or stamped in the future; e.g. maxAge 86,400,000
		    // and timestamp 100,000,000 ms before now gives diff 100,000,000, so STALE and null is
		    // returned.
		    if(maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
			setStatus(PlaylistStatus.STALE);

			return playlist;
		    }
		    playlist = fileTask.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    AudioService.onPlaylistLoaded(playlist);
		}
	    } catch (FileNotFoundException fnf) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can check progress; without a
     * stored value it reports UNKNOWN, and valueOf throws IllegalArgumentException if the stored
     * string is not an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	String statusString;
	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.obvavik.shelat.Audio95894.PlaylistManager", MODE_PRIVATE);

	if(prefs != null && prefs.contains("STATUS")) {
	    statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    status = PlaylistStatus.valueOf(statusString);
	}

	return status;
    }

    /**
     * Same name as the preferences file used for status, plus a trailing dot.
     */
    public static String getPrefsPrefix() {
	return "com.obvavik.shelat.Audio95894.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Rejects a missing playlist or filename with ERROR_SAVING before touching disk; otherwise
     * reports SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast if save throws
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
	if(playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);

	    return;
	}
	setStatus(PlaylistStatus.SAVING);
	fileTask = new Playlist.PlaylistLoader(playlist);
	if(fileTask == null) {
	    return;
	}
	try {
	    fileTask.save(this, filename);
	    setStatus(PlaylistStatus.SAVED);
	    broadcastSaved(filename);

	    return;
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);

	return;
    }

    /**
     * Updates both copies together so in-process code and readStatus agree.
     */
    private void setStatus(final PlaylistStatus newStatus) {
	status = newStatus;
	storeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(final String filename) {
	Intent i = new Intent();

	i.setAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_SAVED");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
	broadcaster.sendBroadcast(i);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio95894.PlaylistManager", MODE_PRIVATE);
	if(prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if(editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made after this returns already sees
		// the new value.
		editor.commit();
	    }
	}
    }

    /**
     * Null arguments are left out of the intent, so receivers must handle missing FILENAME or
     * PLAYLIST_ID extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
	Intent i = new Intent();

	i.setAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.ERROR");
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
	if(filename != null) {
	    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
	}
	if(playlistId != null) {
	    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}

	broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
	super.onCreate();

	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; a pending or running load is marked cancelled, and a
     * pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
	if(status != PlaylistStatus.SAVING) {
	    if(fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}

	if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
	    expandTask.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
	if(intent != null) {
	    final String action = intent.getAction();

	    if("com.obvavik.shelat.Audio95894.PlaylistManager.action.LOAD".equals(action)) {
		String filename;
		long maxAgeMillis;
		Playlist playlist;
		Intent i;

		// LOADING is recorded before validation, so isLoadingOrExpanding is true from the start of
		// the job.
		setStatus(PlaylistStatus.LOADING);
		filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
		maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

		if(filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);

		    return;
		}
		playlist = loadPlaylist(filename, maxAgeMillis);
		// Any cancellation, including one from the CANCEL action, overrides the load result, even
		// a successful one.
		if(cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);

		    return;
		}
		if(playlist != null) {
		    if(playlist != null) {
			i = new Intent();
			i.setAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(i);
		    }

		    return;
		} else {
		    // The STATUS extra tells receivers why loading gave nothing: STALE, NOT_FOUND,
		    // ERROR_LOADING, or LOADING when the loader failed without throwing.
		    i = new Intent();
		    i.setAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    i.addCategory(Intent.CATEGORY_DEFAULT);
		    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		    broadcaster.sendBroadcast(i);

		    return;
		}
	    } else if("com.obvavik.shelat.Audio95894.PlaylistManager.action.EXPAND".equals(action)) {
		Playlist toExpand = null;
		Playlist expandedPlaylist = null;
		String playlistId = null;
		int expandFileRes, expandTitleRes, expandDescriptionRes, expandTypeRes;
		String saveFileName;
		boolean saveAfterExpanding;

		setStatus(PlaylistStatus.EXPANDING);
		// Expansion builds on whatever the last LOAD or EXPAND left in currentPlaylist; with none,
		// the job ends with ERROR_EXPANDING and no ids.
		toExpand = currentPlaylist;
		if(toExpand != null) {
		    playlistId = toExpand.id;

		    // Each extra is the id of a string-array resource, and the four arrays are passed to
		    // addTracks in parallel.
		    expandFileRes = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
		    expandTitleRes = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
		    expandDescriptionRes = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    expandTypeRes = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    saveFileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");

		    // Saving needs the flag and a filename that is not empty; a null filename passes this
		    // test, and savePlaylist then reports ERROR_SAVING.
		    saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, toExpand.id);
			return;
		    } else if(toExpand != null) {
			Resources res = getResources();
			if(res != null) {
			    // The builder keeps the source playlist's id, name and metadata, so the result
			    // replaces the playlist under the same id.
			    expandTask = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);

			    if(expandTask != null) {
				String[] expansionFiles = res.getStringArray(expandFileRes);
				String[] expansionTitles = res.getStringArray(expandTitleRes);
				String[] expansionDescriptions = res.getStringArray(expandDescriptionRes);
				String[] expansionTypes = res.getStringArray(expandTypeRes);
				expandTask.description = toExpand.description;
				expandTask.category = toExpand.category;
				expandTask.author = toExpand.author;
				expandTask.artwork = toExpand.artwork;
				expandedPlaylist = expandTask.addTracks(expansionFiles, expansionTitles, expansionDescriptions, expansionTypes).build();
			    }
			}
		    }

		    // Checked after build so a cancel that arrives during addTracks ends with
		    // CANCELLED_EXPANDING instead of a result.
		    if(expandTask != null && expandTask.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);

			return;
		    }
		    if(expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(toExpand);

			if(expandedPlaylist != null) {
			    Intent i = new Intent();
			    i.setAction("com.obvavik.shelat.Audio95894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    i.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = expandedPlaylist;
			    i.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    broadcaster.sendBroadcast(i);
			}

			// Runs only after the expanded broadcast, so the SAVED or error broadcast follows
			// PLAYLIST_EXPANDED.
			if(saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, saveFileName);
			}
			return;
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);

			return;
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);

		    return;
		}
	    } else if("com.obvavik.shelat.Audio95894.PlaylistManager.action.SAVE".equals(action)) {
		// savePlaylist sets SAVING again, or an error status if there is no current playlist.
		setStatus(PlaylistStatus.SAVING);

		savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));

		return;
	    } else if("com.obvavik.shelat.Audio95894.PlaylistManager.action.CANCEL".equals(action)) {
		// cancellation is handled in onStartCommand
	    }
	}
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect while the
     * worker is still busy with an earlier job instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if(intent != null) {
	    final String action = intent.getAction();
	    if("com.obvavik.shelat.Audio95894.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;

		if(fileTask != null) {
		    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expandTask != null) {
		    expandTask.cancel();
		}
		stopSelf();
	    }
	}
	// The super call still queues the intent, including CANCEL, which onHandleIntent then ignores.
	return super.onStartCommand(intent, flags, startId);
    }
}
