/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each status change goes to the volatile field and to
 * shared preferences, so the static helpers can read progress from any context. A load stores its
 * result in the static currentPlaylist, which later expand and save intents read. An expand builds
 * a new playlist from four parallel string-array resources, replaces currentPlaylist and can chain
 * into a save. Cancel intents act in onStartCommand on the main thread, before queueing, by
 * setting cancelled and cancelling the live loader or expander.
 */
package com.obvavik.shelat;

import android.annotation.SuppressLint;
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

public class Audio95896_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.obvavik.shelat.Audio95896.PlaylistManager.";
	
	static final String ACTION_LOAD   =	 ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";    
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";
	
	// Extras use a shorter prefix than actions and broadcasts
	static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preference file shared with readStatus; the status is stored under the STATUS key as the
	 * enum constant's name.
	 */
	private static final String PREF_NAME = "com.obvavik.shelat.Audio95896.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
		
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	/**
	 * An EXPANDING status makes isExpanding, isLoading and isSavingOrExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{ PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context)
	{ PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }	

	/**
	 * Returns UNKNOWN until saveStatusPref has written the key once; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			String statusAsString = settings.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}

		return status;
	}
	
	/**
	 * Also supplies the EXTRA_STATUS value of every error and not-loaded broadcast, so it must be
	 * set before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance that set it, which lets a later expand or save
	 * intent find the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
	
	public Audio95896_PlaylistManager() {
		super("Audio95896_PlaylistManager");
	}
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
     * ages; intents built without this extra default to one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
			Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio95896_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // onHandleIntent uses broadcastManager for every broadcast, so it is set here before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // The loader is left alone while SAVING because savePlaylist reuses the loader field for
	    // writing, and a pending save is not aborted.
	    if (this.status != PlaylistStatus.SAVING && (loader != null) && (loader.isPending() || loader.isRunning())) {
	        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    
	    if (this.expander != null && (expander.isPending() || expander.isRunning()))
	        this.expander.cancel();
	    
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Example: a load intent that does not come from buildLoadIntent gets DAY_IN_MILLIS,
	    	// so a file older than 86,400,000 ms is reported as STALE.
	    	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    	
	    	// When the filename is null the error broadcast carries no filename extra, only the
	    	// ERROR_LOADING status.
	    	if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	
	    	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	    	
	    	// Any of the three cancel signals wins even when a playlist came back, so
	    	// currentPlaylist stays unchanged. AudioService.onPlaylistLoaded may still have been
	    	// called inside loadPlaylist.
	    	if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	
	    	// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
	    	// still LOADING when the loader reported failure without throwing.
	    	if (playlist == null) {
	    		final Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcastIntent);
	    		return;
	    	}
	    		    	
	    	// broadcastPlaylistLoaded also makes this the current playlist.
	    	this.broadcastPlaylistLoaded(playlist, filename);
	    	return;
		}
		else if (ACTION_EXPAND.equals(action)) {			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding works only on a playlist that an earlier load or setCurrentPlaylist put in
			// currentPlaylist.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename extra is null and passes this test; savePlaylist then rejects it
			// with ERROR_SAVING after the expanded broadcast.
			final boolean saveAfterBuilding =
					!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;
			
			Playlist expandedPlaylist = null;
			
			// Checked before any resources are read, so a cancel that arrived during an earlier
			// intent stops expansion without building anything.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				final Resources resources = this.getResources();
				if (resources != null) {
					// The new builder keeps the source playlist's id and name and copies its
					// artwork, author, description and category. Tracks come from the four arrays,
					// matched by position.
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypeResId);
						
						this.expander.artwork = playlist.artwork;
						this.expander.author = playlist.author;
						this.expander.description = playlist.description;
						this.expander.category = playlist.category;
						
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();				
					}
				}
			}
			
	    	// A cancel during building overrides a finished result, and the built playlist is
	    	// dropped.
	    	if (this.expander != null && this.expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	}
			
			// On success the status goes to EXPANDED, then currentPlaylist is replaced when the
			// expanded broadcast is sent. An optional save afterwards moves the status on to
			// SAVING and SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);			
				AudioService.onPlaylistExpanded( playlist );

				this.broadcastPlaylistExpanded(expandedPlaylist);
				
				if (saveAfterBuilding) {
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		    return;
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current; with no current playlist, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		    return;			
		}
		else if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (this.expander != null)
				    this.expander.cancel();
											
		        stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, each with its own
	 * status except a failure without an exception.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {		
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader(); 
	    if (loader != null) {
	        try {
	            // Age is measured from the time before loading. Example: ts 1,000,000 and
	            // loader.timestamp 900,000 give an age of 100,000 ms, which is fresh under a
	            // one-day limit. A timestamp after ts gives a negative age and counts as stale.
	            final long ts = System.currentTimeMillis();
	            this.loader.load(this, filename);
	            if (loader.isCancelled() || loader.hasFailed())
	                return null;
	            
	            final long age = ts - loader.timestamp;
	            if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
	                this.setStatus(PlaylistStatus.STALE);
	                return null;
	            }

	            playlist = this.loader.getPlaylist( this );
	            this.setStatus(PlaylistStatus.FRESH);
	            
	            // AudioService is told before onHandleIntent checks for cancellation, so it can
	            // hear of a playlist that is then dropped.
	            AudioService.onPlaylistLoaded( playlist );
	        }	        
	        catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND); }
	        catch (IOException e) { e.printStackTrace(); status = PlaylistStatus.ERROR_LOADING; setStatus(status); }
	    }
	    
	    return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			
			broadcastError(filename, null);
			return;
		}
		
		    setStatus(PlaylistStatus.SAVING);
		    // The loader field is reused for writing, so the SAVING status set just before keeps
		    // onDestroy from cancelling this save.
		    this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			// Success broadcasts and returns at once; only an IOException falls through to the
			// ERROR_SAVING path below.
			try { loader.save(this, filename); this.setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename); return; }
			catch (IOException ioe) { ioe.printStackTrace(); }
			
		status = PlaylistStatus.ERROR_SAVING;
		this.setStatus(status);
		
		broadcastError(filename, null);
	}

	/**
	 * Every transition is written both to the field used in broadcasts and to the preference read
	 * by readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref(PREF_PLAYLIST_MANAGER_STATUS, status);
	}

	/**
	 * Filename and playlist id are added only when non-null; the status comes from the field, so
	 * setStatus must run before this.
	 */
	private void broadcastError(String filename, String playlistId) {		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) { 
		if (playlist == null)
			return;
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist see
		// the newly loaded playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void broadcastPlaylistSaved(String filename) {		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * commit writes synchronously, which is acceptable here because saveStatusPref is called from
	 * the worker thread or right after a state change that readers must see.
	 */
	@SuppressLint("CommitPrefEdits")
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences settings  = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
