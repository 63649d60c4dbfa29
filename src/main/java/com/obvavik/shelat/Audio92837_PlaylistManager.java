/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader and rejects it when it is older than the requested age. An expand
 * rebuilds the current playlist with tracks taken from four string-array resources, and a save
 * writes the current or just-expanded playlist to a file. The static currentPlaylist links these
 * steps: a successful load sets it, expand reads and replaces it, and save reads it. Each
 * setStatus call also writes the status to shared preferences, so readStatus and the is... helpers
 * can check progress from other components. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it flags and cancels whatever loader or builder is running.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio92837_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX =
			"com.obvavik.shelat.Audio92837.PlaylistManager.";
	private final static String EXTRA_PREFIX =
			"com.obvavik.shelat.PlaylistManager.";

	public final static String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	public final static String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * EXTRA_STATUS carries a PlaylistStatus name, and the four *_RES_ID extras are string-array
	 * resource ids that ACTION_EXPAND reads.
	 */
	public final static String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Settings file name is ACTION_PREFIX without its trailing dot,
	 * "com.obvavik.shelat.Audio92837.PlaylistManager"; the STATUS key there holds the last
	 * PlaylistStatus name.
	 */
	public final static String PLAYLIST_SETTINGS = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	/**
	 * Key under PLAYLIST_SETTINGS where setStatus stores the status name.
	 */
	private final static String STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance: a successful load or expand sets it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Max age 0 is treated by loadPlaylist as no age limit, so any stored copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio92837_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the stored playlist only when the load was neither cancelled nor failed and the copy
	 * is fresh enough; otherwise it returns null. A cancelled or failed load returns null without
	 * changing the status, so LOADING stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore =
				new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Check that the stored playlist isn't too old
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						long age = now - playlistStore.timestamp;
						// The age must be non-negative, so a timestamp later than now counts as
						// stale. Example: with a max of 86,400,000 ms (one day), a file saved
						// 90,000,000 ms ago gives STALE and a null result.
						if (maxAgeMillisecs <= 0L ||
								(age >= 0L && age <= maxAgeMillisecs)) {
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent broadcasts the result.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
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
	 * Defaults to UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PLAYLIST_SETTINGS,
						Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED, or ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves this loader running instead of cancelling
		// it.
		setStatus(PlaylistStatus.SAVING);
		playlistStore =
                new Playlist.PlaylistLoader(playlist);
		try {
			if (playlistStore != null) {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				getSharedPreferences(PLAYLIST_SETTINGS,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the status each caller sets just before this call, which tells
	 * receivers which step failed; filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These read the persisted status rather than the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	public Audio92837_PlaylistManager() {
		super("Audio92837_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers need this, and onCreate always runs before onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished load when the service is destroyed, but lets a save that is in
		// progress finish.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isRunning() ||
						playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();

		// Load the playlist on the service's background thread
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the max age defaults to 86,400,000 ms (24 hours);
			// createLoadIntent passes 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					1000*60*60*24L);  // 1 day by default
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
				// If we were cancelled, or stopped prematurely, don't
				// report the result
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// Reached when onStartCommand flagged a cancel during the load. A cancelled
					// request is reported as an error, never as a result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers that call getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(responseIntent);
					}
				} else {
					Intent responseIntent = new Intent();
					responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or
					// LOADING when the loader failed without throwing.
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(responseIntent);
				}
			}
			// Expand the playlist's file list on the service's background
			// thread
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a shared playlist, so a successful LOAD or a setCurrentPlaylist call
			// must come first.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each id defaults to 0, which is not a valid resource, so getStringArray below throws
			// Resources.NotFoundException unless all four ids are supplied.
			int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null one passes this test, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander =
							new Playlist.PlaylistBuilder(
									playlist.id, playlist.name);
					if (playlistExpander != null) {
						String[] files =
								res.getStringArray(filesResId);
						String[] titles =
								res.getStringArray(titlesResId);
						String[] descriptions =
								res.getStringArray(descriptionsResId);
						String[] trackTypes =
								res.getStringArray(trackTypesResId);
						// The builder starts with only the id and name, so the other metadata is
						// copied across to keep it in the expanded playlist.
						playlistExpander.category = playlist.category;
						playlistExpander.artwork = playlist.artwork;
						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;

						expandedPlaylist =
								playlistExpander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes
								).build();
					} else expandedPlaylist = null;
				} else expandedPlaylist = null;
			} else expandedPlaylist = null;

			// If we were cancelled, or stopped prematurely, don't report
			// the result
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// A cancel from onStartCommand during addTracks or build ends here and leaves the
				// shared playlist unchanged.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Gets the playlist from before expansion, before the shared playlist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Update the shared playlist before broadcasting
						currentPlaylist = expandedPlaylist;

						responseIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(responseIntent);
					}

					// Saving runs on the same worker thread, so the next queued request waits for
					// it.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else { // ERROR
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Save the playlist as a file, on the service's background
			// thread
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the current playlist whether or not it was expanded; savePlaylist checks for a
			// null playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing if cancel invoked as part of startService() and
			// caught by onHandleIntent() instead of onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can interrupt the
		// request that onHandleIntent is working on. The CANCEL intent still goes to super and is
		// then ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
