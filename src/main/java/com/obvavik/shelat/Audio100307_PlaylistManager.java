/*
 * Background IntentService that loads, expands and saves one shared playlist, handling queued
 * requests one at a time on a worker thread and reporting each outcome through local broadcasts.
 * Each step records its PlaylistStatus both in a volatile field and in private SharedPreferences
 * under STATUS, so other components can poll it through readStatus and the is helpers. The loaded
 * or expanded playlist is held in the static currentPlaylist, which EXPAND and SAVE read, so those
 * actions rely on an earlier LOAD or setCurrentPlaylist. CANCEL requests are acted on in
 * onStartCommand before queuing and mark the running loader or expander cancelled.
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

public class Audio100307_PlaylistManager extends IntentService {
    /**
     * Builds an explicit LOAD intent for the file with a max age of 0, which loadPlaylist treats
     * as no age limit, so a saved copy is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.obvavik.shelat.Audio100307.PlaylistManager.action.LOAD", null,
        		context, Audio100307_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
	/**
	 * Last status set by this instance; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader and builder of the request in progress, volatile so the main-thread cancel path sees
	 * the instance the worker thread just created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
    /**
     * Shared across requests and readable through getCurrentPlaylist; set on a successful load or
     * expand, or from outside via setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL and never reset in this class, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio100307_PlaylistManager() {
        super("Audio100307_PlaylistManager");
    }

	/**
	 * Returns the saved playlist only when loading succeeded and it is recent enough, otherwise
	 * null with the reason left in status. Example: with playlistAgeMS one day and a file saved
	 * two days ago, the difference exceeds the limit and STALE is set; a timestamp ahead of now
	 * gives a negative difference, also STALE. If the loader reports cancelled or failed, no
	 * status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistName, long playlistAgeMS) {
    	Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;
        if (loader != null)
        {
        	try
        	{
	        	// Time is taken before loading; subtracting loader.timestamp afterwards gives the
	        	// value compared against playlistAgeMS.
	        	long lastModifiedMS = System.currentTimeMillis();
	        	loader.load(this, playlistName);
	        	if (!(loader.isCancelled() || loader.hasFailed()))
	        	{
	        		lastModifiedMS -= loader.timestamp;
                	if ((playlistAgeMS > 0) && ((lastModifiedMS < 0) || (lastModifiedMS > playlistAgeMS)))
                	{
                		// saved playlist isn't recent enough
                		setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
    	        		loadedPlaylist = loader.getPlaylist(this);
    	        		setStatus(PlaylistStatus.FRESH);
    	        		// AudioService is told of the loaded playlist before the caller broadcasts
    	        		// it.
    	        		AudioService.onPlaylistLoaded(loadedPlaylist);
                	}
	        	}
        	}
        	catch (FileNotFoundException e)
        	{
        		// A missing file maps to NOT_FOUND and other IO errors to ERROR_LOADING; either is
        		// applied once after the try.
        		newStatus = PlaylistStatus.NOT_FOUND;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		newStatus = PlaylistStatus.ERROR_LOADING;
        	}
        	if (newStatus != null)
        	{
        		setStatus(newStatus);
        	}
        }
       	return loadedPlaylist;
	}

    /**
     * Returns UNKNOWN when nothing has been saved yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = contextWrapper.getSharedPreferences("com.obvavik.shelat.Audio100307.PlaylistManager", MODE_PRIVATE);
    	if ((sp != null) && (sp.contains("STATUS")))
    	{
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    public static String getKeyPrefix() {
        return "com.obvavik.shelat.Audio100307.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader that replaces the shared field, so a later cancel
     * targets this save. Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String FileName) {
        if ((playlist != null) && (FileName != null) && (!"".equals(FileName)))
        {
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
		        try
		        {
		        	loader.save(this, FileName);
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastPlaylistSaved(FileName);
		        	// Returning here skips the error path below.
		        	return;
		        }
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        }
			}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(FileName, null);
    }

    /**
     * Persists with commit, which writes synchronously, so readStatus elsewhere sees each
     * transition as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String FileName) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", FileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String keyName, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvavik.shelat.Audio100307.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null)
        	{
            	editor.putString(keyName, playlistStatus.name());
                editor.commit();
        	}
        }
    }

    /**
     * Sends the current status name, so callers must set the failing status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String FileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        if (FileName != null)
        {
        	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", FileName);
        }
        if (playlistId != null)
        {
        	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * These predicates read the persisted status rather than the field, so they work from other
     * components without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus psStatus = readStatus(contextWrapper);
    	return ((psStatus == PlaylistStatus.LOADING) || (psStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus psStatus = readStatus(contextWrapper);
    	return ((psStatus == PlaylistStatus.SAVING) || (psStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    	// Must exist before any onHandleIntent call, since every result is broadcast through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // cancel async loader/expander
    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is left running; otherwise a pending or running loader
    	// is marked CANCELLED directly.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio100307.PlaylistManager.action.LOAD".equals(action)) {
    	        // LOADING is persisted first so pollers see the request as in progress.
    	        setStatus(PlaylistStatus.LOADING);
    			String FileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
    	        // A missing age extra defaults to one day; createLoadIntent always supplies 0.
    	        long playlistAgeMS = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((FileName == null) || "".equals(FileName))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(FileName, null);
                }
                else
                {
                	// After loading, any cancel wins over the result: the CANCEL flag, a cancelled
                	// loader, or a cancelled expander left from an earlier EXPAND in this
                	// instance.
                	Playlist playlist = loadPlaylist(FileName, playlistAgeMS);
                	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(FileName, null);
                	}
                	else if (playlist != null)
                	{
                    	if (playlist != null)
                    	{
                    		Intent broadcast = new Intent();
                            broadcast.setAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                        	// The shared playlist is replaced only on success, so EXPAND and SAVE
                        	// use the last good load.
                        	currentPlaylist = playlist;
                            broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", FileName);
                            broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                    	}
                	}
                	else
                	{
                		// Status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                		// when the loader failed without an exception.
                		Intent broadcast = new Intent();
                        broadcast.setAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", FileName);
                        broadcastManager.sendBroadcast(broadcast);
                	}
                }
            }
            else if ("com.obvavik.shelat.Audio100307.PlaylistManager.action.EXPAND".equals(action)) {
    	        // EXPAND builds a new playlist from four string-array resources whose ids arrive
    	        // as extras, keeping the current playlist's id, name and metadata.
    	        setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null)
            	{
            		boolean doSave = false;
            		Playlist playlist = null;
        			String playlistId = sourcePlaylist.id;
            		// A missing id extra yields 0, for which getStringArray throws
            		// Resources.NotFoundException.
            		int FILES_RES_ID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
            		int TITLES_RES_ID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int TRACK_TYPES_RES_ID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			String FileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        			// A null FILENAME also passes this check, so doSave can be true and
        			// savePlaylist then reports ERROR_SAVING.
        			if (!"".equals(FileName))
        			{
        				doSave = intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        						false);
        			}
            		// A cancel that arrived before this point ends the request without building
            		// anything.
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.id);
                    	return;
            		}
            		else
            		{
            			if ((sourcePlaylist != null))
            			{
            				Resources res = getResources();
            				if (res != null)
            				{
            					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
            					if (expander != null)
            					{
            						String[] FILES = res.getStringArray(FILES_RES_ID);
            						String[] TITLES = res.getStringArray(TITLES_RES_ID);
            						String[] DESCRIPTIONS = res.getStringArray(DESCRIPTIONS_RES_ID);
            						String[] TRACK_TYPES = res.getStringArray(TRACK_TYPES_RES_ID);
            						expander.author = sourcePlaylist.author;
        							expander.description = sourcePlaylist.description;
        							expander.category = sourcePlaylist.category;
        							expander.artwork = sourcePlaylist.artwork;
            						// The builder takes the four arrays and returns the expanded
            						// playlist; a null result leads to ERROR_EXPANDING below.
            						playlist = expander.addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
            					}
            					else
            						playlist = null;
            				}
            			}
            		}
                	// The cancel flag is checked before the result, so a cancel during build
                	// discards the built playlist.
                	if ((expander != null) && expander.isCancelled())
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (playlist != null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the source playlist, not the expanded one.
                		AudioService.onPlaylistExpanded(sourcePlaylist);
                    	if (playlist != null)
                    	{
                    		Intent broadcast = new Intent();
                            broadcast.setAction("com.obvavik.shelat.Audio100307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                        	// The expanded playlist replaces the shared one before the broadcast,
                        	// so receivers and a following SAVE see it.
                        	currentPlaylist = playlist;
                            broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                    	}
                    	if (doSave)
                    	{
                    		// Saving runs after the EXPANDED broadcast and moves status on to
                    		// SAVING, then SAVED or ERROR_SAVING.
                    		savePlaylist(playlist, FileName);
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
            		// Without a current playlist there is nothing to expand, and the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.obvavik.shelat.Audio100307.PlaylistManager.action.SAVE".equals(action)) {
    	        // Writes whatever currentPlaylist holds; savePlaylist sets SAVING again and
    	        // reports a null playlist as ERROR_SAVING.
    	        setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.obvavik.shelat.Audio100307.PlaylistManager.action.CANCEL".equals(action)) {
            	// nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }
    
    // cancel requests are handled at once instead of waiting in the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread for every start request before it is queued, which lets CANCEL
    	// reach the loader and expander in use by onHandleIntent; stopSelf then leads to
    	// onDestroy.
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        if ("com.obvavik.shelat.Audio100307.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null)
	        	{
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	this.stopSelf();
	        }
    	}
        // The CANCEL intent is still passed to super and thus queued, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
