/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast. The current PlaylistStatus is kept in a volatile
 * field and also written to a private SharedPreferences file, so other components can poll it
 * through the static is-helpers. A successful load or expand stores its result in the static
 * sharedPlaylist, which a later expand or save reads as input, so a load has to finish first
 * before either has anything to work on. Cancellation arrives in onStartCommand on the main
 * thread, which flags the live loader and builder for the worker to notice; onDestroy does the
 * same for unfinished work.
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

public class Audio95898_PlaylistManager extends IntentService {
    /**
     * Holds the playlist from the last successful load or expand. It is static, so it outlives
     * each service instance, and the expand and save branches read it as their input.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because setStatus writes it on the worker thread and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * The builder and loader of the request in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; volatile for that cross-thread access.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by ACTION_CANCEL in onStartCommand and never cleared in this class, so load and expand
     * requests later handled by the same instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Action and broadcast names all start with the getActionPrefix string, for example
     * ACTION_LOAD is com.obvavik.shelat.Audio95898.PlaylistManager.action.LOAD.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of the four string arrays an expand request turns into tracks; each reads as 0
     * when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio95898_PlaylistManager() {
        // The name passed up names the IntentService worker thread.
        super("Audio95898_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is left alone while SAVING because savePlaylist has replaced it with
        // the writer, so the save in progress is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread rather than in onHandleIntent, because queued
            // requests run one at a time and a cancel would only be reached after the current
            // request finished. The intent still goes to super below and is queued, but
            // onHandleIntent does nothing with it.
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
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading so that a cancel arriving mid-load overrides any
                    // result; any of the three flags gives CANCELLED_LOADING and an error
                    // broadcast instead.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        sendPlaylistLoaded(playlist, filename);

                    } else {
                        // No playlist and no cancel: the status extra tells receivers why, being
                        // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                        // reported failure without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(notLoadedIntent);
                    }

                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the last published playlist; with none, the outer else below
                // reports ERROR_EXPANDING with a null id.
                final Playlist playlist = sharedPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;

				if (playlist != null) {
                    playlistId = playlist.id;
					final int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a filename other than the empty string; a null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else {
						if (playlist != null) {
                            final Resources resources = getResources();
							if (resources != null) {
                                // The new builder keeps the original id and name and copies
                                // description, author, category and artwork before the arrays are
                                // added as tracks.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    // Each of the four ids must name a string array resource; a
                                    // missing extra leaves 0, for which getStringArray throws.
                                    final String[] filesStrings = resources.getStringArray(expandedFilesResId);
                                    final String[] titlesStrings = resources.getStringArray(expandedTitlesResId);
                                    final String[] descriptionsStrings = resources.getStringArray(expandedDescriptionsResId);
                                    final String[] trackTypeStrings = resources.getStringArray(expandedTrackTypesResId);
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.artwork = playlist.artwork;
                                    newPlaylist = expander.addTracks(filesStrings, titlesStrings, descriptionsStrings, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    
                    // Checked after build so that a cancel from the main thread during addTracks
                    // or build discards the result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }

					if (newPlaylist != null) {
                        // The new playlist is published through sendPlaylistExpanded before the
                        // optional save, whose own status then replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistExpanded(newPlaylist);

						if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }					

			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING inside savePlaylist.
				final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads through a new loader stored in the field so it can be cancelled, and returns a
	 * playlist only when it is fresh; every other case returns null and leaves the reason in
	 * status. Age is measured from loader.timestamp to a clock read taken before loading. With the
	 * one-day default, a file written 25 hours earlier has age 90,000,000 ms, above 86,400,000, so
	 * it is STALE. A timestamp in the future gives a negative age and is STALE too. A maxAgeMillis
	 * of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastModifiedMillis = loader.timestamp;
                    final long age = now - lastModifiedMillis;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	/**
	 * Writes through a loader that wraps the playlist and returns early on success with SAVED and
	 * a saved broadcast. A null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

		setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The same name goes to the field and to preferences, so readStatus in another component sees
     * every transition; commit writes synchronously on the calling worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    private void sendPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);

            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the id travels in the intent, so the playlist is stored before sending for
            // receivers to fetch with getSharedPlaylist.
            sharedPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void sendPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void sendError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the moment of the call tells receivers which stage failed or was
        // cancelled.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    private void writeStatus(final String key, final PlaylistStatus newStatus) {
        // Must match the file name in readStatus, or polling would read a different store.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.obvavik.shelat.Audio95898.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio95898_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so this load accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise the stored name is mapped back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.obvavik.shelat.Audio95898.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
                final String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				tempStatus = PlaylistStatus.valueOf(statusName);
            }
        }

		return tempStatus;
	}

    static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus tempStatus = readStatus(contextWrapper);
		return (tempStatus == PlaylistStatus.LOADING) || (tempStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus tempStatus = readStatus(contextWrapper);
		return (tempStatus == PlaylistStatus.SAVING) || (tempStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus tempStatus = readStatus(contextWrapper);
		return tempStatus == PlaylistStatus.EXPANDING;
	}

    public static String getActionPrefix() {
        return "com.obvavik.shelat.Audio95898.PlaylistManager.";
    }
}
