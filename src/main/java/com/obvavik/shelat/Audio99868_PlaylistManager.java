/*
 * Runs playlist requests one at a time on the IntentService worker thread. A load request reads a
 * file through a PlaylistLoader, checks its age, keeps the result in the static currentPlaylist,
 * tells AudioService and broadcasts the outcome. An expand request rebuilds that current playlist
 * with tracks from four string-array resources and can then save it. A save request writes the
 * current playlist to a file. Every step records a PlaylistStatus in a private SharedPreferences
 * file, which the static helpers read from other components. Cancel intents are handled on the
 * main thread through volatile fields that the worker thread checks.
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
 * This {@link IntentService} loads and expands playlists in the background, when the
 * {@link #ACTION_LOAD} and {@link #ACTION_EXPAND} intent actions are received,
 * respectively.
 * <p>
 * In addition, there also is an {@link #ACTION_CANCEL} action to cancel the
 * loading or expanding of a playlist, and an {@link #ACTION_SAVE} action to save
 * a playlist to a file.
 * <p>
 * You start this service with {@link Context#startService(Intent)} providing it the appropriate
 * Intent, and it stops automatically when there are no more Intents remaining to be
 * processed in its work queue.
 * <p>
 * Results are sent as local broadcasts when a playlist is loaded, expanded or saved,
 * or when an error occurs.
 */
public class Audio99868_PlaylistManager extends IntentService {

