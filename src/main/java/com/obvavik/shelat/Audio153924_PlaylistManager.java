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

// intent service to deal with loading, saving and expansion
public class Audio153924_PlaylistManager extends IntentService {
	/**
	 * Set once in onCreate; every broadcast below depends on it. Local broadcasts only reach
	 * receivers in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared, so once set, every later load or expand
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelRequested;
	/** Current playlist, the most-recently loaded or expanded instance. */
	private static Playlist currentPlaylist;

	/** Returns the prefix shared by the actions and broadcasts of this service. */
	public static String getActionPrefix() {
		// Matches the action and broadcast names only; the EXTRA_ keys use a prefix without the
		// Audio153924 part.
		return "com.obvavik.shelat.Audio153924.PlaylistManager.";
	}

	/** Tell {@link #onHandleIntent(Intent)} to load a playlist. */
	private static final String ACTION_LOAD = "com.obvavik.shelat.Audio153924.PlaylistManager.action.LOAD";
	/** Tell {@link #onHandleIntent(Intent)} to expand the current playlist. */
	private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio153924.PlaylistManager.action.EXPAND";
	/** Tell {@link #onHandleIntent(Intent)} to save the current playlist. */
	private static final String ACTION_SAVE = "com.obvavik.shelat.Audio153924.PlaylistManager.action.SAVE";
	/** Tell {@link #onStartCommand(Intent, int, int)} to cancel any action. */
	private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio153924.PlaylistManager.action.CANCEL";
	/** Extra data for actions. */
	private static final String EXTRA_FILENAME =
		"com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	/**
	 * Long milliseconds. When absent, onHandleIntent uses one day; 0 or less means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays used by ACTION_EXPAND; all four must name real arrays, since
	 * id 0 makes getStringArray throw.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra data for broadcast to sending activity. */
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Creates a request to load a playlist.
	 * @param c context
	 * @param filename the saved playlist filename
	 * @return the load intent, without an age limit
	 */
	static Intent buildLoadIntent(Context c, String filename) {
		Intent i = new Intent(
				Audio153924_PlaylistManager.ACTION_LOAD,
				null,
				c,
				Audio153924_PlaylistManager.class
				);
		i.putExtra(Audio153924_PlaylistManager.EXTRA_FILENAME, filename);
		// Sent explicitly so the one-day default in onHandleIntent never applies to these loads.
		i.putExtra(Audio153924_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/** The action to broadcast on successfully loading a playlist. */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.obvavik.shelat.Audio153924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** The action to broadcast on loading not successful. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.obvavik.shelat.Audio153924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** The action to broadcast on successfully expanding a playlist. */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.obvavik.shelat.Audio153924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** The action to broadcast on successfully saving a playlist. */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.obvavik.shelat.Audio153924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** The action to broadcast on failure. State context info is in the EXTRA_STATUS and
	 * EXTRA_FILENAME (or EXTRA_PLAYLIST_ID) extras.
	 */
	private static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio153924.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is persisted here so other components can read it through readStatus without binding
	 * to the service.
	 */
	private static final String PREFERENCES_NAME = "com.obvavik.shelat.Audio153924.PlaylistManager";
	/** Key-value for the current {@link PlaylistStatus#name()}. */
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Loads a playlist from a filename.
	 * The status is stored under {@link #PREFERENCES_STATUS_KEY}.
	 * @param filename
	 * @param maxAgeMillis the maximum age of the saved playlist; 0 or less for no limit
	 * @return The playlist, or null if it is stale, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus loadStatus;
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long loadTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// make sure it isn't cancelled or failed
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Status is left as set by the caller (LOADING); the caller turns a cancel
					// into CANCELLED_LOADING.
					return result;
				}
				// Example: limit 86,400,000 ms, saved 90,000,000 ms before loading, diff exceeds
				// limit, STALE. A negative diff (saved time after now) is also STALE.
				final long diffMillis = loadTimeMillis - this.loader.timestamp;
				final boolean exceedsAge = (maxAgeMillis > 0)
						&& ((diffMillis < 0) || (diffMillis > maxAgeMillis));
				if (exceedsAge) {
					loadStatus = PlaylistStatus.STALE;
					setStatus(loadStatus);
					return result;
				}
				result = this.loader.getPlaylist(this);
				loadStatus = PlaylistStatus.FRESH;
				// Status is written before AudioService is told, so it can already read FRESH.
				setStatus(loadStatus);
				// let the audio service know about the loaded playlist
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// does not compile.
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);
				return result;
			}
			catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
				return result;
			}
		}
		return result;
	}

	/** Reads and returns the last saved status value. */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN when nothing has been stored yet. A stored name that no constant matches makes
		// valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains(PREFERENCES_STATUS_KEY))) {
			final String statusName = pref.getString(
					PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/** Sets the current playlist, typically after loading or expanding it. */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio153924_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** Gets the current playlist, typically after loading or expanding it. */
	static Playlist getCurrentPlaylist() {
		return Audio153924_PlaylistManager.currentPlaylist;
	}

	/** Reads the playlist status from {@link Audio153924_PlaylistManager#PREFERENCES_NAME}.
	 * @return whether the status is expanding. */
	static boolean isExpanding(ContextWrapper cw) {
		return (Audio153924_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	/** Reads the playlist status from {@link Audio153924_PlaylistManager#PREFERENCES_NAME}.
	 * @return whether the status is loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio153924_PlaylistManager.readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	/** Reads the playlist status from {@link Audio153924_PlaylistManager#PREFERENCES_NAME}.
	 * @return whether the status is saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		// Same lookup as readStatus, repeated inline.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			// status is stored by name
			if (pref.contains(PREFERENCES_STATUS_KEY)) {
				final String statusName = pref.getString(PREFERENCES_STATUS_KEY, status.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}



	/**
	 * Creates an IntentService.
	 */
	public Audio153924_PlaylistManager() {
		super("Audio153924_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the IntentService is being destroyed See: {@link Service#onDestroy()}. */
	@Override
	public void onDestroy() {
		// cancel an ongoing load, but never an ongoing save
		if (
				(this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) && (this.loader.isPending() || this.loader.isRunning())
				) {
			// A save reuses the loader field, so the SAVING check keeps destruction from
			// cancelling a save in progress.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel an ongoing expansion
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/** Responds to the specified intents. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if ((filename != null) && !("".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// if loading has been cancelled, broadcast an error instead of the result
				if (
						this.cancelRequested ||
						(this.loader != null) && this.loader.isCancelled()
						|| (this.expander != null) && this.expander.isCancelled()
						) {
					// The test above is three alternatives because && binds tighter than ||. An
					// expander cancelled by an earlier expand also marks this load as cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// broadcast locally, so other activities in the app can know
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio153924_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist see
						// this playlist.
						Audio153924_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// playlist error
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio153924_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING when
				// the loader reported failure.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			// filename error
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			this.broadcastError(filename, null);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// new playlist
			Playlist playlist = null;
			// current (old, from which prefs are being read) playlist
			Playlist currentPlaylist = Audio153924_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String currentPlaylistId = currentPlaylist.id;
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!("".equals(newPlaylistFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources rs = this.getResources();
					if (rs != null) {
						// playlist manager as a service has to keep all this state around
						this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (this.expander != null) {
							String[] files = rs.getStringArray(filesResourceId);
							String[] titles = rs.getStringArray(titlesResourceId);
							String[] descriptions = rs.getStringArray(descriptionsResourceId);
							String[] trackTypes = rs.getStringArray(trackTypesResourceId);
							// carry the current playlist prefs over to the new playlist
							Playlist.PlaylistBuilder builder = this.expander;
							// Author, category, artwork and description carry over from the current
							// playlist.
							builder.author = currentPlaylist.author;
							builder.category = currentPlaylist.category;
							builder.artwork = currentPlaylist.artwork;
							builder.description = currentPlaylist.description;
							Playlist newPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							playlist = newPlaylist;
						}
					}
				}
				// Checked after building, because a cancel from the main thread can arrive while
				// tracks are added.
				if ((this.expander != null) && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
					return;
				}
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion; the static field
					// is replaced just below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio153924_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio153924_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast; the save then replaces EXPANDED with
					// SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, newPlaylistFilename);
					}
					return;
				}
				// error expanding
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			// cannot expand
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			// No current playlist, so the error carries neither filename nor id.
			broadcastError(null, null);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// The filename comes from the extra; null or empty ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			// save
			this.savePlaylist(
					Audio153924_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
					);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
			return;
		}
	}

	/** Called whenever a client calls {@link #startService(Intent)} See: {@link Service#onStartCommand(Intent, int, int)} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel any current actions
				this.cancelRequested = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Without a start id this stops the service even with intents still queued;
				// onDestroy then cancels any expander still running.
				this.stopSelf();
			}
			// not calling stopSelf with other actions
		}
		// The super call queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes the playlist to the given file and broadcasts SAVED or an error with the filename.
	 */
	private void savePlaylist(Playlist playlist, String newPlaylistFilename) {
		if (
				(playlist == null) || (newPlaylistFilename == null) || "".equals(newPlaylistFilename)
				) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(newPlaylistFilename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Shares the loader field with loading, so a CANCEL request also marks this saver as
		// cancelled.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			// Starts as the failure value so the IOException path reports ERROR_SAVING.
			PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
			try {
				this.loader.save(this, newPlaylistFilename);
				saveStatus = PlaylistStatus.SAVED;
				setStatus(saveStatus);
				this.broadcastPlaylistSaved(newPlaylistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// and broadcast error
			setStatus(saveStatus);
			this.broadcastError(newPlaylistFilename, null);
			return;
		}
	}

	/** Saves the last status value. Saves to {@link #PREFERENCES_NAME} and
	 * {@link #PREFERENCES_STATUS_KEY}. */
	private void setStatus(PlaylistStatus status) {
		// The field must be set first: broadcastError reads it for the status extra.
		this.status = status;
		this.putStatus(PREFERENCES_STATUS_KEY, status);
	}

	private void putStatus(final String key, PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				edit.commit();
			}
		}
	}

	/** Broadcasts the {@link #status} as the value of an extra, and, when given,
	 * the filename and the playlist ID. */
	private void broadcastError(String newPlaylistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio153924_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before calling, so this is the reason for the failure.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (newPlaylistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, newPlaylistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Broadcasts that the playlist was saved, with the filename as an extra. */
	private void broadcastPlaylistSaved(String newPlaylistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio153924_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, newPlaylistFilename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

}
