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
 * a service on a separate handler thread.
 */
public class Audio137077_PlaylistManager extends IntentService 
{

    
    /**
     * Instantiates a new audio137077_ playlist manager.
     */
    public Audio137077_PlaylistManager() 
    {
        // IntentService runs every onHandleIntent call on one worker thread with this name, one
        // intent at a time, in the order they arrive.
        super("Audio137077_PlaylistManager");
    }


	/**
	 * Create the Intent for loading playlist.
	 *
	 * @param context the context
	 * @param filename the filename
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
        // Load intents made here always carry MAX_AGE_MILLISECS_FORCE_LOAD, so the age check is
        // skipped and an old saved file still loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio137077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_FORCE_LOAD);
        return intent;
	}
	

    /**
     * Load the playlist from file.
     *
     * @param filename the file to load
     * @param maxAgeMillis the maximum age that the saved playlist may have,
     *        or 0 for no limit
     * @return the loaded playlist, or null if invalid, stale or not found
     */
    private Playlist loadPlaylist(final String filename, 
                                  final long maxAgeMillis)
    {
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader == null)
    	{
    		return playlist;
    	}
        try
        {
            // The clock is read before load() so the time spent loading does not count toward the
            // age.
            long nowMillis = System.currentTimeMillis();
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gives NOT_FOUND rather than ERROR_LOADING.
            this.loader.load(this, filename);
            // A cancelled or failed load returns null without setting a status, so the stored
            // status stays LOADING as onHandleIntent left it.
            if (this.loader.isCancelled() || this.loader.hasFailed())
            {
            	// user cancelled or error
            	return playlist;
            }
            // Example: with the default limit of 24*60*60*1000 = 86,400,000 ms, a file saved at
            // 1,000 ms and read at 86,401,000 ms has an age equal to the limit and is accepted.
            // One millisecond later it is stale. A negative age, meaning a timestamp ahead of the
            // clock, is also stale.
            long ageMillis = nowMillis - this.loader.timestamp;
            // Only a positive limit is enforced. A limit of 0 or less loads regardless of age.
            if (maxAgeMillis > MAX_AGE_MILLISECS_FORCE_LOAD &&
                (ageMillis < 0L || ageMillis > maxAgeMillis))
            {
                // saved playlist is too old (or from the future)
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
	        // FRESH is set and AudioService is told before onHandleIntent publishes
	        // currentPlaylist and broadcasts.
	        playlist = this.loader.getPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
    	    AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex)
        {
            // not found
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


	/**
	 * Gets the status of the playlist (eg loading, expanding, ready etc).
	 *
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// Reads the persisted value, not the field, so other components see the last saved status
		// even when no service instance exists. Returns UNKNOWN if nothing was ever stored.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(PLAYLIST_PREFS_FILE, 
					                     Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY))
		{
			String statusName = prefs.getString(
					PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			// Renaming a PlaylistStatus constant breaks values already saved.
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}


	/**
	 * Gets the action prefix for intents sent by this service.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * Set the current playlist.
	 *
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		// currentPlaylist is static, so it outlives any one service instance and is shared by all
		// of them.
		currentPlaylist = playlist;
	}
	

    /**
     * Save playlist.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the file to save
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) 
    {
        // ERROR_SAVING is set before broadcastError because the broadcast reads the status field
        // for EXTRA_STATUS.
        if (playlist == null || 
        	filename == null || 
        	"".equals(filename))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        // SAVING is persisted before writing. onDestroy relies on it to leave a save in progress
        // uncancelled.
        setStatus(PlaylistStatus.SAVING);
    	this.loader = new Playlist.PlaylistLoader(playlist);
    	if (this.loader == null)
    	{
    		return;
    	}
        try
        {
    		this.loader.save(this, filename);
    		// SAVED and its broadcast happen only when save() returns without an IOException.
    		setStatus(PlaylistStatus.SAVED);
    		broadcastSaved(filename);
        }
        catch (IOException ex)
        {
			ex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }


    /**
     * Sets the playlist status (eg loading, expanding, ready etc).
     *
     * @param playlistStatus: The status to set
     */
    private void setStatus(final PlaylistStatus playlistStatus) 
    {
    	// The field is updated as well as the stored value. Broadcasts read the field, while
    	// getStatus reads preferences.
    	this.status = playlistStatus;
    	saveStatus(PLAYLIST_STATUS_KEY, playlistStatus);
    }
	
	
	/**
	 * Save status to shared preferences.
	 *
	 * @param key the key to the shared preference
	 * @param playlistStatus the status to save
	 */
	private void saveStatus(final String key, 
			                final PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = 
			getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, playlistStatus.name());
				// commit() writes synchronously, so the stored status is current before the next
				// step runs.
				ed.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts that the given playlist has been saved.
	 *
	 * @param playlistFilename -- the full filename including path
	 */
	private void broadcastSaved(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcasts the error message.
	 *
	 * @param playlistFilename the playlist filename
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String playlistFilename, 
								String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Callers must set the status before calling; its current name is sent as EXTRA_STATUS.
	    intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Get the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}


	/**
	 * Checks if is expanding.
	 *
	 * @return true, if is expanding
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks if is loading or expanding.
	 *
	 * @param context the context
	 * @return true, if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context); 
		return playlistStatus == PlaylistStatus.LOADING ||
		       playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Checks if is saving or expanding.
	 *
	 * @param context the context
	 * @return true, if is saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context); 
		return playlistStatus == PlaylistStatus.SAVING ||
		       playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	    // Every broadcast path depends on this manager, so broadcasts can only happen after
	    // onCreate.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A running save is allowed to finish. Only a pending or running load is cancelled, by
		// setting the loader state.
		if (this.status != PlaylistStatus.SAVING &&    // saving needs 
											   		   // to complete, can't 
											   		   // be cancelled
			this.loader != null)
		{
			if (this.loader.isRunning() || 
			    this.loader.isPending())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		if (this.builder != null &&
			(this.builder.isRunning() || this.builder.isPending()))
		{
			this.builder.cancel();
		}
		super.onDestroy();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the 24-hour default limit applies.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							              MAX_AGE_MILLISECS_DEFAULT);
				Playlist playlist = null;
				if (filename != null && 
					! "".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns. A cancel handled in onStartCommand on the
				// main thread becomes visible here through the volatile fields. Once cancelled is
				// set it stays true for this instance.
				if (cancelled ||
				    (this.loader != null && this.loader.isCancelled()) ||
					(this.builder != null && this.builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
			        return;
				}
				if (playlist != null)
				{
			        if (playlist != null)
			        {
			    	    Intent loaded = new Intent();
			    	    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			    	    loaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	    // currentPlaylist is published before the broadcast, so receivers calling
			    	    // getCurrentPlaylist see the new playlist.
			    	    currentPlaylist = playlist;
			    	    loaded.putExtra(EXTRA_FILENAME, filename);
			    	    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    // No need to set status here, set in loadPlaylist()
			    	    localBroadcastManager.sendBroadcast(loaded);
			        }
				}
				else
				{
			    	Intent notLoaded = new Intent();
			    	notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	// No need to set status here, set in loadPlaylist()
			    	notLoaded.putExtra(EXTRA_STATUS, status.name());
			    	notLoaded.putExtra(EXTRA_FILENAME, filename);
			    	localBroadcastManager.sendBroadcast(notLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				// Missing resource extras default to 0, which is not a valid resource id, so
				// getStringArray throws Resources.NotFoundException.
				final int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        final String filename =
			        intent.getStringExtra(EXTRA_FILENAME);
		        // An empty filename turns off saving after expanding. A missing (null) filename
		        // passes this test, and savePlaylist then ends in ERROR_SAVING.
		        if (! "".equals(filename))
		        {
		        	saveAfterExpanding =
		        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
		        				                 false);
		        }
				// A previous cancel skips building entirely.
				if (cancelled)
				{
					// don't build a playlist, user just cancelled previous
					// op
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id); 
					return;
				}
				else if (playlist != null)
				{
    				final Resources resources = getResources();
    				if (resources != null)
    				{
				    	this.builder =
				    		new Playlist.PlaylistBuilder(playlist.id, playlist.name);
				    	if (this.builder != null)
				    	{
				    		// The four arrays are passed to addTracks in this order: files,
				    		// titles, descriptions, types.
				    		final String[] playlistFiles = 
				    			resources.getStringArray(filesResId);
				    		final String[] trackTitles = 
				    			resources.getStringArray(titlesResId);
				    		final String[] trackDescrips =
				    			resources.getStringArray(descriptionsResId);
				    		final String[] trackTypes = 
				    			resources.getStringArray(trackTypesResId);
				    	    // The id and title go in through the constructor; the remaining
				    	    // metadata is copied from the current playlist here.
				    	    this.builder.description = 
				    	    	playlist.description;
							this.builder.author = 
								playlist.author;
							this.builder.artwork = 
								playlist.artwork;
							this.builder.category = 
								playlist.category;
					    	Playlist.PlaylistBuilder playlistBuilder = 
					    		this.builder.addTracks(playlistFiles, 
						    	            trackTitles, 
						    	            trackDescrips,
						    	            trackTypes);
					    	expandedPlaylist = playlistBuilder.build();
				    	}
    				}
				}
				// A cancel from onStartCommand or onDestroy during build() is caught here, after
				// build returns.
				if (this.builder != null &&
					this.builder.isCancelled())
				{
					// user cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
			        setStatus(PlaylistStatus.EXPANDED);
	    	        AudioService.onPlaylistExpanded(playlist);
		            if (expandedPlaylist != null)
			        {
		            	Intent expanded = new Intent();
			    	    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	    expanded.addCategory(Intent.CATEGORY_DEFAULT);
			    	    // currentPlaylist is replaced by the expanded playlist before the
			    	    // broadcast goes out.
			    	    currentPlaylist = expandedPlaylist;
			    	    expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    	    // No need to set status here, as it's already been set
			    	    localBroadcastManager.sendBroadcast(expanded);
			        }
			        // The save runs on the same worker thread, so the status moves from EXPANDED
			        // to SAVING to SAVED or ERROR_SAVING before the next intent.
			        if (saveAfterExpanding)
			        {
			        	savePlaylist(expandedPlaylist, filename);
			        }
				}
				else
				{
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
		        // A null currentPlaylist or a missing or empty filename ends in ERROR_SAVING
		        // inside savePlaylist.
		        setStatus(PlaylistStatus.SAVING);
		        savePlaylist(currentPlaylist, 
		        		intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do: cancelling is handled in onStartCommand.
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may be busy on the worker. The
				// volatile flags set here are what a running load or expand checks.
				this.cancelled = true;
				if (this.loader != null)
				{
					// cancel loading if we have a loader
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
				if (this.builder != null)
				{
					// cancel building too
					this.builder.cancel();
				}
				// just stop the service
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, so CANCEL reaches it too and is ignored
		// there.
		return super.onStartCommand(intent, flags, startId);
	}


	/** Action prefix for receivers of broadcasts sent by this service. */
	static final String ACTION_PREFIX =
		"com.obvavik.shelat.Audio137077.PlaylistManager.";

	
	/** Prefix for the broadcast actions sent by this service. */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	
	/** Max age value meaning that the saved playlist never goes stale. */
	static final long MAX_AGE_MILLISECS_FORCE_LOAD = 0L;

	
	/** default "stale after X milliseconds" */
    static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000L;
    
	
	/** Parameter name for filename. */
	public static final String EXTRA_FILENAME =
		"com.obvavik.shelat.PlaylistManager.extra.FILENAME";

	
	/** Parameter name for the local playlist id. */
	public static final String EXTRA_PLAYLIST_ID =
			"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";


	/** Parameter name for the status. */
	public static final String EXTRA_STATUS =
			"com.obvavik.shelat.PlaylistManager.extra.STATUS";

	/** Parameter name for the res id for file names. */
	public static final String EXTRA_FILES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";

	
	/** Parameter name for the res id for titles. */
	public static final String EXTRA_TITLES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";

	
	/** Parameter name for the res id for track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	
	/** Parameter name for the res id for the types of tracks. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
    /** Parameter name for max milliseconds before stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";

    
	/** Parameter name for the flag to save the playlist after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/** Action: loading playlist.xml. */
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

    
	/** Action: expanding playlist.xml. */
    public static final String ACTION_EXPAND =
    	ACTION_PREFIX + "action.EXPAND";

    
	/** Action: save playlist to file (serialize object). */
    public static final String ACTION_SAVE =
    	ACTION_PREFIX + "action.SAVE";

    
	/** Action: cancel loading or expanding. */
    public static final String ACTION_CANCEL =
    	ACTION_PREFIX + "action.CANCEL";

    
    /** Broadcast Action: playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
    	BROADCAST_PREFIX + "PLAYLIST_LOADED";

    
    /** Broadcast Action: playlist expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    
    /** Broadcast Action: playlist saved. */
    public static final String BROADCAST_PLAYLIST_SAVED =
    	BROADCAST_PREFIX + "PLAYLIST_SAVED";

    
    /** Broadcast Action: playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    
    /** Broadcast Action: error. */
    public static final String BROADCAST_ERROR =
    	BROADCAST_PREFIX + "ERROR";

    
    /** Preferences file to store the playlist status. */
    private static final String PLAYLIST_PREFS_FILE =
    	"com.obvavik.shelat.Audio137077.PlaylistManager";
    
    
    /** key to preference for playlist status. */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    
    /** The loader. */
    private volatile Playlist.PlaylistLoader loader;
	
    
    /** The cancelled. */
    private volatile boolean cancelled;
    
    
    /** The status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/** The current playlist. */
	static private Playlist currentPlaylist;
	
	
	/** The builder. */
	private volatile Playlist.PlaylistBuilder builder;
	
    
    /** Broadcast manager is used to send events within the app. */
    private LocalBroadcastManager localBroadcastManager;
}
// End of file.
