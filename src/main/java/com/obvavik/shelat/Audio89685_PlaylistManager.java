/*
 * Background worker that loads, expands and saves playlists one request at a time. Callers start
 * it with action intents, onHandleIntent runs each one on the IntentService worker thread, and
 * results go out as local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static status helpers can read progress from any component.
 * The static lastPlaylist links the actions: a load or expand stores its result there, and expand
 * and save read from it, so an expand needs an earlier successful load or expand. Cancel intents
 * skip the queue through onStartCommand and set volatile flags that the worker checks.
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

public class Audio89685_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD_PLAYLIST		= "com.obvavik.shelat.Audio89685.PlaylistManager.action.LOAD";
	private static final String EXTRA_PLAYLIST_FILENAME		= "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE		= "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_SAVE_PLAYLIST		= "com.obvavik.shelat.Audio89685.PlaylistManager.action.SAVE";
	
	private static final String ACTION_EXPAND_PLAYLIST		= "com.obvavik.shelat.Audio89685.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID			= "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_CANCEL				= "com.obvavik.shelat.Audio89685.PlaylistManager.action.CANCEL";

	/**
	 * Every outgoing broadcast action starts with this prefix, so a receiver can match the five
	 * actions below by it.
	 */
	private static final String BROADCAST_PREFIX			= "com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String EXTRA_STATUS				= "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID			= "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREF_KEY		= "com.obvavik.shelat.Audio89685.PlaylistManager";

	/**
	 * Key under which setStatus stores the status name in the PREF_KEY preferences file;
	 * readStatus reads the same key.
	 */
	static final String PREFKEY_STATUS			= "STATUS";

	/**
	 * Copy of the stored status for this instance; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent in onStartCommand and reset nowhere in this class, so once set,
	 * later loads and expands handled by this service instance report cancellation.
	 */
	private volatile boolean						cancelRequested;
	/**
	 * The loader or saver in use; a new one is made for each load and each save, and the main
	 * thread cancels it by writing its state field.
	 */
	private volatile Playlist.PlaylistLoader		playlistStorage;
	private volatile Playlist.PlaylistBuilder		expander;
	
	private LocalBroadcastManager	broadcastManager;
	
	// The last loaded or expanded playlist.
	private static Playlist	lastPlaylist	 = null;

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist	 = playlist;
	}
	
	public Audio89685_PlaylistManager() {
		super("Audio89685_PlaylistManager");
	}
	
	// Create an Intent to load the playlist without any freshness checks.
	static Intent newLoadIntent(Context context, String playlistFile) {
		// Explicit intent aimed at this service; a max age of 0 turns off the staleness test in
		// loadPlaylist, unlike an intent without the extra, which onHandleIntent treats as 24
		// hours.
		Intent	intent	= new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio89685_PlaylistManager.class);
		
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
		
		return intent;
	}

	// Load a playlist and check if it is too old.
	// Return null if the Playlist is too old or there is some other problem loading it or the user cancelled the loading.
	private Playlist loadPlaylist(String playlistFile, long maxAgeInMillisecs) {
		Playlist	playlist	= null;
		
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load from the main thread.
		playlistStorage	= new Playlist.PlaylistLoader();
			
		if (null != playlistStorage) {
			try {
				// The time is taken before loading, so a slow load does not count toward the
				// playlist's age.
				long	now	= System.currentTimeMillis(); 
				
				playlistStorage.load(this, playlistFile);

				// A cancelled or failed load that throws nothing leaves the status at LOADING and
				// makes this method return null.
				if ( !playlistStorage.isCancelled() && !playlistStorage.hasFailed() ) {
					// Check how old the Playlist is.
					long	age	= now - playlistStorage.timestamp;
	
					// A limit of 0 or less disables the test, and a negative age (timestamp in the
					// future) counts as stale. Example: limit 86,400,000 ms and a file stamped 25
					// hours ago give age 90,000,000, so STALE and null.
					if ( maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs) ) {
						// Too old.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Not too old.
						playlist		= playlistStorage.getPlaylist(this);
										
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; the
				// reverse order would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	// Read the status out of the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper){
		// Falls back to UNKNOWN when the key was never written; a stored name matching no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

		if (null != prefs && prefs.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		// These helpers read the preferences rather than the field, so they report the status last
		// written by any instance of this service.
		PlaylistStatus	status	= readStatus(ctxWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus	status	= readStatus(ctxWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static public String getPrefix() {
		return PREF_KEY + ".";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// LocalBroadcastManager keeps these broadcasts inside the app's own process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Let a running save continue.
		if ( status != PlaylistStatus.SAVING ) {
			// During a save playlistStorage holds the saver, so it is left running; otherwise a
			// running or pending loader is marked CANCELLED for the worker to notice.
			if ( null != playlistStorage
					&& (playlistStorage.isRunning() || playlistStorage.isPending() ) ) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		// The expander is cancelled whatever the status is.
		if ( null != expander
				&& (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	// Write the new status to the shared preferences and also to the instance variable.
	private void setStatus(PlaylistStatus newStatus) {
		status	= newStatus;
		// writeStatus uses commit, which stores the value before returning, so readStatus sees the
		// new status as soon as setStatus returns.
		writeStatus(PREFKEY_STATUS, newStatus);
	}
	
	private void savePlaylist(Playlist playlist, String playlistFile) {
		// A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
		// error broadcast, without creating a saver.
		if ( null == playlist
				|| null == playlistFile || "".equals(playlistFile) ) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFile, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader in the field with a saver wrapping the playlist; onDestroy does
			// not cancel it while the status is SAVING.
			playlistStorage	= new Playlist.PlaylistLoader(playlist);
		
			if ( null != playlistStorage ) {
			
				try {
					playlistStorage.save(this, playlistFile);
				
					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSavedBroadcast(playlistFile);

				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					sendErrorBroadcast(playlistFile, null);
				}
				
			}
		}
	}
	
	/**
	 * Every failure path sends this; receivers tell failures apart by the status name, since the
	 * file name and id are added only when non-null.
	 */
	private void sendErrorBroadcast(String playlistFile, String playlistId) {
		Intent	broadcast	= new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name() );

		if (playlistFile != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile );
		}
		
		if ( playlistId != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId );
		}
	
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendPlaylistSavedBroadcast(String playlistFile) {		
		Intent	broadcast	= new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile );

		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			
			// Load: LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
			// exactly one of the error, not-loaded or loaded broadcasts follows.
			if ( ACTION_LOAD_PLAYLIST.equals(action) ) {
				setStatus( PlaylistStatus.LOADING );
				
				final String playlistFile			= intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Defaults to 24 hours.
				final long playlistMaxAgeInMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if ( playlistFile == null || "".equals(playlistFile) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFile, null);
				}
				else {
					Playlist	playlist	= loadPlaylist(playlistFile, playlistMaxAgeInMillisecs);
					
					// Cancellation wins over the result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING if a cancel arrived or either worker object
					// was cancelled.
					if ( cancelRequested 
							|| ( null != playlistStorage && playlistStorage.isCancelled() ) 
							|| ( null != expander && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFile, null);
					}
					else if ( null == playlist ) {
						// No playlist and no cancel: the status left by loadPlaylist, such as
						// STALE or NOT_FOUND, tells receivers why.
						Intent	broadcast	= new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name() );
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);

						broadcastManager.sendBroadcast(broadcast);
					}
					else if ( null != playlist ) {
						Intent	broadcast	= new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast, so receivers calling getLastPlaylist get
						// this playlist.
						lastPlaylist	= playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile );
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id );

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ( ACTION_EXPAND_PLAYLIST.equals(action) ) {
				// Expand builds a new playlist from lastPlaylist's id, name and metadata plus
				// tracks from four string-array resources named in the intent.
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist	sourcePlaylist	= lastPlaylist;
				
				// Expanding needs an earlier load or expand to have filled lastPlaylist.
				if ( null == sourcePlaylist ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else {
					String playlistId = sourcePlaylist.id;
					
					// Each resource id is 0 when its extra is missing.
					int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String playlistFile	= intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					boolean saveAfterExpanding = false;
					
					// Only an empty file name forces saveAfterExpanding to false; otherwise the
					// intent's flag decides.
					if ( ! "".equals(playlistFile) ) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist	expandedPlaylist		= null;

					// A cancel that arrived before building skips the expansion and returns
					// without creating an expander.
					if ( cancelRequested ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					}
					else if ( null == sourcePlaylist ) {
						// Can't get here
					}
					else {
						Resources res	= getResources();
						
						if ( null == res ) {
						}
						else {
							// Kept in the field so a cancel from the main thread can stop the
							// build.
							expander	= new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							
							if ( null == expander ) {
								
							}
							else {								
								String [] files 		= res.getStringArray(filesResId);
								String [] titles		= res.getStringArray(titlesResId);
								String [] descriptions	= res.getStringArray(descriptionsResId);
								String [] trackTypes	= res.getStringArray(trackTypesResId);
							
								// The expanded playlist keeps the source's category, artwork, author and
								// description.
								expander.category = sourcePlaylist.category;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								
								expandedPlaylist	= expander
														.addTracks(files, titles, descriptions, trackTypes)
														.build();
							}
						}						
					}

					// A cancelled build takes precedence over any built result.
					if ( null != expander && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if ( null != expandedPlaylist ) {
						setStatus(PlaylistStatus.EXPANDED);

						// Pass Playlist to AudioService.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if ( null != expandedPlaylist ) {
							Intent	broadcast	= new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the source, so a later save or expand
							// works on it.
							lastPlaylist	= expandedPlaylist;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs inside this same worker call, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {							
							savePlaylist(expandedPlaylist, playlistFile);
						}
					}
					else {
						// Reached when nothing was built, for example when getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			}
			else if ( ACTION_SAVE_PLAYLIST.equals(action) ) {
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever lastPlaylist holds; savePlaylist fails with ERROR_SAVING if
				// nothing was loaded or expanded.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
				
			}
			else if ( ACTION_CANCEL.equals(action) ) {
			}
		}
	}

	private void writeStatus(String key, PlaylistStatus value){
		SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		
		if (null != prefs){
			SharedPreferences.Editor ed = prefs.edit();
			
			if (null != ed){
				// Stores the enum constant's name, which readStatus turns back into a constant
				// with valueOf.
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here, on the main thread, instead of being queued.
		if ( intent != null && Audio89685_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// Volatile flags and fields let the worker thread see the cancel while it is busy with
			// a queued request.
			cancelRequested	= true;
			
			if ( null != playlistStorage ) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( null != expander ) {
				expander.cancel();
			}
			
			// Stopping the service also runs onDestroy, which cancels again unless a save is
			// running.
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, later reaching the empty ACTION_CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
