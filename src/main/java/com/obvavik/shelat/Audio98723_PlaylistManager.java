/*
 * Handles load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and keeps the result in a static currentPlaylist that other classes read. Each
 * step records a status twice: in the status field, and in shared preferences, where the static
 * read helpers find it from other components. Results and failures go out as local broadcasts. A
 * load reads a file through a PlaylistLoader and hands the result to AudioService. An expand
 * builds a new playlist from the current one plus string-array resources and may save it. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the loader and builder that
 * the worker is using.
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

public class Audio98723_PlaylistManager extends IntentService {

	// The current playlist
	private static Playlist currentPlaylist = null;

	// Loader
	private volatile Playlist.PlaylistLoader loader;
	
	// Builder
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
	 * write visible there.
	 */
	private volatile boolean cancelled;

	// The status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Local broadcast manager
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Must implement when extending IntentService. Must have empty constructor.
	 * Name can be anything.
	 */
	public Audio98723_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio98723_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent buildLoadIntent(Context context, final String filename) {
        Intent intent = new Intent("com.obvavik.shelat.Audio98723.PlaylistManager.action.LOAD", null, context, Audio98723_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or an exception. On cancel or failure the status
	 * is left as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist loaded = null;
		final long currentTimeMillis;  // Milliseconds since January 1, 1970
		long  age = 0;  // Age of the playlist
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
			
				// The age is measured from the clock reading taken before the load starts.
				currentTimeMillis = System.currentTimeMillis();
				
	            loader.load(this, filename);

				// onHandleIntent then tells a cancel apart from a failure by asking the loader
				// again.
				if (loader.isCancelled() || loader.hasFailed()) {
					return loaded;
				}
				
				// If the playlist is too old, it's not valid
				age = currentTimeMillis - loader.timestamp;
				// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives
				// an age over the limit, so the status is STALE. A timestamp in the future gives a
				// negative age, which is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return loaded;
				}
	
	            // Load the playlist
				loaded = loader.getPlaylist(this);
	
				this.setStatus(PlaylistStatus.FRESH);

				// Runs before onHandleIntent checks for cancellation, so AudioService can receive
				// a playlist that is then reported as cancelled.
				AudioService.onPlaylistLoaded(loaded);

			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored name is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
			cw.getSharedPreferences("com.obvavik.shelat.Audio98723.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Shared start of the action and broadcast names, such as action.LOAD and broadcast.ERROR.
	 */
	public static String getActionPrefix() {
	   return "com.obvavik.shelat.Audio98723.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Success gives SAVED plus PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
		if (playlist != null && filename != null && !"".equals(filename)) {

			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a CANCEL or onDestroy arriving now targets this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			
			try {
				
				// Write the playlist
				loader.save(this, filename);
				// As soon as it's saved, update the status
				this.setStatus(PlaylistStatus.SAVED);  
				
				// Notify local receivers that the playlist was saved
				this.broadcastPlaylistSaved(filename);
				
				saved = true;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		
		return;
	}
	
	/**
	 * The broadcasts read status, so the status must be set before broadcastError is called.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		this.putStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent msg = new Intent();
		msg.setAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_SAVED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
	    /*
	     * Broadcasts the Intent to receivers in this application.
	     */
	  localBroadcast.sendBroadcast(msg);
   	}
	
	/**
	 * commit writes synchronously, so readStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {

		SharedPreferences pref = getSharedPreferences("com.obvavik.shelat.Audio98723.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred. The filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent msg = new Intent();
		msg.setAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcast.sendBroadcast(msg);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		boolean res = false;
		if (Audio98723_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING) {
			res = true;
		}
		return res;
	}

	/**
	 * Like the other status queries, this reads the persisted status rather than a field, so
	 * callers need no bound instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio98723_PlaylistManager.readStatus(cw);
		boolean res = false;
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			res = true;
		}
		return res;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio98723_PlaylistManager.readStatus(cw);
		boolean res = false;
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			res = true;
		}
		return res;
	}

	@Override
	public void onCreate() {
		// localBroadcast must exist before any intent is handled; onCreate runs before
		// onStartCommand and onHandleIntent.
		super.onCreate();

		// Get a handle to the Local Broadcast Manager object
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		/*
		 * If I am saving the playlist, let the process run to completion
		 */
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			// A loader is cancelled by setting its state directly, except while saving, so a save
			// runs to completion. The builder is cancelled in every status.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ("com.obvavik.shelat.Audio98723.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// The default 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins over a result, so a playlist loaded just before CANCEL is
				// neither stored nor reported as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent msg = new Intent();
						msg.setAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						
						msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
						msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
					    /*
					     * Broadcasts the Intent to receivers in this application.
					     */
					  localBroadcast.sendBroadcast(msg);
					}
				} else {
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// when the loader reported failure.
					final Intent msg = new Intent();
					msg.setAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
					msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
					/*
					 * Broadcasts the Intent to receivers in this application.
					 */
					localBroadcast.sendBroadcast(msg);
				}
			} else if ("com.obvavik.shelat.Audio98723.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = Audio98723_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				if (oldPlaylist != null) {
					id = oldPlaylist.id;
					final int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String[] names = null;
					String[] titles = null;
					String[] descr = null;
					String[] types = null;
					// Checked before any resources are read, so a cancel that arrives first skips
					// the build entirely.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand or onDestroy can cancel a
							// build that is already running.
							this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (this.builder != null) {
								names = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descr = resources.getStringArray(descResId);
								types = resources.getStringArray(typesResId);
								// Carry the old playlist's settings over to the expanded one
								this.builder.description = oldPlaylist.description; 
								this.builder.artwork = oldPlaylist.artwork; 
								this.builder.category = oldPlaylist.category; 
								this.builder.author = oldPlaylist.author; 
								expandedPlaylist = this.builder.addTracks(names, titles, descr, types).build();
							}
						}
					}
					// build can return after the builder was cancelled, so the cancel is checked
					// before the result is accepted.
					if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, oldPlaylist.id);
						return;
					}
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (expandedPlaylist != null) {
							final Intent msg = new Intent();
							msg.setAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							
							msg.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		
						    /*
						     * Broadcasts the Intent to receivers in this application.
						     */
						  localBroadcast.sendBroadcast(msg);
						}
						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);  
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String) null, id);
					}
				} else {
					// There is no current playlist to expand.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, null);
				}
			} else if ("com.obvavik.shelat.Audio98723.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static currentPlaylist; savePlaylist sets SAVING again, but only for
				// valid input.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
			} else if ("com.obvavik.shelat.Audio98723.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a request already running sees
		// the cancel at once. The CANCEL intent still goes to super and reaches onHandleIntent,
		// where it does nothing.
		if (intent != null && "com.obvavik.shelat.Audio98723.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
