/*
 * An IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus both in the instance
 * field and in private SharedPreferences, so other components can query progress through
 * readStatus and the is… helpers without binding to the service. The loaded or expanded playlist
 * sits in a static field that is shared with the rest of the package. A cancel request arrives
 * through onStartCommand on the main thread while onHandleIntent may still be running, so it works
 * through volatile fields that the worker checks after each long step.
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

public class Audio161483_PlaylistManager extends IntentService
{
	// Intent actions, extra properties, and broadcasts
	public static final String ACTION_LOAD = "com.obvavik.shelat.Audio161483.PlaylistManager.action.LOAD";
	public static final String BCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = "com.obvavik.shelat.Audio161483.PlaylistManager.action.EXPAND";
	public static final String BCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = "com.obvavik.shelat.Audio161483.PlaylistManager.action.SAVE";
	public static final String BCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = "com.obvavik.shelat.Audio161483.PlaylistManager.action.CANCEL";

	public static final String BCAST_ERROR = "com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance. A successful load or expand replaces it,
	 * and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
	 * write them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * This value is also copied into the EXTRA_STATUS field of the error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private static final String STATUS = "STATUS";

	public static String getPreferencesName()
	{
		return "com.obvavik.shelat.Audio161483.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the same preferences file that savePreference writes, and returns UNKNOWN when no
	 * status has been stored yet. Enum.valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.obvavik.shelat.Audio161483.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio161483_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Audio161483_PlaylistManager()
	{
		super("Audio161483_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving because savePlaylist reuses the loader field for
		// the write. Any pending or running builder is cancelled in every case.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending()||expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// IntentService queues intents and handles them one at a time, so a cancel must act
			// here to reach the job already running. The flag stays true for the rest of this
			// instance's life, so any load or expand still queued behind the cancel also ends as
			// cancelled. The intent is still passed to super and later handled as a no-op.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0, which disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if(playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				// Returns null when the load is cancelled, failed, stale, not found or hit an I/O
				// error. In every case except cancelled or failed, loadPlaylist has already set
				// the matching status.
				final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);

				// Make sure loading wasn't cancelled meanwhile
				if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}
				else
				{
					if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							Audio161483_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Depending on the path through loadPlaylist, this is STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio161483_PlaylistManager.getCurrentPlaylist();
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// A missing extra leaves the id at 0, and Resources.getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. For example, with no filename and the
					// save flag true, savePlaylist rejects the null name and ends in ERROR_SAVING
					// with an error broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Make sure expanding wasn't cancelled meanwhile
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// The builder is stored in the field so that onStartCommand or
							// onDestroy can cancel it while addTracks and build are running.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.author = playlist.author;
								this.expander.artwork = playlist.artwork;

								// The builder starts with the current playlist's id, name and
								// metadata, then gets the tracks from the four string arrays, and
								// build returns a new Playlist.
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The cancel check comes before the result check, so a build cancelled midway
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if(this.expander != null && this.expander.isCancelled())
					{
						// Expanding was cancelled meanwhile
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						// When saving follows, the status moves on from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if(expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio161483_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the static field holds at this moment. If it is null,
				// the save ends in ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist and a null or empty filename. Every rejection and every IOException
	 * ends the same way: status ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean ok = true;

		if(playlistToSave == null || filename == null || "".equals(filename))
			ok = false;

		if(ok)
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write. Because the status is SAVING here, onDestroy
			// will not cancel it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					ok = false;
				}
			}
			else
				return;
		}


		if(!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Sets the loader field, loads the file, then compares the file's timestamp with the time the
	 * load began. For example, with a one-day maximum (86,400,000 ms) and a timestamp 90,000,000
	 * ms before now, the age exceeds the maximum, so the status becomes STALE and the method
	 * returns null. A timestamp later than now gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
	{
		Playlist loaded = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// Returns null without changing the status, so the status remains LOADING.
				if(loader.isCancelled() || loader.hasFailed())
					return loaded;

				final long loadedAgeMillis = now - loader.timestamp;
				// A max age of 0 or less disables the age check
				if(maxAgeMillis > 0L &&
						(loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					loaded = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * The field and the stored preference are updated together. SharedPreferences.Editor.commit
	 * writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		savePreference(STATUS, status);
	}

	private void savePreference(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio161483.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status comes from the current field, so callers set the error status before calling
	 * this. A null filename or id is left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
