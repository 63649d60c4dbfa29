/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and keeps the result in a static field that other components read. onHandleIntent dispatches on
 * the action. LOAD reads a file through a PlaylistLoader and checks its age; EXPAND rebuilds the
 * current playlist with tracks from four resource string arrays and may then save it; SAVE writes
 * the current playlist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so readStatus and the isX helpers can report progress from outside. Results
 * and failures go out as local broadcasts, and CANCEL is handled in onStartCommand so it can
 * interrupt work in progress.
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

public class Audio76130_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and read by the worker; once set it stays true for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance; replaced by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel a running build from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The same field holds the loader used for loading and the one created for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	public Audio76130_PlaylistManager() {
		super("Audio76130_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are missing; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.obvavik.shelat.Audio76130.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			
			String keyValue = "STATUS";			
			
			if (settings.contains(keyValue)) {
				currentStatus = PlaylistStatus.valueOf(settings.getString(keyValue, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return currentStatus;
	}
	
 	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio76130.PlaylistManager.";
	}

	/**
	 * A max age of 0 disables the staleness check, because loadPlaylist tests it only when it is
	 * greater than 0; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent("com.obvavik.shelat.Audio76130.PlaylistManager.action.LOAD", null,
				context, Audio76130_PlaylistManager.class);
			
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", 
				filename);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L); // 0: always load no matter how old it is
		
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return 	currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return 	currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error; cancel
	 * and failure leave the status at LOADING. Example: max age 86,400,000 ms and a timestamp
	 * 90,000,000 ms old gives STALE, and a timestamp in the future (negative age) is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();		
		
		if (loader == null) {
			return playlist;
		} 
		
		try {
			
			// The clock is read before load, so the age is measured from when loading started.
			long currentTimeInMillisecs = System.currentTimeMillis();			
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			
			long ageInMillisecs = currentTimeInMillisecs - loader.timestamp;			

			if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {

				// too old: report it as stale without restoring it

				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}

			// restore the playlist

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
				
		return playlist;
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the intent arrives, so CANCEL takes effect while onHandleIntent
	 * is still busy; the CANCEL intent is still queued by super and later ignored in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.obvavik.shelat.Audio76130.PlaylistManager.action.CANCEL".equals(action)) {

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
	public void onDestroy() {
		
		// Leaves the loader alone while saving, since the loader field then holds the instance
		// doing the save.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isRunning() || loader.isPending())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && 
			(expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if ("com.obvavik.shelat.Audio76130.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent.
			final long maxAgeInMillisecs = intent.getLongExtra(
					"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			
			// Cancellation is checked after loading returns and takes precedence over any result.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))			
			{
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			
    			broadcastError(filename, null);
    			return;
			}			
			
    		// Receivers get the status explaining the failure: STALE, NOT_FOUND, ERROR_LOADING, or
    		// LOADING when the loader itself failed.
    		if (playlist == null) {

    			Intent broadcastIntent = new Intent();

    			broadcastIntent.setAction("com.obvavik.shelat.Audio76130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
    			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);

    			broadcastManager.sendBroadcast(broadcastIntent);
    			return;
    		}

			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			}				
			
		} else if ("com.obvavik.shelat.Audio76130.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist untouched = getCurrentPlaylist();
			
			if (untouched == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				return;
			}
			
			// Captured so the error broadcasts below can name the playlist.
			final String id = untouched.id;			
			
			// The resource ids default to 0, which getStringArray rejects with
			// Resources.NotFoundException, so all four extras must be supplied.
			final int filesResId = 
					intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
			
			final int titlesResId = 
					intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
			
			final int descriptionResId = 
					intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			
			final int trackTypesResId = 
					intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = 
					intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			
			// A null filename passes the empty-string test; savePlaylist then reports
			// ERROR_SAVING.
			final boolean saveResults = 
					!"".equals(filename) && intent.getBooleanExtra(
							"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;
			
			if (cancelled) {
				 				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, untouched.id);
				return;
				
			} else if (untouched != null) {
				
    			final Resources resources = getResources();
    			
    			if (resources != null) {   			
				
	    			// The builder reuses the original id and name, and the lines below copy its
	    			// metadata, so the expanded playlist replaces the original under the same id.
	    			expander = new Playlist.PlaylistBuilder(untouched.id, untouched.name); 
	    			
	    			if (expander != null) {
	    				
	    				String[] files = resources.getStringArray(filesResId);    				
	        			String[] titles = resources.getStringArray(titlesResId);
	        			String[] descriptions = resources.getStringArray(
	        					descriptionResId);        			
	        			String[] trackTypes = resources.getStringArray(
	        					trackTypesResId);
	    				
	        			expander.description = untouched.description;
	        			expander.author = untouched.author;
	        			expander.artwork = untouched.artwork;
	        			expander.category = untouched.category;            			
	        			
	        			playlist = expander
	        					.addTracks(files, titles, descriptions, trackTypes)
	        					.build();
	    			}
    			}
			}			
			
			// A cancel that arrived during the build is reported instead of the result.
			if (expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, id);
				return;
			}			

			if (playlist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, id);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			
			AudioService.onPlaylistExpanded(untouched);
			
			// tell the activity to update the view
			
			if (playlist != null) {
				// This broadcast also replaces currentPlaylist, so a later SAVE writes the
				// expanded playlist.
				broadcastPlaylistExpanded(playlist);
			}
			
			// Saving comes after the expanded broadcast, so the status moves EXPANDED, then
			// SAVING, then SAVED or ERROR_SAVING.
			if (saveResults) {
				savePlaylist(playlist, filename);
			}
			
		} else if ("com.obvavik.shelat.Audio76130.PlaylistManager.action.SAVE".equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = 
					intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			
			savePlaylist(
					getCurrentPlaylist(), 
					filename);
						
		} else if ("com.obvavik.shelat.Audio76130.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader to write it; the save either broadcasts an error
	 * or, after SAVED is set, broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);

		} catch (IOException ex) {

	    	ex.printStackTrace();

	    	setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);

		broadcastPlaylistSaved(filename);
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		putStatus(
				"STATUS", 
				newStatus);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the current status is always
	 * included.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction("com.obvavik.shelat.Audio76130.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.obvavik.shelat.Audio76130.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist see
		// the new playlist.
		currentPlaylist = playlist;
		
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.obvavik.shelat.Audio76130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	private void broadcastPlaylistSaved(String filename) {		

		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.obvavik.shelat.Audio76130.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
				
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void putStatus(String keyName, PlaylistStatus status) {
		
		SharedPreferences settings = getSharedPreferences("com.obvavik.shelat.Audio76130.PlaylistManager", Context.MODE_PRIVATE);

		if (settings == null) {
			return;
		}

		SharedPreferences.Editor editor = settings.edit();

		if (editor == null) {
			return;
		}
		
		editor.putString(keyName, status.name());

		// commit writes synchronously on the worker thread, so a readStatus call made after this
		// returns sees the new value.
		editor.commit();
	}
}
