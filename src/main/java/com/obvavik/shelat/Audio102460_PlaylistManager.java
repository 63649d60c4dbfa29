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
 * An IntentService (for asynchronous handling of intents
 * on a separate thread) that deals with Playlists, including:
 * loading from file, expanding, and saving to file. 
 * 
 * To use this class, the current context should 
 * "startService(intent)" where intent is created using a 
 * call to one of the static intent creation methods, e.g.
 * <code>Audio102460_PlaylistManager.createLoadIntent(this, "filename")</code>
 * This sends a local broadcast when the playlist operation 
 * has finished or failed. 
 * 
 * Intents are handled one-at-a-time.
 * 
 * This object keeps track of its own status and persistently stores 
 * it within SharedPreferences.
 * 
 * Call readStatus(contextWrapper) to check its status
 */

public class Audio102460_PlaylistManager extends IntentService {
	
	/**
	 * The preferences file name is this prefix minus its trailing dot,
	 * "com.obvavik.shelat.Audio102460.PlaylistManager"; readStatus and putStatus must derive it the
	 * same way or status reads will miss what was written.
	 */
	private static final String ACTION_PREFIX = 
			"com.obvavik.shelat.Audio102460.PlaylistManager.";
	
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = 
			"com.obvavik.shelat.PlaylistManager.";
	
	@SuppressWarnings("unused")
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD =	
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =	
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =	
			ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED =	
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =	
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =	
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =	
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =	
			ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// INTERNAL STATUS (saved in Shared Prefs)
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it is shared by every service instance and by static callers, and it outlives a
	 * destroyed service within the process.
	 */
	private static Playlist currentPlaylist;
	
	// Local broadcast manager used to send the status broadcasts.
	private LocalBroadcastManager broadcastManager; 
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// Playlist workers; each keeps its own state
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	// Set when a CANCEL action arrives
	private volatile boolean cancelled;
	
	public Audio102460_PlaylistManager() {
		super("Audio102460_PlaylistManager");
	}
	
	/**
	 * Create the Intent used to load the Playlist and 
	 * then pass it to startService on the outgoing Context
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio102460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved age is
		// accepted; the one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age runs from the start of the load. With
				// maxAge 86400000 and a timestamp 25 hours earlier, age is 90000000, so the
				// playlist is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Continue only if the loader was neither cancelled nor failed
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Load successful; discard if older than maxAge
					long age = now - (loader.timestamp);
					// A negative age (timestamp in the future) is also treated as stale.
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// recent enough, so use it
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
		// Returns null when the playlist is stale, not found, unreadable, cancelled or failed; in
		// the last two cases the status is left as the caller set it.
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		String sstatus = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must open the same file that putStatus writes to.
		SharedPreferences sp = ctx.getSharedPreferences(
				ACTION_PREFIX 
				.substring(0, ACTION_PREFIX.lastIndexOf(".")),
				Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains(STATUS)) {
				sstatus = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name, so renaming a constant
				// makes valueOf throw on old stored values.
				status = PlaylistStatus.valueOf(sstatus);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	@Override
	public void onDestroy() {
		
		// If the service is destroyed while a worker is still busy, stop it.
		if(this.status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(builder != null) {
			if(builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker
	 * thread with the intent that started the service.  When
	 * this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename is reported as ERROR_LOADING without reading anything.
				if(filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// Cancellation wins over the load result, so a playlist that loaded is still
					// reported as CANCELLED_LOADING.
					if(this.cancelled || (loader != null && loader.isCancelled()) 
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(pl != null) {
							broadcastLoaded(pl, filename);							
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Read once so that a change to the static field during expansion does not affect
				// this run.
				Playlist sourcePlaylist = currentPlaylist;
				String plid = null;
				if(sourcePlaylist != null) {
					plid = sourcePlaylist.id;
					// Check the intent for resource identifiers to fill the new playlist's fields
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename this can still be true; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if(sourcePlaylist != null) {
							Resources r = getResources();
							if(r != null) {
								builder = new Playlist.PlaylistBuilder(
										sourcePlaylist.id, sourcePlaylist.name);
								if(builder != null) {
									String[] files = r.getStringArray(filesResId);
									String[] names = r.getStringArray(namesResId);
									String[] desc = r.getStringArray(descResId);
									String[] type = r.getStringArray(typeResId);
									builder.description = sourcePlaylist.description;
									builder.author = sourcePlaylist.author;
									builder.category = sourcePlaylist.category;
									builder.artwork = sourcePlaylist.artwork;
									pl = builder.addTracks(files, names, desc, type).build();
								}
							}
						}
					}
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else {
						if(pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(sourcePlaylist);
							// Broadcast before saving, so listeners learn of the expansion even if
							// the save then fails.
							broadcastExpanded(pl);
							if(saveAfterExpanding) {
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
						}
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the queue; a null
				// playlist or filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles CANCEL right away, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for every startService call, so CANCEL reaches the running
		// job without waiting behind queued intents. The super call still queues the intent, and
		// onHandleIntent then ignores it.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if(loader != null) { 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null) { builder.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void putStatus(String tag, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				ACTION_PREFIX 
				.substring(0, ACTION_PREFIX.lastIndexOf(".")),
				Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString(tag, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// status as soon as setStatus returns.
				ed.commit();
			}
		}		
	}

	/**
	 * The broadcast methods send this.status, so setStatus must run before any of them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 	
		putStatus(STATUS, status);
	}
	
	private void broadcastError(String filename, String plid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(plid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist pl, String filename) {
		if(pl != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = pl; // keep as the current playlist
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist pl) {
		if(pl != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl; // keep as the current playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if(pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so that CANCEL can reach it; onDestroy leaves it alone
			// because the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Only a successful save returns here; an IOException falls through to
					// ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		if(readStatus(ctx) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading and also, in isSaving, as saving.
		if(status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if(status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
}
