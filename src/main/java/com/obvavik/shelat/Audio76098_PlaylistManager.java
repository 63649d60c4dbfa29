/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it. Callers learn the outcome from
 * local broadcasts. onHandleIntent dispatches each queued intent by action. Loading fills the
 * static currentPlaylist, expanding replaces it, and saving writes it out. Each step records its
 * progress in shared preferences, so other components can query it through the static readers
 * without binding. Cancel requests are handled on the main thread in onStartCommand, which flips
 * volatile fields that the worker thread checks after each long step.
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

public class Audio76098_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the job that onHandleIntent is
     * running. savePlaylist reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL, and the shown code never clears it. Any load or expand that this
     * service instance handles after a cancel therefore reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	private static final String PREFS_NAME = "com.obvavik.shelat.Audio76098.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    public final static String PLAYLIST_SAVED = "com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String PLAYLIST_LOADED = "com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ERROR = "com.obvavik.shelat.Audio76098.PlaylistManager.broadcast.ERROR";

    public static String getPrefix() {
        return "com.obvavik.shelat.Audio76098.PlaylistManager.";
    }

	public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.obvavik.shelat.Audio76098.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio76098.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvavik.shelat.Audio76098.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.obvavik.shelat.Audio76098.PlaylistManager.action.CANCEL";

	/**
	 * Static, so it outlives each service instance and can be reached through the static get and
	 * set methods.
	 */
	private static	Playlist currentPlaylist;

	public Audio76098_PlaylistManager() {
		super("Audio76098_PlaylistManager");
	}

	/**
	 * A max age of 0 tells loadPlaylist to accept a file of any age. An intent that omits this
	 * extra gets onHandleIntent's one-day default instead.
	 */
	static Intent buildLoadIntent(Context context, String uri) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio76098_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, uri);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the loader
	 * cancels or fails without throwing, no status is set here, so the caller's LOADING stays in
	 * place. Age is measured from just before the load starts. For example, with a file stamped
	 * two hours earlier, age is 7,200,000 ms, which is within a one-day limit of 86,400,000, so
	 * the result is FRESH. A timestamp in the future gives a negative age, which counts as STALE
	 * unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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

	/**
	 * Reads the status from preferences and returns UNKNOWN when none has been written. valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
            if (prefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

	/**
	 * Keeps the in-memory field and the persisted copy in step. Static readers in other components
	 * only see the persisted copy.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePref(PREFS_STATUS, status);
    }

    private void writePref(String key, PlaylistStatus state) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.putString(key, state.name());
        // commit writes synchronously, so a readStatus call made right after setStatus sees the
        // new value.
        ed.commit();
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * The current status name lets receivers tell which step failed. The filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
       	intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
       	intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, because savePlaylist also keeps its loader in this field.
        // Only a pending or running load is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy. The cancel intent is still queued by super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load because a cancel can arrive while it runs. A cancelled
                // expander left over from an earlier expand also counts as a cancellation here.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
                    // The status extra says why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader failed without throwing.
                    final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expand.
				final Playlist source = currentPlaylist;
				if (source != null) {
                    String sourceId = source.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is set and the filename is not empty. A
                    // missing (null) filename still passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's id, name and metadata;
                                // only the tracks come from the resource arrays.
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.description = source.description;
                                expander.artwork = source.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
                        // The save runs after PLAYLIST_EXPANDED is sent, so receivers get the
                        // expand result before the save result.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent reaches the front of the
                // queue, not when it was sent.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Status moves from SAVING to SAVED or ERROR_SAVING, and a broadcast follows either way. While
     * the save runs, the SAVING status stops onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
