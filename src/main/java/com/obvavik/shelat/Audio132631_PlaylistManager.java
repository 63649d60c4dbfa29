/*
 * Runs load, expand and save requests for one playlist, one at a time, on the IntentService worker
 * thread. The current playlist is kept in a static field that all requests share. A load reads a
 * named file, rejects it if it is too old, keeps it and tells AudioService. An expand builds a new
 * playlist from the kept one plus four string arrays named by resource-id extras, and can save the
 * result. Each step writes its status to shared preferences, where the static query methods read
 * it, and reports its outcome as a local broadcast. Expand and save rely on an earlier load or
 * setLoadedPlaylist in the same process, because the playlist lives only in memory.
 */
package com.obvavik.shelat;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio132631_PlaylistManager extends IntentService {

	// Intent broadcasts
	public static final String PLAYLIST_LOADED_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.broadcast.ERROR";

	// Extras
	public static final String PLAYLIST_NAME_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXPANDED_PLAYLIST_ID_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILE_TITLES_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String FILE_DESCRIPTIONS_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILE_RES_ID_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String SAVE_AFTER_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

	// Action names
	static final String LOAD_PLAYLIST_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.action.LOAD";
	static final String EXPAND_PLAYLIST_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.action.EXPAND";
	static final String SAVE_PLAYLIST_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.obvavik.shelat.Audio132631.PlaylistManager.action.CANCEL";

	/**
	 * Mirrors the last value passed to setStatus, so the broadcast code can read it without going
	 * to preferences. It is volatile because onDestroy reads it on the main thread while the
	 * worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // for convenience only; main status is in shared prefs
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing clears it, so it
	 * stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load, or the saver created by savePlaylist, so that a cancel
	 * or onDestroy can reach the running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/*
	 * The playlist that the service retains in memory.
	 * Once the playlist has been loaded, it can be expanded and saved.
	 */
	static private Playlist loadedPlaylist = null;
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/*
	 * Builds an intent that loads the playlist with the specified filename, whatever its age.
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, ctx, Audio132631_PlaylistManager.class);
		intent.putExtra(PLAYLIST_NAME_EXTRA, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, which applies only when the
		// maximum is above 0.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);

		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			long fetchTime = System.currentTimeMillis();

			loader.load(this, filename);
			// Stop without a new status if the loader was cancelled or aborted.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;

			// Worked example: a timestamp of 1,000 and a fetchTime of 5,000 give an age of 4,000.
			// With a maximum of 3,000 the file is STALE. A negative age, where the file's
			// timestamp is ahead of the clock, also counts as stale.
			long latestAge = fetchTime - loader.timestamp;
			if (maxAgeMillis > 0 && (latestAge < 0 || latestAge > maxAgeMillis)) {
				// The file is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			// FRESH is recorded before AudioService is told, so a status read made during that
			// callback already sees the load as done.
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// A missing file returns null with NOT_FOUND, and that status name goes out in the
			// PLAYLIST_NOT_LOADED broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences file name must match the one in saveStatus, or the status written there
		// would never be read here.
		SharedPreferences prefs = ctx.getSharedPreferences("com.obvavik.shelat.Audio132631.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored string to be an exact PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audio132631_PlaylistManager() {
		super("Audio132631_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getPrefix(){
		return "com.obvavik.shelat.Audio132631.PlaylistManager.";
	}
	
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		saveStatus("STATUS", status);
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	/**
	 * The static status checks read the persisted value, so any component in the process can call
	 * them with its own context, even while no service is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader or expander while onHandleIntent is still busy with an earlier
			// request.
			if (CANCEL_ACTION.equals(action)) {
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

		// The cancel intent is still handed on and queued, and it later reaches an empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver made in savePlaylist, so it is left alone
		// to let the write finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && 
		        (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load the named file
			if (LOAD_PLAYLIST_ACTION.equals(action)) {

				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_NAME_EXTRA);
				// If the extra is absent, the maximum age defaults to one day.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, AlarmManager.INTERVAL_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel seen after the load replaces any result, even when a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null){
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getLoadedPlaylist get this one.
						loadedPlaylist = playlist;
						broadcast.putExtra(PLAYLIST_NAME_EXTRA, filename);	
						broadcast.putExtra(EXPANDED_PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status tells why no playlist came back: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if the loader failed without setting one of
					// these.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(PLAYLIST_NAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
			// Expand the previously loaded playlist
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist loaded = loadedPlaylist;

				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String loadedPlaylistId = loaded.id;
				
				int audioFilesResId = intent.getIntExtra(FILE_RES_ID_EXTRA, 0);
				int audioTitlesResId = intent.getIntExtra(FILE_TITLES_RES_ID_EXTRA, 0);
				int audioDescriptionsResId = intent.getIntExtra(FILE_DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

				String saveTo = intent.getStringExtra(PLAYLIST_NAME_EXTRA);
				// An empty target name turns saving off. A null name does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean doSave = "".equals(saveTo) ? false : intent.getBooleanExtra(SAVE_AFTER_EXTRA, false);

				Playlist expanded = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
					Resources res = getResources();
					// With no resources, expanded stays null and the request ends as
					// ERROR_EXPANDING below.
					if (res == null) {
						// Unable to get resource to get the track info
					} else {
						expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);

						if (expander != null) {
	
							// The four arrays are passed to addTracks together as parallel
							// per-track data.
							String[] filenames = res.getStringArray(audioFilesResId);
							String[] titles = res.getStringArray(audioTitlesResId);
							String[] descriptions = res.getStringArray(audioDescriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
	
							// The kept playlist's metadata is copied onto the builder so the
							// expanded playlist carries it.
							expander.category = loaded.category;
							expander.description = loaded.description;
							expander.artwork = loaded.artwork;
							expander.author = loaded.author;
							
							expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The cancel check comes before the result is published, so a cancelled expand
				// never replaces loadedPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion. The expanded
					// one goes only into the broadcast and loadedPlaylist.
					AudioService.onPlaylistExpanded(loaded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the kept playlist means a later SAVE request writes the
						// expanded version.
						loadedPlaylist = expanded;
						broadcast.putExtra(EXPANDED_PLAYLIST_ID_EXTRA, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					
					}
					if (doSave) {
						// The save runs inside this same worker call, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, saveTo);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				
			// Save the previously expanded playlist
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever is kept now: the expanded playlist if an expand ran,
				// otherwise the loaded one.
				Playlist loaded = loadedPlaylist;
				String saveTo = intent.getStringExtra(PLAYLIST_NAME_EXTRA);

				savePlaylist(loaded, saveTo);
				
			// Cancelling is handled in onStartCommand
			} else if (CANCEL_ACTION.equals(action)) {
			}
			
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty name writes nothing and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Putting the saver in the loader field lets cancel and onDestroy find it. onDestroy
			// skips it while the status is SAVING.
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex){
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
		return;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_NAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so each caller must call setStatus before
		// broadcastError to report the right reason.
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_NAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXPANDED_PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio132631.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read on another thread sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
}
