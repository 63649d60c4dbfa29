/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent action choosing which. A load reads a playlist through a PlaylistLoader and can
 * reject it as stale. An expand builds a new playlist from the current one plus four string-array
 * resources, and a save writes a playlist back to a file. The static currentPlaylist links the
 * three: successful load and expand broadcasts replace it, and expand and save read it. Each step
 * records a PlaylistStatus in a field and in private preferences, where the static helpers poll
 * it, and each outcome goes out as an in-process local broadcast.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95159_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance; set by setCurrentPlaylist or by a successful
	 * load or expand broadcast, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcast error and not-loaded intents carry the name of this status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set in onCreate, before any intent is handled; its broadcasts stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio95159_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio95159_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is doing a write, so it is not marked cancelled; in any other
		// state a running or pending loader is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check; a LOAD intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent inte = new Intent(
				"com.obvavik.shelat.Audio95159.PlaylistManager.action.LOAD", null,
				context, Audio95159_PlaylistManager.class);
		inte.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				playlistFilename);
		inte.putExtra(
				"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return inte;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while the worker is busy with an earlier intent; the intent still reaches
		// onHandleIntent, which ignores it.
		if ((intent != null)
				&& "com.obvavik.shelat.Audio95159.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		String playlistId = null;
		long cacheDurationMilis = 0;
		String filename = null;

		if (intent == null) {
			return;
		}

		// Each branch sets a status as it starts and finishes with another status, plus a
		// broadcast for load and expand.
		final String action = intent.getAction();
		if ("com.obvavik.shelat.Audio95159.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent
					.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			cacheDurationMilis = intent
					.getLongExtra(
							"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;
			// playlistId is still null in the LOAD branch, so this error broadcast carries only
			// the status and whatever filename there is.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistId);
			} else {
				playlist = loadPlaylist(filename, cacheDurationMilis);
				// A cancel from any source overrides the load result, even when a playlist was
				// returned.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, playlistId);
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
						// failure.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
		} else if ("com.obvavik.shelat.Audio95159.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Local copy, so a later setCurrentPlaylist does not change the source partway through
			// the expansion.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = sourcePlaylist.id;

			// The four ids name string arrays of files, titles, descriptions and track types,
			// which go to addTracks together; each id defaults to 0 when absent.
			int filesResId = intent
					.getIntExtra(
							"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
							0);
			int titlesResId = intent
					.getIntExtra(
							"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
							0);
			int descriptionsResId = intent
					.getIntExtra(
							"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int mediaTypesResId = intent
					.getIntExtra(
							"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

			filename = intent
					.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; in that case savePlaylist later reports
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent
						.getBooleanExtra(
								"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
			}

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The builder is stored in the field before any work so that onStartCommand or
					// onDestroy can cancel it while addTracks runs.
					expander = new Playlist.PlaylistBuilder(
							sourcePlaylist.id, sourcePlaylist.name);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] mediaTypes = res
								.getStringArray(mediaTypesResId);

						// Only the tracks come from resources; the rest of the metadata is copied
						// from the source playlist.
						expander.category = sourcePlaylist.category;
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.artwork = sourcePlaylist.artwork;

						expandedPlaylist = expander.addTracks(files, titles, descriptions,
								mediaTypes).build();
					}
				}
			}

			// A builder cancelled during addTracks counts as cancelled even if build still
			// returned a playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while the broadcast below makes
					// the expanded one current.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}

					if (saveAfterExpanding) {
						// This runs after the broadcast, so currentPlaylist is already the
						// expanded list; savePlaylist sets its own SAVING, SAVED or ERROR_SAVING
						// status.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if ("com.obvavik.shelat.Audio95159.PlaylistManager.action.SAVE"
				.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent
					.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current; a null playlist or filename ends in
			// ERROR_SAVING.
			Playlist p = currentPlaylist;
			savePlaylist(p, filename);
		} else if ("com.obvavik.shelat.Audio95159.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	/**
	 * Returns the playlist only when it is fresh; otherwise null, after setting STALE, NOT_FOUND
	 * or ERROR_LOADING where one applies.
	 */
	private Playlist loadPlaylist(String pathOrUrl, long maxAgeInMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward staleness.
				final long now = System.currentTimeMillis();
				loader.load(Audio95159_PlaylistManager.this, pathOrUrl);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				final long staleness = now - loader.timestamp;
				// A max age of 0 or less turns this off. Example: with a max age of 86,400,000 and
				// a timestamp 90,000,000 ms before now, staleness is 90,000,000, over the limit,
				// so the result is STALE and null; a timestamp later than now gives a negative
				// staleness and is also STALE.
				if ((maxAgeInMilliseconds > 0)
						&& ((staleness < 0) || (staleness > maxAgeInMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(Audio95159_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist p, String f) {
		// These failures broadcast at once without touching the loader.
		if ((p == null) || (f == null) || "".equals(f)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
			return;
		}

		// Setting SAVING before the loader is replaced keeps onDestroy from cancelling this save.
		setStatus(PlaylistStatus.SAVING);
		boolean error = false;
		loader = new Playlist.PlaylistLoader(p);

		if (loader != null) {
			try {
				loader.save(Audio95159_PlaylistManager.this, f);
				// SAVED and its broadcast follow only when save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(f);
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		}
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void broadcastPlaylistLoaded(String playlistFileName, Playlist p) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Updated before sending, so receivers that call getCurrentPlaylist see the new list.
		currentPlaylist = p;
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				playlistFileName);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
				p.id);
                broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				playlistFileName);
                broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
				p.id);
                broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String playlistFileName)
    {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
				playlistFileName);
                broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS",
				status.name());
		// Filename and id are added only when known, so receivers must treat them as optional,
		// while STATUS is always present.
		if (filename != null) {
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
                broadcastManager.sendBroadcast(intent);
	}

	private static final String MANAGER_STATE_KEY = "com.obvavik.shelat.Audio95159.PlaylistManager";
	private static final String STATUS = "STATUS";

	private void writeStatus(String key, PlaylistStatus state) {
		SharedPreferences settings = getSharedPreferences(MANAGER_STATE_KEY,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, state.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change goes through here, keeping the field and the stored value in step.
		writeStatus(STATUS, status);
	}

	/**
	 * Gives UNKNOWN until a status has been stored; after that, the value last written, even once
	 * the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(MANAGER_STATE_KEY,
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS)) {
			val = PlaylistStatus.valueOf(settings.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return val;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads preferences afresh, so the answer reflects the most recent setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.LOADING)
				|| (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.SAVING)
				|| (s == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every action and broadcast string built here starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio95159.PlaylistManager.";
	}
}
