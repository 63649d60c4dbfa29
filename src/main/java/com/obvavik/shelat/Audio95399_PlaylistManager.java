/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a file and keeps the result in the
 * static currentPlaylist. An EXPAND builds a new playlist from currentPlaylist plus string-array
 * resources and may then save it. A SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so static helpers can query progress
 * without the service instance, and CANCEL is intercepted in onStartCommand on the main thread to
 * flag the running loader or builder.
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
 * Intents are handled in order, so only one load, expand or save runs at a time; the volatile
 * fields are written on the main thread by onStartCommand and onDestroy and read on the worker
 * thread.
 */
public class Audio95399_PlaylistManager extends IntentService
{
	/**
	 * Latest status of this instance; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;

    /**
     * savePlaylist also puts its loader here, so this holds whichever load or save ran last, and
     * both cancelling and onDestroy act on it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Shared by every instance and by callers of the static accessors; replaced after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    
	public Audio95399_PlaylistManager()	
	{
	    // IntentService uses this name for its worker thread.
	    super("Audio95399_PlaylistManager");
	}
	
	/*
	 * Builds a load request for the given playlist file, accepting a playlist of any age
	 */
    static Intent createLoadIntent(Context packageContext, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio95399_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME,	filename);
        // Zero falls into the maxAgeMillisecs <= 0 branch of loadPlaylist, which skips the age
        // test; without this extra, onHandleIntent would use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		        
        
