/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved file through
 * Playlist.PlaylistLoader and checks its age. An expand rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistBuilder. A save writes the current playlist
 * through a loader. The chosen playlist lives in a static field shared across service instances,
 * and every status change is kept both in a field and in shared preferences, so the static helpers
 * can report progress without a running service. Cancellation arrives through onStartCommand,
 * which sets flags the worker checks between steps.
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

public class Audio93736_PlaylistManager extends IntentService {

	/**
	 * Common prefix, ending in a dot, for the action and broadcast names; the extras and the
	 * preferences file use their own fixed strings instead.
	 */
	public static String prefName()
	{
		return "com.obvavik.shelat.Audio93736.PlaylistManager.";
	}
	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE both read it.
	 * Within this class it is replaced only when a load or an expand succeeds.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	public Audio93736_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio93736_PlaylistManager");
	}

	private static final String ACTION_LOAD = prefName() + "action.LOAD";
	private static final String ACTION_EXPAND = prefName() + "action.EXPAND";
	private static final String ACTION_SAVE = prefName() + "action.SAVE";
	private static final String ACTION_CANCEL = prefName() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = prefName() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefName() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = prefName() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefName() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefName() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.obvavik.shelat.Audio93736.PlaylistManager";

	/**
	 * Volatile because the worker thread reassigns it while onStartCommand and onDestroy read it
	 * on the main thread. Loads and saves share this one field.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Every assignment goes through setStatus, which mirrors the value into shared preferences;
	 * its name is sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Nothing in this class clears the flag, so once set it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

    @Override
    public void onCreate() {

        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
    }


    @Override
    public void onDestroy()
    {
    	// During a save the loader is left alone, so a write in progress is not marked cancelled.
    	// Otherwise a pending or running load is cancelled by setting its state field directly.
    	if(this.status != PlaylistStatus.SAVING && this.loader != null) {
			if(this.loader.isPending() || this.loader.isRunning()) {
				    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
    	if(this.builder != null) {
    		if(this.builder.isPending() || this.builder.isRunning()) {
    			this.builder.cancel();
    		}
    	}

    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();


			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

                String filename	= intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day is 86,400,000 ms and applies only when the extra is
                // absent. newLoadIntent always sends 0, which loadPlaylist treats as no age limit.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); //expire playlists after 1 day by default

				Playlist loadedPlaylist = null;
				// A null or empty filename ends with ERROR_LOADING and an error broadcast, not a
				// not-loaded broadcast.
				if(filename != null && !"".equals(filename)) {

					loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation can come from the service flag, the loader, or a builder left
					// over from an earlier expand on this instance; any one of them turns the
					// result into CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers stale, not-found and I/O-failure cases. The status name in
				// the extra tells the receiver which one, for example STALE versus NOT_FOUND.
				if (loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {

					broadcastPlaylistLoaded(loadedPlaylist, filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {


				setStatus(PlaylistStatus.EXPANDING);

				Playlist originalPlaylist = getCurrentPlaylist();
				// Expanding needs a current playlist. Without one, the error broadcast carries
				// neither a filename nor a playlist id.
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalPlaylist.id;

				// An absent id defaults to 0, which is not a valid resource id, so getStringArray
				// would throw. Callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is excluded here. A null filename passes, and
				// savePlaylist then reports ERROR_SAVING after the expand has already succeeded.
				boolean saveAfterExpanding = (!"".equals(filename) &&
                                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;
				// This checks for a cancel that arrived before building started.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is kept in a field so onStartCommand or onDestroy can cancel
						// it while addTracks and build run. The original playlist's metadata is
						// copied across.
						this.builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						if (this.builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.builder.author = originalPlaylist.author;
							this.builder.description = originalPlaylist.description;
							this.builder.artwork = originalPlaylist.artwork;
							this.builder.category = originalPlaylist.category;
							playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled builder takes precedence over a null result, so a cancel reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before the broadcast below replaces
				// the current playlist with the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);

				if(playlist != null) {
					broadcastPlaylistExpanded(playlist);
				}

				if (saveAfterExpanding) {
					// By this point the expanded playlist is the current one, so it is what gets
					// saved.
					savePlaylist(playlist, filename);
				}




			} else if (ACTION_SAVE.equals(action)) {


				setStatus(PlaylistStatus.SAVING);

				String oldFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current at the moment, which may be null;
				// savePlaylist turns a null playlist into ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), oldFilename);


			} else if (ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread, so a cancel takes effect at once instead of waiting in the
	 * queue behind the running job. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.builder != null) {
				builder.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * The status set along the way tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					ret = null;
				} else {
					long ageMilliSecs = now - loader.timestamp;
					// With a limit of 86,400,000 and a timestamp 90,000,000 ms before now, the age
					// exceeds the limit, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is also stale. A limit of 0 or less skips
					// the check.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about a fresh playlist before the loaded broadcast
						// is sent.
						AudioService.onPlaylistLoaded(ret);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {			
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename reports ERROR_SAVING at once without touching the loader.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now points at the saving loader, which onStartCommand's cancel would
		// mark as well.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

		    	broadcastPlaylistSaved(filename);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
    		return;			
		}
		// This is reached only after the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    private void broadcastPlaylistLoaded(Playlist playlist, String savedFilename) {

		if(playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is set before the broadcast is sent, so receivers calling
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra(EXTRA_FILENAME, savedFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

		if(playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Same ordering as the loaded broadcast: the expanded playlist becomes current before
			// receivers are told.
			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
     }

    private void broadcastPlaylistSaved(String savedFilename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, savedFilename);

		this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, while the filename and id are added only when
		// non-null, so receivers must allow for either being missing.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}



	/**
	 * Reads the stored status and returns UNKNOWN if none has been written yet. valueOf throws if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS"))
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return ret;
	}
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving counts it too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		// The field and the preference are kept in step, so the static queries match what the
		// running service last set.
		putStatus("STATUS", status);
    }

	static Intent newLoadIntent(Context applicationContext,
                                                    String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, applicationContext, Audio93736_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so a file loaded through this intent
		// is used however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a static status query made
				// right after sees the new value.
				spe.commit();
			}
		}
	}
}
