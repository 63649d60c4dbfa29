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
 * Manages loading, expanding and saving of playlists through the PlaylistLoader and PlaylistExpander
 * classes.
 */
public class Audio136981_PlaylistManager extends IntentService {
	/**
	 * The prefix is shared by the actions, the broadcasts and the SharedPreferences file name, so
	 * changing it also orphans any stored status. The extras use their own fixed prefix and are
	 * not affected.
	 */
	public static String getPrefix() { return PLAYLIST_MANAGER_PREFIX; }
	private final static String PLAYLIST_MANAGER_PREFIX = "com.obvavik.shelat.Audio136981.PlaylistManager.";

	// Intent actions
	private final static String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

	// Intent extras
	public final static String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

	// Broadcast actions
	public final static String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

	/**
	 * The playlist is static, so it outlives any one service instance. ACTION_EXPAND and
	 * ACTION_SAVE both act on whatever was last set here or by a successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist current_playlist) {
		currentPlaylist = current_playlist;
	}

	/**
	 * A max age of 0 tells loadPlaylist to accept the file whatever its age. Without this extra,
	 * onHandleIntent defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio136981_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * IntentService needs a no-argument constructor, and the name passed up is used for its worker
	 * thread.
	 */
	public Audio136981_PlaylistManager() {
		super("Audio136981_PlaylistManager");
	}

	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here rather than in onHandleIntent, because queued intents are
		// handled one at a time and a cancel would otherwise wait behind the very work it should
		// stop. The flag is never cleared, so any later intent handled by this instance is treated
		// as cancelled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any asynchronous loadings that may be in progress
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel any expanding being performed
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// If there is a pending asynchronous loading in progress (but not saving), cancel it
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// The loader is not cancelled while status is SAVING, because savePlaylist reuses this
			// field for the save in progress.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If there is an expanding being performed, cancel it
		if ((playlistExpander != null) && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Abort if there's no intent
		if (intent == null) {
			return;
		}

		// Check the intent's actual action and proceed accordingly
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status is persisted before any work starts, so isLoadingOrExpanding reports true
			// during the load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long max_age_millisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			// Are we able to load?
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				// Yes
				Playlist loaded_playlist = loadPlaylist(filename, max_age_millisecs);
				// Both the flag and the loader's and expander's own state are checked, since a
				// cancel arriving on the main thread may set any of them during the load.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
					if (loaded_playlist != null) {
						broadcastLoadSuccess(filename, loaded_playlist);
					}
					else {
						broadcastLoadFailure(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist that was already loaded or set; otherwise ERROR_EXPANDING
			// is broadcast with no ids.
			final Playlist loaded_playlist = Audio136981_PlaylistManager.currentPlaylist;
			if (loaded_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expanded_playlist = null;
			final String playlist_id = loaded_playlist.id;
			// We now need resource ids of what we need to expand
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If filename isn't empty then we want to save only if EXTRA_SAVE... is true
			final boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Check that expanding hasn't been cancelled previously before starting
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded_playlist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(
							loaded_playlist.id, loaded_playlist.name);
					if (playlistExpander != null) {
						String[] titles = resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] files = resources.getStringArray(files_res_id);
						String[] track_types = resources.getStringArray(track_types_res_id);
						// The expander copies these metadata fields from the loaded playlist
						// before expand builds the result.
						playlistExpander.author =
							loaded_playlist.author;
						playlistExpander.category =
							loaded_playlist.category;
						playlistExpander.description =
							loaded_playlist.description;
						playlistExpander.artwork =
							loaded_playlist.artwork;
						expanded_playlist = playlistExpander.addTracks
							(files, titles, descriptions, track_types).build();
					}
				}
			}

			// Cancellation is checked before the result, so a cancelled expand reports
			// CANCELLED_EXPANDING even if a playlist came back.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
			}
			else {
				if (expanded_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the loaded playlist, while the broadcast and the save
					// use the expanded one.
					AudioService.onPlaylistExpanded(loaded_playlist);
					broadcastExpandSuccess(expanded_playlist);
					if (save) {
						// The save happens after the broadcast, so receivers see EXPANDED before
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expanded_playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastExpandFailure(playlist_id);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself; this earlier write also covers the case where
			// it rejects its arguments.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio136981_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * The method returns null when the load is cancelled, errors, is stale or is not found, with
	 * the status recording which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the load duration does not count toward the
				// playlist's age.
				long time_now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, with timestamp 1,000,000 and now 1,090,000, the age is 90,000
					// ms, which is within the one-day default, so the playlist is FRESH. A
					// negative age (a timestamp later than now) is STALE unless max_age_millisecs
					// <= 0.
					long playlist_age_millisecs = time_now - playlistLoader.timestamp;
		        	if ((max_age_millisecs <= 0L) || ((playlist_age_millisecs >= 0L) &&
		        			(playlist_age_millisecs <= max_age_millisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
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
 	 * Every status change is written through, so readStatus can observe it from other components.
 	 */
 	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * Stores the provided playlist and filename.
	 *
	 * @param playlist
	 *            The playlist to be saved
	 * @param filename
	 *            The filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, so a cancel arriving during the save targets the saver
			// rather than any earlier loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously on the worker thread, so a readStatus call right after
		// sees the new value.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, ContextWrapper.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor preferencesEditor = settings.edit();
		if (preferencesEditor == null) return;
		preferencesEditor.putString(key, status.name());
		preferencesEditor.commit();
	}

	/**
	 * Broadcasts back to the caller that the load was successful.
	 *
	 * @param filename
	 *            The filename that was loaded successfully
	 * @param playlist
	 *            The playlist that was loaded successfully
	 */
	private void broadcastLoadSuccess(String filename, Playlist playlist) {
		Intent success_intent = new Intent();
		success_intent.setAction(BROADCAST_PLAYLIST_LOADED);
		success_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
		// new playlist.
		currentPlaylist = playlist;
		success_intent.putExtra(EXTRA_FILENAME, filename);
		success_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast((success_intent));
	}

	/**
	 * Broadcasts back to the caller that the load was UNsuccessful.
	 *
	 * @param filename
	 *            The filename that was NOT loaded successfully
	 */
	private void broadcastLoadFailure(String filename) {
		Intent failure_intent = new Intent();
		failure_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		failure_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the outcome from loadPlaylist, such as STALE or NOT_FOUND, so
		// receivers can tell why loading failed.
		failure_intent.putExtra(EXTRA_STATUS, status.name());
		failure_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast((failure_intent));
	}

	/**
	 * Broadcasts back to the caller that the save was successful.
	 *
	 * @param filename
	 *            The filename that was saved successfully
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent success_intent = new Intent();
		success_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		success_intent.addCategory(Intent.CATEGORY_DEFAULT);
		success_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast((success_intent));
	}

	/**
	 * Broadcasts back to the caller that the expand was successful.
	 *
	 * @param playlist
	 *            The playlist that was expanded successfully
	 */
	private void broadcastExpandSuccess(Playlist playlist) {
		Intent success_intent = new Intent();
		success_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		success_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers see the expanded playlist, and a
		// later save uses it.
		currentPlaylist = playlist;
		success_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast((success_intent));
	}

	private void broadcastExpandFailure(String playlist_id) {
		broadcastError(null, playlist_id);
	}

	/**
	 * Broadcasts error messages back to the caller. The BROADCAST_ERROR action is
	 * used for all errors when loading, expanding and saving. This allows the
	 * caller to have a single BroadcastReceiver that resets a "loading" UI element
	 * as well as displaying any error messages.
	 *
	 * In some cases, only one of the two arguments passed in will be provided. In
	 * other cases, neither arguments will be provided.
	 *
	 * @param filename
	 *            The filename being loaded/saved
	 * @param playlist_id
	 *            The id of the playlist being expanded
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error_intent = new Intent();
		error_intent.setAction(BROADCAST_ERROR);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the current status name, so a single receiver can tell which
		// operation failed and how.
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcastManager.sendBroadcast((error_intent));
	}

	/**
	 * Returns the playlist that was most recently loaded or expanded.
	 * Can be null in the initial stages of the class being instantiated.
	 *
	 * @return The playlist that was most recently loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The result is UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context_wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, ContextWrapper.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			playlist_status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlist_status;
	}

	/**
	 * Returns whether or not the Audio136981_PlaylistManager is currently expanding a
	 * playlist. This function can be used by callers to determine whether the
	 * getCurrentPlaylist() function should be expected to return a valid
	 * playlist (if it is that same as the playlist being expanded) or return
	 * null until expanding has finished.
	 *
	 * @return True if expanding is in progress
	 */
	static boolean isExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = readStatus(context_wrapper);
		return (playlist_status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether or not the Audio136981_PlaylistManager is loading or expanding
	 * a playlist. This function can be used by callers to determine whether
	 * the getCurrentPlaylist() function may return an old, previously loaded
	 * playlist while loading or expanding is in progress.
	 *
	 * @return True if loading or expanding is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = readStatus(context_wrapper);

		return (playlist_status == PlaylistStatus.LOADING) ||
				(playlist_status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether or not the Audio136981_PlaylistManager is saving or expanding
	 * a playlist. This function can be used by callers to determine whether
	 * the getCurrentPlaylist() function may return an old, previously loaded
	 * playlist while saving or expanding is in progress.
	 *
	 * @return True if saving or expanding is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status = readStatus(context_wrapper);

		return (playlist_status == PlaylistStatus.SAVING) ||
				(playlist_status == PlaylistStatus.EXPANDING);
	}
}
