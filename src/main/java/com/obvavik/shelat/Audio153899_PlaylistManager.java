/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in shared preferences, and reports outcomes as local broadcasts. A
 * load reads a file and may reject it as stale by age. Its result becomes the static last
 * playlist, which expand rebuilds with tracks from four resource string arrays and may then save.
 * Cancel requests are handled in onStartCommand on the main thread: it sets a volatile flag and
 * loader or builder states, which the worker checks once its current step returns. Other
 * components poll progress through the static status readers.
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

public class Audio153899_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the status; getPrefix also builds on it.
	 */
	private static final String SharedPreferencesName = "com.obvavik.shelat.Audio153899.PlaylistManager";
	private static final String SharedPreferencesKey_Status = "STATUS";

	public static final String ACTION_LOAD =
		"com.obvavik.shelat.Audio153899.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.obvavik.shelat.Audio153899.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.obvavik.shelat.Audio153899.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.obvavik.shelat.Audio153899.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_ERROR =
		"com.obvavik.shelat.Audio153899.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.obvavik.shelat.Audio153899.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.obvavik.shelat.Audio153899.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.obvavik.shelat.Audio153899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.obvavik.shelat.Audio153899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME =
		"com.obvavik.shelat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		"com.obvavik.shelat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last status written to preferences. It is volatile because onDestroy reads it on
	 * the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared here, so load and expand requests handled later by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance. It is set when a load or expand result is
	 * broadcast, and it is the input to later expand and save requests.
	 */
	private static Playlist lastPlaylist;

	public Audio153899_PlaylistManager()
	{
		super("Audio153899_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio153899_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running loader is left alone while saving, so an interrupted destroy does not cut a
		// save short.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if the file was read. The expander check also catches
					// an expand that was cancelled earlier in this instance.
					if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist covers the stale, not-found, I/O-error, failed and
					// cancelled-loader cases; the not-loaded broadcast carries whichever status
					// loadPlaylist left.
					if (playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = getLastPlaylist();
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
					return;
				} else {
					String id = inputPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist outputPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descsResId);
									final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
									expander.description = inputPlaylist.description;
									expander.category = inputPlaylist.category;
									expander.author = inputPlaylist.author;
									expander.artwork = inputPlaylist.artwork;
									outputPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypeStrings)
										.build();
								}
							}
						}
					}
					// A cancel can arrive while addTracks is running on this thread, so the
					// builder is checked again after build returns.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						if (outputPlaylist != null)
							broadcastPlaylistExpanded(outputPlaylist);
						// Saving comes after the broadcast, which has already made the expanded
						// playlist the last playlist.
						if (save)
							savePlaylist(outputPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last playlist holds; when nothing has been loaded or
				// expanded, this ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed on and later reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current time is read before loading, so the time spent loading does not count toward the
	 * age. With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
	 * exceeds the limit and the result is STALE with null. A timestamp in the future gives a
	 * negative age and is also stale. A limit of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist thePlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return (null);
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns without changing the status, so it stays LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return (null);
			// Has this Playlist expired?
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0L)
				if (age < 0L || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return (null);
				}
			thePlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(thePlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (thePlaylist);
	}

	/**
	 * Wraps the playlist in a fresh loader stored in the shared field; with the status set to
	 * SAVING first, onDestroy will not cancel this loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
	}

	/**
	 * Writes both the field and preferences, so that other components can read the status through
	 * readStatus without binding to the service.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(SharedPreferencesKey_Status, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus that follows sees the new value;
				// this is acceptable because callers run on the worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name must match a PlaylistStatus
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SharedPreferencesKey_Status))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(SharedPreferencesKey_Status, PlaylistStatus.UNKNOWN.name()));
		return (playlistStatus);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlistToBroadcast)
	{
		if (playlistToBroadcast != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLastPlaylist see this playlist.
			lastPlaylist = playlistToBroadcast;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. It stays
		// LOADING when the loader failed or was cancelled without an exception.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlistToBroadcast)
	{
		if (playlistToBroadcast != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlistToBroadcast;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, and the current status is always
	 * included.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the preferences name followed by a dot.
	 */
	public static String getPrefix()
	{
		return (SharedPreferencesName + ".");
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlistToSet)
	{
		lastPlaylist = playlistToSet;
	}
	
	/**
	 * Reads the persisted status, so it can be called from any context whether or not the service
	 * is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING);
	}
}
