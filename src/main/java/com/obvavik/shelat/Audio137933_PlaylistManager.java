/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each status change goes through setStatus,
 * which sets the volatile status field and also stores it in private SharedPreferences, so the
 * static readStatus, isLoading, isSaving and isExpanding can check progress from any context. A
 * LOAD fills the static loadedPlaylist. An EXPAND reads it, builds a larger playlist from
 * string-array resources, stores that back and may save it. A SAVE writes whatever loadedPlaylist
 * holds. A CANCEL is caught in onStartCommand on the main thread, which sets the cancelled flag
 * and cancels the current loader or expander so the running request stops at its next check.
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

public class Audio137933_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by a CANCEL request; LOAD checks it after loading and EXPAND before
	 * building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The extra keys must match those onHandleIntent reads; a max age of 0 turns off the staleness
	 * check in loadPlaylist, whereas an intent without that extra gets one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent load = new Intent(
				"com.obvavik.shelat.Audio137933.PlaylistManager.action.LOAD", null,
				context, Audio137933_PlaylistManager.class);
		load.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return load;
	}
	
	/**
	 * Returns null on any failure; the reason is then in status (NOT_FOUND, ERROR_LOADING, STALE),
	 * or status stays LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				
				// Example: a start of 1,000,000,000 ms and a timestamp of 900,000,000 ms give an
				// age of 100,000,000 ms, which is more than a day's 86,400,000 ms, so the load
				// ends as STALE; a negative age (timestamp after the start) is stale too.
				final long playlistAge = startTime - loader.timestamp;
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws if the stored text is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.obvavik.shelat.Audio137933.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getBasePrefix() {
		return "com.obvavik.shelat.Audio137933.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(final Playlist pl) {
		loadedPlaylist = pl;
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String playlistFile) {
		
		if (pl != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFile);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(playlistFile);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(playlistFile, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is on disk before the
	 * service moves on.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio137933.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null) broadcast.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(final String playlistFile) {
		final Intent broadcast = new Intent();
		broadcast
				.setAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				playlistFile);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well as SAVING.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio137933_PlaylistManager() {
		super("Audio137933_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled; otherwise a pending or running loader or expander is cancelled before the
		// service goes away.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio137933.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // one day
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist pl = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation takes precedence over the result: even a loaded playlist is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				if (pl != null) {
					if (pl != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored only on success, so a failed load leaves the previous playlist in
						// place.
						loadedPlaylist = pl;
						
						broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Listeners learn the reason from the STATUS extra, for example NOT_FOUND or
					// STALE.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
								
				return;
			}
			
			if ("com.obvavik.shelat.Audio137933.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = null;
				
				// work on a snapshot of the shared playlist
				Playlist loadedPlaylistClone = loadedPlaylist;
				// Expanding needs an earlier load or setLoadedPlaylist; without one the request
				// ends as ERROR_EXPANDING.
				if (loadedPlaylistClone == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String loadedPlaylistCloneId = loadedPlaylistClone.id;
				
				// Each value is a string-array resource id; the four arrays are passed together to
				// addTracks.
				final int filesId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFile = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// A null file name still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(playlistFile) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistClone.id);
					return;
				} else {
					if (loadedPlaylistClone != null) {
						final Resources resources = getResources();
						if (resources != null) {
							
							// The builder starts with the loaded playlist's id and name and is
							// given its author, category, description and artwork.
							expander = new Playlist.PlaylistBuilder (loadedPlaylistClone.id, loadedPlaylistClone.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								expander.author = loadedPlaylistClone.author;
								expander.category = loadedPlaylistClone.category;
								expander.description = loadedPlaylistClone.description;
								expander.artwork = loadedPlaylistClone.artwork;
								
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A CANCEL that arrives during addTracks or build is only seen here, through the
				// expander, because the cancelled flag was checked earlier.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, loadedPlaylistCloneId);
					
					return;
				}
				
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the playlist as it was before expansion; loadedPlaylist is
					// replaced just below.
					AudioService.onPlaylistExpanded(loadedPlaylistClone);
					
					if (pl != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.obvavik.shelat.Audio137933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						loadedPlaylist = pl;
						broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Runs on the same worker thread, so status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(pl, playlistFile);
						
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistCloneId);
				}

				return;
			}
			
			if ("com.obvavik.shelat.Audio137933.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If nothing was loaded, pl is null and savePlaylist reports ERROR_SAVING.
				Playlist pl = loadedPlaylist;
				
				final String playlistFile = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				
				savePlaylist(pl, playlistFile);
				
				return;
			}
			
			if ("com.obvavik.shelat.Audio137933.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
	 * expander while the worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio137933.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
