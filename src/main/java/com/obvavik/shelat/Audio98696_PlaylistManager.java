/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist with tracks listed in string-array resources, and saving it to a file. Each job
 * records its progress as a PlaylistStatus in the status field and in private shared preferences,
 * so other components can poll it through the static getStatus helpers, and it reports the outcome
 * as a local broadcast. The playlist that expand and save work on is held in a static field shared
 * with callers, and a successful load or expand replaces it. A cancel intent is caught in
 * onStartCommand before it is queued, so it can stop the loader or expander of a job that is
 * already running.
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

public class Audio98696_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.obvavik.shelat.Audio98696.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
		"com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX =
		"com.obvavik.shelat.Audio98696.PlaylistManager.action.";

	// These actions are accompanied by the extras listed below.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras for ACTION_EXPAND.
	private static final String EXTRA_FILES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra for ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and broadcasts.
	private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";

	// Extra for ACTION_LOAD
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Common extras for broadcasts
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.obvavik.shelat.Audio98696.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success,
	 * and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a cancel intent in onStartCommand, and checked by the LOAD and EXPAND jobs on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager
		broadcastManager;  // For sending broadcasts within this app only.
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio98696_PlaylistManager() {
		super("Audio98696_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent rv = new Intent(ACTION_LOAD, null, c, Audio98696_PlaylistManager.class);
		rv.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero skips the age check in loadPlaylist.
		rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rv;
	}
	/**
	 * Returns the loaded playlist, or null when loading was cancelled, failed, was stale or threw;
	 * a cancel or failure leaves the status unchanged, while the other null paths set a specific
	 * status. On success it sets FRESH and hands the playlist to AudioService before returning it.
	 */
	private Playlist loadPlaylist(String filename, long msMaxAge) {
		Playlist rv = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return rv;
		}
		try {
			long msLoadStarted = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return rv;
			}
			// Age of the stored data in ms: a load started at 1,000,000 with a timestamp of
			// 400,000 gives 600,000.
			long msLoaded = msLoadStarted - loader.timestamp;
			// A positive limit rejects data older than the limit, or stamped in the future
			// (negative age); with a limit of 86,400,000 an age of 600,000 passes, and a limit of
			// zero accepts any age.
			if ((msMaxAge > 0) && ((msLoaded < 0) || (msLoaded > msMaxAge))) {
				setStatus(PlaylistStatus.STALE);
				return rv;
			}
			rv = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(rv);
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return rv;
	}
	/**
	 * Gets the status of the most recent operation performed by PlaylistManager.
	 * The status is stored in prefs.
	 * @param c Context to get prefs storing status.
	 * @return The status of the most recent operation performed by PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored value the result stays UNKNOWN; Enum.valueOf throws if the stored name
		// is not a PlaylistStatus constant.
		if ((null != prefs) && (prefs.contains(PREF_STATUS))) {
			rv = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rv;
	}
	public static String getActionPrefix() {
		return PREFIX;
	}
	/**
	 * Sets the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Writes the playlist to filename through a PlaylistLoader that wraps it, moving the status
	 * through SAVING to SAVED or ERROR_SAVING and sending the matching saved or error broadcast. A
	 * null playlist, or a null or empty filename, fails before any write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so that onStartCommand and onDestroy can reach it;
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Updates the in-memory status and commits it to prefs synchronously, so a static getStatus
	 * call sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void putStatusPref(String name, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		if (null != edit) {
			edit.putString(name, value.name());
			edit.commit();
		}
	}
	/**
	 * Sends BROADCAST_ERROR with the current status name, so receivers can tell which step failed;
	 * the filename and playlist ID are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These helpers read the persisted status, so callers outside the service can query it with
	 * just a context.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = getStatus(c);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = getStatus(c);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Unless a save is running, a loader that is still pending or running is marked CANCELLED
		// so that the worker thread's checks stop it.
		switch(status) {
			case SAVING:
				// Let a save in progress finish.
				break;
			default:
				if ((null != loader) && (loader.isRunning() || loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				break;
		}
		// The expander is cancelled whatever the status, including SAVING.
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit defaults to 24 hours (1000·60·60·24 = 86,400,000 ms);
			// createLoadIntent always sets it to zero.
			final long msMaxAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, msMaxAge);
			// Cancellation is checked after the load returns, because a cancel intent may arrive
			// mid-load; the check overrides any status that loadPlaylist set.
			if (cancelled || ((null != loader) && loader.isCancelled()) ||
				((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current one before listeners are
					// told.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Reached on STALE, NOT_FOUND or ERROR_LOADING, or when the loader failed and the
				// status is still LOADING; the status name tells receivers which.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Held in a local variable so that the whole job uses one base, even if
			// setCurrentPlaylist runs meanwhile.
			final Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String basePlaylistId = basePlaylist.id;
			Playlist playlist = null;
			// Each ID is 0 when the extra is absent; getStringArray then throws
			// Resources.NotFoundException, so callers must supply all four IDs.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs the extra set to true and a filename that is not empty;
			// an empty string turns it off.
			final boolean saveAfterExpanding =
				("".equals(playlistFilename)) ?
					false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources r = getResources();
				if (r != null) {
					// The new playlist keeps the base's ID and name and, below, its description,
					// category, artwork and author; only the tracks come from the four arrays.
					expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
					if (null != expander) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] sTrackTypes = r.getStringArray(trackTypesResId);
						expander.description = basePlaylist.description;
						expander.category = basePlaylist.category;
						expander.artwork = basePlaylist.artwork;
						expander.author = basePlaylist.author;
						playlist = expander
							.addTracks(files, titles, descriptions, sTrackTypes)
							.build();
					}
				}
			}
			// A cancel during the build is reported as CANCELLED_EXPANDING with the base's ID,
			// before any success handling runs.
			if ((null != expander) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(basePlaylist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs within this same job, so the status moves on from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand().
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel takes effect while an earlier job is still being handled.
		final String action = (null == intent) ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// The cancel intent still goes on to super and is queued; onHandleIntent then ignores
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
