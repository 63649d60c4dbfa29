/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast carrying the filename, playlist id or status
 * name. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static readStatus-based checks can follow progress from outside the service. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later expand and save intents work
 * on, so a load must run before either of them. Cancel intents are caught in onStartCommand on the
 * main thread, where they flag the running loader or builder.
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

public class Audio76101_PlaylistManager extends IntentService {
	// Constants
	static final String ACTION_LOAD = "com.obvavik.shelat.Audio76101.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.obvavik.shelat.Audio76101.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.obvavik.shelat.Audio76101.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.obvavik.shelat.Audio76101.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio76101.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	static final String PREFERENCE_FILENAME = "com.obvavik.shelat.Audio76101.PlaylistManager";
	/**
	 * The preferences file name plus a dot, handed out by getPreferencePrefix; the status itself
	 * is stored under the plain key "STATUS".
	 */
	static final String PREFERENCE_PREFIX = PREFERENCE_FILENAME + ".";

	/**
	 * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; the loader and builder fields below are shared across the same two threads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The current playlist, as last loaded or expanded
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirror of the last status written to preferences; broadcastError and the not-loaded
	 * broadcast copy its name into EXTRA_STATUS, so setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Audio76101_PlaylistManager() {
		super("Audio76101_PlaylistManager");
	}

	/**
	 * Builds a load intent with max age 0, which turns the staleness test off, because
	 * loadPlaylist checks age only when maxAge is above zero; an intent without this extra gets
	 * one day instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio76101_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * the stored copy is fresh enough; otherwise it returns null with status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the request rather than from when
				// reading ends.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge is one day (86400000) and the saved timestamp is two days
					// old, so age 172800000 exceeds it and the result is STALE with no playlist; a
					// negative age, from a timestamp later than now, also counts as stale.
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before the cancel check in
						// onHandleIntent and before currentPlaylist is set.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status so any component with a context can query it; with no stored
	 * value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( Audio76101_PlaylistManager.PREFERENCE_FILENAME, Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPreferencePrefix() {
		return Audio76101_PlaylistManager.PREFERENCE_PREFIX;
	}

	/**
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or the write throws
	 * IOException, it ends at ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name, so the static readStatus checks agree with what the
	 * service is doing.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit blocks until the write finishes, on the worker thread that calls it.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
	 * when non-null, so receivers have to cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	/**
	 * Checks whether the PlaylistManager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the PlaylistManager is currently loading or expanding a
	 * playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus nowStatus = readStatus(contextWrapper);
		return ((nowStatus == PlaylistStatus.LOADING) || (nowStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether the PlaylistManager is currently saving or expanding a
	 * playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus nowStatus = readStatus(contextWrapper);
		return ((nowStatus == PlaylistStatus.SAVING) || (nowStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the loader cancelled only when no save is in progress, so a save is left to run
		// while a load is still halted; a running or pending builder is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			/*
			 * Signal to the loader that it should stop doing what it's doing.
			 */
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading
				setStatus(PlaylistStatus.LOADING);
				// A missing or empty filename skips loading and falls through to ERROR_LOADING
				// below.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						/*
						 * Notify clients that the playlist has been loaded
						 * successfully into memory.
						 */
						if (playlist != null) {
							final Intent sendIntent = new Intent();
							sendIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only after the cancel check, so expand
							// and save intents queued behind this one work on it.
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_FILENAME, filename);
							sendIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(sendIntent);
						}
						return;
					}
					// Reached when loadPlaylist returned null; EXTRA_STATUS lets receivers tell
					// whether the file was stale, missing or unreadable.
					final Intent sendIntent = new Intent();
					sendIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(sendIntent);
					return;
				}

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean save = false;
				// Expansion always starts from currentPlaylist; without one it ends at
				// ERROR_EXPANDING with neither filename nor id.
				Playlist toExpand = currentPlaylist;
				Playlist expanded = null;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// Four string-array resource ids; each missing extra defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so save can be set and savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks and build run.
							expander = new Playlist.PlaylistBuilder(
									toExpand.id, toExpand.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(trackTypesResId);
								// The builder is seeded with the current playlist's details before
								// addTracks receives the resource arrays.
								expander.author = toExpand.author;
								expander.description = toExpand.description;
								expander.artwork = toExpand.artwork;
								expander.category = toExpand.category;
								expanded = expander.addTracks(files, titles,
										descriptions, types).build();
							}
						}
					}
					// Checked after building: a cancel during addTracks or build discards the
					// result and reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion; the
						// expanded one replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(toExpand);
						if (expanded != null) {
							final Intent sendIntent = new Intent();
							sendIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							sendIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(sendIntent);
						}
						// Saving follows the expanded broadcast, so listeners see EXPANDED before
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with no playlist loaded, savePlaylist ends at
				// ERROR_SAVING.
				Playlist toSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent reaches the worker queue, so a cancel takes
		// effect while onHandleIntent is still busy instead of waiting behind it.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				/*
				 * Signal to the loader that it should stop doing what it's
				 * doing.
				 */
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; the cancel intent is still passed to super, and
			// onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
