/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus through
 * setStatus. setStatus keeps it in a volatile field and also commits it to SharedPreferences, so
 * the static readStatus helpers can query progress from any component. The static loadedPlaylist
 * is the input for expand and save, and a successful load or expand replaces it before its
 * broadcast goes out. Cancel intents are acted on in onStartCommand, which flags the running
 * loader or builder. The load and expand paths check those flags once their work returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio129302_PlaylistManager extends IntentService {
	/**
	 * Preference file name; the status is stored here under KEY_STATUS as the enum constant's
	 * name, which readStatus turns back into a constant with valueOf.
	 */
	private static final String PREFS_NAME = "com.obvavik.shelat.Audio129302.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_SAVE = "com.obvavik.shelat.Audio129302.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.obvavik.shelat.Audio129302.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio129302.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio129302.PlaylistManager.action.CANCEL";
	/**
	 * These broadcasts go only through LocalBroadcastManager, so they reach only receivers
	 * registered with it in this app's process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio129302.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions, so they do not start with the value
	 * returned by getActionPrefix.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance and by the static accessors; it is the source for expand and save,
	 * and it is replaced on each successful load or expand.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker writes these fields while the main thread reads status in
	 * onDestroy and the loader and builder in onStartCommand.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and not cleared anywhere in this class, so later requests
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every send method uses it, so none of them may run before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio129302_PlaylistManager() {
		super("Audio129302_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load intent; the max age of 0 turns off the staleness check in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio129302_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader kept in playlistFile so a cancel can reach it,
	 * and returns a playlist only if the load was neither cancelled nor failed and passed the age
	 * check. A cancelled or failed load returns null without changing the status; a stale file
	 * sets STALE, a missing file NOT_FOUND and any other IOException ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// This local shadows the static field, so loading alone does not change loadedPlaylist;
		// sendPlaylistLoaded does that after the caller's cancel checks.
		Playlist loadedPlaylist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return loadedPlaylist;

		try {
			// Taken before the load, so the time spent reading does not count toward the file's
			// age.
			long timeNow = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return loadedPlaylist;
			}
			
			// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before timeNow,
			// the age exceeds the limit and the file is stale; a timestamp after timeNow gives a
			// negative age, which is also treated as stale.
			long playlistAge = timeNow - playlistFile.timestamp;
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			
			loadedPlaylist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before the caller's cancel checks and before
			// loadedPlaylist changes.
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio129302.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on
	 * success, or an error on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) { 
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in playlistFile; onDestroy does not cancel it while the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) return;
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * The field and the preference change together, so readStatus in another component agrees with
	 * this instance once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(KEY_STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		
		prefsEditor.putString(key, status.name());
		// commit writes synchronously on the calling thread, here the worker, before setStatus
		// returns.
		prefsEditor.commit();
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when they are not null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless the status is SAVING, so a save under
		// way is left alone; a running or pending builder is cancelled either way.
		if (status != PlaylistStatus.SAVING && 
				playlistFile != null && 
				(playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while the worker may still be
		// busy, so cancellation reaches the current request instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();			
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent later receives it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time.
	 *
	 * Parameters are defined using extras in the
	 * {@link android.content.Intent}, which can be added, such as by
	 * {@link #createLoadIntent(android.content.Context, String)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
		else if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
			// createLoadIntent always puts 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename)){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			sendError(filename, null);
    			return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loading, so a cancel that arrives mid-load wins even if a playlist
			// came back. The builder is checked too because the field may still hold one from an
			// earlier expand request.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
    				|| (expander != null && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			sendError(filename, null);
    			return;
			}
			
			// The status extra carries whatever loadPlaylist left, such as STALE or NOT_FOUND, or
			// LOADING if the loader reported failure without an exception.
			if (playlist == null) {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	            return;
			}
			
			sendPlaylistLoaded(filename, playlist);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandingPlaylist = null;
			// Expansion builds a new playlist from the loaded one, keeping its id, name,
			// description, category, author and artwork and adding tracks from four string-array
			// resources.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist != null) {
				String sourcePlaylistId = sourcePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not equal to "" here, so saving can be requested and then end
				// in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
								sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							expandingPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during building is reported as CANCELLED_EXPANDING even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, sourcePlaylistId);
					return;
				}
				
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, sourcePlaylistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);
				// sendPlaylistExpanded replaces loadedPlaylist with the expanded playlist, so the
				// save below and any later save request write the expanded one.
				sendPlaylistExpanded(expandingPlaylist);

				if (saveAfterExpanding) {
					savePlaylist(expandingPlaylist, filename);
				}
			}
			else {
				// With no loaded playlist the error broadcast carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds when this request runs, which after an expand is
			// the expanded playlist.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist == null) return;
		
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so a receiver calling getLoadedPlaylist sees this playlist.
		loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoaded(final String filename, Playlist playlist) {
		if (playlist == null) return;
		
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so a receiver calling getLoadedPlaylist gets the playlist named
		// by the id extra.
		loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);		
	}

}
