/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by action names built from getActionPrefix. Every step records a
 * PlaylistStatus in the volatile status field and in a private SharedPreferences file, so the
 * static getStatus helpers can read progress from any Context. The static currentPlaylist is
 * replaced by LOAD and EXPAND, and it is the source for EXPAND and SAVE. Results go out as local
 * broadcasts, and CANCEL is acted on in onStartCommand by flagging the loader, builder and
 * cancelled field that the worker checks.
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

public class Audio95154_PlaylistManager extends IntentService {
	
	// preferences file name: the action prefix without its trailing dot
	private static final String broadcastDataFile = getActionPrefix().substring(0, getActionPrefix().length() - 1);	

	
	/**
	 * Static, so it outlives one service instance; setCurrentPlaylist and the LOAD and EXPAND
	 * branches replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;

	public Audio95154_PlaylistManager() {
		super("Audio95154_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent, so only this service receives it. A max age of 0 makes loadPlaylist
		// skip the age check, while a LOAD intent without the extra falls back to one day.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio95154_PlaylistManager.class);
		
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and its timestamp
	 * passes the age test; otherwise it returns null. In that case status is left as STALE,
	 * NOT_FOUND or ERROR_LOADING, or as the caller's LOADING when the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		// Stored in the field rather than a local, so CANCEL and onDestroy can mark it cancelled
		// while load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{

			try
			{
				// Taken before load starts, so age is measured from the start of loading.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (! (loader.isCancelled() || loader.hasFailed())) {

					long age = now - loader.timestamp;

					// Example: with a max age of 86400000 and a timestamp two hours old, age is
					// 7200000 and the playlist is accepted. A timestamp ahead of now gives a
					// negative age and STALE. A max age of 0 or less accepts any age.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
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
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without the service instance;
	 * it returns UNKNOWN when the key is absent. A stored string that is no constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				broadcastDataFile, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(statusKey)) {
			result = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio95154.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status goes SAVING, then either SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with
	 * an ERROR broadcast when save throws IOException.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {

		boolean notSaved = false;			

		if ((aPlaylist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the loader field, which onDestroy leaves uncancelled while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(aPlaylist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);

				}
				catch (IOException e)
				{
					e.printStackTrace();

					notSaved = true;
				}
			}
			else
				notSaved = true;

			if (notSaved)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates field and preferences together; commit writes synchronously, so getStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writeStatus(statusKey, aStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private static final String statusKey = "STATUS";

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				broadcastDataFile, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Status must be set before calling, because the STATUS extra is read from the field. FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both helpers read the persisted status, so other components can poll progress through a
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper depends on this; onCreate runs before any onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// A loader is marked CANCELLED only while still running or pending, and never while status
		// is SAVING, so a save still in progress is not flagged.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86400000 ms, one day, used when the intent lacks
				// the extra.
				final long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				Playlist loaded;

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loaded = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loading, so a cancel that arrives even after a successful load
					// reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
						return;
					}

					if (loaded != null) {
						if (loaded != null)
						{
							{
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loaded;
								
								broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
								
								broadcaster.sendBroadcast(broadcast);
							}
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
						// failed load.
						broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
						
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a later setCurrentPlaylist does not change the
				// source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				Playlist expanded = null;
				String playlistId = null;
				
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					int files = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");

					boolean saveAfter = false;
					// A null filename also passes this test, and savePlaylist later rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfter = intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before building; cancelled stays true for the rest of this instance,
					// so later LOAD or EXPAND intents queued to it also report cancellation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null) {
								String[] fileArray = res.getStringArray(files);
								String[] titleArray = res.getStringArray(titles);
								String[] descriptionArray = res.getStringArray(descriptions);
								String[] trackTypeArray = res.getStringArray(trackTypes);

								expander.author = sourcePlaylist.author;
								expander.artwork = sourcePlaylist.artwork;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;

								// The builder takes the source's id, name and metadata, then adds
								// tracks from the four resource arrays.
								expanded = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}

					// The builder can be cancelled from onStartCommand while addTracks runs; that
					// outcome overrides any playlist built.
					if ((expander != null) && (expander.isCancelled())) {
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);

							return;
						}
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Called with sourcePlaylist, before currentPlaylist is replaced by the
						// expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (expanded != null)
						{
							{
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
																	
								broadcaster.sendBroadcast(broadcast);
							}
						}

						if (saveAfter) {
							// Runs after the EXPANDED broadcast, so the final status becomes SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}

				} else {
					// Reached when no current playlist exists; playlistId is still null here.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{				
				// savePlaylist may overwrite this at once with ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));

			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
	 * loader or builder that is busy on the worker thread. The CANCEL intent is still passed to
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
