/*
 * Runs load, expand and save jobs for one playlist, one intent at a time, on the IntentService
 * worker thread. Each step's status goes both into a volatile field and into private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. A loaded
 * or expanded playlist is published through the static sharedPlaylist slot. Expand and save then
 * read that slot, so a load or setSharedPlaylist must come first. onStartCommand runs on the main
 * thread and marks the current loader or expander cancelled while a job runs, and each job checks
 * those flags after its blocking step. Results leave as local broadcasts carrying the filename,
 * playlist id or status name.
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
 * The class that manages the loading, expanding and saving of playlists.
 * <p/>
 * Sends local broadcasts when a playlist was loaded, not loaded, expanded
 * or saved, or when an error occurred. A running job can be cancelled.
 * <p/>
 * The status of the jobs is stored in a {@link SharedPreferences} object
 * that is only written by this class. Other classes can read the status
 * from it.
 */

public class Audio93343_PlaylistManager extends IntentService {
	// Name of the worker thread:
	private static final String TAG = "Audio93343_PlaylistManager";
	
	// Preferences name:
	private static final String PREFS_NAME = "com.obvavik.shelat.Audio93343.PlaylistManager";
	
	/**
	 * Actions and broadcasts share the getPrefix string as their base, while the extras below use
	 * the separate PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio93343.PlaylistManager.action.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * These are sent only through LocalBroadcastManager, so they reach receivers registered in
	 * this app's process.
	 */
	private static final String BROADCAST_PREFIX = "com.obvavik.shelat.Audio93343.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// In Intents:
	private static final String PREFIX = "com.obvavik.shelat.PlaylistManager.";
	
	/**
	 * EXTRA_STATUS carries PlaylistStatus.name(), and the four *_RES_ID extras are string-array
	 * resource ids read by the expand job.
	 */
	private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	
	// The playlist is shared through static accessors instead of being put
	// in an Intent.
	private static Playlist sharedPlaylist = null;
		
	/**
	 * In-memory copy of the last status, kept in step with the preference by setStatus; sendError
	 * and the not-loaded broadcast read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// The current loader or saver, kept so that it can be cancelled.
	private volatile Playlist.PlaylistLoader loader;

	// The current expander, kept so that it can be cancelled.
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	public Audio93343_PlaylistManager() {
		super(TAG);
	}

	// Creates an intent that loads the playlist file without an age limit.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio93343_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; without this extra
		// onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Loads the playlist from the given file and sets the status.
	 * 
	 * @param maxAgeMilliSecs
	 * If greater than 0 and the file is older than this value, the playlist
	 * is not loaded and the status becomes STALE.
	 * 
	 * @return the playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Kept in the field so onStartCommand or onDestroy can mark it cancelled while load() is
		// still running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			Playlist playlist = null;

			try {
				// Taken before loading, so the file's age is measured from when the request
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// Returns null without changing the status, leaving LOADING in place;
				// onHandleIntent then reports either a cancellation or NOT_LOADED with that
				// status.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				long age = now - loader.timestamp;

				// Example: with a one-day limit of 86,400,000 ms and a file stamped 25 hours ago,
				// age is 90,000,000, so the status becomes STALE and null is returned. A timestamp
				// in the future gives a negative age and is also STALE.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// Hand the playlist to the audio service.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// A missing file returns null with NOT_FOUND, which onHandleIntent turns into a
				// NOT_LOADED broadcast carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return playlist;
		}

		return null;
	}

	/**
	 * Needs no service instance, so any component can poll it. It returns UNKNOWN when the key was
	 * never written. Values are stored with name(), so valueOf maps them back; a string that is
	 * not a constant name would throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Same string as PREFS_NAME plus a dot, and the start of the action and broadcast names, but
	 * not of the extra keys.
	 */
	public static String getPrefix() {
		return "com.obvavik.shelat.Audio93343.PlaylistManager.";
	}
	
	/**
	 * Lets other classes seed the playlist that the EXPAND and SAVE jobs read.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}


	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed save returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && ! "".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader == null) {
					return;
				}

				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// error
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * The field is set first, then the preference that other components read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// Preferences not visible to other processes.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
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

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the stored preference rather than the field, so they reflect whatever job
	 * the service last recorded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every send method uses broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; a running or pending
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests and sends a broadcast
	 * with the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
			
				final String uri = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
			          EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty or null filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (uri == null || "".equals(uri)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(uri, null);
					
				} else {
					// Load the playlist and sets the status.
					Playlist playlist = loadPlaylist(uri, maxAgeMilliSecs);
					
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back. A cancelled expander left
					// from an earlier job also counts.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(uri, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							Intent anIntent = new Intent();

							anIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							anIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers can fetch it with
							// getSharedPlaylist.
							sharedPlaylist = playlist;

							anIntent.putExtra(EXTRA_FILENAME, uri);
							anIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
							broadcastManager.sendBroadcast(anIntent);
						}
					} else {
						// No playlist and no cancellation; the status name tells receivers whether
						// it was STALE, NOT_FOUND, ERROR_LOADING, or LOADING left by a failed
						// loader.
						Intent anIntent = new Intent();

						anIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						anIntent.putExtra(EXTRA_STATUS, status.name());
						anIntent.putExtra(EXTRA_FILENAME, uri);
						broadcastManager.sendBroadcast(anIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist was last published in the shared slot.
				Playlist playlist = sharedPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				
				} else {
					// The id is captured now for the error broadcasts sent after the build.
					final String playlistId = playlist.id;
					int filesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 0;
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 0;
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 0;
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs both the flag and a non-empty filename. A missing filename
					// (null) passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					
					// A cancel received before the build starts stops here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
						
					} else if (playlist != null) {
						// Load the track data from the resources.
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so a cancel can reach it. Description, category,
							// author and artwork are copied from the source playlist, so only the
							// tracks come from resources.
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during the build takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						
						if (newPlaylist != null) {
							Intent anIntent = new Intent();

							anIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							anIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so a later SAVE writes the expanded list.
							sharedPlaylist = newPlaylist;

							anIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(anIntent);
						}

						if (save) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);	
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Stored before savePlaylist, so isSavingOrExpanding sees SAVING even when
				// savePlaylist rejects its input straight away.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
 
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
	 * waiting behind the running job. The call to super still queues it, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the running jobs and stop the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// Marked directly; loadPlaylist checks isCancelled once load() returns.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
