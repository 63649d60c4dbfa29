/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * one at a time on the IntentService worker thread and reports each outcome as a local broadcast.
 * Every step goes through setStatus, which updates the volatile field and also writes the status
 * name to shared preferences, so other components can query it through readStatus, isLoading,
 * isSaving and isExpanding. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE take as their input, so a LOAD or setCurrentPlaylist must come first.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the current loader
 * and expander; the worker checks those flags after each job.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95398_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; broadcasts sent through it reach only receivers registered in this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

    public Audio95398_PlaylistManager() {
        super("Audio95398_PlaylistManager");
    }

    @Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

 
    @Override
    public void onDestroy() {
		// A pending or running load is marked cancelled, but a loader created for a save is left
		// alone while the status is SAVING.
		if((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(null != expander && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
    }


    // Cancel requests are handled here, on the main thread, so that they
    // reach a job that is still running in onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if(null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// LOAD and EXPAND read this flag after their work; nothing in the shown code sets
				// it back to false.
				cancelled = true;
				if(null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander) expander.cancel();
				// Destroying the service runs onDestroy, and IntentService then drops queued
				// intents that have not been handled yet.
				stopSelf();
			}
		}

		// The super call still queues this intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);

    }


    /**
     * Also used as the name of the shared preferences file that holds the status.
     */
    static final String PLAYLIST_MANAGER = "com.obvavik.shelat.Audio95398.PlaylistManager";
    private static final String ACTION_PREFIX = PLAYLIST_MANAGER + ".";
    private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String STATUS_KEY = "STATUS";


    public static String getActionPrefix() { return ACTION_PREFIX; }

    @Override
    protected void onHandleIntent(Intent intent) {
       if(null == intent) return;
       final String action = intent.getAction();
       if(ACTION_LOAD.equals(action)) {
    	   setStatus(PlaylistStatus.LOADING);
    	   final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	   // Applies only when the intent carries no max-age extra; createLoadIntent always sets
    	   // one.
    	   final long defaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;  // 24 hrs
    	   final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
    	   final Playlist playlist;
    	   if((null == filename) || "".equals(filename)) {
    		   setStatus(PlaylistStatus.ERROR_LOADING);
    		   broadcastError(filename, null);
    		   return;
    	   } else playlist = loadPlaylist(filename, maxAgeMillisecs);
    	   // Checked after the load has returned, so a cancelled job reports CANCELLED_LOADING
    	   // even when a playlist was read.
    	   if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
    		   setStatus(PlaylistStatus.CANCELLED_LOADING);
    		   broadcastError(filename, null);
    		   return;
    	   }
    	   // The status sent here is the one loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING,
    	   // or still LOADING when the loader reported cancelled or failed.
    	   if(null == playlist) {
		   		final Intent broadcastIntent = new Intent();
		   		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		   		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		   		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		   		broadcaster.sendBroadcast(broadcastIntent);
    		   return;
    	   }
    	   else broadcastPlaylistLoaded(filename, playlist);
       } else if(ACTION_EXPAND.equals(action)) {
    	   setStatus(PlaylistStatus.EXPANDING);
    	   // Copied to a local so the whole job uses one playlist even if setCurrentPlaylist runs
    	   // during it.
    	   final Playlist playlist = currentPlaylist;
    	   final String playlistId;
    	   final Playlist newPlaylist;
    	   if(null == playlist) {
    		   setStatus(PlaylistStatus.ERROR_EXPANDING);
    		   broadcastError(null, null);
    		   return;
    	   } else playlistId = playlist.id;
           // Id 0 is passed on to getStringArray when an extra is missing.
           final int defaultResId = 0;
    	   final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
    	   final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
    	   final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
    	   final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
    	   final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	   // An empty filename turns saving off, but a null filename with the flag set still
    	   // reaches savePlaylist, which then reports ERROR_SAVING.
    	   final boolean saveAfterExpanding = ("".equals(filename)) ? false :
    		   									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	   if(cancelled) {
    		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		   broadcastError(null, playlist.id);
    		   newPlaylist = null;
    		   return;
    	   } else if(null == playlist || null == getResources()) newPlaylist = null;
    	   else {
    		   // Kept in a field so onStartCommand or onDestroy can cancel it while addTracks and
    		   // build are running; the new playlist keeps the old id, name and metadata.
    		   expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    		   if(null == expander) newPlaylist = null;
    		   else {
    			   // The four arrays come from separate resource ids and are handed to addTracks
    			   // together as parallel lists.
    			   final String[] fileNames = getResources().getStringArray(filesResId);
    			   final String[] titles = getResources().getStringArray(titlesResId);
    			   final String[] descriptions = getResources().getStringArray(descriptionsResId);
    			   final String[] trackTypes = getResources().getStringArray(trackTypesResId);
    			   expander.author = playlist.author;
        		   expander.description = playlist.description;
        		   expander.category = playlist.category;
        		   expander.artwork = playlist.artwork;
    			   newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
    		   }
    	   }
    	   // A cancel that reached the builder wins over a built playlist and is reported as
    	   // CANCELLED_EXPANDING.
    	   if((null != expander) && expander.isCancelled()) {
    		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		   broadcastError(null, playlistId);
    		   return;
    	   }
    	   if(null == newPlaylist) {
    		   setStatus(PlaylistStatus.ERROR_EXPANDING);
    		   broadcastError(null, playlistId);
    		   return;
    	   } else setStatus(PlaylistStatus.EXPANDED);
    	   AudioService.onPlaylistExpanded(playlist);
    	   broadcastPlaylistExpanded(newPlaylist);
    	   // Runs after broadcastPlaylistExpanded has made newPlaylist the current playlist.
    	   if(saveAfterExpanding) savePlaylist(newPlaylist, filename);
       } else if(ACTION_SAVE.equals(action)) {
    	   setStatus(PlaylistStatus.SAVING);
    	   // Saves whatever currentPlaylist holds at this moment, which may be null and then gives
    	   // ERROR_SAVING.
    	   savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
       } else if(ACTION_CANCEL.equals(action)) {
    	   // cancellation is handled in onStartCommand
       }
    }


    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename; otherwise writes
     * through a new loader and broadcasts SAVED or, on IOException, ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if((null == playlist) || (null == filename) || ("".equals(filename))) {
	   		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    	return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, so onDestroy sees this loader too, and skips it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(null == loader) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
	   		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}


	/**
	 * Returns null on any failure, with the reason left in status; only a fresh playlist is passed
	 * to AudioService and returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		loader  = new Playlist.PlaylistLoader();
		if(null == loader) playlist = null;
		else {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) playlist = null;
				else {
					long ageInMillisecs = now - loader.timestamp;
 			 	    // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
 			 	    // age exceeds maxAge and the result is STALE; a timestamp later than now gives
 			 	    // a negative age, also STALE; maxAge 0 or less skips this check.
 			 	    if(maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
 			 	    } else {
 			 	    	// currentPlaylist is not set here; broadcastPlaylistLoaded sets it.
 			 	    	playlist = loader.getPlaylist(this);
 			 	    	setStatus(PlaylistStatus.FRESH);
 			 	    	AudioService.onPlaylistLoaded(playlist);
 	 			 	 }
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
		 	    playlist = null;
    		} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}


	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
   		if(null == playlist) return;
   		final Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current playlist changes only on a successful load, before receivers are told.
    	currentPlaylist = playlist;
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistExpanded(Playlist playlist) {
   		if(null == playlist) return;
   		final Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
   		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell a cancel from an
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Callers set the status before broadcasting, because broadcastError reads this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}


	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(null == preferences) return;
		SharedPreferences.Editor editor = preferences.edit();
		if(null == editor) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}


	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(null == preferences) return retVal;
		if(preferences.contains(STATUS_KEY)) {
			String name = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(name);
		}
		return retVal;
	}


	static void setCurrentPlaylist(Playlist currPlaylist) {
		currentPlaylist = currPlaylist;
	}


	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio95398_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		final long maxAgeMillisecs = 0;  // 0 means never stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}

}
