/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to a private SharedPreferences file, so other components can poll progress
 * through the static readStatus helpers without holding a service instance. A successful load or
 * expand stores the playlist in a static field that getLoadedPlaylist exposes. Expand and save
 * both start from that stored playlist, so they need an earlier successful load. Cancellation
 * arrives on the main thread through onStartCommand, and onDestroy also cancels unless a save is
 * running; both flag the running loader or builder through volatile references.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio161261_PlaylistManager extends IntentService {

	// Service action constants used in start commands
	private static final String ACTION_LOAD = "com.obvavik.shelat.Audio161261.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio161261.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvavik.shelat.Audio161261.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
	 * request is still being processed on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio161261.PlaylistManager.action.CANCEL";
	
	// Intent filter actions for broadcasts
	// used for LOCAL broadcasts, so exposure to any other application is not a worry
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a load ends without a playlist and without cancellation, for example a stale or
	 * missing file; the status name is attached so receivers can tell which.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent for failures and cancellations of load, expand and save, always with EXTRA_PARAM_STATUS
	 * and, where known, the filename or playlist id.
	 */
	public static final String BROADCAST_ERROR =
			"com.obvavik.shelat.Audio161261.PlaylistManager.broadcast.ERROR";

	// Parameter names used by intents and broadcasts
	public static final String EXTRA_PARAM_FILENAME =
			"com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_FILES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_PLAYLIST_ID =
			"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARAM_STATUS =
			"com.obvavik.shelat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// other constants
	private static final String PREFERENCES_FILE = "com.obvavik.shelat.Audio161261.PlaylistManager";
	private static final String FIELD_STATUS = "STATUS";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int; used only when a load intent lacks
	 * the max-age extra, and createLoadIntent always sets that extra.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = 24 * 3600 * 1000;	// once a day

	// local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// status is both persistent and volatile
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the playlist, if loaded or expanded successfully
	private static Playlist currentPlaylist;
	
	/**
	 * Matches the prefix of the action and broadcast constants, but not of the EXTRA_PARAM keys,
	 * which lack the Audio161261 segment.
	 */
	public static String getPackagePrefix() {
		return "com.obvavik.shelat.Audio161261.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component;
	 * an expand in progress also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus rs = readStatus(cw);
		return ((rs == PlaylistStatus.LOADING) || (rs == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus rs = readStatus(cw);
		return (rs == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too, because an expand request may end by saving the expanded
	 * playlist.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus rs = readStatus(cw);
		return ((rs == PlaylistStatus.SAVING) || (rs == PlaylistStatus.EXPANDING));
	}

	/**
	 * A missing key yields UNKNOWN; a stored string that names no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(FIELD_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Shared across instances and callers; broadcastLoaded and broadcastExpanded set it just
	 * before sending, so receivers can read it, and the expand and save paths read it.
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/** reference to the file loader object that interrupts can be delivered to */
	private volatile Playlist.PlaylistLoader fileTask;

	/** reference to the playlist builder that interrupts can be delivered to */
	private volatile Playlist.PlaylistBuilder expandTask;
	
	/** has the load/expand/save operation been cancelled? */
	private volatile boolean cancelled;
	
	/**
	 * Creates service
	 */
	public Audio161261_PlaylistManager() {
		super("Audio161261_PlaylistManager");
	}
	
	/**
	 * A max age of zero disables the staleness check in loadPlaylist; without this extra the
	 * one-day default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio161261_PlaylistManager.class);
		result.putExtra(EXTRA_PARAM_FILENAME, filename);
		result.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);	// must be a long to be read by getLongExtra
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, since every broadcast helper dereferences it without
		// a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// if just saving, don't mess it up
		if ((status != PlaylistStatus.SAVING) && (fileTask != null)) {
			if (fileTask.isPending() || fileTask.isRunning())
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so pollers see LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, so a cancelled request never reports success.
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Stores p as the current playlist before sending, which is what makes
						// later expand and save requests possible.
						broadcastLoaded(p, filename);
					} else {
						// playlist either too old, not found, or error
						broadcastNotloaded(filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Snapshot of the shared playlist; later changes to the static field during the
				// build do not affect this request.
				Playlist old = currentPlaylist;
				if (old == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = old.id;

				// All four array IDs must be supplied; the default 0 is not a valid resource ID,
				// so getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A missing filename is null, not "", so it still enables saving; savePlaylist
				// then rejects null and broadcasts ERROR_SAVING after the EXPANDED broadcast.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (old != null) {
					if ((res = this.getResources()) != null) {
						if ((expandTask = new Playlist.PlaylistBuilder(old.id, old.name)) != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							
							// The builder takes only id and name, so the remaining metadata is
							// copied from the old playlist by hand.
							expandTask.description = old.description;
							expandTask.category = old.category;
							expandTask.artwork = old.artwork;
							expandTask.author = old.author;
							
							p = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result so a build cancelled mid-way is reported as cancelled
				// even if build() returned a playlist.
				if ((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the old playlist, while the broadcast that follows
					// installs p as the current one; the save uses p directly.
					AudioService.onPlaylistExpanded(old);
					broadcastExpanded(p);
					if (saveAfterExpanding)
						savePlaylist(p, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist, as before any successful load, leads savePlaylist to
				// report ERROR_SAVING.
				Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(p, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileTask = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (fileTask != null) {
			try {
				// Captured before loading so the age is measured from when the request started,
				// not from when reading finished.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// Example: a file stamped 25 hours ago gives ageMillis 90,000,000, above the
					// 86,400,000 limit, so the status is STALE and null is returned; a negative
					// age, a stamp in the future, is stale too.
					long ageMillis = now - fileTask.timestamp;
					// if maxAgeMillis is not positive, file age isn't checked
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					// FRESH is persisted and AudioService notified here, but currentPlaylist is
					// set only later by broadcastLoaded.
					result = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so its catch must come first; a
				// missing file is reported as NOT_FOUND and leads to a not-loaded broadcast rather
				// than an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reusing fileTask for the save lets onDestroy recognise it and, while status is
			// SAVING, leave it alone.
			fileTask = new Playlist.PlaylistLoader(p);
			if (fileTask == null)
				return;
			try {
				fileTask.save(this, filename);
				// The early return skips the error path below, which is reached only when save
				// throws IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus s) {
		// The field feeds this instance's broadcasts; the persisted copy feeds readStatus in other
		// components.
		status = s;
		persistStatus(FIELD_STATUS, s);
	}

	private void persistStatus(String field, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(field, value.name());
				// commit writes synchronously, so a poller calling readStatus right after sees the
				// new value.
				e.commit();
			}
		}
	}
	
	private void broadcastLoaded(Playlist p, String filename) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending so receivers can fetch the playlist with getLoadedPlaylist
			// as soon as they get the broadcast.
			currentPlaylist = p;
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotloaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status names can be turned back into PlaylistStatus values by receivers with valueOf.
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, which is why cancellation is
		// done here and relies on the volatile fields.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// Asks the service to stop; onDestroy then cancels whatever is still pending or
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, but onHandleIntent has no branch
		// for it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
