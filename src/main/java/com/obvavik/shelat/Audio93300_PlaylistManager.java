/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picks each by the intent action, and reports each outcome as a local broadcast. Every step goes
 * through setStatus, which keeps the status both in a field and in private SharedPreferences, so
 * the static query methods can read it from any context. The last loaded or expanded playlist sits
 * in the static currentPlaylist, and EXPAND and SAVE read it as their input. A CANCEL intent is
 * acted on in onStartCommand, outside the worker, by setting a flag and cancelling the live loader
 * and expander, which the worker then checks.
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

public class Audio93300_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and by callers through the static getter and setter;
	 * it is set after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them to cancel; loader serves for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set once a CANCEL arrives and never cleared, so later LOAD and EXPAND intents handled by
	 * this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio93300_PlaylistManager() {
		super("Audio93300_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the stale check in loadPlaylist,
	 * so the file is used however old it is.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent loadIntent = new Intent("com.obvavik.shelat.Audio93300.PlaylistManager.action.LOAD", null, ctx, Audio93300_PlaylistManager.class);
		loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null unless the load completes and is fresh enough; a cancelled or failed load
	 * returns null without changing the status, which stays LOADING when called from
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try{
				// Taken before loading, so the age counts from the start of the request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					//this implies that we were interrupted or cancelled during loading; do nothing more.
				}
				else {
					/*
					 * A positive max age marks the file as stale when its age
					 * is negative or exceeds the max age.
					 */
					long age = now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms and a file saved two days
					// ago, age is 172,800,000, so the status becomes STALE and null is returned; a
					// timestamp later than now also counts as stale.
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		

		return playlist;
	}


	/**
	 * Reads the status stored by setStatus and gives UNKNOWN when none was stored; valueOf throws
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.obvavik.shelat.Audio93300.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferencesName() {
		return "com.obvavik.shelat.Audio93300.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a new loader to write it. A null playlist, a null or empty filename,
	 * or an IOException all end as ERROR_SAVING with an error broadcast; success ends as SAVED
	 * with a saved broadcast.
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
				broadcastPlaylistSaved(filename);
				return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change passes through here, so the field used in broadcasts and the stored copy
	 * used by readStatus stay equal.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		saveStatus("STATUS", st);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus st) {
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio93300.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, st.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the stored status, so they give the last step of whichever instance ran,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast helper runs, since they all send through broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A LOAD with no max-age extra uses one day; a null or empty filename skips loading
			// and reports ERROR_LOADING.
			if ("com.obvavik.shelat.Audio93300.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillisecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// Checks the service flag and both workers, because a CANCEL may have arrived
					// while loadPlaylist was running.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							// A null result that was not cancelled (stale, not found, I/O error or
							// failed load) is reported with the status that explains it.
							Intent broadcast = new Intent();
							broadcast.setAction("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.obvavik.shelat.Audio93300.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND rebuilds currentPlaylist with the tracks named by four string-array
				// resource ids from the extras, keeping its id, name and other metadata; with no
				// current playlist it reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistID = basePlaylist.id;
					int expandFilesID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					int expandTitlesID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int expandDescriptionsID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int expandTrackTypesID = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so with the flag set the later save
					// fails and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (this.expander != null) {
								// Each id extra must name a string-array resource; the four arrays
								// go to addTracks together.
								String[] files = res.getStringArray(expandFilesID);
								String[] titles = res.getStringArray(expandTitlesID);
								String[] descriptions = res.getStringArray(expandDescriptionsID);
								String[] trackTypes = res.getStringArray(expandTrackTypesID);
								this.expander.description = basePlaylist.description;
								this.expander.category = basePlaylist.category;
								this.expander.author = basePlaylist.author;
								this.expander.artwork = basePlaylist.artwork;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because onStartCommand may cancel the expander while
					// it runs; in that case the base playlist stays current.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the base playlist here, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.obvavik.shelat.Audio93300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs in the same worker call, so the stored status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.obvavik.shelat.Audio93300.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if nothing has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.obvavik.shelat.Audio93300.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand, which is called
				// for every intent passed into Context.startService.
			}
		}
	}
	
	/**
	 * Runs for each startService call before the intent is queued, so a CANCEL takes effect while
	 * the worker is still busy; the CANCEL intent still goes to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.obvavik.shelat.Audio93300.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// a cancellation has been requested; stop the loader and the expander.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
