/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, one intent at a time. Each request moves a PlaylistStatus through setStatus, which keeps
 * it in a volatile field and also writes it to shared preferences, so the static getStatus,
 * isLoading, isExpanding and isSaving queries can read it from any context. Results reach other
 * components through local broadcasts and through the static currentPlaylist, which EXPAND and
 * SAVE read and which LOAD and EXPAND replace on success. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag the running loader or builder before the
 * queued request finishes.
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

public class Audio137033_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; it is set by a successful LOAD or
	 * EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Never reset once set, so LOAD and EXPAND requests handled later by the same instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;	

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent("com.obvavik.shelat.Audio137033.PlaylistManager.action.LOAD", null, c, Audio137033_PlaylistManager.class);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
		// is accepted; without this extra onHandleIntent would default to one day.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename).putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio137033_PlaylistManager() 
	{
		super("Audio137033_PlaylistManager");		
	}

	
	/**
	 * Returns the playlist only when it is fresh. It returns null for a stale file, a missing
	 * file, an IO error, or a loader that was cancelled or failed; in that last case the caller's
	 * LOADING status is left as is. Example with the one-day default: a timestamp two hours before
	 * start gives an age of 7,200,000, which is within 86,400,000, so the status becomes FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{			
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// A timestamp later than start makes the age negative, which counts as stale
					// unless the age check is off.
					long age = start - loader.timestamp;
					if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs)
					{
						playlist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist that is then reported as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Reads the persisted status rather than the instance field, so it works from any context and
	 * reports the last status written even when no service instance exists. It returns UNKNOWN
	 * when nothing is stored, and valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences("com.obvavik.shelat.Audio137033.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	public static String getActionPrefix() 
	{
		// This matches the action and broadcast strings only. Extras use the separate
		// "com.obvavik.shelat.PlaylistManager.extra." prefix.
		return "com.obvavik.shelat.Audio137033" + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) 
	{
		currentPlaylist = p;
	}
	
	
	/**
	 * Both the EXPAND and SAVE paths end here. Null or empty input and an IOException both fall
	 * through to ERROR_SAVING and an error broadcast carrying the filename; only a successful save
	 * returns early with SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) 
	{
		if (!(p == null || filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Status must be set before broadcastError or the not-loaded broadcast, because both copy the
	 * current field into their STATUS extra. commit writes synchronously, so a status query made
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		putStatus("STATUS", status);
	}


	private void broadcastSaved(String filename) 
	{
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void putStatus(String name, PlaylistStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio137033.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra. FILENAME and PLAYLIST_ID are added only
	 * when non-null, so LOAD errors carry a filename and EXPAND errors carry a playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist == null ? null : currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper c) 
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper c) 
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper c) 
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is not marked cancelled; a pending or running builder is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{		
		if (intent != null) 
		{
			final String action = intent.getAction();

			if ("com.obvavik.shelat.Audio137033.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; a value of 0 or less turns the age
				// check off.
				long maxAgeMilliSecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Cancellation wins even when a playlist was loaded, so currentPlaylist is not
				// replaced and no PLAYLIST_LOADED broadcast is sent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Look for cancel requests.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null)
				{
					Playlist playlist = loadedPlaylist;
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename).putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				
				// The STATUS extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still
				// LOADING when the loader failed without throwing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			else if ("com.obvavik.shelat.Audio137033.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Expansion rebuilds the current playlist with tracks from four string-array
				// resources, keeping its id, name and metadata.
				Playlist current = currentPlaylist;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandedPlaylistId = current.id;
				
				// Each id defaults to 0, which names no resource, so getStringArray below would
				// throw; callers must supply all four.
				int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				boolean savePlaylist = false;
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) 
				{
					savePlaylist = intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled)
				{
					// Look for cancel requests.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) 
				{
					Resources res = getResources();
					if (res != null) 
					{
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if (expander != null) 
						{				
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = current.description;
							expander.category = current.category;
							expander.author = current.author;
							expander.artwork = current.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					// Look for cancel requests.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(current);
					if (expandedPlaylist != null) 
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.obvavik.shelat.Audio137033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after success, so a failed or cancelled expansion leaves
						// the previous playlist current.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (savePlaylist)
					{
						// Runs after the EXPANDED broadcast, so listeners see the expansion before
						// the save result.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				
				return;
			}
			else if ("com.obvavik.shelat.Audio137033.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; if no playlist has been loaded,
				// expanded or set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if ("com.obvavik.shelat.Audio137033.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Do nothing.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one at a time on the worker
			// thread, and checking on the main thread lets a cancel reach the request in progress.
			// The intent is still passed to super, so it is also queued and later ignored by
			// onHandleIntent.
			if ("com.obvavik.shelat.Audio137033.PlaylistManager.action.CANCEL".equals(action))
			{
				// Once set, cannot be unset (ie brute force cancel).
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
