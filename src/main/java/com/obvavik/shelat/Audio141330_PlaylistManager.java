/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast that carries the filename, the
 * playlist id or the status name. Every status change goes through setStatus, which keeps the
 * status in a volatile field for this instance's broadcasts and also in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. A successful load or expand publishes its result in the static currentPlaylist, which
 * later expand and save requests read as their input. Cancel requests take effect in
 * onStartCommand on the main thread, not through the queue.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio141330_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.obvavik.shelat.Audio141330.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio141330.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvavik.shelat.Audio141330.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio141330.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.obvavik.shelat.Audio141330.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFS = "com.obvavik.shelat.Audio141330.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Shared by all callers: written by successful load and expand handling and by
	 * setCurrentPlaylist, and read as the input to expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio141330_PlaylistManager() {
		super("Audio141330_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without any age
	 * limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio141330_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Every action and broadcast name above starts with this string; the extra names do not.
	 */
	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio141330.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING is reported as loading here, and isSaving reports it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		Intent i = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked only after loading ends: the cancel flag, or a loader or expander
					// marked cancelled, turns the outcome into CANCELLED_LOADING with an error
					// broadcast even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					} else {
						// No playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
						// left LOADING when the loader reported failure without throwing; that
						// status travels in the broadcast.
						i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;

				if (source != null) {
					String errPlaylistId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving then depends only on the flag,
					// and savePlaylist reports ERROR_SAVING for the null name.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent was handled stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The builder starts from the source id and name, copies its
							// description, category, author and artwork, and adds tracks from four
							// parallel string-array resources.
							if ((expander = new Playlist.PlaylistBuilder(source.id, source.name)) != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.category = source.category;
								expander.author = source.author;
								expander.artwork = source.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder can be cancelled from the main thread while addTracks runs, so
					// its state is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);

						if (playlist != null) {
							i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last published, which may be null; savePlaylist
				// turns a null playlist into ERROR_SAVING.
				Playlist plToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(plToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// this is handled in onStartCommand
			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reads the status stored by setStatus and returns UNKNOWN when nothing has been stored in
	 * this preferences file yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs
					.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING; a pending or running
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
			// the loader and expander while a load or expand is still running. The cancelled flag
			// is never cleared in this class, so later load and expand intents handled by this
			// instance are also reported as cancelled.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which operation failed and why; the filename
		// and playlist id are added only when they are known.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns a playlist only when loading succeeds and the file is fresh enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from before the load started. With maxAge one day
					// (86,400,000 ms) and a timestamp two days old, age is 172,800,000, so the
					// status becomes STALE and no playlist is returned; a timestamp in the future
					// gives a negative age and is stale too, while maxAge 0 accepts any age.
					long age = now - loader.timestamp;
					if (maxAgeMilis > 0 && (age < 0 || age > maxAgeMilis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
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
		return playlist;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new status as soon as
				// setStatus returns.
				e.commit();
			}
		}
	}

	/**
	 * A null source, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast; the early return keeps a successful save from reaching that path.
	 */
	private void savePlaylist(Playlist source, String filename) {
		if (source != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel request now reaches the save loader.
			loader = new Playlist.PlaylistLoader(source);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF, status);
	}
}
