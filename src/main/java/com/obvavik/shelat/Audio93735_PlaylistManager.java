/*
 * Runs as an IntentService whose worker thread handles load, expand and save requests one at a
 * time, while cancel requests are caught earlier on the main thread in onStartCommand. Each step
 * records a PlaylistStatus in a volatile field and in SharedPreferences, so other components can
 * poll it through the static getStatus and is… helpers. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, and expand and save read it.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio93735_PlaylistManager extends IntentService {


  /**
         * Current status of this service, also kept in SharedPreferences.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
          /**
           * Actions dispatched in onHandleIntent; ACTION_CANCEL also takes effect immediately in
           * onStartCommand.
           */
          private static final String ACTION_LOAD = "com.obvavik.shelat.Audio93735.PlaylistManager.action.LOAD";
        
          private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio93735.PlaylistManager.action.CANCEL";
        
          private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio93735.PlaylistManager.action.EXPAND";
        
          private static final String ACTION_SAVE = "com.obvavik.shelat.Audio93735.PlaylistManager.action.SAVE";
        
          /**
           * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers
           * registered in this app's process.
           */
          private static final String BROADCAST_LOADED = "com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_LOADED";
        
          private static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.ERROR";
        
          private static final String BROADCAST_NOT_LOADED = "com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        
          private static final String BROADCAST_EXPANDED = "com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        
          private static final String BROADCAST_SAVED = "com.obvavik.shelat.Audio93735.PlaylistManager.broadcast.PLAYLIST_SAVED";
        
          /**
           * Extra keys shared by incoming request intents and outgoing broadcasts.
           */
          private static final String EXTRA_PARAM_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
        
          private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
          private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
        
          private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
        
          /**
           * Used as the SharedPreferences file name for the stored status, and exposed through
           * getPrefix.
           */
          private static final String PREFIX = "com.obvavik.shelat.Audio93735.PlaylistManager.";

          /**
           * Key under which the status enum name is stored.
           */
          private static final String STATUS = "STATUS";
        
          /**
           * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
           */
          private LocalBroadcastManager broadcastManager;

	  // Constants for Intent creation/extraction --------------------------------

	  private static final String EXTRA_PARAM_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";

	  private static final String EXTRA_PARAM_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";

	  private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	  private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	  /**
	   * Honoured only when the filename extra is not empty.
	   */
	  private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	  // Internal variables ---------------------------------------------------

	  /**
	   * The most recently loaded or expanded playlist.
	   */
