/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents whose action names share a common prefix. Each request moves a status through
 * stages such as LOADING, FRESH or ERROR_SAVING. setStatus keeps the status in a field and also
 * commits it to private shared preferences, so the static query methods can read it from any
 * context without the service instance. Results go out as local broadcasts carrying the file name,
 * playlist id or status name. The latest loaded or expanded playlist is held in a static field,
 * and later expand and save requests work on it. A cancel request is caught in onStartCommand,
 * ahead of the queued work, and flags the running loader or builder.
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

public class Audio102380_PlaylistManager extends IntentService {
	
	private static final String INTENT_ACTION_PREFIX = "com.obvavik.shelat.Audio102380.PlaylistManager.action.";
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
	private static final String KEY_PREFIX = "com.obvavik.shelat.Audio102380.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = KEY_PREFIX + "broadcast.";
	private static final String PREFS_NAME = "com.obvavik.shelat.Audio102380.PlaylistManager";
	/**
	 * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always supplies 0
	 * instead.
	 */
	private static final long MIN_FRESHNESS_MILLISECS = 1000 * 60 * 60 * 24;	// 1 day
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread. Once cancelled is set, nothing
	 * shown clears it, so later requests on the same instance report cancellation.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared between requests and with
	 * getLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	
	public Audio102380_PlaylistManager() {
		super("Audio102380_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the freshness check in loadPlaylist, so any successfully read
	 * file counts as fresh.
	 */
	static Intent createLoadIntent(final Context context, final String playlistResName) {
		Intent intent = new Intent(INTENT_ACTION_PREFIX + "LOAD", null, context, Audio102380_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistResName);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Reads the playlist through a new loader held in fileTask, so a cancel can reach it. Returns
	 * the playlist only when the load neither failed nor was cancelled and it passes the age
	 * check. Otherwise it returns null, with the status left as STALE, NOT_FOUND or ERROR_LOADING,
	 * or still LOADING for a cancelled or silently failed load.
	 */
	private Playlist loadPlaylist(final String playlistResName, final long maxAgeMillis) {	// Return null for the Playlist object on failure
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) 
			return playlist;
		try {
			long startTime = System.currentTimeMillis();
			fileTask.load(this, playlistResName);
			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {	// Success
				// Age runs from the loader's timestamp to the start of this load. Example: with a
				// max of 86,400,000 (one day) and a timestamp two days earlier, age is
				// 172,800,000, so the status is STALE and null is returned. A timestamp after the
				// start gives a negative age, which is also stale.
				long age = startTime - fileTask.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service learns of the playlist here, before the caller broadcasts
					// it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {		
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name is rejected at once with ERROR_SAVING and an error
	 * broadcast. An IOException while writing ends the same way, and success gives SAVED plus a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) 
			return;
		try {
			fileTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every change goes through here, so the field used in broadcasts and the copy that readStatus
	 * reads stay in step. commit() writes synchronously.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(intent);		
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status name, so callers set the failure status first. The
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (playlistFileName != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((INTENT_ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistResName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME"); 
				// A value of 0 or below skips the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MIN_FRESHNESS_MILLISECS);
				if ((playlistResName == null) || "".equals(playlistResName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistResName, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(playlistResName, maxAgeMillis);
				// Cancellation is checked after loading returns, through the shared flag or either
				// task's state. A CANCEL arriving mid-load therefore turns even a loaded playlist
				// into CANCELLED_LOADING.
				if (! cancelled && ((fileTask == null) || ! fileTask.isCancelled()) 
						&& ((expandTask == null) || ! expandTask.isCancelled()) ) {
					if (loadedPlaylist != null)
						broadcastPlaylistLoaded(playlistResName, loadedPlaylist);
					else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND.
						broadcastValidationError(playlistResName);
					}
				}
				else {	// Cancelled loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistResName, null);
				}
			}
			else if ((INTENT_ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expansion; without
				// one it fails immediately.
				Playlist playlistToExpand = loadedPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				playlistId = playlistToExpand.id;
				final int resIdInt = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0), 
						titleResIdInt = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0), 
						descrResIdInt = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0), 
						typeResIdInt = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// An empty name turns saving off. A null name keeps the requested flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfter = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field before building, so a CANCEL handled
						// in onStartCommand can reach it.
						this.expandTask = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (expandTask != null) {
							String[] filesRes = res.getStringArray(resIdInt);
							String[] titleRes = res.getStringArray(titleResIdInt);
							String[] descrRes = res.getStringArray(descrResIdInt);
							String[] typeRes = res.getStringArray(typeResIdInt);
							// Metadata is copied from the existing playlist; only the tracks come
							// from the four resource arrays.
							expandTask.artwork = playlistToExpand.artwork;
							expandTask.category = playlistToExpand.category;
							expandTask.description = playlistToExpand.description;
							expandTask.author = playlistToExpand.author;
							playlist = expandTask.addTracks(filesRes, titleRes, descrRes, typeRes).build();
						}
					}
				}
				// A cancelled expand task also covers a request cancelled before expanding started
				if ((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// The broadcast also replaces the static playlist, and the optional save then
					// writes the newly built playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null)
						broadcastPlaylistExpanded(playlist);		
					if (saveAfter) 
						savePlaylist(playlist, fileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((INTENT_ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist the last load or expansion left in the static field.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if ((INTENT_ACTION_PREFIX + "CANCEL").equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers calling getLoadedPlaylist see the expanded playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id); 
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastPlaylistLoaded(final String playlistResName, final Playlist loadedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers calling getLoadedPlaylist see this playlist.
		Audio102380_PlaylistManager.loadedPlaylist = loadedPlaylist;
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistResName);
		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastValidationError(final String playlistResName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistResName);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while an earlier request is still running. The CANCEL intent still reaches
		// onHandleIntent later, where it does nothing.
		if (intent != null) { 
			final String action = intent.getAction();
			if ((INTENT_ACTION_PREFIX + "CANCEL").equals(action)) {
				cancelled = true;
				if (fileTask != null) {	
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
