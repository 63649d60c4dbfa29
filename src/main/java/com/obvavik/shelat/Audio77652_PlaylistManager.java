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
 * An {@link IntentService} subclass for handling asynchronous requests to load,
 * expand and save playlists. The service has its own worker thread so it will
 * not affect the UI responsiveness of {@link AudioService}.
 * 
 * Only one service task can be executing at a time. To cancel the current task,
 * call {@link android.content.Context#startService(Intent)} with the action
 * {@link #ACTION_CANCEL}.
 * 
 * This service notifies listeners of status updates using local broadcasts.
 * Applications should use {@link LocalBroadcastManager} to register to
 * receive results.
 * 
 * The service maintains the current playlist in memory so the user can operate
 * on it (like save or expand) without reloading the current playlist from
 * disk. If a second playlist is loaded, the current playlist is replaced.
 * 
 * The service also writes its status to shared preferences, readable via a
 * static method. This gives classes in the application easy access to status
 * information without having to bind to the service.
 */
public class Audio77652_PlaylistManager extends IntentService {

	// Name of the preferences file
	private static final String PREFS = "com.obvavik.shelat.Audio77652.PlaylistManager";

	// Save status value with this key
	private static final String STATUS_KEY = "STATUS";

	// Constants for actions and extras
	private static final String PREFIX = "com.obvavik.shelat.Audio77652.PlaylistManager.";

	private static final String PREFIX_ACTION = PREFIX + "action.";

	private static final String PREFIX_BROADCAST = PREFIX + "broadcast.";

	// Extras use their own prefix
	private static final String PREFIX_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX_ACTION + "LOAD";

	private static final String ACTION_EXPAND = PREFIX_ACTION + "EXPAND";

	private static final String ACTION_SAVE = PREFIX_ACTION + "SAVE";

	private static final String ACTION_CANCEL = PREFIX_ACTION + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = PREFIX_BROADCAST + "ERROR";

	private static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA
			+ "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA
			+ "PLAYLIST_ID";

	private static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA
			+ "MAX_AGE_MILLISECS";

	// Extras related to the expand action
	private static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA
			+ "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA
			+ "TRACK_TYPES_RES_ID";

	// Defines LocalBroadcast operations for status events.
	private LocalBroadcastManager broadcastManager;

	// Current status. Will be saved to disk and read back from disk.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used to load and save playlist files
	private volatile Playlist.PlaylistLoader loader;

	// Used to expand a playlist on the current thread
	private volatile Playlist.PlaylistBuilder expander;

	// The current playlist
	private static Playlist currentPlaylist;

	// Indicates a cancel has been requested
	private volatile boolean cancelled;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio77652_PlaylistManager() {
		// IntentService runs onHandleIntent on one worker thread under this name, so queued
		// intents run one at a time in arrival order.
		super("Audio77652_PlaylistManager");
	}

	// /////// Client Convenience Methods

	// Builds an intent that loads the given file regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio77652_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so the file is loaded however
		// old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the manager for our LocalBroadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This is called concurrently with calls to {@link #onHandleIntent(Intent)}
	 * and is used to cancel any in-process loading or expansion when the
	 * intent action is {@link #ACTION_CANCEL}.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may be busy on the worker thread,
			// so the volatile flag lets the running task see the cancel.
			cancelled = true;

			if (loader != null) {
				// Marking the shared loader cancelled lets a load in progress stop early; a save
				// also uses this loader field.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels any running load or expansion before the service is destroyed.
	 */
	@Override
	public void onDestroy() {

		// If the current status is SAVING, we should wait until the save is
		// done before shutting down.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Skipped while SAVING so a file write in progress is not cut off by shutdown.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				// Without a filename there is nothing to load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On a null result, loadPlaylist has already set STALE, NOT_FOUND or
				// ERROR_LOADING, or left LOADING when the loader was cancelled or failed.
				Playlist p = loadPlaylist(filename, millis);

				// If any task has been cancelled, report the cancellation.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The not-loaded broadcast carries that status so receivers can tell the reasons
				// apart.
				if (p != null) {

					// Send a broadcast to listeners to describe the status.
					this.broadcastPlaylistLoaded(p, filename);

					return;
				} else {

					// Send a local broadcast saying the playlist is not
					// loaded.
					this.broadcastPlaylistNotLoaded(filename);

					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING rather than writing.
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read the static field once so every later step uses the same playlist even if it
				// is replaced meanwhile.
				final Playlist current = currentPlaylist;

				// If there is no current playlist, report the error.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = current.id;

				Playlist p = null;
				// An absent extra yields 0, so callers must supply all four array resource ids.
				int valuesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				boolean needToSave = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the save is still attempted and
				// savePlaylist reports ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false)) {

					needToSave = true;
				}

				// If cancelled, skip the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (current != null) {

					// Get resources for the playlist to expand and load the
					// files, titles and descriptions.
					Resources res = getResources();
					if (res != null) {

						// Expand from the id and name of the current
						// playlist.
						expander = new Playlist.PlaylistBuilder(
								current.id,
								current.name);
						if (expander != null) {
							String[] s = res.getStringArray(valuesId);
							String[] audio_titles = res
									.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] track_types = res.getStringArray(track_typeId);

							// Copy over all the metadata from current playlist
							expander.category = current.category;
							expander.author = current.author;
							expander.artwork = current.artwork;
							expander.description = current.description;

							// Expand the items/files using the expander.
							p = expander.addTracks(s, audio_titles, descriptions, track_types)
									.build();
						}
					}
				}

				// If cancelled, broadcast error and stop
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist as it was before expansion;
					// currentPlaylist is replaced only by the broadcast below.
					AudioService.onPlaylistExpanded(current);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Send a broadcast to listeners to describe the status.
				this.broadcastPlaylistExpanded(p);

				// Save the expanded playlist if requested.
				if (needToSave) {
					// Saving after the broadcast leaves the final status as SAVED or ERROR_SAVING.
					savePlaylist(p, filename);
				}
			}
		}
	}

	// Loads a file from the current context using the specified filename.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist rc = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {

				// Current time
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader has been stopped, return immediately.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Status stays LOADING here; onHandleIntent checks the loader for
					// cancellation.
					return rc;
				}

				// How old is the loader's timestamp in millisecs?
				long diff = now - loader.timestamp;

				// If the diff is negative or greater than the threshold,
				// consider this file stale.
				if (maxAgeMillis > 0) {
					// A negative diff means the timestamp lies in the future, which also counts as
					// stale.
					if (diff < 0 || diff > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return rc;
					}
				}
				rc = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Listeners hear of the load before broadcastPlaylistLoaded makes it current.
				AudioService.onPlaylistLoaded(rc);
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rc;
	}

	/**
	 * Given a playlist, write it to the specified filename in the current
	 * context.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Empty input ends with ERROR_SAVING and an error broadcast; nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Keep the loader that writes the playlist.
		loader = new Playlist.PlaylistLoader(
				playlist);

		if (loader == null) {
			return;
		}

		// Attempt to write the file.
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If we got here, an error occurred.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets the current status and writes it to disk.
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preferences copy serves readStatus callers elsewhere
		// in the app.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	// / Write a PlaylistStatus to disc.
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	// / Returns a PlaylistStatus value read from disc.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a stored name with no matching constant,
			// so renaming a PlaylistStatus constant breaks reading older values.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// / Broadcasts that the playlist was saved to the given file.
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	// / Makes the loaded playlist current and broadcasts it.
	private void broadcastPlaylistLoaded(final Playlist playlist,
			final String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(localIntent);
	}

	// / Broadcasts that the given file did not yield a playlist.
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	// / Makes the expanded playlist current and broadcasts it.
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist see the expanded playlist.
		currentPlaylist = expandedPlaylist;
		localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(localIntent);
	}

	// / Broadcasts an error with the current status and optional details.
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// Null details are left out, so receivers must handle a missing filename or playlist id.
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Reads the last stored status, which can be left over from an earlier run of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
