/*
 * Runs playlist load, expand and save jobs as an IntentService. onHandleIntent takes LOAD, EXPAND
 * and SAVE intents one at a time on its worker thread, while onStartCommand handles CANCEL on the
 * main thread so it can reach a job already running. Each job moves a PlaylistStatus through
 * updateStatus, which keeps it in a field and persists it to shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can answer from any ContextWrapper without a service
 * instance. Results go out as local broadcasts, and the static loadedPlaylist is the playlist
 * shared between jobs: a successful LOAD or EXPAND replaces it, while EXPAND and SAVE read it.
 * Loading and saving go through a Playlist.PlaylistLoader and expansion through a
 * Playlist.PlaylistBuilder, both held in volatile fields so cancellation and onDestroy can reach
 * them.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio158102_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; getLoadedPlaylist and setLoadedPlaylist let
	 * other classes read or replace it, and broadcastPlaylistLoaded and broadcastPlaylistExpanded
	 * set it just before sending.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError and broadcastPlaylistNotLoaded send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio158102_PlaylistManager() {
		super("Audio158102_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.obvavik.shelat.Audio158102.PlaylistManager.action.LOAD",
				(Uri) null, context, Audio158102_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness test in loadPlaylist; an intent without this
		// extra gets one day instead.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell failures apart, for example ERROR_SAVING from
		// CANCELLED_LOADING; a null file name or id is simply left out of the intent.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading began.
				long then = System.currentTimeMillis();
				loader.load(this, fileName);

				// A cancelled or failed load returns null without changing status; onHandleIntent
				// then chooses between CANCELLED_LOADING and a not-loaded broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// use the loaded playlist only if it isn't too old
				long age = then - loader.timestamp;
				// Example with maxAgeMillis 86400000 (one day): a timestamp two days before then
				// gives age 172800000, over the limit, so STALE is set and null returned; a
				// timestamp later than then gives a negative age, which is also STALE.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio158102.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or a null or empty name fails at once with ERROR_SAVING; with a null
		// name the error broadcast carries no FILENAME extra.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String) null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);

			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, (String) null);
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot,
		// com.obvavik.shelat.Audio158102.PlaylistManager, which is the same file writeStatus uses.
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusKey = "STATUS";

			if (preferences.contains(statusKey)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name; writeStatus only ever stores name() values.
				status = PlaylistStatus.valueOf(preferences.getString(statusKey,
					PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until the value is written to disk, and readStatus sees the new
				// value through the same preferences file.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so the save can finish; otherwise a
		// pending or running loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread ahead of the work queue, so CANCEL reaches a job
		// onHandleIntent is running; the intent still goes to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.obvavik.shelat.Audio158102.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;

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
			String action = intent.getAction();

			if ("com.obvavik.shelat.Audio158102.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day count as stale;
				// createLoadIntent sends 0 to accept any age.
				long maxAge = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);	// one day

				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String) null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, (String) null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, fileName);
						} else {
							// The status extra of this broadcast holds the cause, such as STALE or
							// NOT_FOUND.
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
			} else if ("com.obvavik.shelat.Audio158102.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					int filesResId =
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName =
						intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// A null fileName passes the empty-string test here; savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(fileName) && intent.getBooleanExtra(
						"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();

							if (res != null) {
								// The new playlist keeps the old id, name, description, artwork,
								// category and author, and takes its tracks from the four arrays.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.category = playlist.category;
									expander.author = playlist.author;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						// On success the static loadedPlaylist becomes the expanded playlist, and
						// a requested save moves status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (newPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(newPlaylist);

							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.obvavik.shelat.Audio158102.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever loadedPlaylist holds now, which may come from an earlier
				// LOAD or EXPAND; a null playlist gives ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, fileName);
			} else if ("com.obvavik.shelat.Audio158102.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is set before sending, so a receiver calling getLoadedPlaylist sees
			// the new playlist.
			loadedPlaylist = playlist;
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.obvavik.shelat.Audio158102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
