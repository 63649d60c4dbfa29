/*
 * Runs queued load, save and expand requests for playlists on the IntentService worker thread and
 * reports each outcome as a local broadcast whose action is getKeyPrefix() plus a suffix. Each
 * stage is recorded as a PlaylistStatus in both a field and private shared preferences, so other
 * components can query progress through the static readStatus helpers. A load reads a file,
 * rejects it when older than the allowed age, and becomes the static current playlist. An expand
 * rebuilds the current playlist from four string-array resources and can then save it; a save
 * writes the current playlist to a file. A cancel intent is caught in onStartCommand before
 * queueing, where it marks the active loader and builder cancelled and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a set of playlists and files
 */
public class Audio119246_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions matched in onHandleIntent; only ACTION_CANCEL is also inspected in
	 * onStartCommand.
	 */
	private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio119246.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvavik.shelat.Audio119246.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.obvavik.shelat.Audio119246.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio119246.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILE_NAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions are sent with getKeyPrefix() in front, e.g.
	 * "com.obvavik.shelat.Audio119246.PlaylistManager.broadcast.ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * Preferences file holding the persisted status under the STATUS key, shared by every instance
	 * and by the static readers.
	 */
	private static final String PREFS_NAME = "com.obvavik.shelat.Audio119246.PlaylistManager";
	private static final String STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static so it outlives each service instance; replaced by broadcastLoaded and
	 * broadcastExpanded and read or set by callers through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a cancel intent and never cleared, so later load or expand requests handled by
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an {@link IntentService}.
	 */
	public Audio119246_PlaylistManager() {
		super("Audio119246_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
	 * without this extra would instead default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable; in the cancelled or failed case the status stays whatever the caller set,
     * normally LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (null != loader) {
	    	try {
	    		long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		return null;
	        	}
				// Example: started at 1000000, file stamped 900000 gives age 100000 ms, accepted
				// under a one-day limit; a stamp later than the start gives a negative age and is
				// treated as stale.
				long age = startTime - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	// AudioService is told about the playlist before the caller broadcasts the load.
            	AudioService.onPlaylistLoaded(playlist);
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
     * Reads the committed value rather than the field, so it reflects the last stage written by
     * any instance; UNKNOWN when nothing has been stored, and valueOf throws if the stored string
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	
	/**
	 * Receivers must register for this prefix joined to a broadcast suffix to hear results.
	 */
	public static String getKeyPrefix() {
		return "com.obvavik.shelat.Audio119246.PlaylistManager.";
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, which
     * omits the file name when it is null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so onDestroy, seeing status SAVING, leaves this save
		// uncancelled.
		loader = new Playlist.PlaylistLoader(playlist);
    	if (null != loader) {
	    	try {
				loader.save(this, fileName);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastSaved(fileName);
	    	} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(fileName, null);
			}
    	} 
	}


	/**
	 * Must be called before any broadcast that carries status.name(), since those read this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// helper relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// An in-progress save is never interrupted on destroy; a loading loader is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != builder && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a local snapshot so a change to the static playlist mid-run does not affect
			// this request.
			Playlist current = currentPlaylist;
			Playlist result = null;
			if (null == current) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
			} else {
				String id = current.id;
				
				// All four array resource IDs must be supplied; an absent extra reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName =intent.getStringExtra(EXTRA_FILE_NAME);
				// Saving needs the flag and a non-empty name; a null name passes this test and is
				// then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel received before this point skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
					
				} else if (null != current) {
					Resources res = getResources();
					if (null != res) {
						// The rebuilt playlist keeps the current id and name and copies its
						// metadata, with tracks taken only from the resource arrays.
						builder = new Playlist.PlaylistBuilder(current.id, current.name);
						if (null != builder) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.artwork = current.artwork;
							builder.category = current.category;
							builder.description = current.description;
							builder.author = current.author;
							result = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over any result the builder returned.
				if (null != builder && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					
				} else if (null != result) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion; broadcastExpanded
					// then swaps the static playlist to the expanded result.
					AudioService.onPlaylistExpanded(current);
					broadcastExpanded(result);
					if (saveAfterExpanding) {
						savePlaylist(result, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current at the moment the request is handled.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			
		} else if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName =intent.getStringExtra(EXTRA_FILE_NAME);
			// Defaults to one day when the intent lacks the extra.
			long maxAge =intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist result = null;
			if (null == fileName || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				
			} else {
				result = loadPlaylist(fileName, maxAge);
				// A cancellation through the flag, the loader or a builder left from an earlier
				// expand reports CANCELLED_LOADING even if a playlist was returned.
				if ( cancelled || (loader != null && loader.isCancelled()) || (null != builder && builder.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					
				} else if (null != result) {
					broadcastLoaded(fileName, result);
					
				} else {
					// The status carried here tells receivers why, e.g. STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without throwing.
					broadcastNotLoaded(fileName);
				}
			}
			
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do
		} 
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running work
	 * immediately; the cancel intent is still passed on and later handled as a no-op.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
        	String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != loader) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
				if (null != builder) {
	        		builder.cancel();
	        	}
	        	
	        	// stopSelf() without a start id stops the service regardless of other queued
	        	// requests, which leads to onDestroy.
	        	stopSelf();
			} 
        }
        return super.onStartCommand(intent, flags, startId);
    }


	private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
		localIntent.setAction(getKeyPrefix() +
				BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}


	private void broadcastLoaded(String filename, Playlist result) {
        if (null != result) {
            Intent localIntent = new Intent();
    		localIntent.setAction(getKeyPrefix() +
    				BROADCAST_PLAYLIST_LOADED);
    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The static playlist is replaced before sending, so receivers calling
    		// getCurrentPlaylist see the new one.
    		currentPlaylist = result;
    		localIntent.putExtra(EXTRA_FILE_NAME, filename);
    		localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    		broadcastManager.sendBroadcast(localIntent);
        }
	}

	
	private void broadcastNotLoaded(String filename) {
        Intent localIntent = new Intent();
		localIntent.setAction(getKeyPrefix() +
				BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	
	private void broadcastExpanded(Playlist result) {
        if (null != result) {
            Intent localIntent = new Intent();
    		localIntent.setAction(getKeyPrefix() +
    				BROADCAST_PLAYLIST_EXPANDED);
    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		currentPlaylist = result;
    		localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    		broadcastManager.sendBroadcast(localIntent);
        }
	}
	
	
	/**
	 * Always carries the status name; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {
        Intent localIntent = new Intent();
		localIntent.setAction(getKeyPrefix() +
				BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			localIntent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (null != id) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(localIntent);
	}


	private void putStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
	        SharedPreferences.Editor e = prefs.edit();
	        if (null != e) {
	        	e.putString(key, statusValue.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// sees the new value.
				e.commit();
	        }
        }
	}
	
}
