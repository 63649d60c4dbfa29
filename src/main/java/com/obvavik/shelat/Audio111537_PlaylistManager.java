/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can read progress through
 * readStatus and the query methods without binding to the service. Loaded and expanded playlists
 * are kept in the static currentPlaylist, which EXPAND and SAVE read, so a successful LOAD (or
 * setCurrentPlaylist) must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the running tasks and stops the service without waiting behind queued work.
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

// Service to load/save/expand playlist data in the background
public class Audio111537_PlaylistManager extends IntentService {
	// playlist loader state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request on the main thread and read by the worker thread, so it is
	 * volatile; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by load and save, so onDestroy and onStartCommand can reach whichever loader is
	 * active through this field.
	 */
	private volatile Playlist.PlaylistLoader loadTask;

	// playlist expander
	private volatile Playlist.PlaylistBuilder expandTask;

	// current playlist
	private static Playlist currentPlaylist;

	// local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	//actions
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio111537.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	//extras
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
	/**
	 * Resource IDs of the four string arrays an EXPAND request turns into tracks.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Package-visible so callers can bound how old a saved file may be; 0 turns the age check off,
	 * and a missing extra means one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// broadcasts
	private static final String BROADCAST_PREFIX = "com.obvavik.shelat.Audio111537.PlaylistManager.broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app's process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String SHARED_PREF_NAME = "com.obvavik.shelat.Audio111537.PlaylistManager";
	/**
	 * Key under which setStatus persists the status name in the SHARED_PREF_NAME preferences.
	 */
	private static final String STATUS = "STATUS";

	public Audio111537_PlaylistManager() {
		super("Audio111537_PlaylistManager");
	}

	// create a load intent for another service to use
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent, so it reaches this service whatever the caller's package
		// state.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio111537_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means always load
		return loadIntent;
	}

	// load a playlist object from the given file
	// returns null if loadTask is cancelled or fails to load
	// otherwise returns a playlist object
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Worked example: maxAgeMilliSecs 86,400,000 with a file saved 90,000,000 ms before now
		// gives age > max, so status is STALE and null is returned; onHandleIntent then sends
		// PLAYLIST_NOT_LOADED carrying STALE.
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loadTask != null) {
			try	{
				// load playlist
				long now = System.currentTimeMillis(); // record 'now' if necessary
				// Time is taken before loading so the age is measured against the request time,
				// not against the end of parsing.
				loadTask.load(this, filename);
				if(!loadTask.isCancelled() && !loadTask.hasFailed()) {

					// check saved time of files to be loaded (= time when files were saved) if necessary
					if (maxAgeMilliSecs > 0) // 0 means always load
					{
						long age = now - loadTask.timestamp; // how old is the saved information?
						if (age < 0 || age > maxAgeMilliSecs) // < 0 means the saved time lies in the future
						{
							setStatus(PlaylistStatus.STALE);
							return playlist; // null
						}
					}

					// Reached only when the loader was neither cancelled nor failed and the age
					// check passed.
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					//success (not cancelled or failed): hand it to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fe)	{
				// File does not exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				//problem loading
				ex.printStackTrace();
				// FileNotFoundException extends IOException, so its catch must stay first for a
				// missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// read current status
	static PlaylistStatus readStatus(ContextWrapper mainContext) {
		SharedPreferences prefs = mainContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Stored values come from saveStatus via name(), so valueOf maps them back; with no key
		// yet the status is UNKNOWN.
		if(prefs != null && prefs.contains(STATUS))
			return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		else
			return PlaylistStatus.UNKNOWN;
	}

	// Getters and setters
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// save a playlist object to the given file
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		// A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING
		// with an error broadcast.
		if(playlist == null || filename == null || "".equals(filename))
			error = true;
		else
		{
			// save it
			setStatus(PlaylistStatus.SAVING);
			// Stored in loadTask so onDestroy can see it; onDestroy leaves it running while status
			// is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
		}
		if(!error)
		{
			try
			{
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// set current status to status and save status to shared prefs
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		// commit writes synchronously, so the new status is stored before this returns and
		// readStatus in other components sees it.
		saveStatus(STATUS, status);
	}

	// save status to shared prefs under the given key
	private void saveStatus(String name, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(name, aStatus.name());
				editor.commit();
			}
		}
	}

	// send broadcast that the playlist was saved to filename
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	// send error broadcast with current status and optional filename and playlistId
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status to tell which failure happened, e.g. ERROR_SAVING versus
		// CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//query methods
    static boolean isExpanding(ContextWrapper mainContext) {
		// Query methods read the persisted status, not the field, so they work from any context
		// with no service instance.
		return readStatus(mainContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper mainContext) {
		PlaylistStatus readStatus = readStatus(mainContext);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper mainContext) {
		PlaylistStatus readStatus = readStatus(mainContext);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this; onCreate runs before any onHandleIntent call.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// IntentService destroys itself once its queue is empty or on stopSelf; an unfinished load
		// is marked cancelled here unless a save is in progress.
		if(status != PlaylistStatus.SAVING // let saving continue
				&& loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {// if currently loading
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;// set loader cancelled flag
		}
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {// if currently expanding
			expandTask.cancel(); // cancel it
		}
		
		// chain destroy
		super.onDestroy();
	}

	// handle load, expand and save requests
	@Override
	protected void onHandleIntent(Intent intent) {
        // Runs on a single worker thread, so requests are handled one after another in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0 here; other senders that omit the extra get a
				// one-day limit.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default: one day

				// load playlist from local storage
				Playlist playlist = null;
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// A CANCEL arriving on the main thread during this call sets the flags, and
					// the check below then reports CANCELLED_LOADING and drops any loaded playlist
					// without making it current.
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					//check in case we've been cancelled
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled())
							|| (this.expandTask != null && this.expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the playlist that later EXPAND and SAVE requests work on.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// send broadcast
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// playlist not loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells why: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reported failure without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						// send broadcast
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
            else if (ACTION_EXPAND.equals(action))
            {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on the playlist left by a prior load or setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(playlist != null)
				{
					String playlistId = playlist.id;
					// A missing extra yields 0, which getStringArray cannot resolve and throws
					// Resources.NotFoundException, so callers must pass all four IDs.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then rejects it as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if(playlist != null)
							res = getResources();
						
						if(res != null)
						{
							// create expander and expand
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(expandTask != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.description = playlist.description;
								expandTask.author = playlist.author;
								expandTask.category = playlist.category;
								expandTask.artwork = playlist.artwork;
								expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled from the main thread while building; that
					// outcome overrides any built result.
					if(expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// hand the playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							// broadcast the expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so later SAVE
							// requests write the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// send broadcast
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if(saveAfterExpanding)
						{
							// Sends its own SAVED or ERROR broadcast after the EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist: the error broadcast carries neither filename nor
					// playlist id.
					broadcastError(null, null); // no playlist
				}
			}
            else if (ACTION_SAVE.equals(action))
            {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null current playlist ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here - service already cancelled
			}
        }
	}

	// cancel loadTask or expandTask when action is CANCEL
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches
		// running work at once instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				if(expandTask != null)
				{
					expandTask.cancel();
				}
				
				// Stops the service; the intent is still passed to super, which queues it, and
				// onHandleIntent ignores CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