        return intent;
    }
    
	/**
	 * Returns the playlist only when loading succeeded and it is young enough; otherwise returns
	 * null with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or with status left as the
	 * caller set it when the loader reports cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try 
			{
                // Taken before load runs, so the age is measured from the start of the load rather
                // than its end.
                long now = System.currentTimeMillis();
		
                loader.load(this, filename);                    
 
                if(!loader.isCancelled() && !loader.hasFailed())
                {
				    long playlistAgeMillisecs = now - loader.timestamp;
				
					// Example: with the default 86400000 and a timestamp 3600000 ms before now,
					// the age is in range and the playlist is FRESH; a timestamp after now gives a
					// negative age, which is STALE unless maxAgeMillisecs is 0 or less.
					if(maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs))
					{
						playlist = loader.getPlaylist(this);
																
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, on the worker thread, before onHandleIntent
						// sets currentPlaylist and sends BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
            			setStatus(PlaylistStatus.STALE);
                }
        			
        		
            } 
		    catch (FileNotFoundException e) 
			{
        	    setStatus(PlaylistStatus.NOT_FOUND);
        		
			} 
		    catch (IOException e) 				
    		{
    			e.printStackTrace();

    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}			
		}
			
		return playlist;
	}
	
	/**
	 * Lets other components replace the shared playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    /**
     * Reads the stored status, so it works from any component without the service running.
     */
    static boolean isExpanding(ContextWrapper context) 
    {
    	boolean expanding = false;
  		PlaylistStatus status = readStatus(context);

  		if(status == PlaylistStatus.EXPANDING)
  			expanding = true;
  		
  		return expanding;
    }

    
    /**
     * EXPANDING also counts as loading, so callers treat an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context) 
    {
    	boolean loading = false;
  		PlaylistStatus status = readStatus(context);

  		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
  			loading = true;
  		
  		return loading;
    }
   
    /**
     * EXPANDING also counts as saving, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) 
    {
    	boolean saving = false;
  		PlaylistStatus status = readStatus(context);

  		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
  			saving = true;
  		
  		return saving;
    }
	
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);    	        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if(intent != null)
    	{
    		String action = intent.getAction();
    		
    		// This runs on the main thread while the worker may still be busy with an earlier
    		// intent, so the cancel reaches that intent's loader or builder at once.
    		if(ACTION_CANCEL.equals(action))
            {
    			cancelled = true;
    			
            	// onHandleIntent checks loader.isCancelled() once load returns, so this state
            	// decides whether the result is kept.
            	if(loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	
            	if(expander != null)
            		expander.cancel();
            	
        		// stopSelf leads to onDestroy, which also cancels any loader or builder still
        		// running or pending.
        		stopSelf();  
            }
    	}
        
    	// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() 
    {
    	// A loader used for saving is left alone while status is SAVING, so stopping the service
    	// does not cut a write short.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
 
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action))
            {
            	// Stored before the extras are read, so isLoading reports true for the whole
            	// request.
            	setStatus(PlaylistStatus.LOADING);
            	
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);        		
            	// A missing extra means the one-day default; createLoadIntent always sends 0
            	// instead.
            	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
            	
            	// A null or empty name is rejected before any file access and reported as
            	// ERROR_LOADING; a null name adds no filename extra.
            	if(filename == null || "".equals(filename))
    			{
                	setStatus(PlaylistStatus.ERROR_LOADING);

                	broadcastError(filename, null);
    			}
            	else 
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    
	                // Cancellation is checked first, so a playlist that loaded before the cancel
	                // arrived is dropped and reported as CANCELLED_LOADING.
	                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);			        	

			        	broadcastError(filename, null);
                    }
                    else if(playlist != null)
    				{
                        if(playlist != null)
                        {
	        				Intent startPlaylistIntent = new Intent();
	        				
	        				startPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
	        		        startPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	        		        // Stored before the broadcast is sent, so receivers can read it
	        		        // through getCurrentPlaylist.
	        		        currentPlaylist = playlist;
	        		        
	        		        startPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
	        		        startPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	        			    broadcastManager.sendBroadcast(startPlaylistIntent);
                        }
    				}
    				else // Playlist is stale, missing or could not be read; the status tells which
    				{
	    				Intent playlistNotLoadedIntent = new Intent();
	    				
	    				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
	    		        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	    		        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
	    		        // the loader reported failure without throwing.
	    		        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());        
	    		        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);        		        
	
	    				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    				}
            	}
            } 
            else if(ACTION_EXPAND.equals(action))
            {
            	// Until the expand ends, isLoading and isSaving both return true.
            	setStatus(PlaylistStatus.EXPANDING);
            	
        		boolean saveAfterExpand = false;
            	
            	Playlist sourcePlaylist = currentPlaylist;
    			Playlist expandedPlaylist = null;
    			
            	if(sourcePlaylist != null)
            	{
    				final String sourcePlaylistId = sourcePlaylist.id;
    				
	        		// Each id names a string array resource; a missing extra yields 0, which names
	        		// no resource, and getStringArray then throws Resources.NotFoundException.
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
	                // An empty name turns saving off; a null name still reads the flag, and
	                // savePlaylist then reports ERROR_SAVING.
	                if(!"".equals(filename))
            			saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	        		if(cancelled)
	        		{
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);			        	
			        	
	                	broadcastError(null, sourcePlaylistId);
	                	return;
	        		}
	
	        		else if(sourcePlaylist != null)
	        		{
	        			Resources res = this.getResources();
	        			
	        			if(res != null)
	        			{
	        				// The builder keeps the source id and name, so the expanded playlist
	        				// is broadcast under the source's id.
	        				expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
	        					
	        				if(expander != null)
	        				{
			                    String[] files = res.getStringArray(filesResId);
			                    String[] titles = res.getStringArray(titlesResId);

			                    String[] descriptions = res.getStringArray(descriptionsResId);
			                    String[] trackTypes = res.getStringArray(trackTypesResId);

			                    // Metadata is copied from the source; only the tracks come from
			                    // the resource arrays.
			                    expander.description = sourcePlaylist.description;
			                    expander.artwork = sourcePlaylist.artwork;
	
			                    expander.author = sourcePlaylist.author;
			                    expander.category = sourcePlaylist.category;
	
		        				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();	
	        				}
	        			}
	        		}
            	}
        		
    			// Checked after build, so a cancel that arrives while tracks are added drops even
    			// a finished result.
    			if(sourcePlaylist != null && expander != null && expander.isCancelled())
            	{	        	
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);			        	
		        	
		        	broadcastError(null, sourcePlaylist.id);
            	}
    			else if(expandedPlaylist != null)
				{
		        	setStatus(PlaylistStatus.EXPANDED);
					
			        // Called with the source playlist, before currentPlaylist is replaced by the
			        // expanded one.
			        AudioService.onPlaylistExpanded(sourcePlaylist);             
					
		            if(expandedPlaylist != null)
		            {
						Intent expandPlaylistIntent = new Intent();
						expandPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
				        expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        currentPlaylist = expandedPlaylist;

				        expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);        

						broadcastManager.sendBroadcast(expandPlaylistIntent);
		            }
		            
		            // The save runs on this same worker thread, so status goes from EXPANDED to
		            // SAVING and then to SAVED or ERROR_SAVING before the next intent.
		            if(saveAfterExpand)
			        	savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));        		        		
	        	}
            	else 
            	{
		        	// Reached when there is no current playlist, no resources, or the builder
		        	// returned null.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);	
		        	
		        	broadcastError(null, sourcePlaylist != null ? sourcePlaylist.id : null);	
            	}
            }
            
            else if(ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }        
            else if(ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand()
            }
        }        
    }
    
    /**
     * Writes through a new loader and reports SAVED or ERROR_SAVING with a broadcast; null or
     * empty arguments fail before any loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
	    	setStatus(PlaylistStatus.ERROR_SAVING);	

	    	broadcastError(filename, null);
        }
        else 
    	{
	    	setStatus(PlaylistStatus.SAVING);
            
            // Putting the save loader in the field lets a CANCEL intent reach it.
            loader = new Playlist.PlaylistLoader(playlist);
    		
	    	if(loader != null)
    		{
    			try 
    			{
                    loader.save(this, filename);
    			 	
    	        	setStatus(PlaylistStatus.SAVED);
    	        	
    		        broadcastPlaylistSaved(filename);
    			} 
    			catch (IOException e) 
    			{
    				e.printStackTrace();
    		    	setStatus(PlaylistStatus.ERROR_SAVING);	

    		    	broadcastError(filename, null);
    			}
    		}
        }
    }
    
    /**
     * Carries the current status name plus whichever of filename and playlist id is non-null, so
     * setStatus must run first.
     */
    private void broadcastError(String filename, String playlistId)
    {	  
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR); 
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());        
        
        if(filename != null)
        	playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);        		        

        if(playlistId != null)
        	playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);        		        
        
		broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {	  
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED); 
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);        		        
        
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Updates the in-memory copy used by broadcasts and the stored copy read by the static query
     * methods.
     */
    private void setStatus(PlaylistStatus status) 
    {
		this.status = status;

		storeStatus(KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value that is not a
     * PlaylistStatus name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

  		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  		
  		if(preferences != null && preferences.contains(KEY_STATUS))
  			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));    		  		

  		return status;
    }

	private void storeStatus(String key, PlaylistStatus playlistStatus) 
    {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
		
			if(editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows is sent.
				editor.commit();
			}		
		}
	}
    
    /**
     * Gives the preferences name with a trailing dot, not the exact name passed to
     * getSharedPreferences.
     */
    public static String getPreferencesName()
    {
    	return PREFS_NAME + ".";	
    }

    // Preferences
    private static final String PREFS_NAME = "com.obvavik.shelat.Audio95399.PlaylistManager";
    /**
     * The single key, which holds the PlaylistStatus name.
     */
    private static final String KEY_STATUS = "STATUS";

    // One day
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	// Intents
    public static final String ACTION_LOAD = "com.obvavik.shelat.Audio95399.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obvavik.shelat.Audio95399.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvavik.shelat.Audio95399.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.obvavik.shelat.Audio95399.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio95399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio95399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio95399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio95399.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio95399.PlaylistManager.broadcast.ERROR";
    
    // Extras
    public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	

    public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";	    
}
