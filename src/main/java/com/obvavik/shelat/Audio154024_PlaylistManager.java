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
 * IntentService that handles LOAD, EXPAND and SAVE actions one at a time on its worker thread, and
 * CANCEL immediately on the main thread. Each status is stored in shared preferences so the static
 * isX helpers can read it from any context, and results go out through LocalBroadcastManager.
 */
public class Audio154024_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
	 * set, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is what getLoadedPlaylist and the SAVE
	 * and EXPAND actions use.
	 */
	private static Playlist loadedPlaylist;
	
	/*
	  Default maximum age of the cached playlist in milliseconds (one day).
	 */
	private final static long ONEDAYINMS = 86400000; 
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast report this field, so setStatus must
	 * run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
  /**
   * State related to the local loading or saving of a playlist. We keep a
   * reference to it in order to indicate the state of the loading or saving 
   * from other methods and to perform other checks.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  /**
   * State related to the expanding of a playlist. We keep a
   * reference to it in order to indicate the state of the expanding
   * from other methods and to perform other checks.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;

	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio154024.PlaylistManager.action.LOAD", null, context, Audio154024_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		// Must be a long literal, because getLongExtra ignores an int extra and would fall back to
		// the one-day default. A value of 0 means the cache age is not checked.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

   /**
   * Loads the playlist associated with the filename unless the file does not 
   * exist in which case null is returned, or if the cache is older than the
   * specified duration.
   * 
   * @param filename is the filesystem name of the file in which the playlist
   * is stored.
   * @param maxAgeMillieSecs of the cache contents. After this the cache is 
   * considered stale.
   * @return the playlist if there was one or null.
   */
	 
	private Playlist loadPlaylist(String filename, long maxAgeMillieSecs)
	{
		Playlist playlist = null;
    //load the playlist
 		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before the read, so age is measured from the start of the
				// read.
				long time = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled or failed without an exception, the status stays as
				// it was and null is returned.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
  				// Age can be negative if the stored timestamp is in the future; that counts as
  				// stale unless the max age is 0 or less. For example, with the one-day limit of
  				// 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE.
  				long age = time - playlistLoader.timestamp;
  				if(maxAgeMillieSecs <= 0 || (age >= 0 && age <= maxAgeMillieSecs))
  				{
    				playlist = playlistLoader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				//Allow the audio service its own copy of the loaded playlist.
    				AudioService.onPlaylistLoaded(playlist);
  				}
  				else//cache is old so don't use it.
  				{
            setStatus(PlaylistStatus.STALE);
          }
        }
			}
			catch(FileNotFoundException fnfe)
			{
        // This catch must stay before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for a missing, stale, failed or cancelled load, or for an IO error; the status says
		// which.
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in writeStatus.
		SharedPreferences settings = context.getSharedPreferences("com.obvavik.shelat.Audio154024.PlaylistManager", MODE_PRIVATE);
 		if(settings != null && settings.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

  /**
   * Get the common class wide prefix for all PlaylistManager actions.
   *
   * @return the string action prefix
   */

	public static String getActionPrefix()
	{
		// Every action and broadcast string in this class starts with this prefix.
		return "com.obvavik.shelat.Audio154024.PlaylistManager.";
	}

  
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist aPlaylist)
	{
		Audio154024_PlaylistManager.loadedPlaylist = aPlaylist;
	}

 
  /**
   * Save the loaded playlist to a filename. When the save is complete a
   * broadcast is sent to all registered BroadcastReceivers that the playlist
   * has been saved.
   * 
   * @param eavePlaylist playlist to save
   * @param filename name in the filesystem to store the playlist
   */
 	
	private void savePlaylist(Playlist eavePlaylist, String filename)
	{
		boolean saved = false;
 		// A null playlist, or a null or empty filename, skips the write and falls through to
 		// ERROR_SAVING.
 		if(eavePlaylist != null && filename != null && !"".equals(filename))
		{
 			setStatus(PlaylistStatus.SAVING);
 			playlistLoader = new Playlist.PlaylistLoader(eavePlaylist);
 			if(playlistLoader != null)
 			{
 				try
 				{
 					playlistLoader.save(this, filename);
        // Set only after write returns, so any IOException leaves saved false.
        saved = true;
          // SAVED is stored before the broadcast, so receivers calling readStatus see it.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
 				}
 				catch(IOException e)
 				{
 					e.printStackTrace();
 				}
 			}
		}
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Writing to preferences as well lets other components see the status through readStatus.
		writeStatus("STATUS", newStatus);
 	}

  /**
   * Broadcast that the playlist was saved to the specified filename.
   *
   * @param filename playlist was saved to
   */
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences("com.obvavik.shelat.Audio154024.PlaylistManager", MODE_PRIVATE);
		if(settings != null)
		{
	  	SharedPreferences.Editor editor = settings.edit();
	  	if(editor != null)
	  	{
	  		editor.putString(key, status.name());
	  		// commit writes synchronously on the worker thread, before the following broadcast is
	  		// sent.
	  		editor.commit();
	  	}
	  }
	}

  /**
   * Let all registered BroadcastReceivers know that the currently requested 
   * PlaylistManager's action failed, the reason being indicated in the status written
   * with {@link #writeStatus(String, PlaylistStatus)}. This should be called sometime
   * after the status is written.
   * 
   * @param filename to the associated action.
   * @param playlistId of the associated playlist.
   */
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
    if(filename != null)
    {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null)
    {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
 }
	
	/**
	 * Use this to determine if the expansion of the loaded playlist is busy.
	 * 
	 * @param context
	 * @return true if it is busy expanding.
	 */
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean busy = false;
		// Reads the stored value, so it reflects the last status written, even by an earlier
		// service instance.
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.EXPANDING)
		{
			busy = true;
		}
		return busy;
	}

	/**
	 * Use this to determine if the load or expansion is in progress.
	 * 
	 * @param context
	 * @return true if the load or expansion is busy.
	 */

	static boolean isLoading(ContextWrapper context)
	{
		boolean busy = false;
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			busy = true;
		}
		return busy;
	}

	/**
	 * @param context
	 * @return true if it is busy expanding or is saving a playlist.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		boolean busy = false;
		PlaylistStatus status = readStatus(context);
		// Unlike isLoading, this checks SAVING rather than LOADING.
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			busy = true;
		}
		return busy;
	}
	
	
  /**
   * Creates the service, naming its worker thread after the class.
   */
  public Audio154024_PlaylistManager()
  {
    super("Audio154024_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast methods depend on this and must not run before onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
  	//Only cancel the loader if this service is not currently saving a playlist.
  	if(status != PlaylistStatus.SAVING)
    {
    	// The loader is marked cancelled only while it is loading or saving.
    	if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    }
    if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  
  /**
   * Handles cancel requests immediately, before they are queued for the
   * worker thread.
   */
   
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so CANCEL takes effect while a LOAD or EXPAND is still blocking the
    // worker thread.
    if(intent != null)
    {
      String action = intent.getAction();
      if("com.obvavik.shelat.Audio154024.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if(playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // CANCEL intents are still queued here; onHandleIntent treats them as no-ops.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * <p>Called by Service.onStartCommand() to handle actions.
   * This method is invoked on a background thread.
   */

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      if("com.obvavik.shelat.Audio154024.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so a bad request moves from LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        // Without the extra, the cache may be at most one day old.
        long maxAgeMillisecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", ONEDAYINMS);
        if(filename != null && !"".equals(filename))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the load, so a cancel that arrives during the read is reported as
          // CANCELLED_LOADING.
          if(!cancelled
              && (playlistLoader == null || !playlistLoader.isCancelled())
              && (playlistExpander == null || !playlistExpander.isCancelled()))
          {
            if(loadedPlaylist != null)
            {
              if(loadedPlaylist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The local variable shadows the static field, hence the qualified name. The field
                // is set before the broadcast so receivers can call getLoadedPlaylist.
                Audio154024_PlaylistManager.loadedPlaylist = loadedPlaylist;
                broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
	            // failed or was cancelled without an exception.
	            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
	            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if("com.obvavik.shelat.Audio154024.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean save = false;
        //Take a reference to the currently loaded playlist.
        Playlist playlistToExpand = loadedPlaylist; 
        String playlistId = null;
        Playlist expandedPlaylist = null;
        if(playlistToExpand != null)
        {
          playlistId = playlistToExpand.id;
          // All four resource IDs default to 0, which getStringArray rejects, so callers must
          // supply each of them.
          int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
          int elaborationsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
          save = (!"".equals(filename) 
              && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if(playlistToExpand != null)
          {
            Resources resources = getResources();
            if(resources != null)
            {
              playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
              if(playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(elaborationsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.category = playlistToExpand.category;
                playlistExpander.author = playlistToExpand.author;
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.artwork = playlistToExpand.artwork;
                //this is a blocking call but may be interrupted by cancelling the service.
                expandedPlaylist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          //if expanding was cancelled broadcast the error and stop.
          if(playlistExpander != null && playlistExpander.isCancelled())
          {
            // Returning here skips the EXPANDED broadcast and the save.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if(expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlistToExpand);
            if(expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one before the broadcast, so receivers
              // read the new version.
              setLoadedPlaylist(expandedPlaylist);
              broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if(save)
            {
              // Saving afterwards overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if("com.obvavik.shelat.Audio154024.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        // If nothing has been loaded, this reports ERROR_SAVING and an error broadcast.
        savePlaylist(Audio154024_PlaylistManager.loadedPlaylist, filename);
      }
      else if("com.obvavik.shelat.Audio154024.PlaylistManager.action.CANCEL".equals(action))
      {
        //cancelling is handled in onStartCommand.
      }
    }
  }
}
