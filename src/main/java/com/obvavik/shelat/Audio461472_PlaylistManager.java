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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports results
 * through local broadcasts. Status is also written to SharedPreferences so other components can
 * read it with readStatus without an instance of this service.
 */
public class Audio461472_PlaylistManager extends IntentService {
	/** The Intent's action that loads a saved playlist file. */
	private static final String ACTION_LOAD =
			"com.obvavik.shelat.Audio461472.PlaylistManager.action.LOAD";
	
	/** The Intent's action that expands a list of filenames into Tracks. */
	private static final String ACTION_EXPAND =
			"com.obvavik.shelat.Audio461472.PlaylistManager.action.EXPAND";

	/** The Intent's action that saves a list of Track objects to a file. */
	private static final String ACTION_SAVE =
			"com.obvavik.shelat.Audio461472.PlaylistManager.action.SAVE";
	
	/** The Intent's action that cancels the service. */
	private static final String ACTION_CANCEL =
			"com.obvavik.shelat.Audio461472.PlaylistManager.action.CANCEL";
	
	/** The Intent's filename extra. */
	private static final String EXTRA_FILENAME =
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	
	/** The Intent's max-age-milliseconds extra. If a playlist file is found but is older, it
	 * is deemed stale and is not loaded. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** The broadcast Intent's playlist id extra. */
	private static final String EXTRA_PLAYLIST_ID =
			"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";

	/** The broadcast Intent's status extra. */
	private static final String EXTRA_STATUS =
			"com.obvavik.shelat.PlaylistManager.extra.STATUS";

	/** The Intent's extra for a string array listing of playlist filenames */
	private static final String EXTRA_FILES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";

	/** The Intent's extra for a string array listing of playlist itemTitles */
	private static final String EXTRA_TITLES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";

	/** The Intent's extra for a string array listing of playlist descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The Intent's extra for a string array listing of playlist track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** The Intent's extra for a boolean that determines if the service should save the
	 * playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** An IntentFilter Action for the success result broadcast of a playlist load. */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** An IntentFilter Action for the failure result broadcast of a playlist load. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** An IntentFilter Action for the broadcast that expanding a playlist has completed. */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** An IntentFilter Action for the broadcast that saving a playlist has completed. */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** An IntentFilter Action for the broadcast that an operation has failed or was cancelled. */
	private static final String BROADCAST_ERROR =
			"com.obvavik.shelat.Audio461472.PlaylistManager.broadcast.ERROR";

	/** The SharedPreferences filename for status variables that span components. */
	private static final String PREFS_NAME = 
			"com.obvavik.shelat.Audio461472.PlaylistManager";
	
	/** LocalBroadcastManager reference used to broadcast Intents to this app only. */
	private LocalBroadcastManager broadcastManager;
	
	/** The currently loaded Playlist */
	private static Playlist currentPlaylist;
	
	/** The State of the Playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The playlist loader and saver. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The playlist expander. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** Set to true when a cancel request has been received. */
	private volatile boolean cancelled;

	/**
	 * Creates an Intent that loads the given playlist file regardless of its age.
	 * @param context The context the Intent is created from.
	 * @param playlistFile The playlist file to load.
	 */
    static Intent newLoadIntent(Context context, String playlistFile) {
	    Intent intent = new Intent(ACTION_LOAD, null, context,
	    		Audio461472_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlistFile);
	    // 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
	    // apply its one-day default.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
    
	/**
	 * Loads a playlist file.
	 * @param playlistFile The playlist file to load.
	 * @param maxAgeMilliseconds The maximum age of the file; 0 or less allows any age.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			PlaylistStatus errorStatus;
			try {
				// now is taken before load, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				// Nothing is read when the loader was cancelled or aborted
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the file's timestamp is later than now, and with a
					// positive limit that also counts as stale. Example: a limit of 86,400,000 and
					// an age of 90,000,000 sets STALE and returns null.
					if(maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistLoaded(playlist);
				}
				// A cancelled or aborted load returns null and leaves the status as the caller set
				// it.
				return playlist;
			} catch(FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Read the status from storage. This function should be used to avoid
	 * creating an instance of the playlist manager just to read the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences prefs = context.getSharedPreferences(Audio461472_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
	    if(prefs != null && prefs.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return status;
	}

	/**
	 * @return The SharedPreferences name followed by a dot.
	 */
	public static String getPrefsName() {
		return Audio461472_PlaylistManager.PREFS_NAME + ".";
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio461472_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves a playlist to a file.
	 * @param playlist The playlist to save.
	 * @param playlistFile The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		boolean errorSaving;
		// Bad input still produces an error broadcast, so a caller always gets a reply.
		// broadcastError leaves out a null filename.
		if(playlist == null || playlistFile == null || playlistFile.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		
		// SAVING is set before the save starts so that onDestroy does not cancel this loader.
		setStatus(PlaylistStatus.SAVING);
		errorSaving = false;
		
		// New loader with new playlist. This loader will not load.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, playlistFile);
		} catch(IOException e) {
			e.printStackTrace();
			errorSaving = true;
		}
		
		if(errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFile);
		}
	}

