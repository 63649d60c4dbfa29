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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and broadcasts the results.
 */
public class Audio94219_PlaylistManager extends IntentService {
	// Prefix of all action names
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio94219.PlaylistManager." ;
	// Shared Preferences 
	private static final String PREFERENCES = "com.obvavik.shelat.Audio94219.PlaylistManager" ;
	private static final String STATUS = "STATUS" ;
	// Intent actions 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	// Messages broadcast by this service 
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast." ;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;
	// Playlist properties 
	private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME" ;
	public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID" ;
	public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS" ;
	// The latest Playlist 
	private static Playlist lastPlaylist ;
	/*
	 * Used for loading a saved object of type Playlist. The two additional args are:
	 * FILENAME: Name of the file where the last playlist was saved during the last run of the app 
	 * MAX_AGE_MILLISECS: The maximum age for the playlist to be considered "fresh". So this service 
	 * does not load a stale playlist. 
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	/*
	 * Used to "expand" the contents of the current Playlist using resources.
	 * SAVE_AFTER_EXPANDING: If "true", save the expanded Playlist to FILENAME 
	 */
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	// Private variables 
	private volatile boolean cancelled ;
	private volatile Playlist.PlaylistLoader fileHandler ;
	private volatile Playlist.PlaylistBuilder expander ;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

	private LocalBroadcastManager broadcastManager ;

	public Audio94219_PlaylistManager() {
		super("Audio94219_PlaylistManager");
	}
	
