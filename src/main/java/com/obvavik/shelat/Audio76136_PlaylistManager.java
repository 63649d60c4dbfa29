/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in the volatile field and in a private SharedPreferences file, so static helpers
 * such as readStatus, isLoading and isSaving can report progress without a service instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * read, so a LOAD or setCurrentPlaylist must come before them. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, setting volatile flags that the worker checks between steps.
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

public class Audio76136_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current loader and builder, replaced per request; kept as fields so onStartCommand and
	 * onDestroy can cancel work that the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by onHandleIntent after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by every instance and by static callers; written after a successful load or expand,
	 * or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio76136_PlaylistManager() {
		super("Audio76136_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the staleness check;
	 * without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent("com.obvavik.shelat.Audio76136.PlaylistManager.action.LOAD", null, context, Audio76136_PlaylistManager.class);
        i.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the data is
     * not stale; otherwise returns null, and status holds the reason, or stays LOADING if the
     * loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = now - this.loader.timestamp;
                    // Example: a max age of 86,400,000 ms and a timestamp two days old give an age
                    // of 172,800,000, so STALE and null; a timestamp in the future gives a
                    // negative age and is also STALE. A max age of 0 or less turns this check off.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can hear of a playlist that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// return the playlist's status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot, the same name
		// putStatus writes to, so status outlives each service instance.
		final SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.obvavik.shelat.Audio76136.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio76136_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it; success sets SAVED and broadcasts
	 * PLAYLIST_SAVED, while a null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
                return;
            }
			try {
                loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here keeps the success path from reaching the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the persisted copy in step; callers must set status before
	 * broadcastError, which copies the field into its broadcast.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.putStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously and returns when done, which is acceptable because
				// this runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Each of filename and playlistId is added only when non-null; STATUS always comes from the
	 * current field.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The playlist that is currently loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; otherwise a running or
		// pending load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive one at a time on the worker thread and are dispatched by action.
		if (intent != null) {
			Resources res;
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio76136.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");

				// A missing extra means a one-day limit; createLoadIntent always passes 0, which
				// turns the limit off.
				final long maxAgeInMillisecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked after loading and takes precedence over a loaded
					// playlist.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(loadedIntent);
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING when the loader stopped without an
						// exception.
						notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.obvavik.shelat.Audio76136.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds a new playlist from the current one, keeping its id, name,
				// artwork, author, description and category and adding tracks from four
				// string-array resources.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String originalPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesArrayResourceId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResourceId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResourceId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResourceId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String originalFilename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// An empty filename prevents saving; a null one still follows the extra, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean proceed = ("".equals(originalFilename) ? false : intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && ((res = this.getResources()) != null)) {
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (this.expander != null) {
                            final String[] previews = res.getStringArray(filesArrayResourceId);
							final String[] titles = res.getStringArray(titlesArrayResourceId);
							final String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
							final String[] types = res.getStringArray(typesArrayResourceId);
                            this.expander.artwork = playlist.artwork;
							this.expander.author = playlist.author;
							this.expander.description = playlist.description;
							this.expander.category = playlist.category;
							// The four arrays go to addTracks in the order files, titles,
							// descriptions, types.
							expandedPlaylist = this.expander.addTracks(previews, titles, descriptions, types).build();
						}
					}
					// A builder cancelled from onStartCommand during addTracks or build is
					// reported as CANCELLED_EXPANDING with the original id.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so a later SAVE writes the expanded one.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						if (proceed) {
							// Saving runs within the same intent, after the EXPANDED broadcast,
							// and sets its own SAVING and then SAVED or ERROR_SAVING status.
							savePlaylist(expandedPlaylist, originalFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
				}
			} else if ("com.obvavik.shelat.Audio76136.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				// Saves whatever currentPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING if it is null.
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
			} else if ("com.obvavik.shelat.Audio76136.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so cancellation takes effect while
		// an earlier intent is still running on the worker thread.
		if (intent != null && "com.obvavik.shelat.Audio76136.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
