/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts, and a PlaylistStatus is kept
 * in SharedPreferences so static helpers can read it from any ContextWrapper. A load stores its
 * result in the static loadedPlaylist, which a later expand rebuilds from string-array resources
 * and a save writes to a file, so expand and save depend on an earlier load or on
 * setLoadedPlaylist. Cancel requests are caught in onStartCommand on the main thread and set
 * volatile flags that the worker checks after loading or building.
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

public class Audio98695_PlaylistManager extends IntentService {
	
	/**
	 * Sets the max age to 0, which makes loadPlaylist skip its staleness check; an intent built
	 * without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent (Context ctx, String filename) {
		Intent intent;
		intent =  new Intent(ACTION_LOAD, null, ctx, Audio98695_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio98695_PlaylistManager() {
		super("Audio98695_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	final long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    	if (filename == null || "".equals (filename)) {
		    		setStatus (PlaylistStatus.ERROR_LOADING);
		    		broadcastError (filename, null);
		    	} else {
		    		Playlist playlist = loadPlaylist (filename, maxAgeMillis);
		    		// A cancel that arrived during the load overrides the outcome, so even a
		    		// non-null playlist is discarded and reported as CANCELLED_LOADING.
		    		if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
		    			setStatus (PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError (filename, null);
		    		} else if (playlist != null) {
		    			if (playlist != null) {
		    				Intent msg = new Intent();
		    				msg.setAction(ACTION_PLAYLIST_LOADED);
		    				msg.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Stored before broadcasting so a receiver calling getLoadedPlaylist
		    				// already sees the new playlist.
		    				loadedPlaylist = playlist;
		    				msg.putExtra(EXTRA_FILENAME, filename);
		    				msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcastManager.sendBroadcast (msg);
		    			}
		    		} else {
						// The load returned null without a cancel, so the status extra carries the
						// reason loadPlaylist set, such as STALE or NOT_FOUND, or still LOADING
						// when the loader failed without throwing.
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(msg);
		    		}
		    	}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion works only on the playlist kept from an earlier load; without one it
				// reports ERROR_EXPANDING with neither filename nor id.
				Playlist toExpand = loadedPlaylist;
				if (toExpand == null) {
		    		setStatus (PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError (null, null);
				} else {
					String id = toExpand.id;
					// Each id must name a string-array resource; a missing extra defaults to 0,
					// and getStringArray throws Resources.NotFoundException for an id it cannot
					// find, which propagates out of this method.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, then savePlaylist rejects it and broadcasts
					// ERROR_SAVING.
					boolean saveAfter = ! "".equals (saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError (null, toExpand.id);
		    			return;
					} else if (toExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder keeps the original id, name and the metadata copied
							// below, while the tracks come only from the four resource arrays.
							expander = new Playlist.PlaylistBuilder (toExpand.id, toExpand.name);
							if (expander != null) {
								final String[] 
										files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										types = res.getStringArray(typesResId);
								expander.description = toExpand.description;
								expander.artwork = toExpand.artwork;
								expander.author = toExpand.author;
								expander.category = toExpand.category;
								playlist = expander.addTracks (files, titles, descriptions, types).build();
							}
						}
					}
					// The builder's own cancel flag, set by onStartCommand or onDestroy, is
					// checked after build so an expansion cancelled midway is not reported as
					// done.
					if (expander != null && expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, id);
					} else if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion, while
						// loadedPlaylist is replaced by the built one just below.
						AudioService.onPlaylistExpanded(toExpand);
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction (ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcastManager.sendBroadcast (msg);
						}
						// Saving follows the EXPANDED broadcast, so listeners see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR carrying
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist (playlist, saveAsFilename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus (PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist (playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Writes through a new PlaylistLoader that replaces the one from loading, so a cancel during
	 * the save reaches it. Null or empty input and an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast; success sends PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean suc = false;
		if (playlist != null && filename != null && ! "".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved (filename);
					suc = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! suc) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * Updates the status and saves it to SharedPreferences whether or not an Audio98695 instance
	 * is currently running.
	 * 
	 * @param stat the PlaylistStatus to set
	 */
	private void setStatus (PlaylistStatus stat) {
		// broadcastError reads this field for its status extra, so the status must be set before
		// an error is broadcast.
		status = stat;
		saveStatus (STATUS_KEY, stat);		
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * commit writes synchronously, so readStatus in another context sees the new value once this
	 * returns.
	 */
	private void saveStatus(final String key, PlaylistStatus stat) {
	    SharedPreferences prefs;
	    prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor;
	    	editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, stat.name());
	    		editor.commit();
			}
	    }
	}

	/**
	 * The status extra is always present, while filename and playlist id are added only when
	 * non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (msg);
	}

	/**
	 * Returns the playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING. Age is the
	 * clock read before loading minus loader.timestamp: with a limit of 86,400,000 ms and a
	 * timestamp two days old, age is 172,800,000, too large, so the result is STALE; a future
	 * timestamp gives a negative age and is stale too. A limit of 0 or less accepts any age. A
	 * cancelled or failed loader that throws nothing returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				long systemTime = System.currentTimeMillis();
				loader.load (this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = systemTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						setStatus (PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy instead of waiting in the queue; the cancel intent still goes
	 * to super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals (action)) {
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

	/*
	 * Cancels a running load or expand if necessary; a running save is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Keyed on status, so the loader is spared only while SAVING is the current status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * These helpers read the stored status, not an instance field, so they work without a running
	 * service; isLoading and isSaving also return true while EXPANDING.
	 */
	static boolean isExpanding (ContextWrapper ctx) {
		return readStatus (ctx).equals (PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading (ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus (ctx);
		return stat.equals (PlaylistStatus.LOADING) || stat.equals (PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus (ctx);
		return stat.equals (PlaylistStatus.SAVING) || stat.equals (PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the current PlaylistStatus stored in SharedPreferences.
	 * 
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences prefs;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	    prefs = ctx.getSharedPreferences (PREFS, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains (STATUS_KEY)) {
			// Values written by saveStatus are constant names; any other stored string would make
			// valueOf throw IllegalArgumentException.
			playlistStatus = Enum.valueOf (PlaylistStatus.class, prefs.getString (STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }
		return playlistStatus;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the package prefix, ending in ".", used as a prefix for various other
	 * static final String fields in this class.
	 * 
	 * @return the package prefix with a trailing period.
	 */
	public static String getPackagePrefix() {
		return PACKAGE + ".";
	}

	/**
	 * Also serves as the SharedPreferences file name; action and broadcast strings extend it, so
	 * ACTION_LOAD is this value plus ".action.LOAD".
	 */
	private static final String PACKAGE = "com.obvavik.shelat.Audio98695.PlaylistManager";
	
	private static final String
			ACTION_LOAD = getPackagePrefix() + "action.LOAD",
			ACTION_EXPAND = getPackagePrefix() + "action.EXPAND",
			ACTION_SAVE = getPackagePrefix() + "action.SAVE",
			ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	
	static final String 
			EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	
	static final String
			ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED",
			ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";
	
	private static final String
			PREFS = PACKAGE,
			STATUS_KEY = "STATUS"; 

	/**
	 * The status of this PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile whether or not to cancel this operation
	 */
	private volatile boolean cancelled;
	
	/**
	 * The PlaylistLoader used for loading and saving
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The PlaylistBuilder used to expand the loadedPlaylist.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The current full Playlist that has been loaded and/or expanded.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
}
