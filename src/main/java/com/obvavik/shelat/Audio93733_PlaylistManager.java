/*
 * Runs playlist load, expand, save and cancel requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. The last loaded or expanded
 * playlist is kept in a static field, so expand and save act on whatever an earlier load or expand
 * left there; load must therefore come first. Each step records a PlaylistStatus both in an
 * instance field and in private SharedPreferences, which lets other components query progress
 * through the static readers without binding to the service. Cancel requests are acted on in
 * onStartCommand on the main thread, through volatile flags that the worker thread checks between
 * steps.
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
 * a service on a separate handler thread. {@link IntentService}.
 * <p/>
 */
public class Audio93733_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_LOAD = "com.obvavik.shelat.Audio93733.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.obvavik.shelat.Audio93733.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obvavik.shelat.Audio93733.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.obvavik.shelat.Audio93733.PlaylistManager.action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio93733.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by every instance of the service and by callers through the static accessors. It is
	 * replaced only after a successful load or expand, so a failed request leaves the previous
	 * playlist in place.
	 */
	private static Playlist CURRENT_PLAYLIST;
	/**
	 * Holds the loader of the current load or save; it is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set once by a cancel request and never reset. A load or expand handled later by the same
	 * instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * read it to report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio93733_PlaylistManager() {
		super("Audio93733_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return CURRENT_PLAYLIST;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		CURRENT_PLAYLIST = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed
	 * by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio93733_PlaylistManager.ACTION_LOAD, null, context, Audio93733_PlaylistManager.class);
		intent.putExtra(Audio93733_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio93733_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so stopping the service does not interrupt a
		// write; a pending or running load is marked cancelled instead.
		if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day is treated as stale;
				// createLoadIntent passes 0 to turn the check off.
				final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMsecs);
					// Cancellation is checked after loading returns, so a cancel that arrives
					// mid-load turns any result into CANCELLED_LOADING and leaves CURRENT_PLAYLIST
					// unchanged.
					if(cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if(playlist != null) {
						if(playlist != null) {
							// Broadcast that the playlist was loaded
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								CURRENT_PLAYLIST = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
					else {
						// A null result with no cancellation reports the status left by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
				// Reached only when the filename extra is missing or empty.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist, so the field can change without
				// affecting this expansion.
				final Playlist playlist = CURRENT_PLAYLIST;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
					// Each of the four resource-id extras must name a string array; the default of
					// 0 is not a valid resource id, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when the flag is set.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if(cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						final Resources res = getResources();
						if(res != null) {
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(this.playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.artwork = playlist.artwork;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.category = playlist.category;
								// The builder keeps the original playlist's id, name and metadata
								// and adds tracks from the four parallel arrays.
								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder may be cancelled from the main thread while addTracks or build
					// runs, so this check comes before any result is published.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) { // Expansion was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if(expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							// Broadcast that the playlist was expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// is sent, so receivers that read getCurrentPlaylist see the new
							// tracks.
							CURRENT_PLAYLIST = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last load or expand stored; if there is none,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(CURRENT_PLAYLIST, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so a cancel can reach work
				// already running on the worker thread instead of waiting behind it.
				this.cancelled = true;
				if(this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.playlistExpander != null) this.playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getKeyPrefix() {
		return "com.obvavik.shelat.Audio93733.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when loading succeeds and passes the age check; every other path
	 * returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if(this.playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if(this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) return playlist;
				// Example: with maxAgeMillis of one day (86,400,000) and a file timestamp two days
				// old, age is 172,800,000, which exceeds the limit, so the result is STALE and
				// null. A timestamp in the future gives a negative age and is also stale.
				final long age = (now - this.playlistFile.timestamp);
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				final Playlist loadedPlaylist = this.playlistFile.getPlaylist(this);
				playlist = loadedPlaylist;
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces playlistFile with a saving loader; with status at SAVING, onDestroy leaves
			// it running.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if(this.playlistFile == null) return;
			try {
				this.playlistFile.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Every status change is written to preferences at once, so readStatus in another component
	 * sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.writeStatusPref("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise the stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.obvavik.shelat.Audio93733.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void writeStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.obvavik.shelat.Audio93733.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, which keeps each status
				// written before the broadcast that follows it.
				prefsEditor.commit();
			}
		}
	}

}
