/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and announces each outcome through LocalBroadcastManager. Every status change goes through
 * setStatus, which keeps it in a field and also in SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding queries work from other components without a service
 * instance. The loaded or expanded playlist is kept in a static field that SAVE and EXPAND later
 * read. CANCEL is acted on in onStartCommand on the main thread: it sets flags on the running
 * loader or builder, and the worker checks them after its step returns.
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

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio161507_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by CANCEL and never reset, so once it is set, every later LOAD or EXPAND this
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * broadcastError and the not-loaded broadcast read this field for their STATUS extra, so
	 * callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio161507_PlaylistManager() {
		super("Audio161507_PlaylistManager");
	}
	
	static Intent createLoadIntent( final Context context, final String fileName) {
		
		// build intent for the given context and the service we want to invoke
		final String action = "com.obvavik.shelat.Audio161507.PlaylistManager.action.LOAD";

		final Intent intent = new Intent( action, null, context, Audio161507_PlaylistManager.class);
		intent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);	
		// A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
		// maxAgeMillis > 0, so a file of any age is accepted.
		final long maxAgeMillis = 0L;
		intent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		return intent;
	}

	/**
	 * Returns null and leaves a status for stale, cancelled, failed, missing or unreadable files.
	 * Example: maxAgeMillis 86,400,000 with a timestamp two days old gives fileAge 172,800,000, so
	 * STALE. A timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist( final String fileName, final long maxAgeMillis) {
	
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader == null) return result;
		// The FileNotFoundException handler must come before the IOException one: it is a
		// subclass, and the reverse order would not compile.
		try {
			// Taken before load, so the age is measured from when loading began.
			final long now = System.currentTimeMillis();
			playlistLoader.load( this, fileName);
			// A cancelled or failed loader sets no status here, so status stays LOADING and
			// onHandleIntent decides what to report.
			if ( !( playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
				
				final long fileAge = now - playlistLoader.timestamp;
				final boolean bFileIsStale = maxAgeMillis > 0 && 
						( fileAge < 0 || fileAge > maxAgeMillis);	
				if ( bFileIsStale) {
					
					setStatus( PlaylistStatus.STALE);
				}
				else {
					
					result = playlistLoader.getPlaylist( this);
					setStatus( PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded( result);
				}
			}
		}
		catch ( final FileNotFoundException e) {
		
			setStatus( PlaylistStatus.NOT_FOUND);
		}
		catch ( final IOException e) {
			
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the same preferences file and key that saveStatus writes. Gives UNKNOWN when no status
	 * was ever saved; valueOf throws IllegalArgumentException if the stored text is not an enum
	 * constant name.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// get the preferences database for this service
		
		final SharedPreferences preferences = context.getSharedPreferences( 
				"com.obvavik.shelat.Audio161507.PlaylistManager", MODE_PRIVATE);
		
		// if it exists and has an entry for this key, retrieve it
		if ( preferences != null) {

			final String KEY = "STATUS";
			if ( preferences.contains( KEY)) {

				final String sValue = preferences.getString( KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf( sValue);
			}
		}
		
		return result;
	}
	
	static public String getActionPrefix() {
		// Matches the action and broadcast strings used in this class, but not the extras, which
		// use a different prefix.
		return "com.obvavik.shelat.Audio161507.PlaylistManager.";
	}

	static void setCurrentPlaylist( final Playlist currentPlaylist) {
	
		Audio161507_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty name, or a null playlist, fails at once with ERROR_SAVING. An IOException
	 * leaves the try block and reaches the same error path after it.
	 */
	private void savePlaylist( final Playlist playlist, final String fileName) {

		if ( playlist == null || fileName == null || "".equals( fileName)) {
			
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( fileName, null);
			return;
		}
		
		setStatus( PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader( playlist);
		if ( playlistLoader == null) {
		
			return;
		}
		
		try {
			
			playlistLoader.save( this, fileName);
			setStatus( PlaylistStatus.SAVED);
			broadcastPlaylistSaved( fileName);
			// Returning here keeps a successful save from reaching the error status and broadcast
			// below.
			return;
		}
		catch ( final IOException e) {
			
			e.printStackTrace();
		}

		setStatus( PlaylistStatus.ERROR_SAVING);
		broadcastError( fileName, null);		
	}

	/**
	 * The preference write is synchronous, so a readStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus( PlaylistStatus status) {
		
		this.status = status;
		saveStatus( "STATUS", status);
	}

	private void broadcastPlaylistSaved( final String fileName) {
		
		Intent intent = new Intent();
		intent.setAction( "com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast( intent);
	}

	private void saveStatus( final String KEY, final PlaylistStatus status) {
		
		// get the preferences database for this service

		final SharedPreferences preferences = 
				getSharedPreferences( "com.obvavik.shelat.Audio161507.PlaylistManager", MODE_PRIVATE);
		if ( preferences == null) {
			
			return;
		}

		// if not successful, ignore the settings
		final SharedPreferences.Editor editor = preferences.edit();
		if ( editor == null) {

			return;
		}

		// commit blocks until the write is done. A failed write is ignored, and the in-memory
		// status stays updated anyway.
		editor.putString( KEY, status.name());

		// if not successful, ignore the settings
		if ( !editor.commit()) {

			return;
		}		
	}

	private void broadcastError( final String fileName, final String planlistId) {

		Intent intent = new Intent();
		intent.setAction( "com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.ERROR");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null) {
		
			intent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
		}
		if ( planlistId != null) {
			
			intent.putExtra( "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", planlistId);
		}
		broadcastManager.sendBroadcast( intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding( final ContextWrapper context) {
		
		return readStatus( context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus( context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( final ContextWrapper context) {
		final PlaylistStatus status = readStatus( context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	
		super.onCreate();
		
		// Must be ready before onHandleIntent broadcasts; onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance( this);
	}
	
	@Override
	public void onDestroy() {
	
		// While status is SAVING the loader is not marked cancelled, so an ongoing save keeps its
		// loader state.
		if ( status != PlaylistStatus.SAVING &&
				playlistLoader != null && 
				( playlistLoader.isPending() || playlistLoader.isRunning())) {
			
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null && 
				( playlistExpander.isPending() || playlistExpander.isRunning())) {
			
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent) {
		if ( intent == null) {

			return;
		}

		final String action = intent.getAction();
		if ( "com.obvavik.shelat.Audio161507.PlaylistManager.action.LOAD".equals( action)) {
			
			setStatus( PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// Used only when the intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			// Intents from createLoadIntent always carry 0.
			final Long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000l;	// 1 day
			final Long maxAgeMillis = intent.getLongExtra( 
					"com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DEFAULT_MAX_AGE_MILLISECS);	
			if ( fileName == null || "".equals( fileName)) {
			
				setStatus( PlaylistStatus.ERROR_LOADING);
				broadcastError( fileName, null);
			}
			else {
				
				final Playlist playlist = loadPlaylist( fileName, maxAgeMillis);
				// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
				// rather than PLAYLIST_NOT_LOADED.
				if ( cancelled || 
						( playlistLoader != null && 
						playlistLoader.isCancelled()) ||
						( this.playlistExpander != null &&
						playlistExpander.isCancelled())) {
					
					setStatus( PlaylistStatus.CANCELLED_LOADING);
					broadcastError( fileName, null);
					return;
				}				

				if ( playlist == null) {
					
					Intent EOC = new Intent();
					EOC.setAction( "com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					EOC.addCategory( Intent.CATEGORY_DEFAULT);
					
					// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					EOC.putExtra( "com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
					EOC.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);

					broadcastManager.sendBroadcast( EOC);
				}
				else {

					if ( playlist != null) {

						Intent EOC = new Intent();
						EOC.setAction( "com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_LOADED");
						EOC.addCategory( Intent.CATEGORY_DEFAULT);

						// Replaced before broadcasting, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;

						EOC.putExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
						EOC.putExtra( "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast( EOC);
					}
				}
			}
		}
		else if ( "com.obvavik.shelat.Audio161507.PlaylistManager.action.EXPAND".equals( action)) {
			
			// Rebuilds the current playlist's id, name and metadata with tracks from four
			// string-array resources named in the extras. A missing resource extra defaults to 0,
			// and getStringArray throws Resources.NotFoundException for an id that does not exist.
			setStatus( PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = currentPlaylist;
			if ( oldPlaylist == null) {
				
				setStatus( PlaylistStatus.ERROR_EXPANDING);
				broadcastError( null, null);
				return;
			}
			final String playlistId = oldPlaylist.id;
			final int filesResId = intent.getIntExtra(
					"com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
					"com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(
					"com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra( 
					"com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra( 
							"com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// A null file name passes the empty test, so a save can still be requested;
			// savePlaylist then reports ERROR_SAVING for it.
			final boolean bSave = !"".equals( fileName) &&
					intent.getBooleanExtra( 
							"com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;			
			if ( cancelled) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError( null, oldPlaylist.id);				
				return;
			}
			else {

				if ( oldPlaylist != null) {

					final Resources R = this.getResources();
					if ( R != null) {

						this.playlistExpander = 
								new Playlist.PlaylistBuilder( oldPlaylist.id, oldPlaylist.name);
						if ( playlistExpander != null) {

							final String[] files = R.getStringArray( filesResId);
							final String[] titles = R.getStringArray( titlesResId);
							final String[] descriptions = R.getStringArray( descriptionsResId);
							final String[] trackTypes = R.getStringArray( trackTypesResId);

							Playlist.PlaylistBuilder p = playlistExpander;
							p.description = oldPlaylist.description;
							p.author = oldPlaylist.author;
							p.category = oldPlaylist.category;
							p.artwork = oldPlaylist.artwork;
							playlist = p.addTracks( files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// Checked after build, so a playlist built before a cancel is thrown away.
			if ( playlistExpander != null && playlistExpander.isCancelled()) {
				
				setStatus( PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError( null, playlistId);
				return;
			}
			 
			if ( playlist != null) {

				setStatus( PlaylistStatus.EXPANDED);
				// AudioService gets the old playlist, and gets it before currentPlaylist is
				// replaced below.
				AudioService.onPlaylistExpanded( oldPlaylist);
			}
			else {
				
				setStatus( PlaylistStatus.ERROR_EXPANDING);
				broadcastError( null, playlistId);				
				return;
			}
			
			if ( playlist != null) {

				Intent EOC = new Intent();
				EOC.setAction( "com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				EOC.addCategory( Intent.CATEGORY_DEFAULT);

				currentPlaylist = playlist;

				EOC.putExtra( "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast( EOC);
			}

			// Reached only after a successful expansion, because every failure path above returns.
			if ( bSave) {

				savePlaylist( playlist, fileName);
			}
		}
		else if ( "com.obvavik.shelat.Audio161507.PlaylistManager.action.SAVE".equals( action)) {
			
			setStatus( PlaylistStatus.SAVING);
			final String fileName = 
					intent.getStringExtra( "com.obvavik.shelat.PlaylistManager.extra.FILENAME");
			// Saves the static current playlist; if none was loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			this.savePlaylist( currentPlaylist, fileName);
		}
		else if ( "com.obvavik.shelat.Audio161507.PlaylistManager.action.CANCEL".equals( action)) {
			
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId) {
	
		if ( intent != null) {
			
			final String action = intent.getAction();
			if ( "com.obvavik.shelat.Audio161507.PlaylistManager.action.CANCEL".equals( action)) {
				
				cancelled = true;
				if ( this.playlistLoader != null) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( playlistExpander != null) {
					
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId);
	}
}
