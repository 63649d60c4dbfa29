/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the rest of the app as a local broadcast. A load reads a file
 * through Playlist.PlaylistLoader, checks its age and on success publishes the result in the
 * static sharedPlaylist. An expand builds a new playlist from that shared one plus string-array
 * resources, replaces it, and can then save it. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static helpers can report progress to
 * other components. A cancel intent is acted on in onStartCommand, on the main thread, by setting
 * flags that the worker thread checks.
 */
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
 * An {@link IntentService} subclass for handling asynchronous playlist tasks using a
 * worker thread. Senders simply add an Intent to our work queue.
 * The IntentService will run through each task... finally stopping itself when there
 * are no more tasks remaining.
 */
public class Audio132617_PlaylistManager extends IntentService {
	// An intent action can uniquely specify what kind of task to run
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio132617.";
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	// Results are sent to the rest of this app as local broadcasts
	private static final String LOCAL_BROADCAST_PREFIX  = ACTION_PREFIX + "PlaylistManager.broadcast.";

	private static final String EXTRA_PREFIX      = "com.obvavik.shelat.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Carries the current status name in error and not-loaded broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms; used only when a load intent has no max-age extra, since
	 * createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 DAY

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast read this value, so each path sets a status
	 * before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the loaded or expanded playlist stays reachable after this service instance stops;
	 * load and expand write it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio132617_PlaylistManager() {
		super("Audio132617_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, context, Audio132617_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or fails; the status field tells which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		if ((loader = (new Playlist.PlaylistLoader())) != null) {
			try {
				long startTimestamp = System.currentTimeMillis();
        		loader.load(this, filename);
				// If the loader is cancelled or fails without throwing, status stays LOADING and
				// null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeSinceLoad = startTimestamp - loader.timestamp;
					// Age is this load's start time minus the file's stored timestamp. With a max
					// age of 86,400,000, a file stamped 90,000,000 ms earlier is STALE. A negative
					// age, meaning a future timestamp, is also STALE unless the max age is 0 or
					// less.
					if ((maxAgeMillisecs <= 0) || ((timeSinceLoad >= 0) && (timeSinceLoad <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	        		
						// AudioService is told before the playlist is published and broadcast by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe) {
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
	 * Reads the same preferences file and key that saveStatus writes; returns UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) status = PlaylistStatus.valueOf(sp
				.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Common start of both the action names and the broadcast names, so receivers can match either
	 * by prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast. The loader field is replaced by one wrapping the playlist. onDestroy leaves
	 * it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = true;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = (new Playlist.PlaylistLoader(playlist));
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
			else return;
		}
		else saved = false;
		if (!saved) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the persisted status in step. The static helpers only see the
	 * persisted copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(LOCAL_BROADCAST_PREFIX + "PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}
	
	private void saveStatus(String label, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(label, newStatus.name());
				// commit writes synchronously, so a readStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is whatever status was set last, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(LOCAL_BROADCAST_PREFIX + "ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so other components can ask without a reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is not cancelled, so it can finish writing; an expander is cancelled in every
	 * case.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				// Mark the running loader as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive on the main thread while the load runs. The shared flag
					// and the loader and expander states are all checked before anything is
					// broadcast.
					boolean canContinue = ( !cancelled && 
							((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()) );
					if (canContinue) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(LOCAL_BROADCAST_PREFIX + "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can read it at once
							// through getSharedPlaylist.
							sharedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(LOCAL_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why no playlist came back: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader failed without an exception.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a concurrent setSharedPlaylist does not
				// change the master mid-expansion.
				Playlist masterPlaylist = sharedPlaylist;

				if (masterPlaylist != null) {
					String expanderPlaylistId = masterPlaylist.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					Playlist workingPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the master's id and name, so the expanded
							// playlist and the master share the same id.
							expander = (new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.name));
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Start the expander from the master playlist's current data
								Playlist.PlaylistBuilder currentExpander = expander;
								// Seeds the expander with the master's details; addTracks then
								// adds the resource entries.
								currentExpander.author = masterPlaylist.author;
								currentExpander.artwork = masterPlaylist.artwork;
								currentExpander.description = masterPlaylist.description;
								currentExpander.category = masterPlaylist.category;
								workingPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked before the result so a build cancelled from the main thread is
					// reported as cancelled, even if it produced a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanderPlaylistId);
					}
					else if (workingPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the master playlist, before sharedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(masterPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(LOCAL_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = workingPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, workingPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);

						// Saving happens after the expanded broadcast and writes workingPlaylist
						// directly, not the static field.
						if (saveAfterExpanding) savePlaylist(workingPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expanderPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid. The status is set
				// here first so isSavingOrExpanding reports true before any checks.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed to super and reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) { 
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any running loader unless
				// a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