	/**
	 * 
	 * @param context 
	 * @param fileName The name of the file from which to load a Playlist 
	 * @return Intent for starting this service to load a new instance of Playlist 
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio94219_PlaylistManager.class) ;
		intent.putExtra(EXTRA_FILENAME, fileName) ;
		// A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded this
		// way is accepted however old it is. The one-day default in onHandleIntent applies only
		// when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
		return intent ;
	}
	
	/**
	 * Load Playlist from persisted file
	 * @param fileName
	 * @param maxAgeMilliSecs 
	 * @return The loaded Playlist, or null if file was older than maxAgeMilliSecs 
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMilliSecs) {
		fileHandler = new Playlist.PlaylistLoader () ;
		Playlist playlist = null ;
		if (fileHandler != null) {
			try {
				// The time is taken before the file is read, so read time does not count towards
				// the playlist's age.
				long now = System.currentTimeMillis() ;
 				fileHandler.load(this, fileName) ;
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) { 
					// Example: with the default max age of 86,400,000 ms, a file created
					// 90,000,000 ms ago is STALE. A creation time in the future gives a negative
					// age and is also treated as STALE.
					long milliSecsSinceCreation = now - fileHandler.timestamp ;
					if (maxAgeMilliSecs > 0 && 
						(milliSecsSinceCreation < 0 || milliSecsSinceCreation > maxAgeMilliSecs)) {
						// Playlist file is too old 
						setStatus(PlaylistStatus.STALE) ;	
					} else {
						// When the file is cancelled or has an error without an exception, nothing
						// is read and the status stays LOADING.
						playlist = fileHandler.getPlaylist(this) ;
						setStatus(PlaylistStatus.FRESH) ;
						AudioService.onPlaylistLoaded(playlist) ;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND) ;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING) ;
			}
		}
		return playlist ;
	}
	
	/**
	 * This is static and reads the persisted value, so other components can check progress without
	 * a reference to the service. valueOf throws if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) ;
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())) ;
		}
		return status ;
	}
	
	public static String getActionPrefix () {
		return ACTION_PREFIX ;
	}
	
	static void setLastPlaylist (Playlist p) {
		lastPlaylist = p ;
	}
	
	/**
	 * Saves the given Playlist to the file fileName and broadcasts a notification 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist (Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING) ;
			fileHandler = new Playlist.PlaylistLoader (playlist) ;
			if (fileHandler == null) {
				return ;
			}
			try {
				fileHandler.save(this, fileName) ;
				setStatus(PlaylistStatus.SAVED) ;
				broadcastPlaylistSaved(fileName) ;
				// The return keeps a successful save from falling through to the error path.
				return ;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING) ;
		broadcastError(fileName, null) ;
	}

	/**
	 * Remembers the status and stores it in the shared preferences 
	 * @param status 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status ;
		// commit() writes synchronously, so readStatus sees the new value before any broadcast
		// that follows.
		putStatus(STATUS, status) ;	
	}
	
	/**
	 * Broadcasts that the playlist was saved.
	 * @param fileName The file name 
	 */
	private void broadcastPlaylistSaved (String fileName) {
		Intent intent = new Intent() ;
		intent.setAction(BROADCAST_PLAYLIST_SAVED) ;
		intent.addCategory(Intent.CATEGORY_DEFAULT) ;
		intent.putExtra(EXTRA_FILENAME, fileName) ;
		broadcastManager.sendBroadcast(intent) ;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) ;
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit() ;
			if (editor != null) {
				editor.putString(key, status.name()) ;
				editor.commit() ;
			}
		}
	}
	
	/**
	 * Broadcasts a message about some error  
	 * @param fileName - In operations where an error may have arisen with a filename, 
	 * set this to the filename 
	 * @param playlistId - In operations where an error may have arisen with a playlist ID, 
	 * set this to the playlist ID 
	 */
	private void broadcastError( String fileName, String playlistId) {
		Intent intent = new Intent() ;
		intent.setAction(BROADCAST_ERROR) ;
		intent.addCategory(Intent.CATEGORY_DEFAULT) ;
		// This carries whatever status was last set, so callers set the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name()) ;
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName) ;
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
		broadcastManager.sendBroadcast (intent) ;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist ;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING ) ;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context) ;
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) ;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context) ;
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) ;
	}

	
	@Override
	public void onCreate () {
		super.onCreate() ;
		broadcastManager = LocalBroadcastManager.getInstance(this) ;
	}
	
	@Override 
	public void onDestroy () {
		// A loader that is writing (SAVING) is not marked cancelled, so an in-progress save is
		// allowed to finish.
		if ( status != PlaylistStatus.SAVING && 
			 fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()) ) 
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;  
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel() ;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the service's worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction() ;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING) ;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME) ;
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000 * 60 * 60 * 24 /* 1 day */) ;
				// A missing or empty file name fails at once, before any file access.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(fileName, null) ;
					return ;
				} 
				Playlist playlist = loadPlaylist(fileName, maxAge) ;
				// Cancellation is checked after loading and takes priority, so a cancelled load
				// never becomes lastPlaylist.
				if (cancelled || 
					((fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING) ;
					broadcastError(fileName, null) ;
					return ;
				} else if (playlist != null) {
					if ( playlist != null ) {
						Intent broadcast = new Intent() ;
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED) ;
						broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
						// lastPlaylist is set before the broadcast so receivers calling
						// getLastPlaylist get this playlist.
						lastPlaylist = playlist ;
						broadcast.putExtra(EXTRA_FILENAME, fileName) ;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
						broadcastManager.sendBroadcast (broadcast) ;
					}
				} else { // The saved Playlist is stale, not found, or errored out 
					Intent broadcast = new Intent() ;
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED) ;
					broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader reported an error without an
					// exception.
					broadcast.putExtra(EXTRA_STATUS, status.name()) ;
					broadcast.putExtra(EXTRA_FILENAME, fileName) ;
					broadcastManager.sendBroadcast (broadcast) ;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING) ;
				// Reads the static once so a later reassignment does not change the playlist being
				// expanded.
				Playlist current = lastPlaylist ;
				Playlist playlist = null ;
				String playlistId = null ;
				if (current != null) { 
					playlistId = current.id ;
					// All four resource IDs are required; an ID left at 0 makes getStringArray
					// throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
					String fileName = intent.getStringExtra(EXTRA_FILENAME) ;
					// A null file name passes this check, and savePlaylist then ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) ;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, current.id) ;
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the id, name, artwork, author,
							// category and description of the current one.
							expander = new Playlist.PlaylistBuilder (current.id, current.name) ;
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId) ;
								String[] titles = resources.getStringArray(titlesResId) ;
								String[] descriptions = resources.getStringArray(descriptionsResId) ;
								String[] trackTypes = resources.getStringArray(trackTypesResId) ;
								expander.artwork = current.artwork ;
								expander.author = current.author ;
								expander.category = current.category ;
								expander.description = current.description ;
								playlist = expander.addTracks( files, titles, descriptions, trackTypes).build() ;
							}
						}
					}
					// A cancel that arrives during expansion wins over any result the expander
					// returned.
					if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
							broadcastError(null, playlistId) ;
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED) ;
							AudioService.onPlaylistExpanded(current) ;
							if (playlist != null) {
								Intent broadcast = new Intent() ;
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED) ;
								broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
								lastPlaylist = playlist ;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
								broadcastManager.sendBroadcast (broadcast) ;
							}
							// Saving happens after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName) ;
							}
						} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING) ;
								broadcastError(null, playlistId) ; 
						}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING) ;
					broadcastError(null, null) ; 
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING) ;
				// Saves whatever lastPlaylist holds when this intent is handled; if it is null,
				// the result is ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME) ) ;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand 
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent is
		// still busy with earlier work. That is why cancel takes effect here, and why the shared
		// fields are volatile.
		if (intent != null) {
			final String action = intent.getAction() ;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true ;
				if (fileHandler != null) fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				if (expander != null) expander.cancel() ;
				stopSelf() ;
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
