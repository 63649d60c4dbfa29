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
 * A worker IntentService for loading, expanding and saving playlists. The 
 * current status is kept in the shared preferences, and results are reported 
 * to clients through local broadcasts.
 */
public class Audio107513_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix hands it out.
	 * The extra names below use a different prefix, so changing this one leaves them alone.
	 */
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio107513.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * readStatus and putStatus must use the same file name and PREF_STATUS key, so that static
	 * callers see what the running service stores.
	 */
	private static final String SHARED_PREFS_NAME = "com.obvavik.shelat.Audio107513.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	/** The current state */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Use the builder to expand playlists (add files and update titles) */
	private volatile Playlist.PlaylistBuilder builder;
	/** The last loaded or expanded playlist, cached for any possible clients */
	private static Playlist currentPlaylist;
	/** The loader loads and saves playlist files */
	private volatile Playlist.PlaylistLoader loader;
	/** The user might need to cancel long-running loads or expansions */
	private volatile boolean cancelled;
	/**
	 * Constructor
	 */
	public Audio107513_PlaylistManager() {
		// The name labels the single worker thread that runs onHandleIntent, one intent at a time.
		// onStartCommand runs on the main thread, which is why the shared fields are volatile.
		super("Audio107513_PlaylistManager");
	}
	/**
	 * Return the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it stays available after the service instance is destroyed,
		// for as long as the process lives.
		return currentPlaylist;
	}
	/**
	 * Replace the current playlist.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Return the status of the playlist, using a context, since this is a 
	 * static method that could be called outside of the service. Status is a 
	 * shared preference, so any context will do. 
	 * @param context a Context
	 * @return the stored status, or UNKNOWN if there is none
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final SharedPreferences prefs;
		final String status;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string must be the name of a PlaylistStatus constant, or valueOf
				// throws IllegalArgumentException. Renaming a constant therefore affects values
				// already stored.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}
	/**
	 * @param context a Context
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * @param context a Context
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * @param context a Context
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Remember the new state, also in the shared preferences.
	 * @param status the new state
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field serves reads inside this instance, such as broadcastError and onDestroy. The
		// preference serves the static is...() checks from other components.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	/**
	 * Return the prefix of the "actions" used by the Intents of the 
	 * PlaylistManager.
	 * @return the prefix of the "actions" associated with Intents for the 
	 *         PlaylistManager
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Creates an Intent that you can call startService() with, perhaps 
	 * in onCreate():
	 * @param context The context to initialize with
	 * @param filename the filename to load from
	 * @return the Intent for startService()
	 */
	static Intent loadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
			Audio107513_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Audio107513_PlaylistManager.class
		);
		intent.putExtra(Audio107513_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check, so the file is never stale
		intent.putExtra(Audio107513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Load a playlist from a file, and set the status accordingly.
	 * @param filename the filename to load from
	 * @param maxAgeMillisecs if positive and the loaded playlist is older 
	 *        than this amount, it is treated as stale
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillisecs
	) {
		Playlist result;
		// ①create a loader
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the load, so a slow read does not add to the file's age.
				final long now = System.currentTimeMillis();
				// ②load the file
				loader.load(this, filename);
				// ❸cancelled or failed? give up
				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
				} else {
					// ❹the time stamp of the loaded data
					final long timestamp = loader.timestamp;
					// ❺how old is this file?
					final long ageMs = now - timestamp;
					// ❻a positive maximum age turns on the staleness check
					if (maxAgeMillisecs > 0 && (ageMs < 0 || ageMs > maxAgeMillisecs)) {
						// ❼be definitive in staleness
						result = null;
						setStatus(PlaylistStatus.STALE);
						// Returning early leaves the STALE status in place and does not notify
						// AudioService.
						return result;
					}
					// ❽assemble the playlist
					result = loader.getPlaylist(this);
					// FRESH is stored before AudioService is told, so status checks made from that
					// call already see it.
					setStatus(PlaylistStatus.FRESH);
					// ❾hand the playlist to the AudioService
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			result = null;
		}
		return result;
	}
	/**
	 * Tell the world the filename of the saved (expanded) playlist
	 * @param filename the new filename
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Save the playlist, set the status and let clients know the result.
	 * @param playlist the playlist to save
	 * @param filename the filename to save as
	 */
	private void savePlaylist(
		final Playlist playlist, 
		final String filename
	) {
		// done == true marks the error path. A null playlist, or a null or empty filename, ends as
		// ERROR_SAVING without writing anything.
		boolean done;
		// ①no playlist, or filename, to save as?
		if (playlist == null || filename == null || filename.equals("")) {
			// ❷set the status, as done
			done = true;
		} else {
			done = false;
		}
		if (!done) {
			// ❸be definitive
			setStatus(PlaylistStatus.SAVING);
			// ❹create a loader based on the current playlist
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// ❺save it
					loader.save(this, filename);
					// ❻freshly saved
					setStatus(PlaylistStatus.SAVED);
					// ❼let clients know
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					// ❽be definitive
					done = true;
				}
			} else {
				return;
			}
		}
		if (done) {
			// ❾be definitive
			setStatus(PlaylistStatus.ERROR_SAVING);
			// ❿let clients know
			broadcastError(filename, null);
		}
	}
	/**
	 * Broadcast the current (error) status.
	 * @param filename the (optional) filename being loaded or saved
	 * @param playlist the (optional) id of the playlist being handled
	 */
	private void broadcastError(
		final String filename, 
		final String playlist
	) {
		// EXTRA_STATUS is read from the status field, so every caller sets the error status before
		// calling this.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// if I had a file name
		if (filename != null) {
			// send it
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// if I had a playlist id
		if (playlist != null) {
			// send it
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Utility method to put a status into the shared preferences
	 * @param key the key name
	 * @param status the status
	 */
	private void putStatus(
		final String key,
		final PlaylistStatus status
	) {
		// ①get access to prefs and prefs editor
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// ❷store this status
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus called
				// straight after returns the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Handle the LOAD, EXPAND and SAVE actions.
	 * @param intent the Intent holding the action and its extras
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread. Intents are handled strictly in the order they were queued.
		final String action;
		if (intent != null) {
			// figure out what the intent wants to do
			action = intent.getAction();
		} else {
			action = null;
		}
		// ②a LOAD action?
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			// The action matched, so intent is not null here. The same holds in the SAVE branch.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24*60*60*1000 = 86,400,000 ms, one day. This applies only when the extra is absent;
			// loadIntent always puts 0.
			final long maxAgeMillisecs = intent.getLongExtra(
				Audio107513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				24*60*60*1000L
			);
			final Playlist playlist;
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			}
			// ❸if the user did cancel the playlist, go no further
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null  && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// The status extra tells clients why nothing was loaded: STALE, NOT_FOUND,
				// ERROR_LOADING or the status already stored.
				Intent broadcast = null;
				String broadcastAction = null;
				// create a broadcast Intent
				broadcast = new Intent();
				// specify what kind of results you’re returning
				broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
				broadcast.setAction(broadcastAction);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// broadcast the Intent
				localBroadcastManager.sendBroadcast(broadcast);
			} else if (playlist != null) {
				Intent broadcast = null;
				String broadcastAction = null;
				// create a broadcast Intent
				broadcast = new Intent();
				// specify what kind of results you’re returning
				broadcastAction = BROADCAST_PLAYLIST_LOADED;
				broadcast.setAction(broadcastAction);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// cache this playlist, for any clients that might be interested
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				// broadcast the Intent
				localBroadcastManager.sendBroadcast(broadcast);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			// The playlist is read once; a later setCurrentPlaylist does not change what this
			// expansion works on.
			final Playlist playlist = currentPlaylist;
			Resources resources = null;
			final int filesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;
			final String filename;
			boolean save = false;
			// ①give up if I don't have a playlist to expand!
			final String playlistId;
			// EXPANDING is stored first so isExpanding and the combined checks report it for the
			// whole run, including the early error exit.
			setStatus(PlaylistStatus.EXPANDING);
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				playlistId = null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (intent != null) {
				// A missing id stays 0, which is not a valid resource id, so getStringArray would
				// throw Resources.NotFoundException. Callers must supply all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
			} else {
				filesResId = 0;
				titlesResId = 0;
				descriptionsResId = 0;
				trackTypesResId = 0;
				filename = null;
			}
			Playlist expanded = null;
			// ❶get access to the Resources
			if (cancelled) {
				expanded = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null ||
				(resources = this.getResources()) == null
			) {
				expanded = null;
			} else {
				// ❷create the builder
				builder = new Playlist.PlaylistBuilder(
					playlist.id,
					playlist.name
				);
				if (builder != null) {
					// ❸load the lists of new files, titles, descriptions, etc.
					final String[] files        = resources.getStringArray(filesResId);
					final String[] titles       = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes   = resources.getStringArray(trackTypesResId);
					// copy over elements that the builder might need
					builder.description = playlist.description;
					builder.artwork = playlist.artwork;
					builder.author = playlist.author;
					builder.category = playlist.category;
					// ❹tell the builder to add the tracks
					expanded = this.builder.
						addTracks(files, titles, descriptions, trackTypes).
						build();
				} else {
					// I can't build
					expanded = null;
				}
			}
			// if the user did cancel the playlist, go no further
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// ❿notify the AudioService
				AudioService.onPlaylistExpanded(playlist);
				// create a broadcast Intent
				final Intent broadcast = new Intent();
				// specify what kind of results you’re returning
				final String broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
				broadcast.setAction(broadcastAction);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The cache is replaced before the broadcast, so receivers read the expanded
				// playlist.
				currentPlaylist = expanded;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				// broadcast the Intent
				localBroadcastManager.sendBroadcast(broadcast);
				// save this playlist?
				if (save) {
					// Saving comes after the expanded broadcast, so the stored status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// ①be definitive
			setStatus(PlaylistStatus.SAVING);
			// ❷save the current playlist under the given filename
			savePlaylist(
				currentPlaylist, 
				intent.getStringExtra(EXTRA_FILENAME)
			);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
		return;
	}
	/**
	 * Listen for onStartCommand to get cancels
	 * @param intent the action to act on
	 * @param flags the start flags
	 * @param startId the start id
	 * @return the result of the super-class call
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy.
		// The worker sees it only through the volatile flag and the loader and builder states.
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					builder.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and it is set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Cancel any running loader (unless saving) and builder.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write can finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
}
