/*
 * An IntentService that loads a playlist from a file, expands the loaded playlist with tracks from
 * string-array resources, and saves it, reporting each outcome through local broadcasts. Intents
 * are handled one at a time on the worker thread, and each step records a PlaylistStatus that
 * setStatus writes to private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can check progress without a service instance. Results are shared through
 * the static loadedPlaylist field, which a successful load or expansion replaces and which the
 * expand and save actions read. Cancelling goes through onStartCommand on the main thread, which
 * flags the running work before the intent is queued.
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

public class Audio76137_PlaylistManager extends IntentService {

	// Shared preferences name, also used as the action prefix
	private static final String PREFERENCE_DOMAIN = "com.obvavik.shelat.Audio76137.PlaylistManager";

	// Broadcast actions
	public static final String ERROR_BROADCAST_ACTION = getActionPrefix()
			+ "broadcast.ERROR";
	/**
	 * getActionPrefix can run during static initialisation because PREFERENCE_DOMAIN is a
	 * compile-time constant, so each action is the domain, a dot and a suffix, e.g.
	 * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	// Actions
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix()
			+ "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix()
			+ "action.SAVE";
	public static final String ACTION_CANCEL_PROCESSING_PLAYLIST = getActionPrefix()
			+ "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix()
			+ "action.EXPAND";

	// Intent extra keys
	private static final String FILENAME_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing
	 * the load handler uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras name string-array resources used by the expand action; a missing
	 * extra reads as 0.
	 */
	private static final String FILES_RES_ID_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum playlist age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Shared preferences key constants
	private static final String STATUS_KEY = "STATUS";

	// The playlist that has been loaded the most recently
	private static Playlist loadedPlaylist;

	// Creates an intent for loading the specified playlist
	/* package */static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio76137_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null, context, Audio76137_PlaylistManager.class);
		loadIntent.putExtra(
				Audio76137_PlaylistManager.FILENAME_EXTRA_KEY, filename);
		// Zero disables the age check, so a playlist loaded through this intent is accepted
		// however old its file is.
		loadIntent
				.putExtra(
						Audio76137_PlaylistManager.MAX_AGE_MILLISECS_EXTRA_KEY,
						0L);
		return loadIntent;
	}

	// Local members
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast for
	 * their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Audio76137_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio76137_PlaylistManager");
	}

	// Loads the playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Loading was cancelled or aborted: return null
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}

				// Playlist age
				long ageMillis = now - playlistLoader.timestamp;
				// Example: with a one-day limit of 86400000 ms and a file stamped 90000000 ms ago,
				// age exceeds the limit and the result is STALE with a null playlist; a timestamp
				// in the future gives a negative age and is stale too.
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND without a stack trace; any other I/O error gives
				// ERROR_LOADING, and both leave the result null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Persists a playlist status to shared preferences
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_DOMAIN,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a status read from another component after
				// setStatus returns sees the new value.
				ed.commit();
			}
		}
	}

	// Reads the status from shared preferences
	/*package*/static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio76137_PlaylistManager.PREFERENCE_DOMAIN,
				ContextWrapper.MODE_PRIVATE);
		// A missing key yields UNKNOWN; otherwise the stored enum name is turned back into a
		// status with valueOf.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFERENCE_DOMAIN + ".";
	}

	/* package */static void setLoadedPlaylist(Playlist playlist) {
		// Lets other components replace the shared playlist that the expand and save actions work
		// on.
		loadedPlaylist = playlist;
	}

	// Saves the playlist using the specified filename
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written when there is no playlist or the filename is null or empty; the
		// failure is reported with ERROR_SAVING instead.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader is built around the given playlist so it can write it out.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Updates the status and persists it
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so any broadcast sent after this call carries the
		// new status name.
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	// Broadcasts a playlist saved action
	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(FILENAME_EXTRA_KEY, filename);
		broadcastManager.sendBroadcast(statusIntent);
	}

	/*package*/static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/*package*/static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so during an expansion isLoading and
		// isSaving both return true; all these helpers reflect the last persisted status.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/*package*/static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	// Broadcasts an error action
	private void broadcastError(String filename, String id) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(ERROR_BROADCAST_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and playlist id extras are added only when
		// non-null.
		statusIntent.putExtra(STATUS_EXTRA_KEY, status.name());
		if (filename != null) {
			statusIntent.putExtra(FILENAME_EXTRA_KEY, filename);
		}
		if (id != null) {
			statusIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, id);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}

	/*package*/ static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they rely on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING and it is pending or
		// running, so a save in progress finishes.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			// Don't interrupt saving
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isPending() || playlistExpander.isRunning()))) {
			// A pending or running expander is cancelled unconditionally.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is persisted before the filename is checked, so a bad intent goes briefly
			// from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			// Extract the data from the intent and initiate processing
			final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
			final long maxAgeMillis = intent.getLongExtra(
					MAX_AGE_MILLISECS_EXTRA_KEY, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Returns null for stale, missing, unreadable, cancelled or failed loads.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// If loading was cancelled, report the cancellation
			if (cancelled
					|| ((playlistLoader != null) && playlistLoader.isCancelled())
					|| (playlistExpander != null)
					&& playlistExpander.isCancelled()) {
				// Any of the cancel flag, a cancelled loader, or a cancelled expander left from an
				// earlier expand on this instance reports CANCELLED_LOADING, even if a playlist
				// was loaded.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				Intent statusIntent = new Intent();
				statusIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Published before the broadcast so receivers can fetch it with getLoadedPlaylist.
				loadedPlaylist = playlist; // Makes the playlist accessible to
											// other app components
				statusIntent.putExtra(FILENAME_EXTRA_KEY, filename);
				statusIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
				broadcastManager.sendBroadcast(statusIntent);
			} else {
				Intent statusIntent = new Intent();
				statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers why nothing loaded, e.g. STALE or NOT_FOUND.
				statusIntent.putExtra(STATUS_EXTRA_KEY, status.name());
				statusIntent.putExtra(FILENAME_EXTRA_KEY, filename);
				broadcastManager.sendBroadcast(statusIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the shared loaded playlist, not on one named by the intent.
			final Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			final int filesArrayResId = intent.getIntExtra(
					FILES_RES_ID_EXTRA_KEY, 0);
			final int titlesArrayResId = intent.getIntExtra(
					TITLES_RES_ID_EXTRA_KEY, 0);
			final int descriptionsArrayResId = intent.getIntExtra(
					DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
			final int trackTypesArrayResId = intent.getIntExtra(
					TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
			final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
			// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean save = (!"".equals(filename))
					&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY,
							false);

			Playlist expandedPlaylist = null;
			// The cancel flag is checked once before any work; later cancellation is seen through
			// the expander.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {

				// Validate the resources
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes the original id and name; artwork, description, category
					// and author are copied below.
					this.playlistExpander = new Playlist.PlaylistBuilder(
							playlist.id, playlist.name);
					if (this.playlistExpander != null) {

						// Expand the playlist
						final String[] sFilenames = resources
								.getStringArray(filesArrayResId);

						final String[] sTitles = resources
								.getStringArray(titlesArrayResId);
						final String[] sDescriptions = resources
								.getStringArray(descriptionsArrayResId);
						final String[] sTrackTypes = resources
								.getStringArray(trackTypesArrayResId);

						this.playlistExpander.artwork = playlist.artwork;
						this.playlistExpander.description = playlist.description;
						this.playlistExpander.category = playlist.category;
						this.playlistExpander.author = playlist.author;
						// The four arrays are added as tracks and built into a new playlist.
						expandedPlaylist = this.playlistExpander.addTracks(sFilenames,
								sTitles, sDescriptions, sTrackTypes).build();
					}
				}
			}

			// If expanding was cancelled, report the cancellation
			if ((this.playlistExpander != null)
					&& this.playlistExpander.isCancelled()) {
				// A cancel from onStartCommand or onDestroy during building wins over any built
				// result.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {

				// Expanded the playlist: save it if required
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (expandedPlaylist != null) {
					Intent statusIntent = new Intent();
					statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast so
					// receivers can read it.
					loadedPlaylist = expandedPlaylist; // Makes the playlist
														// accessible to other
														// app components
					statusIntent.putExtra(PLAYLIST_ID_EXTRA_KEY,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(statusIntent);
				}

				if (save) {
					// Saving runs after the expanded broadcast, so PLAYLIST_EXPANDED reaches
					// listeners before PLAYLIST_SAVED or an error.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Reached when no resources were available or building produced no playlist.
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Extract the data from the intent and initiate saving
			final Playlist playlist = Audio76137_PlaylistManager.loadedPlaylist;
			final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL_PROCESSING_PLAYLIST.equals(action)) {
			// Cancellation is done in onStartCommand before this intent reaches the worker.
			; // Nothing to do
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may be busy, so this is where running work
			// can be flagged and stopped.
			if (ACTION_CANCEL_PROCESSING_PLAYLIST.equals(action)) {
				// Cancel any playlist processing that might be in progress
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ((playlistExpander != null)) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, which leads to the empty cancel branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
