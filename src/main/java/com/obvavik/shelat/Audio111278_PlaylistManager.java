/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * holds the result in a static current playlist shared across service instances. Every step writes
 * a status both to a field and to private SharedPreferences, so other components can poll it
 * through the static is...() helpers while results go out as local broadcasts. CANCEL is handled
 * early in onStartCommand on the main thread, because the worker may be busy. It sets a flag and
 * cancels the live loader or expander, which the worker checks after its blocking call returns.
 * EXPAND and SAVE act on the current playlist, so they need a prior successful LOAD or a
 * setCurrentPlaylist call.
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

public class Audio111278_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the load or save in progress, so cancel and onDestroy can reach it from
	 * the main thread. Each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the builder for the expansion in progress, for the same cross-thread cancellation as
	 * the loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The in-memory copy feeds EXTRA_STATUS in broadcasts and the SAVING check in onDestroy. The
	 * persisted copy serves the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a loaded playlist outlives the service instance that loaded it and stays readable
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	public Audio111278_PlaylistManager() {
		super("Audio111278_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Only putStatus writes this key, always
	 * with an enum name(), so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences status_prefs = context_wrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		
		if (status_prefs != null) {
			if (status_prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						status_prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra, the worker
	 * falls back to the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio111278_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * commit() writes synchronously, so a readStatus from another component right after sees the
     * new value. This blocks only the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences stats_prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (stats_prefs != null) {
	    	SharedPreferences.Editor stats_editor = stats_prefs.edit();
	    	if (stats_editor != null) {
	    		stats_editor.putString(key, status.name());
	    		stats_editor.commit();
	    	}
    	}
    }
    
    /**
     * Keeps the field and the persisted status in step. Call it before any broadcast that reports
     * the status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREF_KEY_STATUS, status);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the saving loader, so it is left uncancelled and
		// the save can finish. A running expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
    	// earlier job is still running. The intent is still passed to super and later reaches
    	// onHandleIntent as a no-op.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;	    		
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}	    		
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit. Zero or negative means no limit.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty name fails before any file access. A null name is left out of
				// the error broadcast.
				if (filename == null || "".equals(filename)) { // bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					
					final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Cancellation can show up through the flag, the loader state or the expander,
					// so all three must be clear before success or not-found is reported.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlist_loaded_intent = new Intent();
								playlist_loaded_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by an uncancelled,
								// non-null load.
								currentPlaylist = playlist;
								playlist_loaded_intent.putExtra(EXTRA_FILENAME, filename);
								playlist_loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlist_loaded_intent);
							}
						}
						else {  // playlist == null
							// The status extra carries the outcome set in loadPlaylist: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports
							// failure or cancellation without throwing.
							Intent playlist_not_loaded_intent = new Intent();
							playlist_not_loaded_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							playlist_not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist_not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
							playlist_not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlist_not_loaded_intent);
						}
					}
					else {
						// đã cancel thì gởi broadcast error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot of the static field so that a setCurrentPlaylist call during
				// expansion does not swap the source.
				Playlist playlist_to_expand = currentPlaylist;
				
				if (playlist_to_expand != null) {
					Playlist expanded_playlist = null;
					String playlist_id = playlist_to_expand.id;
					
					// Ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name with the flag set still reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean save_after_expanding = "".equals(filename) ? false 
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// đã cancel trước rồi thì gởi broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_to_expand.id);
						return;
					}
					else {
						if (playlist_to_expand != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the source id and name. The metadata is
								// copied next, and the tracks come from the four resource arrays.
								expander = new Playlist.PlaylistBuilder(playlist_to_expand.id, playlist_to_expand.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);
									
									expander.description = playlist_to_expand.description;
									expander.artwork = playlist_to_expand.artwork;
									expander.author = playlist_to_expand.author;
									expander.category = playlist_to_expand.category;
									
									expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
								}
							}
						}
					}
					
					// Cancellation is checked before the build result, so a cancelled expansion is
					// reported as an error even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {  
						// expanding cancelled --> broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the pre-expansion playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist_to_expand);
						
						if (expanded_playlist != null) {
							Intent playlist_expanded_intent = new Intent();
							playlist_expanded_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded_playlist;						
							playlist_expanded_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcastManager.sendBroadcast(playlist_expanded_intent);
						}
						
						// Saving moves the status on to SAVED or ERROR_SAVING, so after an expand
						// and save the final status is no longer EXPANDED.
						if (save_after_expanding) {
							savePlaylist(expanded_playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					// playlist_to_expand = null
					// gởi broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is not cancelled, has not failed and is fresh enough.
	 * Otherwise it returns null, with the reason left in status. Example: now 10000 and timestamp
	 * 4000 give an age of 6000, which passes the one-day default but is STALE at a max of 5000. A
	 * timestamp in the future gives a negative age, which is STALE unless the max is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stored in the field before load() blocks, so a CANCEL arriving meanwhile can mark it.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Read before loading, so a slow load does not add its own duration to the file's
				// age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age_millisecs = now - loader.timestamp; 
					if (max_age_millisecs <= 0l 
							|| (age_millisecs >= 0l && age_millisecs <= max_age_millisecs)) {
						
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean save_successful = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			// gởi broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field for saving. The SAVING status stops onDestroy from
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					save_successful = true;
				} catch (IOException e) {
					e.printStackTrace();
					// gởi thông báo error
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
		// SAVED is sent only if save() returned without an IOException.
		if (save_successful) {
			// gởi broadcast saved
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}

	private void broadcastSaved(String filename) {
		Intent playlist_saved_intent = new Intent();
		playlist_saved_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		playlist_saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
		playlist_saved_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlist_saved_intent);
	}
	
	/**
	 * Reads the status field, so callers set the error status first. Null filename or id extras
	 * are left out.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error_intent = new Intent();
		error_intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(error_intent);
	}
	
	public static final String EXTRA_FILENAME = 
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = 
			"com.obvavik.shelat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Prefix of every broadcast action. Receivers can get it through getActionPrefix and build
	 * filters such as prefix + "broadcast.ERROR".
	 */
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio111278.PlaylistManager.";
	
	/**
	 * Name of the private preferences file that holds the persisted status.
	 */
	private static final String STATUS_PREFS = "com.obvavik.shelat.Audio111278.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Prefix of the intent actions this service handles. The actions are private, so other code
	 * gets load intents through createLoadIntent.
	 */
	private static final String INTENTS_PREFIX = "com.obvavik.shelat.Audio111278.PlaylistManager.action.";	
	private static final String ACTION_LOAD = INTENTS_PREFIX + "LOAD";  //"LOAD"
	private static final String ACTION_SAVE = INTENTS_PREFIX + "SAVE";  //"SAVE"
	private static final String ACTION_CANCEL = INTENTS_PREFIX + "CANCEL";  //"CANCEL"
	private static final String ACTION_EXPAND = INTENTS_PREFIX + "EXPAND";  //"EXPAND"
	
}