	public static final String INTENT_PREFIX = "com.obvavik.shelat.Audio99868.PlaylistManager";
	/**
	 * Extras use this prefix, not INTENT_PREFIX, so senders and receivers must use the EXTRA_
	 * constants below rather than build keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager";

	/**
	 * Preferences key under which putStatus stores the status name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

    public static final String ACTION_LOAD = INTENT_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = INTENT_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR_ACTION = INTENT_PREFIX + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sets max age to 0 so a file of any age is accepted; an intent without this extra is held to
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio99868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class clears it once set.
     */
    private volatile boolean cancelled;
	/**
	 * Last status written by updateStatus; broadcastError and the not-loaded broadcast send its
	 * name, so it must be updated before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Both are volatile because the worker thread replaces them while onStartCommand and onDestroy
	 * read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcaster;

    public Audio99868_PlaylistManager() {
	    super("Audio99868_PlaylistManager");
    }

	/**
	 * Load a playlist from a file.
	 * @param filename Name of the playlist file to load
	 * @param maxAgeMilliSecs Maximum age of the file; 0 or less accepts a file of any age
	 * @return The playlist object, or null if the file is stale, missing, can't be read
	 * or the loading was cancelled
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	    long millisecs;

	    Playlist playlist = null;

		// Stored in the field before loading, so a cancel arriving during load() can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		    try {
			    // Time is taken before the load, so the age is measured from when the request
			    // began.
			    millisecs = System.currentTimeMillis();
			    loader.load(this, filename);
			    // check if the loader was cancelled during 'open'
				if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with maxAge 86,400,000 and a file stamped two hours before the
                    // request, the age is 7,200,000, so it is FRESH. A timestamp later than the
                    // request gives a negative age, which is STALE unless maxAge is 0 or less.
                    long playlistFileAge = millisecs - loader.timestamp;
			        if ((maxAgeMilliSecs <= 0)
					        || ((playlistFileAge >= 0) && (playlistFileAge <= maxAgeMilliSecs))) {
				        // AudioService learns of the playlist here, before onHandleIntent sends
				        // the loaded broadcast.
				        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // tell AudioService
                        AudioService.onPlaylistLoaded(playlist);
		            } else {
                        updateStatus(PlaylistStatus.STALE);
	                }
                }
		    } catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
			    e.printStackTrace();
			    updateStatus(PlaylistStatus.ERROR_LOADING);
		    }
	    }

		return playlist;
    }

	static final String PREF_FILE_NAME = "com.obvavik.shelat.Audio99868.PlaylistManager";
    /**
     * Reads the file written by putStatus and returns UNKNOWN when no status has been stored. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
	    SharedPreferences prefs;
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
	    return status;
    }
	public static String getActionPrefix() {
		// Gives the action prefix with a trailing dot, e.g. for matching actions such as
		// ACTION_LOAD.
		return Audio99868_PlaylistManager.INTENT_PREFIX + '.';
	}
    /**
     * Static, so it outlives a service instance. Load sets it, expand replaces it with the
     * expanded playlist, and save and expand read it.
     */
    private static Playlist currentPlaylist;
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		boolean needError = false;

		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING.
		if ((playlist != null) && !(filename == null || "".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader wrapping the playlist. It replaces the loader field,
			// and onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					needError = true;
					e.printStackTrace();
				}
			}
		} else {
			needError = true;
		}

		if (needError) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    /**
     * Updates the in-memory status and the preferences copy together, so the static helpers see
     * the same value.
     */
    private void updateStatus(PlaylistStatus endStatus) {
        status = endStatus;
        putStatus(STATUS, status);
    }

	private void broadcastPlaylistSaved(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the status extra; the filename and id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()  {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
	/**
	 * Reads the persisted status rather than the field, so it works from any component holding a
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

	    broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
	 * This method is called on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * When all requests have been handled, the IntentService stops itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus endStatus = PlaylistStatus.UNKNOWN;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24); // 1 day

				if ((filename == null) || "".equals(filename)) {
					endStatus = PlaylistStatus.ERROR_LOADING;
					updateStatus(endStatus);

					broadcastError(filename, /*playlistId*/ null);
				} else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any one of the three cancellation sources counts, including a builder left
					// cancelled by an earlier expand request.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						endStatus = PlaylistStatus.CANCELLED_LOADING;
						updateStatus(endStatus);
						broadcastError(filename, /*playlistId*/ null);
                    } else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigns the static field, so later expand and save requests work
								// on this playlist.
								this.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// after a failed or cancelled load.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Expanding needs a playlist from an earlier load.
				if (currentPlaylist == null) {
					endStatus = PlaylistStatus.ERROR_EXPANDING;
					updateStatus(endStatus);

					broadcastError(null, null);
				} else {
					String playlistId = currentPlaylist.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException; callers must supply all four ids.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					Resources res;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] types;

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before building starts ends the request early with the
					// id of the unexpanded playlist.
					if (cancelled) {
						endStatus = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(endStatus);

						broadcastError(null, currentPlaylist.id);
						return;
					} else if ((currentPlaylist == null) ||
							((boolean) ((res = getResources()) == null))) {
						// nothing to expand with; reported below as an error
					} else {
						// The builder takes the id and name; the lines below copy the remaining
						// metadata so the expanded playlist keeps it.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
										currentPlaylist.name);
						if (expander != null) { // NOTE: shouldn't be null here
							files = res.getStringArray(filesId);
							titles = res.getStringArray(titlesId);
							descriptions = res.getStringArray(descriptionsId);
							types = res.getStringArray(typesId);

							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;

							expander.artwork = currentPlaylist.artwork;

							// The four arrays go in the same order as their resource extras;
							// build() gives the expanded playlist.
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}

					// Checked after building, so a playlist built before the cancel took effect is
					// dropped and not broadcast.
					if ((expander != null) && expander.isCancelled()) {
						endStatus = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(endStatus);

						broadcastError(null, playlistId);
					} else if (playlist != null) {

						endStatus = PlaylistStatus.EXPANDED;
						updateStatus(endStatus);
						// tell AudioService about the original playlist
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						endStatus = PlaylistStatus.ERROR_EXPANDING;
						updateStatus(endStatus);

						broadcastError(null, playlistId);
					}
                }
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The playlist saved is whichever load or expand last set currentPlaylist; if
				// neither ran, savePlaylist reports an error.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches running work at
	 * once. The cancel intent is still passed to super, and onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// runs on the main thread: set the cancelled flag and stop the
				// running loader or expander, which work in the intentService thread
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not cancelled, so onDestroy cannot interrupt a save; a pending
		// or running load or expansion is stopped.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