    /**
     * Sets the status and saves the status to non-volatile local storage.
     */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra of later broadcasts. The stored copy is what readStatus
		// returns to other components.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts a BROADCAST_PLAYLIST_SAVED intent.
	 * @param playlistFile The filename the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves a status to non-volatile local storage.
	 * @param key The key the status is saved under.
	 * @param value The status saved to local storage.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The intent carries the current status field, so callers must set the failure status before
	 * calling this. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFile != null)
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Use the currently loaded playlist.
	 * @return Returns null if the playlist has not been loaded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio461472_PlaylistManager() {
	    super("Audio461472_PlaylistManager");
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    	
		// Get a LocalBroadcastManager to broadcast Intents to this app only.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Stop a load or expansion that is still in progress. A save is left to finish.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    /*
     * 	LOAD		Loads a playlist file.
     * 		EXTRA_FILENAME
     * 				The playlist file to load.
     * 		EXTRA_MAX_AGE_MILLISECS
     * 				Max age allowed for an existing playlist file. If 0, any age is allowed.
     * 
     * 	EXPAND		Expands the current playlist into Tracks from string array resources.
     * 		EXTRA_FILES_RES_ID
     * 				The resource id of the file names.
     * 		EXTRA_TITLES_RES_ID
     * 				The resource id of the track titles.
     * 		EXTRA_DESCRIPTIONS_RES_ID
     * 				The resource id of the track descriptions.
     * 		EXTRA_TRACK_TYPES_RES_ID
     * 				The resource id of the track types.
     * 		EXTRA_FILENAME
     * 				The file to save to after expanding.
     * 		EXTRA_SAVE_AFTER_EXPANDING
     * 				If true, saves the playlist to file after expanding.
     * 
     * 	SAVE		Saves the current playlist to the file in EXTRA_FILENAME.
     * 
     * 	@see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			/*
			 * Load the file listed in the filename extra. A file older than
			 * EXTRA_MAX_AGE_MILLISECS (one day by default) is not loaded.
			 */
			setStatus(PlaylistStatus.LOADING);
			final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			// The default 86,400,000 ms is 24 × 60 × 60 × 1000, one day. newLoadIntent always
			// passes 0 instead.
			final long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist resultPlaylist = null;

			if(playlistFile == null || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
			} else {
				resultPlaylist = loadPlaylist(playlistFile, maxAgeMilliseconds);
				// The cancel check comes after the load finishes, so a playlist read just before a
				// cancel is reported as CANCELLED_LOADING and is not stored. expander may be left
				// over from an earlier EXPAND handled by this instance.
				if(cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else if(resultPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// It stays LOADING when the loader aborted.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if(resultPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on this success branch. Failed or
						// cancelled loads keep the previous playlist.
						currentPlaylist = resultPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			// Expand the current playlist
			
			final int filesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;
			final String filename;
			final String playlistId;
			Playlist resultPlaylist = null;
			boolean saveAfterExpanding;

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audio461472_PlaylistManager.currentPlaylist;
			if(playlist != null) {
				playlistId = playlist.id;
				// All four ids must be supplied. The default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables the save. With a null filename and the flag set,
				// savePlaylist ends in ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// cancelled is set by an earlier CANCEL and is never reset during the life of this
				// instance.
				if(cancelled) {
					// Reported once by the cancellation check below.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				} else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The builder reuses the playlist's id and name, so the expanded playlist
						// keeps the same id.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if(expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Carry the playlist's settings over to the expanded playlist
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							
							resultPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
					
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if(cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(resultPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion. The swap to
					// resultPlaylist happens after this call.
					AudioService.onPlaylistExpanded(playlist);
					if(resultPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = resultPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast. It moves the status to SAVING,
					// then SAVED or ERROR_SAVING, and sends its own broadcast.
					if(saveAfterExpanding)
						savePlaylist(resultPlaylist, filename);
				}
			} else {
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			/*
			 * Handle action saving a playlist.
			 */
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
			savePlaylist(Audio461472_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			/*
			 * Cancellation is handled in onStartCommand.
			 */
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
			// would only see CANCEL after the current work finished, so cancellation is handled
			// here.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf ends the service without waiting for intents still queued.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
