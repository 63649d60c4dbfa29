/*
 * Runs playlist loading, expanding and saving as queued work for an IntentService, one intent at a
 * time on its worker thread, and reports each outcome through local broadcasts. Each step records
 * a PlaylistStatus in both the volatile field and private SharedPreferences, so static helpers
 * such as isLoading can answer for other components without reaching the service. The playlist
 * last loaded or expanded lives in a static field shared by all instances: LOAD fills it, EXPAND
 * reads it and replaces it with the expanded copy, and SAVE writes it to a file. A CANCEL intent
 * takes effect in onStartCommand, on the main thread, by flagging the running loader or builder.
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

public class Audio76171_PlaylistManager extends IntentService
{
	/**
	 * ACTION_ and BROADCAST_ strings all begin with the prefix that getActionPrefix returns; the
	 * EXTRA_ keys below do not.
	 */
	public static final String ACTION_LOAD = "com.obvavik.shelat.Audio76171.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.obvavik.shelat.Audio76171.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.obvavik.shelat.Audio76171.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obvavik.shelat.Audio76171.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio76171.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the saved playlist in milliseconds; 0 or less turns off the age check, and
	 * LOAD falls back to DAY when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four string-array resource ids are read by EXPAND and handed together to addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the private SharedPreferences file that holds the status under the STATUS key.
	 */
	public static final String PLAYLIST_MANAGER = "com.obvavik.shelat.Audio76171.PlaylistManager";
	public static final String STATUS = "STATUS";
	
	private static final long HOUR = 60 * 60 * 1000L;
	/**
	 * 86,400,000 ms, the default maximum age for LOAD.
	 */
	private static final long DAY = 24 * HOUR;
	/**
	 * These fields pass between the worker thread and the main-thread callbacks onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader is working, for a load or a save, so cancellation and onDestroy can
	 * reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a CANCEL intent; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; set by LOAD, EXPAND and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio76171_PlaylistManager()
	{
		super("Audio76171_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio76171_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; only the stale and
	 * exception paths set a status here, so after a reported failure the status stays LOADING for
	 * the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		Playlist playlist = null;
		try
		{
			// Taken before loading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			// With maxAge DAY and a timestamp 25 hours old, 90,000,000 exceeds 86,400,000 and the
			// playlist is STALE; a negative age, meaning a timestamp in the future, counts as
			// stale too.
			long loadedAt = now - loader.timestamp;
			if (maxAgeMillis > 0 && (loadedAt < 0 || loadedAt > maxAgeMillis))
			{
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);					
			// AudioService is told before the caller stores the playlist in currentPlaylist and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex)
		{
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that updateStatus persisted, or UNKNOWN when the key was never written;
	 * stored values are enum names, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.obvavik.shelat.Audio76171.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise a
	 * loader wrapping the playlist writes it, and the outcome goes out as BROADCAST_PLAYLIST_SAVED
	 * or BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so onDestroy can see it; that check skips cancelling while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try
		{
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step; broadcastError reads the field, so every caller
	 * sets the status before broadcasting.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				editor.commit();
			}
	   	}
	}

	/**
	 * Sends the current status, plus whichever of file name and playlist id is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because every broadcast helper needs it before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running or pending load is cancelled, but not a save, so a file being written is left
		// to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (builder != null && (builder.isRunning() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			updateStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent passes 0 instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
			if (filename == null || "".equals(filename))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load returns because a CANCEL can arrive on the main thread while
			// loadPlaylist runs.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist find
					// it.
					currentPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			else
			{
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// status holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
				// reported failure.
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentBroadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Expanding needs a playlist from an earlier LOAD or from setCurrentPlaylist.
			Playlist original = currentPlaylist;
			if (original == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
				
			String playlistId = original.id;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns off saving; a null one still allows it, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expanded = null;
			if (cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if (original != null)
			{
				Resources res = this.getResources();
				if (res != null)
				{
					// The new playlist keeps the original id, name and the metadata copied below,
					// but its tracks come only from the resource arrays.
					builder = new Playlist.PlaylistBuilder(original.id, original.name);
					if (builder != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder playlistBuilder = builder;
						playlistBuilder.artwork = original.artwork;
						playlistBuilder.description = original.description;
						playlistBuilder.category = original.category;
						playlistBuilder.author = original.author;
						expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();		
					}
				}
			}
			
			// A CANCEL during the build leaves the builder cancelled; checking it here stops a
			// cancelled build from being published.
			if (builder != null && builder.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
				
			if (expanded != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(original);

				if (expanded != null)
				{
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist, so a later SAVE writes the expanded one.
					currentPlaylist = expanded;
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}

				// Runs after the EXPANDED broadcast, so the status goes from EXPANDED to SAVING,
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expanded, filename);
			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// file name.
			updateStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Runs on the main thread as the intent arrives, ahead of the queue, so a running load
			// or expand sees the flags at once; the intent is still passed on and later handled as
			// a no-op.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// Stopping the service also runs onDestroy's cleanup.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
