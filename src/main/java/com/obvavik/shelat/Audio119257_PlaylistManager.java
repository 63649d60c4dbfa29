/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is written to private
 * SharedPreferences, so other components can query it through readStatus and the isLoading,
 * isExpanding and isSaving helpers without binding to the service. The static currentPlaylist is
 * shared across requests and service instances. A successful load or expand replaces it, and
 * expand and save work on whatever it holds, so they need a prior load or setCurrentPlaylist.
 * Cancel requests skip the queue in onStartCommand, which flags the running loader or builder from
 * the main thread.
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

public class Audio119257_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio119257.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.";
	/**
	 * Preferences file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.obvavik.shelat.Audio119257.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue
	 * empties; written by load, expand and setCurrentPlaylist, read by expand, save and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent runs them on the worker; loader holds either the current load or the current
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    
	
    public Audio119257_PlaylistManager() {
        super("Audio119257_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
     * extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio119257_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    /**
     * Returns the playlist and sets FRESH only when the loader neither failed nor was cancelled
     * and its timestamp is within maxAgeMilliSecs. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with status unchanged when the loader reports failure or
     * cancellation without throwing. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms
     * old, diff exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist ret = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Read before load so the time spent loading does not count toward the playlist's
    			// age.
    			long currentTime = System.currentTimeMillis();
    			
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long diff = (currentTime - loader.timestamp);
    				// A negative diff, meaning a timestamp later than now, counts as too old
    				// unless the age check is off.
    				if (maxAgeMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeMilliSecs)) {
	    				ret = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				
	    				// AudioService hears of the load before onHandleIntent stores it in
	    				// currentPlaylist and broadcasts it.
	    				AudioService.onPlaylistLoaded(ret);
    				}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return ret;
    }
    
    
    /**
     * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
	        if (settings.contains("STATUS")) {
    			ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
	    }
    	return ret;
    }
	    
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * it, and a receiver calling isLoading or similar sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
	      SharedPreferences.Editor editor = settings.edit();
	      if (editor != null) {
	        editor.putString(key, value.name());
	        editor.commit();
	      }
	    }    	
    }    
    
    
    
    
    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	saveStatus("STATUS", status);
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers polling either one
     * see a running expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// The loader also saves; leave it running while saving, but stop loading or expanding
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	// Unlike the loader, the builder is cancelled even while saving.
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	
    	
    	super.onDestroy();
    	
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
    	
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
    /**
     * Receivers tell error kinds apart by the status name; filename and playlist id are added only
     * when non-null, so otherwise those extras are absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	if (playlistToSave == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces the field, and status SAVING makes onDestroy leave it running;
		// a cancel through onStartCommand still marks it cancelled.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
        String action;
        Playlist tempPlaylist;
        Resources r;
        Intent broadcastIntent;
        
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so a bad request goes from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Any cancel flag wins over the result, even when a playlist was loaded, and a
				// builder left cancelled by an earlier expand counts too. cancelled is set only by
				// onStartCommand and is not cleared in this class, so later loads handled by the
				// same instance also end as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist == null) {
    				broadcastIntent = new Intent();    				
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					tempPlaylist = loadedPlaylist;
					if (tempPlaylist != null) {
						
						broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = loadedPlaylist;
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the playlist a prior load or setCurrentPlaylist left here;
				// with none, it ends as ERROR_EXPANDING with neither filename nor id.
				tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					String playlistId = tempPlaylist.id;
					// A missing extra leaves 0, which is no valid resource id, so getStringArray
					// then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
			        Playlist expandedPlaylist = null;
					if (cancelled) {
						// Getting out early
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					}
					else {
						if (tempPlaylist != null) {
							r = getResources();
							if (r != null) {
						
								// Stored in the field before addTracks and build run, so a cancel
								// from onStartCommand can reach it while they work.
								expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
								if (expander != null) {
									
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] tracktypes = r.getStringArray(trackTypesResId);
		            				// The four arrays supply the tracks; the remaining metadata is
		            				// copied from the current playlist.
		            				expander.description = tempPlaylist.description;
		            				expander.artwork = tempPlaylist.artwork;
		            				expander.author = tempPlaylist.author;
		            				expander.category = tempPlaylist.category;
		            				expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
								}
							
							}
						}
					}
					
					// A builder cancelled mid-run wins over any result; otherwise a null result,
					// including when getResources returned null, becomes ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
    						
							// AudioService gets the playlist as it was before expansion, since
							// tempPlaylist is swapped only on the next line.
							AudioService.onPlaylistExpanded(tempPlaylist);
							 
							tempPlaylist = expandedPlaylist;
							if (tempPlaylist != null) {
	        					broadcastIntent = new Intent();
	        					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, as with loads, so receivers read
								// the expanded playlist.
								currentPlaylist = expandedPlaylist;
	        					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
	        					broadcastManager.sendBroadcast(broadcastIntent);
							}
    						
							// The save runs only after the EXPANDED broadcast, so receivers see
							// EXPANDED first, then SAVED or an error, with status passing through
							// SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						// Was canceled during expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist; when there is none, or no filename, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	String action = intent.getAction();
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
}
