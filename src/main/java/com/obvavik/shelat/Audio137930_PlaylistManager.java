/*
 * An IntentService that loads a playlist from a file, expands the in-memory playlist with tracks
 * taken from string-array resources, and saves it back, all on one worker thread. Callers send
 * intents with the LOAD, EXPAND or SAVE actions and get results back as local broadcasts through
 * LocalBroadcastManager. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can read the status from any context. The loaded or
 * expanded playlist lives in a static field that callers read through getPlaylist. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the cancel and stops the loader and
 * builder.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save never overlap within one instance. onStartCommand and onDestroy run on the main thread,
 * which is why the shared fields are volatile.
 */
public class Audio137930_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = 
			"com.obvavik.shelat.Audio137930.PlaylistManager."; 

	/**
	 * Extras use a shorter prefix than actions, so receivers must match these exact keys and not
	 * build them from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX =
			"com.obvavik.shelat.PlaylistManager.";

	// Actions
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_MAX_AGE = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	private static final String BCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long. This is the
	 * default maxAge when a load intent carries no EXTRA_MAX_AGE.
	 */
	private static final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24; 
	
	/**
	 * Name of the preference file; PREF_STATUS_KEY within it holds the status as an enum name
	 * string.
	 */
	private static final String PREFS_KEY =
			"com.obvavik.shelat.Audio137930.PlaylistManager"; 
	
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives any single service instance and can be read by other
	 * components between requests.
	 */
	private static Playlist currentPlaylist = null;
    
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set only in onStartCommand when a cancel intent arrives, and read by the load and expand
     * branches.
     */
    private volatile boolean cancelled = false;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrors the value persisted by setStatus; onDestroy reads it to decide whether the loader
     * may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// Creates an intent that loads the playlist from the given file.
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio137930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// By putting 0, the persisted file is loaded stale or not.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
    
	// Returns the loaded playlist.
	// If loading is cancelled, fails or finds a stale file,
	// then playlist could be null (caller must check).
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		// Not much we can do if there's no loader.
    		return null;
    	}

    	try {
    		// Taking the time before load() means the time spent reading the file is not counted
    		// toward the age.
    		long now = System.currentTimeMillis();
			loader.load(this, filename);
			// The status is left as LOADING on this path, and the caller decides what to
			// broadcast.
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading was cancelled or failed.
				return null;
			}
			// Whether we use the loaded file depends on its age.
			long savedTimestamp = loader.timestamp;
			// Compute the saved playlist's age. Prevent ages in the future 
			// from appearing to be fresh.
			long age = now - savedTimestamp;
			long d = maxAge; // 0 = load regardless of age
			// Example: maxAge 86,400,000 and a file saved two days ago give an age of 172,800,000,
			// which is greater than d, so the result is STALE and the playlist is null. A
			// timestamp later than now gives a negative age and is also STALE. With d = 0, every
			// age loads.
			if (d > 0 && (age < 0 || age > d)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Load the playlist into memory.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Hand the loaded playlist to AudioService.
				AudioService.onPlaylistLoaded(playlist);
			}
    	} catch (FileNotFoundException fnfe) {
    		// FileNotFoundException is a subclass of IOException, so this catch must come first
    		// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
    		setStatus(PlaylistStatus.NOT_FOUND);   
    	} catch (IOException ioe) {
			ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);   
		}
		return playlist;
    } 
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The field serves this instance, such as onDestroy and the broadcasts. The persisted copy
	 * serves the static queries, which have only a context.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS_KEY, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = null;
		sharedPrefs =
				getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE); 
		if (sharedPrefs != null) {
    		SharedPreferences.Editor prefsEditor = null;
    		prefsEditor = sharedPrefs.edit();
    		if (prefsEditor != null) {
    			// Persist for later reference.
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously on the worker thread before setStatus returns.
    			prefsEditor.commit(); // return value is ignored
    		}
		}		
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name. The getString default is never used,
	 * because contains() was checked first.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = null;
		sharedPrefs =
				contextWrapper.getSharedPreferences(PREFS_KEY, 
						Context.MODE_PRIVATE);
		if (sharedPrefs != null &&
				sharedPrefs.contains(PREF_STATUS_KEY)) {
			// Status was stored as the enum name string so it can be restored  
			// to an enum.
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(PREF_STATUS_KEY, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The current status name tells receivers which kind of failure happened; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * These helpers read the persisted status, so a value such as LOADING stays in place until the
     * next setStatus call, even across service instances.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == 
    			PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public Audio137930_PlaylistManager() {
		// Worker thread name
		super("Audio137930_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can rely on it being
		// set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished loading or expanding.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Invoked on the worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename is checked, so even a rejected request passes through
				// LOADING first.
				setStatus(PlaylistStatus.LOADING);

				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent always sends
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 
						MILLISECONDS_IN_A_DAY);
				
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation can come from the flag or from the loader or builder state. The
				// builder may be left over from an earlier expand in this same instance.
				if (cancelled == true || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getPlaylist see the new one.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(responseIntent);						
						}
					} else {
						// A null playlist without a cancel means stale, not found, read error or
						// failed load; the status name in the broadcast tells which.
						Intent responseIntent = new Intent();
						responseIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, 
								status.name());
						responseIntent.putExtra(EXTRA_FILENAME, 
								filename);
						broadcastManager.sendBroadcast(responseIntent);						
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				// Persisted first, so isExpanding and isLoadingOrExpanding report true while the
				// work runs.
				setStatus(PlaylistStatus.EXPANDING);
				
        		// A snapshot of the static field; the field is replaced only after a successful
        		// build.
        		Playlist expandingPlaylist = currentPlaylist;

        		if (expandingPlaylist != null) {
        			String existingPlaylistId = expandingPlaylist.id;
        			String playlistId = existingPlaylistId;
    				// All four ids are needed, because each is passed to getStringArray, which
    				// throws Resources.NotFoundException for an id that does not exist. The
    				// default 0 is not a valid resource id.
    				int filesResId =
    						intent.getIntExtra(EXTRA_FILES_RES_ID, 
    								0);
    				int titlesResId =
    						intent.getIntExtra(EXTRA_TITLES_RES_ID, 
    								0);
    				int descriptionsResId =
    						intent.getIntExtra(
    								EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId =
    						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
    								0);
    				
    				String filename =
    						intent.getStringExtra(EXTRA_FILENAME);

    				boolean isSave = false;
    				// Example: a null filename passes this test, since "".equals(null) is false.
    				// If a save was requested, savePlaylist then rejects the null and reports
    				// ERROR_SAVING.
    				if (!"".equals(filename)) {
	    				isSave = intent.getBooleanExtra(
	    						EXTRA_SAVE_AFTER_EXPANDING, false);
    				}
    				
    				Playlist updatedPlaylist = null;
    				
    				// A cancel that arrived before this request was handled stops it before any
    				// resources are read or the builder is replaced.
    				if (cancelled == true) {
   	    				// Abort before we do anything drastic.
   	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
   						broadcastError(null, existingPlaylistId);
    					updatedPlaylist = null;
    					return;
    				} else {
						if (expandingPlaylist != null) {						
							Resources res = getResources();
	    					if (res != null) {
    							// The builder reuses the existing id, so the expanded playlist
    							// takes the old one's place under the same id.
    							expander =
    									new Playlist.PlaylistBuilder(
    											playlistId,
    											expandingPlaylist.name);
	    						if (expander != null) {
	    							String[] resStrings = 
	    									res.getStringArray(filesResId);
	    							String[] resTitles =
	    									res.getStringArray(titlesResId);    					
	    							String[] resDescriptions =
	    									res.getStringArray(
	    											descriptionsResId);
	    							String[] resTrackTypes =
	    									res.getStringArray(
	    											trackTypesResId);
	    							// Carries the old playlist's metadata and repeat mode over to
	    							// the expanded playlist.
	    							expander.description = 
	    									expandingPlaylist.description;
	    							expander.category = 
	    									expandingPlaylist.category;
	    							expander.author = 
	    									expandingPlaylist.author;
	    							expander.repeatMode = 
	    									expandingPlaylist.repeatMode;
	    							updatedPlaylist = 
	    			    							expander.addTracks(resStrings, 
	    		        							resTitles, 
	    		        							resDescriptions, 
	    		        							resTrackTypes).build();		
	            			
	    						}
	    					}
						}
					}

					// Checked after build because onStartCommand or onDestroy may cancel the
					// builder on the main thread while tracks are being added.
					if ((expander != null && expander.isCancelled())) {
	    				// Abort before we do anything drastic.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandingPlaylist);
						
						if (updatedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call getPlaylist
							// get the expanded playlist.
							currentPlaylist = updatedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, 
									updatedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);						
						}

						// The save runs right away on the same worker thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (isSave) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						// Reached when resources or the builder were unavailable, or when build
						// produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
    				
        		} else {
   					// Expanding needs a playlist already in memory, from an earlier load or from
   					// setPlaylist.
   					setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist savingPlaylist = currentPlaylist;
				// Saves whatever is in the static field at this moment; a null playlist or missing
				// filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(savingPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Handled in onStartCommand.
				
			}		
		}
	}
	
	/**
	 * Checks its inputs first, then replaces the loader field with one that wraps the playlist and
	 * writes it to the file. On success it broadcasts SAVED; on an IOException it sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && 
				filename != null && 
				!"".equals(filename)) {
			
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);    		
		if (loader != null) {
			try {
				loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}            
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running instead of waiting behind it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled  = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
			if (expander != null) {
				expander.cancel();
			}
			// Cancel running work and stop the service.
			stopSelf();
		}
		// super still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
