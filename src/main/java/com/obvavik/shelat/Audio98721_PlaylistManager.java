package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Audio98721_PlaylistManager handles playlist loading/expanding/saving.
 */
public class Audio98721_PlaylistManager extends IntentService {
	/**
	 * Null until onCreate, so nothing can broadcast before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	// Fields used only while loading/expanding/saving:
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile. Once a CANCEL sets it,
	 * it stays true for this service instance, so later LOAD and EXPAND requests on it report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/*
	 * status is used for each playlist operation, for error handling and
	 * cancellation. Each time it is set it is also stored in the "STATUS" 
	 * field of the SharedPreferences file.
	 *
	 * currentPlaylist is the one to return from getCurrentPlaylist().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with every reader in the process.
	 */
	private static Playlist currentPlaylist;

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	/*
	 * The prefix of the actions and broadcasts of this service.
	 */
	private static final String PACKAGE_PREFIX = "com.obvavik.shelat.Audio98721.PlaylistManager.";
	/*
	 * The prefix of the extras of the intents sent to and from this service.
	 */
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
	/**
	 * The system needs a no-argument constructor; the name is given to the worker thread.
	 */
	public Audio98721_PlaylistManager() {
		super("Audio98721_PlaylistManager");
	}
	/*
	 * Communication takes place via an Intent with an action and extras,
	 * and also via Broadcast Intents and SharedPreference values.
	 */
	/*
	 * Intent these actions to the IntentService.
	 */
	/**
	 * Action to load a playlist.
	 * Parameters: filename (String) and maxAge (long).
	 */
	private static final String ACTION_LOAD =
		PACKAGE_PREFIX + "action.LOAD";
	/**
	 * Action to expand a playlist.
	 * Parameters:  filesId (int), titlesId (int),
	 *              descriptionsId (int), trackTypesId (int),
	 *              filename (String), saveAfter (boolean)
	 */
	private static final String ACTION_EXPAND =
		PACKAGE_PREFIX + "action.EXPAND";
	/**
	 * Action to save a playlist.
	 * Parameters:  filename (String)
	 */
	private static final String ACTION_SAVE =
		PACKAGE_PREFIX + "action.SAVE";
	/**
	 * Action to cancel loading or expanding a playlist.
	 * Parameters:  none
	 */
	private static final String ACTION_CANCEL =
		PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	/*
	 * Receive these broadcasts from the IntentService.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		PACKAGE_PREFIX + "broadcast.ERROR";
	/**
	 * Raised when a playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * Creates an Intent that makes this service load the specified playlist
	 * but not expand it.
	 *
	 * @param context The Context that starts the service.
	 * @param filename The name of the playlist to load.
	 * @return An Intent that can be started with startService(Intent).
	 */
	static Intent createLoadIntent(android.content.Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio98721_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the persisted status, so it reflects the last value written even when no service
	 * instance exists.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/*
	 * Loads the specified file.
	 *
	 * @param filename to load.
	 * @param maxAgeMillis  oldest age we will tolerate, or 0 for any age
	 * @return Playlist, or null if it could not be loaded
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		// Every step uses the same local loader even if the field is reassigned.
		PlaylistLoader l = loader;
		if (l == null) {
			return null;
		}
		try {
			// The time is taken before open, and age is measured against the file's timestamp. For
			// example, timestamp 1000 and now 5000 give age 4000; with maxAge 3000 that is STALE.
			// A timestamp in the future (negative age) also counts as stale, and maxAge 0 skips
			// the check.
			long now = System.currentTimeMillis();
			l.load(this, filename);
			// Returns without changing status; the caller detects a cancel through the loader
			// afterwards.
			if (l.isCancelled() || l.hasFailed()) {
				return null;
			}
			long ageMillis = now - l.timestamp;
			if (maxAgeMillis > 0
			 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = l.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the loaded broadcast goes out and before currentPlaylist
			// is set.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
            ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/*
	 * Returns the currently running expander.
	 * @return expander - the PlaylistBuilder that expands the playlist.
	 */
	private PlaylistBuilder getExpander() {
		return expander;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the last loaded or expanded playlist.
	 *
	 * @return currentPlaylist which may or may not have been expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Expands the playlist, using the given string array resources as
	 * source of its tracks.
	 * 
	 * files[x], titles[x], descriptions[x] and trackTypes[x] are used for the same track.
	 *
	 * @param pl The playlist to expand
	 * @param filesId Resource ID for files array
	 * @param titlesId Resource ID for titles array
	 * @param descriptionsId Resource ID for descriptions array
	 * @param trackTypesId Resource ID for trackTypes array
	 *
	 * @return expanded Playlist, or null
	 */
	private Playlist expand(Playlist pl, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
		Playlist expandedPl = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError((String) null, pl.id);
			return expandedPl;
		}
		if (pl == null) {
			return expandedPl;
		}
		android.content.res.Resources r = Audio98721_PlaylistManager.this.getResources();
		if (r == null) {
			return expandedPl;
		}

		// Kept in the field so onStartCommand and onDestroy can cancel it while it runs.
		expander = new PlaylistBuilder(pl.id, pl.name);
		PlaylistBuilder pb = getExpander();
		if (pb == null) {
			return expandedPl;
		}
		
		// A missing extra gives ID 0, for which getStringArray throws Resources.NotFoundException;
		// nothing here catches it.
		String files[] = r.getStringArray(filesId);
		String titles[] = r.getStringArray(titlesId);
		String descriptions[] = r.getStringArray(descriptionsId);
		String trackTypes[] = r.getStringArray(trackTypesId);
		
		pb.artwork = pl.artwork;
		pb.description = pl.description;
		pb.author = pl.author;
		pb.category = pl.category;
		// The four arrays are matched by index, one entry of each per track.
		expandedPl = pb.addTracks(files, titles, descriptions, trackTypes).build();
		return expandedPl;
	}
	/*
	 * Save playlist to filename.
	 * @param playlist - the Playlist to save.
	 * @param filename - the filename to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
		 || filename == null
		 || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel or onDestroy can reach the writer as well.
		loader = new PlaylistLoader(playlist);
		PlaylistLoader l = loader;
		if (l == null) {
			return;
		}

		try {
			l.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
            ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}
	/*
	 * Sets status and also writes it to the SharedPreferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persisting the status lets components that are not bound to the service read it with
		// readStatus, even after the service has stopped.
		setFull(STATUS, newStatus);
	}

	private static final String FIELD_PREFIX = "com.obvavik.shelat.Audio98721.PlaylistManager";

	private static final String STATUS = "STATUS";


	/**
	 * Reads the status from SharedPreferences.
	 * @param c  Any Context - eg an Activity that wants to know the
	 *           PlaylistManager's status.
	 * @return   the last status written by the PlaylistManager, or UNKNOWN.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper c) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		// Same file and mode (0, private) as setFull.
		android.content.SharedPreferences prefs = c.getSharedPreferences(FIELD_PREFIX, Context.MODE_PRIVATE);
		if (prefs == null
		 || !prefs.contains(STATUS)) {
			return returnVal;
		}
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		returnVal = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return returnVal;
	}

	/*
	 * Writes status to the SharedPreferences.
	 */
	private void setFull(String key, PlaylistStatus status) {
		android.content.SharedPreferences prefs = getSharedPreferences(FIELD_PREFIX, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		android.content.SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made right after setStatus sees the
		// new value.
		edit.commit();
	}

	/*
	 * Announce that the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Broadcast errors back to active components.
	 * broadcastError(null, null)
	 * broadcastError(null, ...)     playlist ID only
	 * broadcastError(..., null)     filename only
	 * broadcastError(..., ...)      full info
	 *
	 * @param filename the requested filename that failed, if any
	 * @param playlistId the requested playlist ID that failed, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers set the status before broadcasting.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(android.content.ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/*
	 * Called by the system to notify a Service that it is no longer used and
	 * is being removed.
	 */
	@Override
	public void onDestroy() {
		// Loader cancellation is skipped while the status is SAVING, so a write in progress is not
		// interrupted when the service goes away; savePlaylist sets SAVING before it starts
		// writing for this reason.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time.
	 *
	 * The intent is checked for FILENAME, MAX_AGE and SAVE_AFTER extras,
	 * and processed accordingly.
	 *
	 * @param  intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// passes 0, which accepts any age.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null
			 || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			Playlist pl = loadPlaylist(filename, maxAgeMillis);
			// This check runs whatever the load returned, so a cancel overrides a FRESH status.
			// The expander check sees one left by an earlier EXPAND on this instance.
			if (cancelled
			 || (loader != null && loader.isCancelled())
			 || (getExpander() != null && getExpander().isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String) null);
				return;
			}
			if (pl != null) {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					/*
					 * Set current playlist so that activities can read it.
					 */
					currentPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(i);
				}
				return;
			}
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why loading failed, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the static current playlist, so a successful LOAD must have
			// happened earlier in this process.
			Playlist pl = getCurrentPlaylist();
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}

