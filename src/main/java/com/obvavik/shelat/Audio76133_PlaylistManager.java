/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest result in a static playlist shared across the process, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so readStatus and the isLoading, isExpanding and isSaving
 * helpers can check progress from any ContextWrapper without binding to the service. A cancel
 * intent is handled in onStartCommand on the main thread and sets flags that the worker checks
 * after its blocking call returns. Expanding reads currentPlaylist, so a load or
 * setCurrentPlaylist must come first.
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

public class Audio76133_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.obvavik.shelat.Audio76133.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Prefs file name is the action prefix minus its trailing dot,
	 * "com.obvavik.shelat.Audio76133.PlaylistManager".
	 */
	protected static final String STATUS_SHARED_PREFS_FILENAME = ACTION_PREFIX.replaceAll("[.]$", "");
	protected static final String STATUS_SHARED_PREFS_KEY = "STATUS";
	
	/**
	 * Static so it outlives each service instance, which stops itself once its queue is empty. It
	 * is set after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker; it is never reset, so it
	 * stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the current load, or for the current save after savePlaylist replaces
	 * it, so the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio76133_PlaylistManager() {
		super("Audio76133_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return Audio76133_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio76133_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone;
		// otherwise a pending or running load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread even while the worker is busy. A cancel
			// handled only in onHandleIntent would wait until the current work had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The super call below still queues this intent, and onHandleIntent does nothing
				// with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // if older than 1 day, the playlist is considered stale
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a playlist read
					// before the cancel arrived is discarded. A cancelled flag on any loader or
					// expander still held by this instance also reports the load as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent pl_intent = new Intent();
							pl_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							pl_intent.putExtra(EXTRA_FILENAME, filename);
							pl_intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(pl_intent);
						}
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader reported failure. Receivers tell these cases apart by
						// EXTRA_STATUS.
						Intent nl_intent = new Intent();
						nl_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						nl_intent.addCategory(Intent.CATEGORY_DEFAULT);
						nl_intent.putExtra(EXTRA_STATUS, status.name());
						nl_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(nl_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change which
				// playlist is being expanded.
				Playlist playlistForExpander = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistForExpander != null) {
					String playlistId = playlistForExpander.id;
					// Each id names a string array: files, titles, descriptions and track types. A
					// missing extra yields id 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistForExpander.id);
						return;
					} else {
						if (playlistForExpander != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder takes the id and name, and the metadata is copied
								// below it. Only the tracks come from the resource arrays.
								expander = new Playlist.PlaylistBuilder(playlistForExpander.id, playlistForExpander.name);
								if (expander != null) {					
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlistForExpander.author;
									expander.category = playlistForExpander.category;
									expander.description = playlistForExpander.description;
									expander.artwork = playlistForExpander.artwork;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}	
							}
						}	
					}
					// The main thread can cancel the expander while addTracks or build is running;
					// that is checked here, after they return.
					if (expander != null && expander.isCancelled()) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(playlistForExpander);
						if (expandedPlaylist != null) {
							Intent pl_intent = new Intent();
							pl_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							pl_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(pl_intent);
						}
						// The save runs after the expanded broadcast on the same worker thread, so
						// SAVED or ERROR_SAVING always follows EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id or filename to report, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistsToSave = currentPlaylist;
				savePlaylist(playlistsToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	static boolean isLoading(ContextWrapper cw) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading.
		isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoading;
	}

	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = readStatus(cw) == PlaylistStatus.EXPANDING;
		return isExpanding;
	}

	static boolean isSaving(ContextWrapper cw) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving.
		isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isSaving;
	}
	
	/**
	 * Reads the stored copy, so it reflects the last status written by any instance, even one
	 * already destroyed. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String defaultValue = status.name();
		SharedPreferences shPrefs = cw.getSharedPreferences(STATUS_SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (shPrefs != null) {
			if (shPrefs.contains(STATUS_SHARED_PREFS_KEY)) {
				status = PlaylistStatus.valueOf(shPrefs.getString(STATUS_SHARED_PREFS_KEY, defaultValue));
			}
		}
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio76133_PlaylistManager.ACTION_LOAD, null, context, Audio76133_PlaylistManager.class);
		intent.putExtra(Audio76133_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check, so the file is accepted whatever its
		// timestamp.
		intent.putExtra(Audio76133_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences shPrefs = getSharedPreferences(STATUS_SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (shPrefs != null) {
			SharedPreferences.Editor editor = shPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value; setStatus is called only from the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; the field supplies EXTRA_STATUS to broadcasts,
	 * which is why callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_SHARED_PREFS_KEY, status);
	}

	private void broadcastError(String filename, String playlistId) {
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

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so time spent loading does not count toward age.
				// Example: maxAge 86,400,000 and a timestamp two days old give an age of
				// 172,800,000, so the playlist is STALE. A negative age, meaning a timestamp in
				// the future, is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);	
					} else {
						// Only an accepted playlist is returned and passed to AudioService.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);	
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While status is SAVING, onDestroy does not mark it
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist); 
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);	
					broadcastError(filename, null);	
				}					
			}
		}
	}
}