private static Playlist currentPlaylist;

	  /**
	   * Instance of loader for Playlist
	   */
	  private volatile Playlist.PlaylistLoader loader;
	  
	  /**
	   * Instance of expander for Playlist
	   */
	  private volatile Playlist.PlaylistBuilder expander;

	  /**
	   * Set only by a cancel request in onStartCommand and checked by the load and expand
	   * branches.
	   */
	  private volatile boolean cancelled;

	  // Constructors and initializers ---------------------------------------------

	  /**
	   * Constructs the IntentService with a named worker thread.
	   */
	  public Audio93735_PlaylistManager() {
	    // Names the worker thread that runs onHandleIntent.
	    super("Audio93735_PlaylistManager");
	  }

	  // Static Methods -------------------------------------------------------

	  static Intent createLoadIntent(Context context, String filename) {
	    // Only request builder here; note the max age is 0, which loadPlaylist treats as accept a
	    // saved playlist of any age.
	    Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
	    		Audio93735_PlaylistManager.class);
	    serviceIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
	    serviceIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
	    return serviceIntent;
	  }

	  /**
	   * Returns the parsed playlist only when it is fresh enough; every other outcome returns null
	   * and is reported by the caller through the recorded status.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	      try /* to load and parse XML */{
	        // The reference time is taken before loading, so the age excludes the time spent
	        // parsing.
	        long now = System.currentTimeMillis();
	        loader.load(this, filename);
	        // Returns null with the status still LOADING; onHandleIntent then reports the
	        // cancelled loader as CANCELLED_LOADING and a failed loader as PLAYLIST_NOT_LOADED.
	        if (loader.isCancelled() || loader.hasFailed()) {
	          // Stop without setting any status
	          return playlist;
	        }
	        // Example: maxAge 86,400,000 ms and a timestamp 7,200,000 ms before now gives age
	        // 7,200,000, so FRESH; a timestamp after now gives a negative age, so STALE.
	        long age = now - loader.timestamp;
	        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
	          playlist = loader.getPlaylist(this);
	          setStatus(PlaylistStatus.FRESH);
	          // AudioService is notified only for fresh playlists; stale ones are left unparsed.
	          AudioService.onPlaylistLoaded(playlist);
	        } else {
	          setStatus(PlaylistStatus.STALE);
	        }
	      } catch (FileNotFoundException e) {
	        // FileNotFoundException must be caught before its superclass IOException to get the
	        // distinct NOT_FOUND status.
	        setStatus(PlaylistStatus.NOT_FOUND);
	      } catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return playlist;
	  }

	  /**
	   * Return the <code>PlaylistStatus</code> stored in SharedPreferences.
	   * 
	   * @return The stored status, or <code>PlaylistStatus.UNKNOWN</code> if
	   *         none is stored.
	   */
	  static PlaylistStatus getStatus(ContextWrapper c) {
	    // Reads the persisted value rather than the field, so it works from any component, even
	    // when no instance of this service is running.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = c.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
	    // Without this check the method would still return UNKNOWN through the getString default.
	    if (prefs != null && prefs.contains(STATUS))
	      status = PlaylistStatus.valueOf(prefs.getString(STATUS,
	          PlaylistStatus.UNKNOWN.name()));
	    return status;
	  }

	  public static String getPrefix() {
	    return PREFIX;
	  }

	  /**
	   * 
	   * @param playlist
	   *          The playlist to use as the current one
	   */
	  static void setCurrentPlaylist(Playlist playlist) {
	    // Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE read.
	    currentPlaylist = playlist;
	  }

	  /**
	   * Saves the playlist to an XML file
	   * 
	   * @param playlist
	   *          Instance of class Playlist
	   * @param filename
	   *          Simple filename
	   */
	  private void savePlaylist(Playlist playlist, String filename) {
	    // An empty or missing filename or playlist is reported as ERROR_SAVING without touching
	    // storage.
	    if (playlist == null || filename == null || "".equals(filename)) {
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename,null);
	    } else {
	      setStatus(PlaylistStatus.SAVING);
	      // Reassigning loader means a cancel or onDestroy during a save sees this saving loader
	      // instead of the last loading one.
	      loader = new Playlist.PlaylistLoader(playlist);
	      if (loader != null) {
	        try /* to save */{
	          loader.save(this, filename);
	          setStatus(PlaylistStatus.SAVED);
	          broadcastPlaylistSaved(filename);
	        } catch (IOException e) {
	          e.printStackTrace();
	          setStatus(PlaylistStatus.ERROR_SAVING);
	          broadcastError(filename,null);
	        }
	      }
	    }
	  }

	  /**
	   * Save the status to SharedPreferences
	   * 
	   * @param status
	   *          The playlist status
	   */
	  private void setStatus(PlaylistStatus status) {
	    // The field feeds the status extra of later broadcasts, and the stored copy serves the
	    // static queries.
	    this.status = status;
	    putStatus(STATUS, status);
	  }


	  private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_PARAM_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	  }
	  
	  /**
	   * Update SharedPreferences with new PlaylistStatus
	   * 
	   * @param status
	   */
	  private void putStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
	    if (prefs != null) {
	      SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
	        editor.putString(key, status.name());
	        // commit writes synchronously on the worker thread, so a getStatus call made after
	        // this returns sees the new value.
	        editor.commit();
	      }
	    }
	  }


	  private void broadcastError(String filename, String id) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Sends whatever status was set last, so callers set the error status before broadcasting.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	      intent.putExtra(EXTRA_PARAM_FILENAME, filename);
	    if (id != null)
	      intent.putExtra(EXTRA_PLAYLIST_ID, id);
	    broadcastManager.sendBroadcast(intent);
	  }
	  
	  static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	  }

	  static boolean isExpanding(ContextWrapper c) {
	    // Like the two checks below, this reads the persisted status, not the running instance.
	    return getStatus(c) == PlaylistStatus.EXPANDING;
	  }

	  static boolean isLoadingOrExpanding(ContextWrapper c) {
	    PlaylistStatus status = getStatus(c);
	    return status == PlaylistStatus.LOADING
	            || status == PlaylistStatus.EXPANDING;
	  }
	 
	  static boolean isSavingOrExpanding(ContextWrapper c) {
	    PlaylistStatus status = getStatus(c);
	    return status == PlaylistStatus.SAVING
	            || status == PlaylistStatus.EXPANDING;
	  }	  
	  
		// Lifecycle callbacks
		//--------------------

		@Override
		public void onCreate() {
			super.onCreate();
			// Must precede any broadcast; every send goes through this manager.
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
  
	@Override
	public void onDestroy() {
	    // While saving, the loader is not marked cancelled, so a save that is already running is
	    // not flagged as cancelled; an expander is cancelled in any state.
	    if (status !=PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	    if (expander != null) {
	  	    if (expander.isRunning() || expander.isPending()) 
	                expander.cancel();
	    }
		super.onDestroy();
	}


	  @Override
	  protected void onHandleIntent(Intent intent) {
	    // Runs on the worker thread, one intent at a time; a cancel that arrives meanwhile only
	    // sets flags this code checks after each long step.
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
	        final String filename = intent
	            .getStringExtra(EXTRA_PARAM_FILENAME);
	        // DAY_IN_MILLIS applies only when the extra is absent; createLoadIntent always
	        // supplies 0.
	        final long maxAgeMillisecs = intent.getLongExtra(
	            EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        if (filename == null || "".equals(filename)) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(filename,null);
	        } else {
	          Playlist playlist = loadPlaylist(filename,
	              maxAgeMillisecs);
	          // Cancellation wins over a loaded result, so a playlist loaded just before a cancel
	          // is dropped and not published.
	          if (cancelled
	              || (loader != null && loader.isCancelled())
	              || (expander != null &&
	            	        expander.isCancelled())) {

	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename,null);
	          } else if (playlist != null) {
	            if (playlist != null) {

	              Intent i = new Intent();

	              i.setAction(BROADCAST_LOADED);
	              i.addCategory(Intent.CATEGORY_DEFAULT);
	 
	              // Published before broadcasting so receivers can fetch it through
	              // getCurrentPlaylist.
	              currentPlaylist = playlist;

	  			i.putExtra(EXTRA_PARAM_FILENAME,filename);
	              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	              broadcastManager.sendBroadcast(i);
	            }
	          } else {
	     	    // Reached when the load produced no playlist; the status extra tells receivers
	     	    // why, e.g. STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a loader
	     	    // failure.
	     	    Intent i = new Intent();

	            i.setAction(BROADCAST_NOT_LOADED);
	            i.addCategory(Intent.CATEGORY_DEFAULT);

	            i.putExtra(EXTRA_STATUS,status.name());
	            i.putExtra(EXTRA_PARAM_FILENAME,filename);
	            
	            broadcastManager.sendBroadcast(i);
	          }
	        }
	      } else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        // Expansion always works from the shared current playlist; without a prior load or
	        // setCurrentPlaylist it ends in ERROR_EXPANDING.
	        Playlist original = currentPlaylist;
	        Playlist playlist = null;
	        if (original == null) {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null,null);
	        } else {
	 	      String id = original.id;

	 	      int filesResId = 0;
	          int titlesResId = 0;
	          int descriptionsResId = 0;
	          int trackTypesResId = 0;
	          String filename = null;
	          boolean saveAfter = false;

	          // Each ID is passed unchecked to getStringArray below.
	          filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
	          titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
	          descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
	          trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
	          filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	          // An empty filename turns off saving; a null filename keeps the flag, and
	          // savePlaylist then reports ERROR_SAVING.
	          saveAfter =("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
	          
	          // This return skips the status checks at the end of the branch; the error broadcast
	          // carries the playlist id, not the filename.
	          if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null,id);
		            return;
			  } else if (original == null) {
			      playlist = null;
				} else {
			          Resources res = getResources();
					  if (res == null) {
				            playlist = null;
					  } else {
				            // A new builder with the original id and name, so the expanded
				            // playlist keeps the same identity.
				            expander = new Playlist.PlaylistBuilder(original.id, original.name);
				            if (expander != null) {	
					          String[] files = res
					              .getStringArray(filesResId);
					          String[] titles = res
					              .getStringArray(titlesResId);
					          String[] descriptions = res
					              .getStringArray(descriptionsResId);
					          String[] trackTypeDescriptions = res
					              .getStringArray(trackTypesResId);
					          
					          // Copy the playlist's details to the expander
					          expander.category = original.category;
					          // These fields are copied before build() so the expanded playlist
					          // keeps the original's metadata.
					          expander.artwork = original.artwork;
					          expander.author = original.author;
					          expander.description = original.description;
	
					          // The four arrays are handed to addTracks in one call, and build()
					          // produces the expanded playlist.
					          playlist =
					              expander
					                  .addTracks(files, titles,
					                      descriptions,
					                      trackTypeDescriptions)
					                  .build();
				            }
				      }
				}
	          // A cancel that arrived during addTracks or build marks the builder, and that takes
	          // priority over any result.
	          if (expander != null && expander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null,id);
	          } else if (playlist == null) {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null,id);
	          } else {
	            setStatus(PlaylistStatus.EXPANDED);
	            AudioService.onPlaylistExpanded(original);
	            if (playlist != null) {
	              
	              Intent i = new Intent();

	              i.setAction(BROADCAST_EXPANDED);
	              i.addCategory(Intent.CATEGORY_DEFAULT);
	 
	              // The expanded playlist replaces the shared one before the broadcast, so
	              // receivers and a later ACTION_SAVE see it.
	              currentPlaylist = playlist;

	              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	              broadcastManager.sendBroadcast(i);
	            }
	            // Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
	            // to SAVING and then SAVED or ERROR_SAVING.
	            if (saveAfter) {
	      	      savePlaylist(playlist, filename);
	            }
	          }
	        }
	      } else if (ACTION_SAVE.equals(action)) {
		        // Saves whichever playlist is current at the moment this intent is handled.
		        setStatus(PlaylistStatus.SAVING);
		        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
	      } else if (ACTION_CANCEL.equals(action)) {
	    	       // Cancellation is handled in onStartCommand
	      }
	    }
	  }
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel acts immediately even while the worker is busy; the
		// intent is still queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		    if (expander != null) 
                expander.cancel();
			
			// Requests that the service stop; onDestroy then cancels any loader or expander still
			// running or pending.
			stopSelf();
		}
		// The superclass queues the intent for onHandleIntent, including cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}


}
