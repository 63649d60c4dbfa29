/*
 * Runs playlist loads, expansions and saves one at a time on an IntentService worker thread, keeps
 * the result in a static field shared within the process, and reports progress two ways: a status
 * saved in private SharedPreferences and local broadcasts. Other components queue work with
 * Intents such as the one from createLoadIntent, and they poll progress through readStatus and the
 * is... helpers. onHandleIntent sends a load through loadPlaylist, which rejects files older than
 * the allowed age. An expansion builds a new playlist from string-array resources plus the current
 * playlist's metadata, and may then save it. A cancel request is handled in onStartCommand on the
 * main thread, because the worker thread may still be busy with earlier work.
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

public class Audio95151_PlaylistManager extends IntentService
{
	// used by the internal thread that does the loading
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder for the expansion in progress; volatile because onStartCommand and onDestroy read it
	 * on the main thread while onHandleIntent sets it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// the playlist most recently loaded or expanded
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast copy it
	 * into EXTRA_STATUS, so callers must set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and checked by onHandleIntent after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	
	// sends the status broadcasts within the app
	private LocalBroadcastManager broadcaster;
	
	// used to disambiguate broadcast Intent actions
	private static final String ACTION_PREFIX =
			"com.obvavik.shelat.Audio95151.PlaylistManager.";
	/**
	 * Broadcast actions append a suffix to this, such as "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
	 * "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED" or "ERROR".
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX +
			"broadcast.";
	private static final String EXTRA_PREFIX =
			"com.obvavik.shelat.PlaylistManager.extra.";
	
	// name of the SharedPreferences holding the stored status
	private static final String PREFS_NAME =
			"com.obvavik.shelat.Audio95151.PlaylistManager";
	
	// used to store the status of loading/expanding/saving operations
	private static final String STORED_STATUS = "STATUS";

	// possible actions (on files, for the most part)
	private static final String ACTION_LOAD             = ACTION_PREFIX +
			"action.LOAD";
	private static final String ACTION_EXPAND           = ACTION_PREFIX +
			"action.EXPAND";
	private static final String ACTION_SAVE             = ACTION_PREFIX +
			"action.SAVE";
	/**
	 * Acted on in onStartCommand rather than as queued work, so it can interrupt an operation
	 * already running.
	 */
	private static final String ACTION_CANCEL_OPERATION = ACTION_PREFIX +
			"action.CANCEL";

	// extras for Intents (to link broadcasts to ongoing actions or vice versa)
	private static final String EXTRA_FILENAME       = EXTRA_PREFIX +
			"FILENAME";
	/**
	 * Milliseconds; zero or a negative value turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE        = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";
	/**
	 * This and the next three extras name string-array resources for the expand action; a missing
	 * extra reads as 0.
	 */
	private static final String EXTRA_FILES_RESID    = EXTRA_PREFIX +
			"FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID   = EXTRA_PREFIX +
			"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID  = EXTRA_PREFIX +
			"TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX +
			"PLAYLIST_ID";
	private static final String EXTRA_STATUS         = EXTRA_PREFIX +
			"STATUS";
	/**
	 * The expanded playlist is saved to EXTRA_FILENAME only when this is true and the filename is
	 * not empty.
	 */
	private static final String EXTRA_SAVE           = EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";

	// use 24 hours as a default for how stale Playlists can be
	private static final long MAX_AGE = 86400000;  // milliseconds in 1 day

	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio95151_PlaylistManager()
	{
		super("Audio95151_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the status from SharedPreferences rather than the instance field, so callers without a
	 * service instance can see it; with no stored entry it returns UNKNOWN. The stored string must
	 * be a PlaylistStatus constant name, as putStatus writes, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper extContext)
	{
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;

		// get a SharedPreferences object for private use
		SharedPreferences status =
				extContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (status != null)
		{
			if (status.contains(STORED_STATUS))
			{
				curStatus = PlaylistStatus.valueOf(
					status.getString(STORED_STATUS,
									 PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return curStatus;
	}

	static boolean isExpanding(ContextWrapper extContext)
	{
		// True only while an expansion is in progress by the stored status.
		return (readStatus(extContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper extContext)
	{
		PlaylistStatus status = readStatus(extContext);
		// Loading and expanding are grouped, since either one replaces the current playlist.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper extContext)
	{
		PlaylistStatus status = readStatus(extContext);
		// Saving and expanding are grouped, since an expansion may end with a save.
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Static, so it is shared with other components in the process; successful loads and
	 * expansions replace it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context client, String filename)
	{
		Intent intent = null;
		
		// construct the Intent
		intent = new Intent(ACTION_LOAD, null, client,
								  Audio95151_PlaylistManager.class);     

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so the file is used whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE, 0L);       // force the load no matter what
		
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale or missing file, or throws.
	 * Cancellation and loader failure leave the status at LOADING. For example, with maxAge
	 * 86400000 and a file stamped two days before now, age is 172800000, which exceeds maxAge, so
	 * the status becomes STALE and nothing is returned. A negative age, meaning a timestamp after
	 * now, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// No status is set here; onHandleIntent checks for cancellation afterwards and
				// broadcasts.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// no Playlist
				}
				else
				{
					long age = now - loader.timestamp;
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told first; onHandleIntent then stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first for a missing file to yield NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. An invalid argument or an IOException
	 * both end in ERROR_SAVING and an error broadcast, which carries the filename only if it is
	 * non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy acts on the saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// Status is set before the broadcast, so receivers that call readStatus see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preferences in step: the field serves broadcasts and onDestroy, the
	 * preferences serve readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STORED_STATUS, status);
	}
	
	private void putStatus(String extra, PlaylistStatus status)
	{
		SharedPreferences storage =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (storage != null)
		{
			SharedPreferences.Editor editor = storage.edit();
			
			if (editor != null)
			{
				editor.putString(extra, status.name());
				// commit writes synchronously, so a readStatus on another thread sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent loadIntent = new Intent();
		loadIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(loadIntent);
	}

    /**
     * The status extra comes from the current field, so each caller sets the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String pid)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);					
		}
		if (pid != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, pid);		
		}
		
		broadcaster.sendBroadcast(error);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any Intent is handled, since every broadcast path uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as soon as the Intent arrives. onHandleIntent would only reach a
	 * cancel after the current work finished, so cancellation is applied here instead.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL_OPERATION.equals(intent.getAction()))
		{
			// set a flag telling all processing loops to stop
			cancelled = true;
			
			// force the loader to stop
			if (loader != null)
			{
				// Sets the loader's state directly, so a load or save in progress sees itself as
				// cancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			// no further work need be done
			stopSelf();
		}

		// super still queues the Intent, including a cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued Intent at a time on the worker thread, dispatching on the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so status readers see the request as soon as
				// work begins.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses the one-day default when the sender gave no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE);
				
				// pretty basic error checking
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// grab the contents of the file
					Playlist playlist =
							loadPlaylist(filename, maxAge);
					
					// cancelled while loading
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						// Cancellation from any source takes precedence over whatever loadPlaylist
						// returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra tells why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
						// when the loader failed without an exception.
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(loadIntent);
					}
					else if (playlist != null)
					{
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);						
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(loadIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expansion.
				final Playlist current = currentPlaylist;
				
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String currentPid = current.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean saveAfter = false;
					Playlist playlist = null;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here; a null filename goes on to
					// savePlaylist, which reports ERROR_SAVING.
					saveAfter =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE, false);

					// A cancel that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// The new playlist keeps the current one's id, name, category,
							// description, artwork and author, with tracks added from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(
									current.id,
									current.name);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = expander;
								builder.category = current.category;
								builder.description = current.description;
								builder.artwork = current.artwork;
								builder.author = current.author;
								playlist =
									builder.addTracks(files, titles, descriptions, trackTypes)
										    .build();
							}
						}
					}

					// cancelled while expanding
					if (expander != null && expander.isCancelled())
					{
						// A cancel during the build takes precedence over a built playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPid);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(current);

						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(loadIntent);
						
						// The save runs after the expansion broadcast on the same thread, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Reached when getResources returned null, so nothing was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPid);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again if its arguments are valid, and otherwise
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_OPERATION.equals(action))
			{
				// state already set in onStartCommand()
				// no broadcast to send
			}
			else
			{
				// unknown action -- ignore
			}
		}
	}
	
	/**
	 * A loader is left running while the status is SAVING, so a save is not cut short; a running
	 * or pending builder is cancelled in any case.
	 */
	@Override
	public void onDestroy()
	{
		// stop a loader that is still at work, unless it is saving
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
}
