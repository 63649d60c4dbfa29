/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome to the app through local broadcasts. Every step records a PlaylistStatus
 * both in memory and in private shared preferences, so other components can query progress through
 * the static readStatus, isLoading, isSaving and isExpanding helpers. The most recently loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE both work on that field, so a
 * LOAD or EXPAND must succeed first. CANCEL takes effect in onStartCommand on the main thread,
 * because queued intents are handled one at a time.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio95899_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers through the static accessors. broadcastLoaded and
	 * broadcastExpanded set it; EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the persisted status. Broadcasts send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public static final String getActionPrefix() {
		return "com.obvavik.shelat.Audio95899.PlaylistManager.";
	}

	
	static final boolean isExpanding(final ContextWrapper context_wrapper) {
		return PlaylistStatus.EXPANDING == readStatus(context_wrapper);
	}
	
	static final boolean isLoading(final ContextWrapper context_wrapper) {
		final PlaylistStatus playlist_status = readStatus(context_wrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return PlaylistStatus.LOADING == playlist_status ||
		       PlaylistStatus.EXPANDING == playlist_status;
	}
	
	static final boolean isSaving(final ContextWrapper context_wrapper) {
		final PlaylistStatus playlist_status = readStatus(context_wrapper);
		return PlaylistStatus.SAVING == playlist_status ||
		       PlaylistStatus.EXPANDING == playlist_status;		
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper context_wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preference file name and the STATUS key must match those used by saveStatus.
		final SharedPreferences shared_prefs = context_wrapper.getSharedPreferences("com.obvavik.shelat.Audio95899.PlaylistManager", Context.MODE_PRIVATE);
		if (shared_prefs != null && shared_prefs.contains("STATUS")) {
			final String status_name = shared_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status_name);
		}
		return result;
	}
	
	static final Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.obvavik.shelat.Audio95899.PlaylistManager.action.LOAD", null, context, Audio95899_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept a stored playlist of any age. Without this
		// extra, LOAD defaults to one day.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static final Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static final void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	public Audio95899_PlaylistManager() {
		super("Audio95899_PlaylistManager");
	}

	
	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left running. Only a pending or running load is marked
		// cancelled.
		if (PlaylistStatus.SAVING != status && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();		
	}
	
	
	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;
		String playlist_filename;
		String audio_base_uri;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio95899.PlaylistManager.action.LOAD".equals(action)) {
				// Status is set to LOADING before validation, so even a bad request leaves a
				// persisted status behind.
				setStatus(PlaylistStatus.LOADING);
				
				playlist_filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				final long max_age_millisecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (playlist_filename == null || "".equals(playlist_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist_filename, null);
					
				} else {
					
					playlist = loadPlaylist(playlist_filename, max_age_millisecs);
					
					// Cancellation is checked before the result, because a cancelled load also
					// returns null. This way cancellation is reported as CANCELLED_LOADING rather
					// than as not loaded.
					if (cancelled ||
					    (loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist_filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist_filename, playlist);
					} else {
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader reported cancellation or failure
						// without throwing.
						broadcastNotLoaded(playlist_filename);
					}
				}
				
			} else if ("com.obvavik.shelat.Audio95899.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so the broadcasts later in this request cannot change the playlist
				// being expanded.
				final Playlist loaded_playlist = loadedPlaylist;
				
				if (loaded_playlist != null) {
					final String playlist_id = loaded_playlist.id;
				
					// Each resource id defaults to 0 when its extra is missing.
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					final int files_res_id = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					playlist_filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save_after_expanding = (! "".equals(playlist_filename)) &&
					                                     intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					playlist = null;
					
					// This flag is set by a CANCEL handled in onStartCommand before this request
					// began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded_playlist.id);
						return;
						
					} else {
						final Resources resources = this.getResources(); 
						
						if (resources != null) {						
							// Stored in the field so that CANCEL or onDestroy can cancel the build
							// in progress. The new builder keeps the id and name of the loaded
							// playlist and copies its artwork, author, description and category.
							expander = new Playlist.PlaylistBuilder(loaded_playlist.id, loaded_playlist.name);
							
							if (expander != null) {
								audio_base_uri  = loaded_playlist.artwork;
								
								final String[] files        = resources.getStringArray(files_res_id);
								final String[] titles       = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types  = resources.getStringArray(track_types_res_id);
								
								expander.artwork = audio_base_uri;
								expander.author = loaded_playlist.author;
								expander.description = loaded_playlist.description;
								expander.category = loaded_playlist.category;
								
								// The four arrays are passed side by side. The builder returned by
								// addTracks produces the expanded playlist.
								final Playlist.PlaylistBuilder playlist_builder = expander.addTracks(files, titles, descriptions, track_types);
								playlist = playlist_builder.build();
							}
						}
					}
					
					// expander.cancel() can be called from the main thread while addTracks or
					// build is running, so cancellation is checked again here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// broadcastExpanded then replaces the static playlist with the expanded
						// one.
						AudioService.onPlaylistExpanded(loaded_playlist);

						if (playlist != null) {
							broadcastExpanded(playlist);
						}
						
						if (save_after_expanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING, then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, playlist_filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			} else if ("com.obvavik.shelat.Audio95899.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, savePlaylist gets null and reports ERROR_SAVING.
				playlist = loadedPlaylist;
				playlist_filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, playlist_filename);
				
			} else if ("com.obvavik.shelat.Audio95899.PlaylistManager.action.CANCEL".equals(action)) {
				// All cancel work is done in onStartCommand. Reaching this point only drains the
				// queued intent.
				;
			}
		}
	}
	

	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int start_id) {
		// This runs on the main thread even while onHandleIntent is busy, which is why CANCEL is
		// intercepted here. The intent is still passed to super afterwards and queued.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio95899.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation of
				// any active loader or expander.
				stopSelf();
			}
		}
		
	    return super.onStartCommand(intent, flags, start_id);
	}

	
	/*
	 * Create a LocalBroadcast to notify the UI that the playlist has been loaded.
	 */
	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is stored before sending, so receivers that call getLoadedPlaylist see
			// it.
			setLoadedPlaylist(playlist);
			
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why the load produced nothing, for example STALE or
		// NOT_FOUND.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		setLoadedPlaylist(playlist);
		
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	

	private void broadcastSaved(final String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Called with the playlist filename, which is sent under the FILENAME extra.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastError(final String playlist_filename, final String playlist_id) {
	    final Intent intent = new Intent();
	    intent.setAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // FILENAME and PLAYLIST_ID are added only when they are non-null. For example, EXPAND
	    // errors pass no filename.
	    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());

	    if (playlist_filename != null) {
	    	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", playlist_filename);
	    }
	    
	    if (playlist_id != null) {
	    	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
	    }
	    broadcastManager.sendBroadcast(intent);	
	}
	
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets the static readers in other components see it without a
		// reference to the service.
		saveStatus("STATUS", status);		
	}
	
	private void saveStatus(final String key, final PlaylistStatus playlist_status) {
		final SharedPreferences shared_prefs = this.getSharedPreferences("com.obvavik.shelat.Audio95899.PlaylistManager", Context.MODE_PRIVATE);
		
		if (shared_prefs != null) {
			final SharedPreferences.Editor editor = shared_prefs.edit();
			
			if (editor != null) {
				editor.putString(key, playlist_status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns the playlist only when the loader succeeds and the stored timestamp is recent
	 * enough; otherwise it returns null and sets a status explaining why.
	 */
	private Playlist loadPlaylist(final String playlist_filename, final long max_age_millisecs) {
		Playlist playlist = null;
		long expires = 0L;
		long now = 0;
		long duration = 0;
		
		// Kept in the field so that CANCEL or onDestroy can mark it cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				
				loader.load(this, playlist_filename);
				
				// A cancelled or failed load returns null and leaves the status as LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					;
				} else {
					expires = loader.timestamp;
					// Example: with a one-day limit (86,400,000 ms) and a timestamp two hours old,
					// the duration is 7,200,000 and the playlist is FRESH. A timestamp in the
					// future gives a negative duration, which is STALE unless the limit is 0 or
					// below.
					duration = now - expires;
						
					if (max_age_millisecs <= 0 || (duration >= 0 && duration <= max_age_millisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}				
				
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(final Playlist playlist, final String playlist_filename) {
		if (playlist != null && playlist_filename != null && ! "".equals(playlist_filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field while the status is SAVING keeps onDestroy from
			// cancelling this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, playlist_filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlist_filename);
				// Returning here skips the error reporting below.
				return;
				
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or a save that threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlist_filename, null);		
	}
}
