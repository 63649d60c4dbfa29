/*
 * An IntentService that loads, expands and saves one playlist on its worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL actions built from getActionPrefix. Each step records a
 * PlaylistStatus in a field and in shared preferences named by that prefix, so other components
 * can poll progress through readStatus and the is... helpers. Outcomes are sent as local
 * broadcasts carrying filename, playlist id or status extras. The static currentPlaylist links the
 * steps: a successful load stores it, EXPAND reads and replaces it, and SAVE writes whatever it
 * holds. CANCEL is acted on in onStartCommand on the main thread, setting flags the worker checks
 * between steps.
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

public class Audio95365_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set by a CANCEL intent it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio95365_PlaylistManager() 
	{
		super("Audio95365_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; nothing runs until the caller passes it to
	 * startService.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio95365_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 accepts the stored playlist regardless of its age
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the loader finished without being cancelled or failing and the stored
	 * playlist passed the age check. A cancelled or failed load that throws nothing leaves the
	 * status as the caller set it, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();		
		if (this.loader != null)
		{
			try {
				// Taken before loading so the age is measured from the start of this request.
				long timestamp = System.currentTimeMillis();
				this.loader.load( this, filename );
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = timestamp - this.loader.timestamp;
					// With maxAgeMillis of one day (86,400,000 ms), a playlist stored two days ago
					// has age 172,800,000, is marked STALE and returned as null; a future
					// timestamp gives a negative age and is also stale. Zero or less turns the
					// check off.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}	
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);					
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. Enum.valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio95365.PlaylistManager.";
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Writes the playlist to the given file and reports the result
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = true;
		// Null or empty input skips the SAVING state and goes straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			success = false;
		} 
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader, so a later CANCEL or onDestroy acts on this save
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try 
			{
				this.loader.save(this, filename);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				success = false;
			}
		}

		if (success) 
		{
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		} 
		else 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename) 
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preference, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status field, so callers set the failure status first; receivers tell
	 * which step failed from it.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
		{
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sender uses this manager, so they only work after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark a running save as cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String expandedPlaylistFilename = null;

		// A null intent is ignored.
		if (intent == null) {
		} else {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent stores 0, which
				// disables the age check.
				long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Checked after the load because a CANCEL can arrive on the main thread while it
				// runs; an expander left from an earlier EXPAND in this instance also counts.
				if (this.cancelled 
						|| (this.loader != null && this.loader.isCancelled()) 
						|| (this.expander != null && this.expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Intent broadcastIntent = null;
				if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// loader stopped without an exception.
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				}

				if (broadcastIntent != null) {
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} 
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;
				if (sourcePlaylist != null) 
				{
					String toBeExpandedId = sourcePlaylist.id;

					// The four ids name string-array resources that supply the tracks added to the
					// expanded copy.
					int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					expandedPlaylistFilename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check here, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);							

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					}

					else if (sourcePlaylist != null) 
					{
						Resources resources = getResources();

						if (resources != null) 
						{
							// The builder starts from the source playlist's id and name, and the
							// lines below copy its other metadata.
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);							
							if (this.expander != null) 
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);

								this.expander.description = sourcePlaylist.description;
								this.expander.category = sourcePlaylist.category;
								this.expander.author  = sourcePlaylist.author;
								this.expander.artwork = sourcePlaylist.artwork ;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// onStartCommand or onDestroy may cancel the builder from the main thread
					// while the tracks are added.
					if (this.expander != null && this.expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,toBeExpandedId);
						return;
					}

					if (expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						Intent broadcastIntent = null;
						if (expandedPlaylist == null) {
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so the save below
							// and later SAVE intents write the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						}

						if (broadcastIntent != null) 
						{
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand) 
						{
							// Runs within the same intent, so the status moves EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
							// PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, toBeExpandedId);
					}
				} 
				else 
				{
					// Reached when no playlist has been loaded or set, so no id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} 
			else if ((getActionPrefix() + "action.SAVE").equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whichever playlist is current, loaded or expanded.
				Playlist expandedPlaylist = currentPlaylist;
				expandedPlaylistFilename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				savePlaylist(expandedPlaylist, expandedPlaylistFilename);
			} 
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) 
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the work in
		// progress without waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) 
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) 
				{
					this.expander.cancel();
				}
				// The CANCEL intent is still handed to the superclass below, where onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
