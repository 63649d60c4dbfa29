/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through LocalBroadcastManager broadcasts and through a PlaylistStatus
 * persisted in private SharedPreferences. onHandleIntent dispatches by action: a load reads a
 * saved file, checks its age and makes it the static current playlist; an expand builds a larger
 * playlist for the current one from four string-array resources and can then save it; a save
 * writes the current playlist to a file. onStartCommand handles cancel requests on the main thread
 * so they reach work that is already running. onCreate must run before anything is broadcast,
 * because it creates the broadcaster.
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
 * A reusable component for loading, expanding, and saving playlists.
 */
public class Audio107514_PlaylistManager extends IntentService 
{	
	/**
	 * Static so the playlist outlives a single service instance and can be reached through the
	 * static accessors; a load or expand replaces it only when it succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onDestroy and
	 * onStartCommand read them on the main thread; status mirrors the last persisted value and is
	 * the value that broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request in onStartCommand; checked after a load and before an expansion is
	 * built.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	static final String ACTION_LOAD = "com.obvavik.shelat.Audio107514.PlaylistManager." + "action.LOAD";
	static final String ACTION_EXPAND = "com.obvavik.shelat.Audio107514.PlaylistManager." + "action.EXPAND";
	static final String ACTION_SAVE = "com.obvavik.shelat.Audio107514.PlaylistManager." + "action.SAVE";
	static final String ACTION_CANCEL = "com.obvavik.shelat.Audio107514.PlaylistManager." + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio107514.PlaylistManager." + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio107514.PlaylistManager." + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio107514.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio107514.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio107514.PlaylistManager." + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager." + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager." + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager." + "extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager." + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager." + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
	
	// SharedPreferences file to store playlist status
	private static final String APP_PREFERENCES_MANAGER = "com.obvavik.shelat.Audio107514.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	
	public Audio107514_PlaylistManager() 
	{
		super("Audio107514_PlaylistManager");
	}
	
	/**
	 * Creates an intent that, when delivered to this service, will cause
	 * it to load a saved playlist from a file
	 * @param context	the activity that called this service
	 * @param filename	the name of the file to be loaded
	 * @return			the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio107514_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 disables the freshness check
		return intent;
	}
	
	/**
	 * Loads filename through a new PlaylistLoader and returns the playlist only if the loader was
	 * neither cancelled nor failed and the saved timestamp is within maxAgeMillisecs of when the
	 * load began. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; when the loader was cancelled or
	 * failed it returns null and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Captured before load runs, so age is measured from the start of the load rather
				// than its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
			
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillisecs = now - loader.timestamp;
					
					// If so configured, check and see if the saved Playlist is "fresh" enough to keep
					if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}	
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					// AudioService is told before the caller stores currentPlaylist and
					// broadcasts; the stale branch returns before reaching this.
					AudioService.onPlaylistLoaded(playlist);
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
		
		return playlist;
	}
	
	/**
	 * Convenience method to retrieve the playlist status stored in preferences.
	 * @param manager Context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper manager) {
		// Reads the persisted status, so any component with a context can query it without
		// binding. Returns UNKNOWN when the key is absent; saveStatus stores enum names, which
		// valueOf maps back, and any other string would make valueOf throw
		// IllegalArgumentException.
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = manager.getSharedPreferences(APP_PREFERENCES_MANAGER, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(STATUS)) {
			res = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return res;
	}
	
	/**
	 * Same prefix as the action and broadcast names; the extra keys use a different one.
	 */
	public static String getKeyPrefix() { return "com.obvavik.shelat.Audio107514.PlaylistManager."; }
	
	/**
	 * Convenience method to set the currentPlaylist field
	 * @param pl
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Only the success path returns early; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast carrying the filename. It
	 * reassigns loader, which is why onDestroy leaves loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null){
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; // Exit here UNLESS an error has occurred while saving.
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so broadcastError, which reads the field, reports
		// the new value.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Needs broadcaster, which onCreate sets.
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(APP_PREFERENCES_MANAGER, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name; the filename and playlistId extras are
	 * added only when non-null, so receivers must allow them to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() 
	{ 
		return currentPlaylist; 
	}
	
	/**
	 * These helpers read the persisted status, so they report the last step recorded even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper manager) {
		return getStatus(manager) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper manager) {
		PlaylistStatus s = getStatus(manager);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper manager) {
		PlaylistStatus status = getStatus(manager);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// Stop any loader or expander that is still running
	@Override
	public void onDestroy() {
		// Saving also runs through loader, so the loader is not marked cancelled while the status
		// is SAVING; the expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				
				// An expander left cancelled by an earlier expand request also makes this load
				// count as cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (pl != null) {
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = pl;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart; it
					// is still LOADING when the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist start = getCurrentPlaylist();
				
				if (start == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expanded = null;
				String playlistID = null;
				
				if (start != null) {
					playlistID = start.id;
				}
				
				// Each id must name a string array resource; an absent extra defaults to 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, start.id);
					return;
				}
				else if (start != null) {
					Resources res = getResources();
					
					if (res != null) {
						// The result keeps the start playlist's id and name and copies its
						// category, author, description and artwork; the tracks come from the four
						// arrays.
						expander = new Playlist.PlaylistBuilder(start.id, start.name);
						
						if (expander != null) {
							String[] taId, ttlId, dId, ttId;
							
							taId = res.getStringArray(filesId);
							ttlId = res.getStringArray(titlesId);
							dId = res.getStringArray(descriptionsId);
							ttId = res.getStringArray(trackTypesId);
							
							expander.category = start.category;
							expander.author = start.author;
							expander.description = start.description;
							expander.artwork = start.artwork;
							expanded = expander.addTracks(taId, ttlId, dId, ttId).build();
						}
					}
				}
				// Checked after the build because a cancel can arrive on the main thread while
				// addTracks or build is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service receives the playlist as it was before expanding, because
					// currentPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(start);
					
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(i);
					}
					
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for every start request, while onHandleIntent
		// takes queued intents one at a time on the worker thread. Handling cancel here lets it
		// reach a running load or expansion instead of waiting behind it. super still queues the
		// cancel intent, which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null){
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
