/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the app through local broadcasts. Each request records a status in
 * private shared preferences, so the static status checks can answer from any context, and the
 * worker ends by writing a final status such as FRESH, STALE, EXPANDED, SAVED or an error one. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read,
 * so a successful LOAD must come first. A CANCEL request is acted on in onStartCommand before it
 * reaches the queue, flagging the running loader and builder, which the worker checks after each
 * step.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93333_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and callers through getCurrentPlaylist and setCurrentPlaylist; the
	 * worker replaces it only after a successful load or expand, and it stays null until then.
	 */
	private static Playlist			currentPlaylist		= null;
	/**
	 * Written by the worker thread and by onStartCommand or onDestroy on the main thread, hence
	 * volatile; a load and a save both reuse this one slot.
	 */
	private volatile Playlist.PlaylistLoader	loader				= null;
	private volatile Playlist.PlaylistBuilder builder			= null;
	/**
	 * Set by a CANCEL request and never reset, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean		cancelled			= false;
	/**
	 * In-memory copy of the last status; sendError and the not-loaded broadcast read it, while
	 * other components read the persisted copy.
	 */
	private volatile PlaylistStatus	status				= PlaylistStatus.UNKNOWN;

	// The broadcast manager is used for communicating with the application.
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio93333_PlaylistManager()
	{
		super("Audio93333_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without that
	 * extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
		final Intent intent = new Intent("com.obvavik.shelat.Audio93333.PlaylistManager.action.LOAD", null, ctx, Audio93333_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return	intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither cancelled nor failed and the data is fresh
	 * enough; otherwise returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in status, or
	 * LOADING unchanged after a cancel or failure.
	 */
	private	Playlist loadPlaylist(final String filename, long maxAge)
	{   
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				final long now		= System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
		    		// Nothing to load.
		    	}
				else
				{
					long age = (now - this.loader.timestamp);
					
					// A maxAge of 0 or below skips the check. Example: maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before now gives age 90,000,000, over the limit, so
					// STALE; a timestamp ahead of now gives a negative age and is also stale.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						this.setStatus(PlaylistStatus.STALE);						
					}
					else
					{
						result	= this.loader.getPlaylist(this);

						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return	result;
	}

	/**
	 * Lets callers on any thread see progress; returns UNKNOWN if nothing was stored yet.
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus	result		= PlaylistStatus.UNKNOWN;
    	final SharedPreferences	pref		= ctx.getSharedPreferences("com.obvavik.shelat.Audio93333.PlaylistManager", Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS"))
		{
			final String	statusName	= pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(statusName);
		}

		return	result;
	}
	
	/**
	 * Covers the action and broadcast names only. Extras use the shorter
	 * "com.obvavik.shelat.PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix()
	{
	    return "com.obvavik.shelat.Audio93333.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio93333_PlaylistManager.currentPlaylist	= playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED, and an
	 * IOException falls through to the same error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		PlaylistStatus statusResult	= PlaylistStatus.ERROR_SAVING;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, so a CANCEL arriving during the save marks this loader,
			// while onDestroy leaves it alone because status is SAVING.
			this.loader		= new Playlist.PlaylistLoader(playlist);

			if (this.loader == null)
			{
				return;
			}

			try
			{
				this.loader.save(this, filename);
				statusResult	= PlaylistStatus.SAVED;
				this.setStatus(statusResult);
				this.sendPlaylistSaved(filename);
				// Returning here skips the error path below, which serves both bad input and a
				// failed write.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		this.setStatus(statusResult);
		this.sendError(filename, null);
	}

	/**
	 * Keeps the field and the persisted value in step; commit writes synchronously, so the static
	 * status checks see the change once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status		= status;
		this.putStatus("STATUS", status);
	}
	
	private void sendPlaylistSaved(final String filename)
	{
		final Intent	broadcastIntent	= new Intent();
	
		broadcastIntent.setAction("com.obvavik.shelat.Audio93333.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",	filename);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(final String key, final PlaylistStatus value)
	{
    	final SharedPreferences	pref	= this.getSharedPreferences("com.obvavik.shelat.Audio93333.PlaylistManager", Context.MODE_PRIVATE);

		if (pref != null)
		{
			final SharedPreferences.Editor	pref_editor	= pref.edit();
			
			if (pref_editor != null)
			{
				pref_editor.putString(key, value.name());
				pref_editor.commit();
			}
		}
	}

	/**
	 * Broadcasts ERROR with the current status name; filename and playlist id extras are added
	 * only when non-null, so receivers must handle either being absent.
	 */
	private void sendError(final String filename, final String playlistId)
	{
		final Intent	broadcastIntent	= new Intent();
	
		broadcastIntent.setAction("com.obvavik.shelat.Audio93333.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",		this.status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",	filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",	playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio93333_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus currentStatus = Audio93333_PlaylistManager.readStatus(ctx);
		
		return	currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus currentStatus = Audio93333_PlaylistManager.readStatus(ctx);
		
		return	currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus currentStatus = Audio93333_PlaylistManager.readStatus(ctx);
		
		return	currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so every send method can rely on this being
		// set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
		    if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
		    {
		        // Abort the loader unless a save is in progress.
		    	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}
		
		// A builder still running is cancelled whatever the status, unlike the loader above.
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
		{
			this.builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE each run here on the worker thread, one intent at a time in arrival
	 * order; a queued CANCEL also arrives here but does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.obvavik.shelat.Audio93333.PlaylistManager.action.LOAD".equals(action))
			{
	    		Playlist loadedPL		= null;
	    		
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// The default 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent.
				final long maxAge = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					
					return;
				}

				loadedPL	= this.loadPlaylist(filename, maxAge);
				
				// Checked after loading, so a playlist loaded just before a CANCEL is dropped
				// rather than stored or broadcast.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					
					return;
				}

				if (loadedPL != null)
				{
					if (loadedPL != null)
					{
						final Intent	broadcastIntent	= new Intent();

						broadcastIntent.setAction("com.obvavik.shelat.Audio93333.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so receivers that call getCurrentPlaylist get the
						// new playlist.
						Audio93333_PlaylistManager.currentPlaylist = loadedPL;
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",	filename);
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",	loadedPL.id);
						
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					return;
				}
				else
				{
					final Intent	broadcastIntent	= new Intent();

					broadcastIntent.setAction("com.obvavik.shelat.Audio93333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
					// the loader reported failure.
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",		this.status.name());
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",	filename);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.obvavik.shelat.Audio93333.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist	expandedPL	= null;

				this.setStatus(PlaylistStatus.EXPANDING);

				// Works from the playlist held by an earlier LOAD or EXPAND; without one the
				// request fails at once.
				final Playlist	curPL			= Audio93333_PlaylistManager.currentPlaylist;

				if (curPL == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
					
					return;
				}

				final String	curPLId			= curPL.id;
				// Each id defaults to 0 when missing; Resources.getStringArray throws
				// NotFoundException for an id that names no array resource.
				final int		filesResId		= intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
				final int		titlesResId		= intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int		descResId		= intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int		typesResId		= intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String	filename		= intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so saveAfter can be true and savePlaylist then
				// reports ERROR_SAVING; an empty filename forces false.
				final boolean	saveAfter		= !"".equals(filename) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, curPL.id);
					
					return;
				}
				else if (curPL != null)
				{
					final Resources res = this.getResources();

					if (res != null)
					{
						// The expanded playlist keeps the current id, title, description,
						// category, author and artwork.
						this.builder = new Playlist.PlaylistBuilder(curPL.id, curPL.name);

						if (this.builder != null)
						{
							final String[] files	= res.getStringArray(filesResId);
							final String[] titles	= res.getStringArray(titlesResId);
							final String[] descriptions	= res.getStringArray(descResId);
							final String[] types	= res.getStringArray(typesResId);
							
							builder.description = curPL.description;
							builder.category = curPL.category;
							builder.author = curPL.author;
							builder.artwork = curPL.artwork;
							
							expandedPL = builder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// builder.cancel() from onStartCommand or onDestroy can stop the build part way,
				// so this is checked before any result counts as success.
				if (this.builder != null && this.builder.isCancelled())
				{
					// The expansion was cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, curPLId);
					
					return;
				}
				
				if (expandedPL != null)
				{
					// Expansion succeeded.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(curPL);

					if (expandedPL != null)
					{
						final Intent	broadcastIntent	= new Intent();

						broadcastIntent.setAction("com.obvavik.shelat.Audio93333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						Audio93333_PlaylistManager.currentPlaylist = expandedPL;
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",	expandedPL.id);
						
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs in this same worker pass, after PLAYLIST_EXPANDED was sent,
					// and overwrites EXPANDED with SAVED or ERROR_SAVING.
					if (saveAfter)
					{
						this.savePlaylist(expandedPL, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, curPLId);
				}
			}
			else if ("com.obvavik.shelat.Audio93333.PlaylistManager.action.SAVE".equals(action))
			{
				// With a null current playlist or filename, savePlaylist moves the status straight
				// on to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist	= Audio93333_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				
				this.savePlaylist(playlist, filename);
			}
			else if ("com.obvavik.shelat.Audio93333.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread as each start request arrives, so a CANCEL takes effect while
    	// the worker is still busy with an earlier intent.
    	if (intent != null)
    	{
	    	if ("com.obvavik.shelat.Audio93333.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	    	{
	    		this.cancelled = true;

	    		if (loader != null)
	    		{
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (this.builder != null)
	    		{
	    		    this.builder.cancel();
	    		}
	    		
	    		stopSelf();
	    	}
    	}
	    	
        // The CANCEL intent is still handed to the base class and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