			String playlistId = pl.id;
			Playlist expanded = null;
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			expanded = expand(pl, filesId, titlesId, descriptionsId, trackTypesId);
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				return;
			}
			if (expander != null
			 && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(pl);
				if (expanded != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					/*
					 * Set current playlist so that activities can read it.
					 */
					currentPlaylist = expanded;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving starts only after the EXPANDED broadcast and after currentPlaylist is
				// replaced, moving the status through SAVING to SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// The work for CANCEL was already done in onStartCommand.
			return;
		}
	}
	/*
	 * Called by the system every time a client explicitly starts the service 
	 * by calling startService(Intent).
	 *
	 * ACTION_CANCEL is acted on here at once, before being queued like
	 * all other intents for onHandleIntent().
	 * 
	 * @param intent	The value passed to startService(Intent). 
	 * @param flags		Additional data about this start request.
	 * @param startId	A unique integer representing this specific request to start. 
	 *
	 * @return int		The result of IntentService.onStartCommand().
	 */
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect even while the worker thread is busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				/*
				 * Ensure that the worker thread doesn't keep on processing
				 * the cancelled requests.
				 */
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start ID ends the service regardless of queued requests;
				// onDestroy then cancels any running work.
				stopSelf();
			}
		}
		// CANCEL is still handed to the superclass, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
