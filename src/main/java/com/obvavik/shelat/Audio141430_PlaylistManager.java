/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The last loaded or expanded playlist is kept in a
 * static field that the expand and save actions read. Every status change is written to shared
 * preferences as well as to a field, so the static query methods can read progress without a
 * service instance. A cancel intent is caught in onStartCommand on the main thread and flags the
 * running loader or builder; onHandleIntent then reports the cancellation.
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

public class Audio141430_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service; set only after a successful load or expand, and
	 * read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the value persisted under KEY_STATUS; broadcasts copy its name into EXTRA_STATUS, so
	 * it must be set before an error is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a cancel intent and never reset, so this instance reports every
	 * later request as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while the worker
	 * thread runs the task.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	private LocalBroadcastManager broadcastManager;


	public Audio141430_PlaylistManager() {
		super("Audio141430_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
	 * without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio141430_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness or an IO error; only the last three set a
	 * status, so after a silent failure the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {

			try {
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);

				//if the task was cancelled or failed, return null
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					return playlist;
				}

				//a positive maxAgeMillis rejects files older than that age,
				//otherwise the modification time is ignored
				long diff = now - fileTask.timestamp;
				// With a one-day limit of 86,400,000 ms, a file stamped two days ago gives a diff
				// of 172,800,000 and is stale; a timestamp in the future gives a negative diff and
				// is stale too.
				if (maxAgeMillis > 0L
						&& (diff < 0L || diff > maxAgeMillis)) {
					//file is stale
					setStatus(PlaylistStatus.STALE);
					return playlist; 
				}

				//build the playlist from the loaded file
				playlist = fileTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH); 

				// The audio service is told here, before onHandleIntent checks for cancellation
				// and sends its broadcast.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can call it; with nothing stored yet it returns
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return Audio141430_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast that carries no playlist id.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null 
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This loader is built around the playlist to be written, unlike the empty one used for
		// loading.
		fileTask = new Playlist.PlaylistLoader(playlistToSave);
		if (fileTask == null) {
			return;
		}

		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}

	/**
	 * Updates the field and the preference together so that in-process readers and getStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(KEY_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved( String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio141430_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(Audio141430_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastError.putExtra(Audio141430_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastError.putExtra(Audio141430_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastError);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read only the persisted status, so they reflect the most recent transition of
	 * whichever request ran last.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// All results go through this in-process broadcast manager, so only receivers in the same
		// app see them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is marked cancelled,
		// while any active builder is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; every branch sets a status before it
	 * broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale; createLoadIntent's 0
				// turns the check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); //one day in milliseconds
				if (filename == null || "".equals(filename)) {		
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (fileTask != null && fileTask.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					
				} else if (loadedPlaylist == null) {
					// The status extra tells receivers why nothing loaded, for example NOT_FOUND,
					// STALE, ERROR_LOADING, or LOADING when the loader failed without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio141430_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio141430_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist before receivers
						// are told.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(Audio141430_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio141430_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a load or expand must have
				// succeeded first.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = expandingPlaylist.id;
				// All four ids must name string-array resources; each defaults to 0 when absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename always turns saving off; a null filename still reads the flag,
				// and savePlaylist then rejects it with ERROR_SAVING.
				final boolean save = ("".equals(filename)) 
						? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
					
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the current playlist's id and name and copies
						// its metadata; only the tracks come from resources.
						expander = new Playlist.PlaylistBuilder(
								expandingPlaylist.id, 
								expandingPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.author = expandingPlaylist.author;
							expander.description = expandingPlaylist.description;
							expander.category = expandingPlaylist.category;
							expander.artwork = expandingPlaylist.artwork;
							expandPlaylist = expander.addTracks(files, 
									titles, descriptions, trackTypes)
															 .build();
						}
					}
				}
				
				// A builder cancelled from the main thread wins even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
					return;
				} else if (expandPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service receives the playlist as it was before expansion, while
					// the shared current playlist is replaced by the expanded one below.
					AudioService.onPlaylistExpanded(expandingPlaylist);
					if (expandPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandPlaylist;
						broadcastIntent.putExtra(Audio141430_PlaylistManager.EXTRA_PLAYLIST_ID, 
								expandPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the expanded broadcast, so its SAVING, SAVED or
					// ERROR_SAVING status replaces EXPANDED.
					if (save) {
						savePlaylist(expandPlaylist, filename);	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none has been loaded, savePlaylist fails
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, but intent is needed, so we can 
				// initiate a cancel from onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while an
	 * earlier intent is still in onHandleIntent; the cancel intent itself is then queued and does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Name of the shared preferences file that holds the persisted status.
	 */
	private static final String PREF_NAME = 
			"com.obvavik.shelat.Audio141430.PlaylistManager";

	private static final String KEY_STATUS = 
			"STATUS";
	
	/**
	 * The prefix for the broadcast action names built in this class.
	 */
	private static final String ACTION_PREFIX = 
			"com.obvavik.shelat.Audio141430.PlaylistManager.";
	public static final String ACTION_LOAD = 
			"com.obvavik.shelat.Audio141430.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = 
			"com.obvavik.shelat.Audio141430.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = 
			"com.obvavik.shelat.Audio141430.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = 
			"com.obvavik.shelat.Audio141430.PlaylistManager.action.CANCEL";


	/**
	 * Extra keys use their own prefix, separate from the action and broadcast prefix.
	 */
	public static final String EXTRA_FILENAME =
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.obvavik.shelat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	public static final String EXTRA_PLAYLIST_ID = 
			"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
}
