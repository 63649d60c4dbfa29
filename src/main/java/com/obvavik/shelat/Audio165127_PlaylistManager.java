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
 * An {@link IntentService} subclass used to load and save
 * {@link com.obvavik.shelat.Playlist Playlist} objects, and also to handle
 * expansion of playlists through {@link Playlist.PlaylistExpander Playlist.PlaylistExpander}
 * objects.
 */
public class Audio165127_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio165127.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.";
	
	/*
	 * Single, static copy of the playlist, shared by the initial load and
	 * all later expansion and saving.
	 */
	private static Playlist currentPlaylist = null;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread in onStartCommand and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio165127_PlaylistManager() {
		super("Audio165127_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist in the background (the result is
	 * reported through a broadcast message).
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio165127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so loads from this intent
		// are never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the stored status of all playlist management activity for the
	 * given context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The preferences file is named after ACTION_PREFIX without its trailing dot,
		// "com.obvavik.shelat.Audio165127.PlaylistManager". putStatus must use the same name or this
		// read will not see its writes.
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant, so renaming a constant breaks reading of previously stored
			// values.
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Returns current action prefix for the Audio
	 * {@link com.obvavik.shelat.Playlist Playlist} package. All actions and
	 * broadcasts begin with this prefix.
	 * 
	 * @return {@linkplain String} containing current action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Start the playlist loading and retrieve the playlist timestamp.
				long timeNow = System.currentTimeMillis();       
				loader.load(Audio165127_PlaylistManager.this, filename);

				// The result stays null and no status is set here, so the status remains LOADING
				// from onHandleIntent.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					// We're cancelled, or loading has returned an error.
					// do nothing
				} else {
					// Check the playlist "freshness".
					long playlistAge = timeNow - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with maxAge 86400000 and a timestamp 25 hours old, the age is 90000000 and
					// the result is STALE with null returned.
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
						// Playlist has timed out; mark timeout and return immediately.
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					// Get the completed playlist.
					result = loader.getPlaylist(Audio165127_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);

					// Notify the audio service.
					AudioService.onPlaylistLoaded(result);
				} 
			} catch (FileNotFoundException e) {
            	// This is often expected; no need for stack trace.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Only IO errors other than FileNotFoundException reach here, because
				// FileNotFoundException is a subclass and its catch comes first.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Sets the current playlist to the given playlist.
	 * 
	 * @param playlist - {@linkplain Playlist} to be made current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty name is rejected like null. The error broadcast then carries no filename if it
		// was null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The loader field now points at the save loader, so onStartCommand can cancel it.
		// onDestroy leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

    	try {
    		loader.save(Audio165127_PlaylistManager.this, filename);
    		setStatus(PlaylistStatus.SAVED);

			sendPlaylistSavedBroadcast(filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    	}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the preference lets the static getStatus
	 * read the state from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null) {
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    if (editor != null) {
		    	editor.putString(key, value.name());
		    	// commit writes synchronously, so getStatus sees the new value as soon as
		    	// setStatus returns.
		    	editor.commit();
		    }
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must set the error status
		// before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the current playlist stored by the manager.
	 * 
	 * @return {@linkplain Playlist} corresponding to the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the current playlist status for the given context is set
	 * to EXPANDING.
	 * 
	 * @param context - the context whose stored status is read.
	 * @return true if this context is in the process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the current playlist status for the given context is set
	 * to LOADING or EXPANDING.
	 * 
	 * @param context - the context whose stored status is read.
	 * @return true if this context is in the process of loading, or expanding a
	 *         playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if the current playlist status for the given context is set
	 * to SAVING or EXPANDING.
	 * 
	 * @param context - the context whose stored status is read.
	 * @return true if this context is in the process of saving, or expanding a
	 *         playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a handle to the local broadcast manager (used to send messages back to the
		// user interface thread).
		broadcastManager = LocalBroadcastManager.getInstance(Audio165127_PlaylistManager.this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Stop any running load, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status, even while a save is running.
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 × 60 × 60 × 1000, one day) applies only when the
				// extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Because cancelled is never reset, every later load handled by this service
					// instance also reports CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (newPlaylist != null) {
							if ((newPlaylist != null)) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(newPlaylist);
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								broadcastManager.sendBroadcast(i);
							}
	    				} else {
	            			Intent i = new Intent();
	            			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			i.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The status tells receivers why loading failed: STALE, NOT_FOUND,
	            			// ERROR_LOADING, or still LOADING after a cancelled or failed loader.
	            			i.putExtra(EXTRA_STATUS, status.name());
	            			i.putExtra(EXTRA_FILENAME, filename);
	
	            			broadcastManager.sendBroadcast(i);
	            		}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing extras default to 0, and Resources.getStringArray throws
					// NotFoundException for id 0, so all four ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							Resources r = getResources();
							if (r != null) {
								// The expander keeps the current playlist's id and name, and its
								// metadata is copied over below.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] filenames = r.getStringArray(filesResId), titles = r
											.getStringArray(titlesResId), descriptions = r
											.getStringArray(descriptionsResId), trackTypes = r
											.getStringArray(trackTypesResId);

									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expander.description = playlist.description;
									expander.category = playlist.category;
									
									result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the streaming service that the playlist has been expanded.
							AudioService.onPlaylistExpanded(playlist);

							if (result != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded result becomes the current playlist before
								// receivers are told.
								setCurrentPlaylist(result);
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
		
								broadcastManager.sendBroadcast(i);
							}

							// Saving moves the status from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancelling is done here on the main thread because onHandleIntent runs intents one
			// at a time and would reach this one only after the running work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
