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
 * <p>
 * An {@link IntentService} subclass for handling loading, expansion and saving of {@link Playlist}s
 * asynchronously (in a background thread) and communicating with its clients via local broadcasts.
 * </p><p>
 * The service handles the {@code LOAD}, {@code EXPAND} and {@code SAVE} actions in
 * {@link #onHandleIntent(Intent)}. It supports cancellation of the current operation using its
 * {@link #onStartCommand(Intent, int, int)} method when a {@code CANCEL} action is received.
 * </p><p>
 * The status of the last operation is stored in shared preferences, so that clients can check it with
 * {@link #isExpanding(ContextWrapper)}, {@link #isLoadingOrExpanding(ContextWrapper)} and
 * {@link #isSavingOrExpanding(ContextWrapper)}.
 * </p>
 */
public class Audio93710_PlaylistManager extends IntentService {

	/** The status of the current or last operation. */
	private volatile PlaylistStatus								status					= PlaylistStatus.UNKNOWN;

	/** The loader of the current loading or saving operation. */
	private volatile Playlist.PlaylistLoader							loader;

	/** The expander of the current expanding operation. */
	private volatile Playlist.PlaylistBuilder						expander;

	/** The last {@link Playlist} loaded or expanded successfully. */
	private static Playlist										currentPlaylist;

	/** Set by a {@code CANCEL} {@link Intent} when the current operation needs to be canceled. */
	private volatile boolean									cancelled;

	private LocalBroadcastManager					localBroadcastManager;

	public Audio93710_PlaylistManager() {
		super("Audio93710_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} to load a {@link Playlist} in the background, regardless of its age.
	 * @param context the {@link Context} from which this {@link Intent} will be sent
	 * @param filename the filename to load the {@link Playlist} from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 disables the age check in loadPlaylist, so any saved playlist is accepted.
		// Without this extra, onHandleIntent falls back to 86400000 ms, which is 24 h.
		Intent intent = new Intent("com.obvavik.shelat.Audio93710.PlaylistManager.action.LOAD", null, context, Audio93710_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
		} // end createLoadIntent() //

	/**
	 * @param context	the {@link Context} from which the information is requested.
	 * @return the stored status of the last operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		// This reads the same preferences file that putStatus writes. A missing key yields
		// UNKNOWN. valueOf throws IllegalArgumentException for a stored name that is not a
		// PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences("com.obvavik.shelat.Audio93710.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			lastStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return lastStatus;
		} // end readStatus() //

	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio93710.PlaylistManager.";
		} // end getActionPrefix() //

	static void setCurrentPlaylist(Playlist currentPlaylist_) {
		currentPlaylist = currentPlaylist_;
		}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist (a SAVE before any load), or a null or empty filename, ends as
		// ERROR_SAVING. A null filename is left out of the error broadcast.
		if(playlist == null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			// Only IOException is caught. It leaves status ERROR_SAVING and sends the error
			// broadcast with the filename.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		} // end savePlaylist() //

	/**
	 * Sets and stores the {@link PlaylistStatus status}.
	 * @param status_ the {@link PlaylistStatus status}
	 */
	private void setStatus(PlaylistStatus status_) {
		// The field is set first because broadcastError puts status.name() into its broadcast. The
		// stored copy is what readStatus returns to other components.
		status = status_;
		putStatus("STATUS", status);
		} // end setStatus() //

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
		} // end broadcastPlaylistSaved() //

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the field as it is now, so callers call setStatus before broadcastError.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
		} // end broadcastError() //

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		} // end getCurrentPlaylist() //

	/**
	 * @param context is the current {@link Context}
	 * @return if the current stored status is {@link PlaylistStatus#EXPANDING EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
		} // end isExpanding() //

	/**
	 * @param context the {@link Context} from which a check is performed
	 * @return if a {@link PlaylistStatus#LOADING LOADING} or an {@link PlaylistStatus#EXPANDING EXPANDING} is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = readStatus(context);
		return PlaylistStatus.LOADING == myStatus || PlaylistStatus.EXPANDING == myStatus;
		} // end isLoadingOrExpanding() //

	/**
	 * @param context the {@link Context} from which a check is performed
	 * @return if a {@link PlaylistStatus#SAVING SAVING} or an {@link PlaylistStatus#EXPANDING EXPANDING} is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = readStatus(context);
		return PlaylistStatus.SAVING == myStatus || PlaylistStatus.EXPANDING == myStatus;
		} // end isSavingOrExpanding() //

	/**
	 * Stores a status under the given key in the shared preferences.
	 * @param key the preference key
	 * @param status the status to store
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio93710.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
		   	editor.putString(key, status.name());
		   	// commit writes synchronously, so readStatus sees the new status as soon as this
		   	// returns.
		   	editor.commit();
		   	}
			}
		} // end putStatus() //


	@Override public void onCreate() {
		super.onCreate();
		// This must be set before onHandleIntent runs, because every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override public void onDestroy() {
		// A loader is left alone while status is SAVING. A pending or running load is marked
		// CANCELLED, and a pending or running expander is cancelled.
		if(status != PlaylistStatus.SAVING &&
					loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
		} // end onDestroy() //


	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL acts on the current operation
		// without waiting behind it. The cancelled flag is not cleared anywhere in this class.
		if(intent != null && "com.obvavik.shelat.Audio93710.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
			}
		// CANCEL intents still reach onHandleIntent, where no action matches them.
		return super.onStartCommand(intent, flags, startId);
		} // end onStartCommand() //


	/**
	 * Handles the {@code LOAD}, {@code EXPAND} and {@code SAVE} actions using {@link #loadPlaylist(String, long)},
	 * {@link #expandPlaylist(Playlist, Resources, int, int, int, int)} and
	 * {@link #savePlaylist(Playlist, String)}.
	 * If cancellation occurs during loading or expanding a {@link Playlist}, the broadcasts and the updated
	 * {@link PlaylistStatus} reflect the {@link #cancelled} condition with either
	 * {@link PlaylistStatus#CANCELLED_LOADING} or {@link PlaylistStatus#CANCELLED_EXPANDING}.
	 * @param intent {@link Intent} to execute
	 */
	@Override protected void onHandleIntent(Intent intent) {
		// The service can be restarted with a null intent, which is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.obvavik.shelat.Audio93710.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// default maximum age: 24 h
			final long maxAgeMillisecs = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
				}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is detected through the flag or through the loader's or expander's own
			// state. Any one of them turns the result into CANCELLED_LOADING.
			if(!cancelled && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
			if(playlist != null) {
				if(playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a load that was not cancelled and
					// returned a playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			else {
				final Intent broadcast = new Intent();
				broadcast.setAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
				// reported a failure without throwing.
				broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				}
		} else if ("com.obvavik.shelat.Audio93710.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the static playlist left by an earlier LOAD, EXPAND or
			// setCurrentPlaylist.
			final Playlist playlist = currentPlaylist;
			if(playlist != null) {
				final String playlistId = playlist.id;
				// A missing resource extra stays 0, and getStringArray throws
				// Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typeResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				// A save needs SAVE_AFTER_EXPANDING set to true and a non-empty filename. A null
				// filename passes this check and savePlaylist then reports ERROR_SAVING.
				boolean save =  !"".equals(filename) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
					}
				else {
					final Resources resources = getResources();
					expandedPlaylist = playlist == null || resources == null ? null :
							expandPlaylist(playlist, resources, filesResId, titlesResId, descriptionsResId, typeResId);
					}
				// A cancel that reached the expander during expansion suppresses the EXPANDED
				// result and any save.
				if((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
					}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if(expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.obvavik.shelat.Audio93710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE or EXPAND uses
						// it.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
						}

					// The save runs after the EXPANDED broadcast. Its SAVED or ERROR_SAVING status
					// replaces EXPANDED.
					if(save)
						savePlaylist(expandedPlaylist, filename);
					}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					}
				}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				}
		} else if ("com.obvavik.shelat.Audio93710.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is whatever is current when this intent is handled, not when it was
			// sent.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
			} // end if/else action == LOAD, EXPAND or SAVE //
		} // end onHandleIntent() //


	/**
	 * Loads a {@link Playlist} from a file, unless it is older than the given maximum age.
	 * @param filename the filename to load
	 * @param maxAgeMillisecs the maximum age in milliseconds, or 0 or less for any age
	 * @return the {@link Playlist}, or {@code null} if it is stale, could not be loaded or loading was canceled
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The field is set so that onStartCommand and onDestroy can cancel this load.
		Playlist.PlaylistLoader nLoader = loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
			if(nLoader != null) {
				PlaylistStatus errStatus;
				try {
					// now is taken before loading, so time spent reading does not count toward the
					// age. Example: with max age 86400000 and a timestamp 25 h old, fileTime is
					// 90000000 and the result is STALE with null. A negative fileTime means the
					// timestamp lies after now.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled or failed loader returns null and leaves status LOADING.
					if(!loader.isCancelled() && !loader.hasFailed()) {
						long fileTime = now - loader.timestamp;
						if(maxAgeMillisecs > 0L && (fileTime < 0L || // clock backwards
													fileTime > maxAgeMillisecs)) // max age passed
								setStatus(PlaylistStatus.STALE);
						else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
							}
						}
					// Only an IOException reaches setStatus(errStatus) below.
					// FileNotFoundException is caught first because it is a subclass of
					// IOException, and Java rejects a subclass catch placed after its superclass.
					return playlist;
					}
				catch (FileNotFoundException e) {
					errStatus = PlaylistStatus.NOT_FOUND;
					}
				catch (IOException e) {
					e.printStackTrace();
					errStatus = PlaylistStatus.ERROR_LOADING;
					}
				setStatus(errStatus);
				}
		return playlist;
		} // end loadPlaylist() //


	/**
	 * Expands a {@link Playlist} with the entries read from the given resource arrays.
	 * @param oldPlaylist the {@link Playlist} to expand
	 * @param resources the {@link Resources} from which to read expansion data
	 * @param filesResId the files resource array identifier
	 * @param titlesResId the titles resource array identifier
	 * @param descsResId the descriptions resource array identifier
	 * @param typeResId the track types resource array identifier
	 * @return the expanded {@link Playlist}
	 */
	private Playlist expandPlaylist(Playlist oldPlaylist, Resources resources,
			int filesResId, int titlesResId, int descsResId, int typeResId) {
		Playlist newPlaylist = null;
		// The field is set so that a CANCEL or onDestroy can cancel this expansion. Id, title and
		// the metadata below are copied from the old playlist.
		Playlist.PlaylistBuilder nExpander = expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		if(nExpander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] types = resources.getStringArray(typeResId);
				String[] descs = resources.getStringArray(descsResId);
				nExpander.description = oldPlaylist.description;
				nExpander.category = oldPlaylist.category;
				nExpander.author = oldPlaylist.author;
				nExpander.artwork = oldPlaylist.artwork;
				// The arrays go to addEntries as files, titles, descs, types, which differs from
				// the order they are read in.
				newPlaylist = nExpander.addTracks(files, titles, descs, types).build();
			}
		return newPlaylist;
		} // end expandPlaylist() //

}
