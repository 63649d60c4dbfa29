/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Every step goes through setStatus,
 * which records a PlaylistStatus both in a field and in SharedPreferences, so other components can
 * query progress through the static readStatus helpers without holding the service. A successful
 * load or expand replaces the static currentPlaylist, and an expand uses that same playlist as its
 * template, so a load must come first. Cancel intents are handled in onStartCommand on the main
 * thread, which flags and stops the running loader or expander while the worker is busy.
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

// read/write operations that might take a while to perform are done outside the main thread
public class Audio92866_PlaylistManager extends IntentService {
	// actions this service can handle
	private static final String PREFIX = "com.obvavik.shelat.Audio92866.PlaylistManager.";
	/**
	 * All action strings share PREFIX, which getActionPrefix exposes so callers can match the
	 * broadcast actions below.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist, with EXTRA_STATUS giving the reason, such as
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for invalid input, cancellation, failed expansion and failed saving, always with
	 * EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	
	// parameters
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.";
	/**
	 * Extras use a prefix that differs from the action prefix, so receivers must use these exact
	 * keys.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of 0 or less turns the age check off; when the extra is absent onHandleIntent
	 * defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are string-array resource IDs that are read as parallel arrays during
	 * expansion; each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// shared prefs settings
	private static final String PREFS = "com.obvavik.shelat.Audio92866.PlaylistManager";
	/**
	 * The status is stored as the enum's name() so that readStatus can restore it with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives the service instance and is shared with the rest of the process
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and checked by the worker after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that cancel and onDestroy can reach whichever loader or builder the worker
	 * is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	public Audio92866_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio92866_PlaylistManager");
	}

	/**
	 * Because this intent passes a maximum age of 0, a load it starts can never end as STALE.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio92866_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // <= 0 disables the age check
		return intent;
	}
	
	// loads the playlist file; returns null if it is stale, missing or could not be read
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			// If the loader reports that it was cancelled or failed without throwing, no status is
			// set here and null is returned.
			try {
				// The time is taken before reading, so the time spent reading is not counted as
				// part of the file's age.
				long now = System.currentTimeMillis();

				// read the file
				loader.load(this, fileName);
				
				// parse it unless cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a one-day limit (86,400,000 ms), a file saved 25 hours ago
					// has an age of 90,000,000 ms and is STALE, so null is returned. A negative
					// age, meaning a timestamp in the future, also counts as STALE when the check
					// is on.
					long age = now - loader.timestamp;
					
					// too old to be trusted?
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else {
						// The FRESH status and the AudioService notification happen here, before
						// onHandleIntent sends the loaded broadcast.
						playlist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				// The caller then sends BROADCAST_PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	/**
	 * Reads the persisted status instead of the field, so it works from any context in the app;
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper fromContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = fromContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() { 
		return PREFIX; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty filename, or a null playlist, goes straight to the ERROR_SAVING path
		// below.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// the loader also writes playlists
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here skips the shared error path that follows.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
    /**
     * The field must be updated before any broadcast, because the broadcasts read status.name() to
     * fill EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatusToPrefs(STATUS_KEY, newStatus);
    }
    
	private void saveStatusToPrefs(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is readable through readStatus as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		// broadcaster is assigned in onCreate, which runs before any intent is handled.
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status written by any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper fromContext) {
		return readStatus(fromContext) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper fromContext) {
		PlaylistStatus status = readStatus(fromContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper fromContext) {
		PlaylistStatus status = readStatus(fromContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to run; only a pending or running load is marked as
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// An expansion that is running or pending is cancelled through the builder's own cancel
		// method.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// cancel command handled from onStartCommand()
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before anything else, so isLoadingOrExpanding reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);

				//  params
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; buildLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default = 1 day

				// quit if invalid
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation is checked after the load returns and takes precedence over any
					// playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) 
							      || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					// we got a playlist
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// we are a service in the same process so we can update currentPlaylist directly
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, or LOADING if the loader failed
						// without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion builds on the current playlist; without one the request ends with
				// ERROR_EXPANDING.
				Playlist template = getCurrentPlaylist();
				Playlist newPlaylist = null;
				String playlistID = null;
				
				if (template != null) {
					playlistID = template.id;
					int musicFilesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the flag is set and the filename is not empty;
					// a null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else if (template != null) {
						Resources res = getResources();
					
						if (res != null) {
							// The new playlist keeps the template's id, name and metadata, and its
							// tracks come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(template.id, template.name);
							
							if (expander != null) {
								String[] musicFiles = res.getStringArray(musicFilesArrayID);
								String[] titles = res.getStringArray(titlesArrayID);
								String[] descriptions = res.getStringArray(descriptionsID);
								String[] trackTypes = res.getStringArray(trackTypesArrayID);
								expander.author = template.author;
								expander.description = template.description;
								expander.category = template.category;
								expander.artwork = template.artwork;
	
								newPlaylist = expander
										.addTracks(musicFiles, titles, descriptions, trackTypes)
										.build();
							}
						}
					}					
					
					// A cancel that arrives while the builder runs is checked before the result is
					// used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}	
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the template here, not newPlaylist.
						AudioService.onPlaylistExpanded(template);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// we are a service in the same process so we can change currentPlaylist directly
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; a null playlist or a missing filename ends
				// with ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// quit now without updating the status, since another action may already be in progress
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
        // cancel can reach a load or expansion that is still running; stopSelf then leads to
        // onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
        // The cancel intent is still passed to super, so it is queued and later reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
