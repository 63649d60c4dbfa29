/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file and accepts it
 * only if it is young enough. An expand rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, and a save writes the current playlist to a file.
 * The playlist passed between these steps sits in a static field, so a load has to come before an
 * expand or save. Each step also stores its status in SharedPreferences for the static is*
 * queries, and a cancel intent is caught in onStartCommand on the main thread so it can reach work
 * already running.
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

import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76134_PlaylistManager extends IntentService {
	public static String getPackagePrefix() {
		return "com.obvavik.shelat.Audio76134.PlaylistManager.";
	}
	
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	private static final String ACTION_LOAD   = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getPackagePrefix() + "action.SAVE";
	
	public static final String EXTRA_FILENAME                 = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID             = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                   = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID              = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED      = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                = getPackagePrefix() + "broadcast.ERROR";
	
	private static final String SETTINGS_NAME = "com.obvavik.shelat.Audio76134.PlaylistManager";
	
	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so any file that loads
	 * successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio76134_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Written on the worker thread but read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing in this class
	 * resets it, so everything left for this instance sees it as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Key of the status saved to <code>SharedPreferences</code>.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by all instances: a successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on each load and also on each save, so during a save it holds the saving loader;
	 * onDestroy relies on that.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	public Audio76134_PlaylistManager() {
		super("Audio76134_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name back
	 * through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expand can end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override	
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save also runs through the loader field, so the loader is only cancelled when not
		// saving, while the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending()||loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()||expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The current status name goes in every error broadcast so receivers can tell which failure or
	 * cancel state caused it; filename and playlist id are added only when non-null.
	 */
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails at once, before any loader is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A cancel request may have come in while the playlist was loading.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else {
						// Null means the file was stale, missing, unreadable or the loader failed,
						// and the status extra says which: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING after a loader failure.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH as set by loadPlaylist, and the playlist
							// becomes current before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				
				String playlistId         = null;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					playlistId                   = loadedPlaylist.id;
					final int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename        = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check, so shouldSave can be true;
					// savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave     = (!"".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts returns early, so no builder
					// is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, loadedPlaylist.id);
						return;
					} else if ((loadedPlaylist != null)) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so a cancel from onStartCommand
							// or onDestroy can reach it mid-build.
							expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files        = res.getStringArray(filesResId);
								String[] titles       = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes   = res.getStringArray(trackTypesResId);
								
								PlaylistBuilder builder = expander;
								// Tracks come from the four resource arrays; id, name, author,
								// category, artwork and description are carried over from the
								// loaded playlist.
								builder.author       = loadedPlaylist.author;
								builder.category        = loadedPlaylist.category;
								builder.artwork = loadedPlaylist.artwork;
								builder.description      = loadedPlaylist.description;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel request may have come in while the playlist was expanding.
					if ((expander != null) && expander.isCancelled()) {
						// A cancelled build is reported as CANCELLED_EXPANDING even if build
						// returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one as current, so a later
							// ACTION_SAVE writes the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (shouldSave) {
							// After this the final status is SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else {
					// Without a loaded playlist there is nothing to expand, so the error goes out
					// with a null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		}
	}

	/**
	 * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so a
	 * readStatus call elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, so a cancel takes effect
		// while onHandleIntent is still busy with an earlier request; the cancel intent is still
		// queued and does nothing when handled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel at once instead of waiting for the queued intent to be handled.
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			
			try {
				// Age is measured from the time taken before loading. With the default maxAge of
				// 86,400,000 ms and a timestamp two days old, loadMillis is 172,800,000, so the
				// result is STALE and null. A timestamp later than now gives a negative
				// loadMillis, which is also STALE unless maxAge is 0 or less.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load sets no status here and returns null, leaving the
				// status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadMillis = nowMillis - loader.timestamp;
					if ((maxAge <= 0) || ((loadMillis >= 0) && (loadMillis <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if (
				(newPlaylist != null) &&
				(filename != null) && (!"".equals(filename))
		) {
			setStatus(PlaylistStatus.SAVING);
			
			// The save reuses the loader field, holding a loader that wraps the playlist, which is
			// what onDestroy checks before cancelling.
			loader = new PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				// Returning here skips the error broadcast that each failure path below reaches.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		
		sendError(filename, null);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio76134_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio76134_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
