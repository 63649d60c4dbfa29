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
 * A service for loading and saving Playlists, and building Playlist objects
 * from media resources.<br/>
 * 
 * Clients can:
 * <ul>
 * <li>invoke {@link #startService(android.content.Intent)} with an "action"
 * (that is declared in the Intent that is passed in) and pass Intent Extras
 * that provide parameters for the processing.</li>
 * <li>retrieve the Playlist that is held in memory by calling
 * {@link #getCurrentPlaylist()}.</li>
 * <li>listen for Broadcasts indicating that processing is complete.</li>
 * </ul>
 * 
 * This Service handles Intents that contain these "actions":
 * <ul>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.action.LOAD</code> -
 * loads the Playlist from the file in internal storage that is named by the
 * FILENAME Extra. The loaded Playlist is kept in memory, replacing any
 * Playlist that was there before.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.action.EXPAND</code> -
 * expands the Playlist that is in memory with the string-array resources named
 * by the Intent Extras. The expanded Playlist replaces the one in memory. If
 * the SAVE_AFTER_EXPANDING Extra is <code>true</code> and a filename is given,
 * the Playlist is saved after expansion.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.action.SAVE</code> -
 * saves the Playlist that is in memory to the file named by the FILENAME
 * Extra.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.action.CANCEL</code> -
 * cancels loading and expanding and stops the Service.</li>
 * </ul>
 * 
 * This Service broadcasts these Intents:
 * <ul>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_LOADED</code>
 * - when a Playlist was loaded. Carries the FILENAME and PLAYLIST_ID Extras.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code>
 * - when a Playlist was expanded. Carries the PLAYLIST_ID Extra.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_SAVED</code>
 * - when a Playlist was saved. Carries the FILENAME Extra.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>
 * - when a Playlist could not be loaded. Carries the FILENAME and STATUS
 * Extras.</li>
 * <li><code>com.obvavik.shelat.Audio92843.PlaylistManager.broadcast.ERROR</code> -
 * when loading, expanding or saving failed or was cancelled. Carries the
 * STATUS Extra, the FILENAME Extra if a filename is known, and the PLAYLIST_ID
 * Extra if the error relates to a Playlist being expanded.</li>
 * </ul>
 */
public class Audio92843_PlaylistManager extends IntentService {
	
	// ----------------------------------------------------------------------
	// Actions that can be invoked via Intent request packets.
	// ----------------------------------------------------------------------
	public static String getActionPrefix() {
		// Every broadcast action is this prefix plus "broadcast.NAME", so the trailing dot is
		// needed. The ACTION_ constants spell the same prefix out in full, so a change here must
		// be made there too.
		return "com.obvavik.shelat.Audio92843.PlaylistManager.";
	}
	
	
	
	
	private static final String ACTION_LOAD = "com.obvavik.shelat.Audio92843.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio92843.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvavik.shelat.Audio92843.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio92843.PlaylistManager.action.CANCEL";
	// ----------------------------------------------------------------------
	
	// ----------------------------------------------------------------------
	// Broadcasts that can be posted on completion of process started by an
	// Intent received via an action. Listeners can use IntentFilters with the
	// action as an argument and be able to process the response.
	// ----------------------------------------------------------------------
	private static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	// ----------------------------------------------------------------------
	
	
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread. setStatus also stores it in SharedPreferences for
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only CANCEL sets this and nothing clears it, so every LOAD or EXPAND this instance still
	 * handles ends as cancelled. SAVE ignores it.
	 */
	private volatile boolean cancelled = false;	
	
	
	/**
	 * Read and cancelled from the main thread while the worker thread replaces it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio92843_PlaylistManager() {
		// The name labels the worker thread. The public no-arg constructor lets the system
		// instantiate the service.
		super("Audio92843_PlaylistManager");
		
	}
	
	
	/**
	 * Without the MAX_AGE extra, onHandleIntent would fall back to a 24 hour limit.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio92843_PlaylistManager.class);
		
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts the saved playlist whatever its age
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
        // Broadcasts stay within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader holds the playlist being written, so it is left alone and
		// the save can finish. The expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && 
			(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can stop a load or
		// expand the worker is already running. The CANCEL intent is still queued and does nothing
		// in onHandleIntent.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * @return <code>Playlist</code> if successfully loaded, <code>null</code>
	 *         otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Time is taken before loading, so load time does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or failure the status is left as the caller set it (LOADING).
				if (playlistLoader.isCancelled() ||
					playlistLoader.hasFailed())
					return playlist;

				// Example: saved 1,000 ms ago with max 86,400,000 gives FRESH. A negative age,
				// from a save time ahead of the clock, is STALE unless max is 0 or less.
				long ageMillisecs = now - playlistLoader.timestamp;
				if (maxAgeMillisecs <= 0 ||
						(ageMillisecs >= 0 &&
						 ageMillisecs <= maxAgeMillisecs)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is NOT_FOUND rather than an error, so the caller sends
			// PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	

	/**
	 * Reads the value setStatus persisted, so callers need no service instance, and it can outlive
	 * the service. Gives UNKNOWN when nothing is stored. A stored name that is no longer an enum
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = 
				context.getSharedPreferences("com.obvavik.shelat.Audio92843.PlaylistManager",
						Context.MODE_PRIVATE);
		if (statusPrefs != null &&
			statusPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					statusPrefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Static, so shared by all instances and kept after the service is destroyed.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an ERROR broadcast
	 * carrying that filename. SAVING is set first so onDestroy does not cancel the loader
	 * mid-write.
	 */
	private void savePlaylist(final Playlist playlist, 
			                  final String filename) {
		if (playlist != null && 
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Must run before broadcastError, which puts the current status into the broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	
    // ----------------------------------------------------------------------
    // BROADCASTING MESSAGES TO NOTIFY INTERESTED PARTIES OF PLAYLIST STATUS
    // CHANGES
    // ----------------------------------------------------------------------

	private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        // The filter's action is BROADCAST_PLAYLIST_SAVED
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(final String filename, 
			                    final String playlistId) {
        Intent intent = new Intent();
        // The filter's action is BROADCAST_ERROR
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs =
				getSharedPreferences("com.obvavik.shelat.Audio92843.PlaylistManager",
						Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor ed = statusPrefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * The <code>IntentService</code> provides this as the Service is started.
	 * According to the Action provided, do the processing required to process
	 * the load/expand/save request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs =
					intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
							(1000 * 60 * 60 * 24)); // default to 24 hrs
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, 
													 maxAgeMillisecs);
					// CANCEL may only have marked the loader or expander, so their states are
					// checked as well as the flag.
					if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentInner = new Intent();
								// The filter's action is
								// BROADCAST_PLAYLIST_LOADED
								intentInner.setAction(
										BROADCAST_PLAYLIST_LOADED);
								intentInner.addCategory(
										Intent.CATEGORY_DEFAULT);

								// Replaced only after a successful, uncancelled load.
								currentPlaylist = playlist;
								intentInner.putExtra(
										"com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
								intentInner.putExtra(
										"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

								broadcastManager.sendBroadcast(intentInner);
							}
						} else {
							Intent intentInner = new Intent();
							// The filter's action is
							// BROADCAST_PLAYLIST_NOT_LOADED
							intentInner.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentInner.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells listeners why nothing was loaded, for example NOT_FOUND or
							// STALE.
							final String statusString = status.name();
							intentInner.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",
									statusString);
							intentInner.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
									filename);

							broadcastManager.sendBroadcast(intentInner);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static field, so a concurrent replacement does not change the
				// playlist mid-expansion.
				Playlist playlistCurrent = currentPlaylist;
				String playlistId = null;
				if (playlistCurrent != null) {
					playlistId = playlistCurrent.id;
					
					// Each resource extra must name an existing string-array. The default is 0,
					// for which getStringArray throws Resources.NotFoundException.
					final int filesResId = 
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = 
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = 
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = 
							intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename =
							intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off even if SAVE_AFTER_EXPANDING is true.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
												   false));
										
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCurrent.id);
						return;
					} else if (playlistCurrent != null) {
						/*
						 * Build the expanded Playlist from the string-array
						 * resources named in the Intent.
						 */
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current id, title, description, author,
							// category and artwork, so PLAYLIST_ID is the same before and after
							// expansion.
							playlistExpander = new Playlist.PlaylistBuilder(playlistCurrent.id, playlistCurrent.name);
							if (playlistExpander != null) {
								String arrFile[] = res.
										getStringArray(filesResId);
						    	String arrTitle[] = res.
									    		getStringArray(titlesResId);
						    	String arrDescription[] = res.
									    		getStringArray(descriptionsResId);
						    	String arrTrackType[] = res.
										    	getStringArray(trackTypesResId);
						    	Playlist.PlaylistBuilder builder = playlistExpander;
						    	builder.description = playlistCurrent.description;
						    	builder.author = playlistCurrent.author;
						    	builder.category = playlistCurrent.category;
						    	builder.artwork = playlistCurrent.artwork;
						    	playlist = builder.
						    		addTracks(arrFile, arrTitle, arrDescription, arrTrackType).build();
							}
						}
					}
					
					// Cancellation is checked after building, so a cancel during the build
					// discards the built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
					} else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlistCurrent);

						if (playlist != null) {
							Intent intentInner = new Intent();
							// The filter's action is
							// BROADCAST_PLAYLIST_EXPANDED
							intentInner.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentInner.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the expanded playlist.
							currentPlaylist = playlist;
							intentInner.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							
							broadcastManager.sendBroadcast(intentInner);
						}						
						
						// Runs after the EXPANDED broadcast, so its SAVED or ERROR broadcast
						// follows it.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing in memory to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// CANCEL does not stop a save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the last persisted status, which may belong to a service that has since
	 * stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
}
