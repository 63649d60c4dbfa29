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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so it can take effect while another intent is still
 * running. Each status change is also written to preferences so other components can query it
 * through readStatus.
 */
public class Audio76177_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_BASE =
			"com.obvavik.shelat.Audio76177.PlaylistManager.";
	private static final String ACTION_LOAD =
			ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_BASE + "action.CANCEL";
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_BASE + "broadcast.ERROR";
	// Intent extras
	private static final String EXTRA_BASE =
			"com.obvavik.shelat.PlaylistManager.extra.";
	static final String EXTRA_STATUS =
			EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILENAME =
			EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	// Prefs
	private static final String PREFS_NAME =
			"com.obvavik.shelat.Audio76177.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio76177_PlaylistManager() {
		super("Audio76177_PlaylistManager");
	}
	
	/**
	 * Builds and returns an Intent for loading the playlist file with the
	 * specified filename.
	 * 
	 * @param context a Context object
	 * @param filename the filename of the playlist to be loaded
	 * @return the created Intent object
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio76177_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check. Without this extra, onHandleIntent falls
		// back to one day (86400000 ms).
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * 
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMillisecs the max age in milliseconds any loaded playlist
	 * can be (it will be considered stale and will not be loaded if its
	 * timestamp is more than maxAgeMillisecs milliseconds ago or in the
	 * future); a non-positive number means the playlist can be loaded
	 * regardless of how old it is
	 * @return the loaded Playlist, or null if it is stale, could not be read
	 * or loading was cancelled
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before the file is read, so a slow read does not add to the
			// measured age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return null;
			}
			long lastModified = playlistFile.timestamp;
			if (maxAgeMillisecs > 0L) {
				long age = now - lastModified;
				// For example, with maxAge 86400000 and lastModified 90000000 ms before now, age
				// exceeds the limit and the playlist is STALE. A timestamp in the future gives a
				// negative age and is also treated as STALE.
				if (age < 0 || age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			Playlist playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// FRESH is stored before AudioService is notified, so a status read from that callback
			// already sees the load as finished.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Save a PlaylistStatus value to persistent storage.
	 * 
	 * @param key the preference key to store the value under
	 * @param status the PlaylistStatus value to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call after setStatus returns sees the new
		// value.
		editor.commit();
	}
	
	/**
	 * Broadcast an error message.
	 * 
	 * @param filename the playlist filename for this error; can be null
	 * @param playlistId a playlist ID to include in the error message; can be
	 * null
	 */
	private void sendError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so callers must call setStatus before sendError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Read the saved playlist status from persistent storage.
	 * 
	 * @param contextWrapper a ContextWrapper object
	 * @return a PlaylistStatus value
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return PlaylistStatus.UNKNOWN;
		}
		if (!prefs.contains(PREFS_KEY_STATUS)) {
			return PlaylistStatus.UNKNOWN;
		}
		// The stored string always comes from PlaylistStatus.name() in saveStatus. Any other text
		// would make valueOf throw.
		return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * Set the currently loaded playlist.
	 * 
	 * @param playlist a Playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Return the currently loaded playlist.
	 * 
	 * @return a Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Return true if an expansion is taking place.
	 * 
	 * @param contextWrapper a ContextWrapper object
	 * @return true if an expansion is taking place
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if a load operation is taking place.
	 * 
	 * @param contextWrapper a ContextWrapper object
	 * @return true if a load operation is taking place
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		// EXPANDING also counts as loading here and as saving in isSaving.
		return ((s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Return true if a save operation is taking place.
	 * 
	 * @param contextWrapper a ContextWrapper object
	 * @return true if a save operation is taking place
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return ((s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	@Override
	public void onDestroy() {
		// While a save is under way the loader is left running so the file can be written out.
		// Otherwise a running or pending load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast,
		// and no file is written.
		if (playlist == null || filename == null ||
				"".equals(filename)) {
			// saving failed
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		// SAVING is set before the loader is replaced, so onDestroy sees SAVING and does not
		// cancel this save.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			// saving failed
			return;
		}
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
	
	private void sendPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Set the current playlist status to the specified value and save it to
	 * persistent storage.
	 * 
	 * @param newStatus a PlaylistStatus value
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading is true for the whole request, including
				// the invalid-filename path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// loading failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was returned.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
				else if (loaded != null) {
					// The playlist is fresh and was loaded
					if (loaded != null) {
						// Broadcast PLAYLIST_LOADED
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is a static field shared by all instances and by getCurrentPlaylist
						// callers in the process.
						currentPlaylist = loaded;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Broadcast PLAYLIST_NOT_LOADED
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				// Callers must supply all four array resource ids. A missing extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A saving request is only acted on when the flag is set and the filename is not
				// empty. A null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Start from the current playlist's details
							Playlist.PlaylistBuilder expander = playlistExpander;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.category = currentPlaylist.category;
							playlist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				}
				else if (playlist != null) {
					// The expansion was successful
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						// Broadcast PLAYLIST_EXPANDED
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The local variable shadows the static field, so the class name is needed
						// here to replace the shared playlist with the expanded one.
						Audio76177_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					// Error expanding the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The intent is still queued by super.onStartCommand, but onHandleIntent has no
				// CANCEL branch and ignores it.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
