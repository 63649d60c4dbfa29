/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. A CANCEL intent is caught earlier, in onStartCommand on the main thread, where
 * it flags the loader or builder that is running. Each step records progress through setStatus,
 * which keeps a volatile field and also commits the value to a private preferences file, so the
 * static helpers can read it from any context. A successful load or expand replaces the static
 * current playlist and then sends a local broadcast. Failures send an ERROR or NOT_LOADED
 * broadcast that carries the status name.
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
 * Loads, expands, holds and saves the current playlist
 */
public class Audio132688_PlaylistManager extends IntentService {
	
	/**
	 * Serves both loading and saving, because savePlaylist replaces it with a loader wrapping the
	 * playlist. It is volatile because the main thread (onStartCommand, onDestroy) writes its
	 * state while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared here. It is checked after a load finishes and before an
	 * expand starts building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so getCurrentPlaylist works without a service instance. It is written by
	 * broadcastLoaded, by the expand branch and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
    public Audio132688_PlaylistManager() {
        super("Audio132688_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
		// waiting behind queued work. The intent is still passed to super, so it is queued too,
		// but later matches no branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obvavik.shelat.Audio132688.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
			final Playlist playlist;
			if ("com.obvavik.shelat.Audio132688.PlaylistManager.action.LOAD".equals(action)) {
				final long maxAgeMillis;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// When the extra is absent, a saved playlist older than one day counts as stale.
				maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded after a
					// cancel is dropped and currentPlaylist is left alone.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// A null result without a cancel leaves the status that loadPlaylist set
						// (NOT_FOUND, STALE or ERROR_LOADING), or still LOADING if the loader
						// reported failure; that status goes out in the broadcast.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			} else if ("com.obvavik.shelat.Audio132688.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String oldPlaylistId = null;
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					int fileList = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleList = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descList = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeList = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. For example, with the flag true and
					// no filename, savePlaylist(playlist, null) runs, sets ERROR_SAVING and
					// broadcasts an error.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, oldPlaylist.id);
						playlist = null;
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder reuses the old id and name, so the expanded playlist
							// keeps the id that receivers already know.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(fileList);
								String[] titles = resources.getStringArray(titleList);
								String[] descriptions = resources.getStringArray(descList);
								String[] types = resources.getStringArray(typeList);
								// Carries over the description, artwork, author and category
								// of the old playlist.
								builder.description = oldPlaylist.description;
								builder.artwork = oldPlaylist.artwork;
								builder.author = oldPlaylist.author;
								builder.category = oldPlaylist.category;
								// The four resource arrays are handed to addTracks as parallel
								// lists.
								playlist = builder.addTracks(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during building wins over any playlist that was built.
					if ((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, oldPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the old playlist, before currentPlaylist is
							// replaced just below.
							AudioService.onPlaylistExpanded(oldPlaylist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers that call
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = playlist;
								i.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Runs after the EXPANDED broadcast; the save status then overwrites
							// EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, oldPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if ("com.obvavik.shelat.Audio132688.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist oldPlaylist = getCurrentPlaylist();
				filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(oldPlaylist, filename);
			}
        }
    }
    
    /**
     * Sets currentPlaylist before sending, so receivers read the new playlist. A null playlist
     * sends nothing and changes nothing.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename) {
    	if (playlist != null) {
			final Intent intent = new Intent();
	        intent.setAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
	        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
    }
    
    private void broadcastNotLoaded(String filename) {
    	final Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
    	final Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * STATUS carries whatever setStatus last stored, which is how receivers tell a cancel from a
     * failure. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.Audio132688.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * commit() writes synchronously, so any component calling getStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatusPref("STATUS", newStatus);
    }
    
    private void saveStatusPref(final String key, final PlaylistStatus value) {
    	final SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio132688.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Reads the persisted value rather than the field, so callers need no bound service instance.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			"com.obvavik.shelat.Audio132688.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = Audio132688_PlaylistManager.getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = Audio132688_PlaylistManager.getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = Audio132688_PlaylistManager.getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the playlist only when it loads without cancel or failure and is fresh enough. When
     * the loader is cancelled or reports failure, it returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a maximum of one day (86,400,000 ms) and a save 2 hours
					// before the start, the age is 7,200,000 and the playlist is FRESH. A
					// timestamp later than the start gives a negative age and counts as STALE.
					final long ageMillis = startMillis - loader.timestamp;
					// A non-positive maximum age accepts the saved playlist whatever its age
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    /**
     * On success it broadcasts SAVED and returns. An invalid playlist or filename, or an
     * IOException, falls through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (final IOException ie) {
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
    }    
    
    @Override
    public void onDestroy() {
		// While SAVING, the loader is the one writing the file, so it is left running instead of
		// being cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null &&
				(builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
        super.onDestroy();
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the saved playlist at any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	return new Intent("com.obvavik.shelat.Audio132688.PlaylistManager.action.LOAD", null, 
    			 context, Audio132688_PlaylistManager.class)
    		.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename)
    		.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    }

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getPrefix() {
		return "com.obvavik.shelat.Audio132688.PlaylistManager.";
	}

	/**
	 * Replaces the playlist without a broadcast or a status change.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
