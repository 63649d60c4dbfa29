/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as an app-local broadcast. onHandleIntent dispatches on the intent action:
 * load goes through loadPlaylist, expand builds a new Playlist from four string-array resources,
 * and save goes through savePlaylist. Progress is kept both in the volatile status field and in a
 * private SharedPreferences file, so other components can query it through readStatus and the
 * is... helpers without binding to the service. The static sharedPlaylist carries the current
 * playlist between requests: a successful load or expand sets it, and expand and save read it.
 * Cancel is handled in onStartCommand on the main thread, which flags the running loader or
 * builder so the worker can notice.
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

/**
 * Each request runs to completion before the next queued intent starts, so at most one load,
 * expand or save is active at a time.
 */
public class Audio166939_PlaylistManager extends IntentService

{

// ************** Actions ********************************

private static final String PREFIX                                      =
 "com.obvavik.shelat.Audio166939.PlaylistManager.";
/**
 * Action and broadcast names all start with PREFIX, which getActionPrefix exposes so receivers can
 * match them.
 */
private static final String ACTION_BASE                                 = PREFIX + "action.";
protected static final String ACTION_LOAD                              =
 ACTION_BASE + "LOAD";
protected static final String ACTION_EXPAND                             =
 ACTION_BASE + "EXPAND";
protected static final String ACTION_SAVE                               =
 ACTION_BASE + "SAVE";
/**
 * Cancel takes effect in onStartCommand, not in the queue, because IntentService handles intents
 * serially and a queued cancel would only reach onHandleIntent after the running job had finished.
 */
private static final String ACTION_CANCEL                               =
 ACTION_BASE + "CANCEL";
private static final String BROADCAST_BASE                              =
 PREFIX + "broadcast.";
protected static final String BROADCAST_PLAYLIST_LOADED                =
 BROADCAST_BASE + "PLAYLIST_LOADED";
protected static final String BROADCAST_PLAYLIST_NOT_LOADED            =
 BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
protected static final String BROADCAST_PLAYLIST_EXPANDED              =
 BROADCAST_BASE + "PLAYLIST_EXPANDED";
protected static final String BROADCAST_PLAYLIST_SAVED                 =
 BROADCAST_BASE + "PLAYLIST_SAVED";
protected static final String BROADCAST_ERROR                           =
 BROADCAST_BASE + "ERROR";

// *************** Extras ********************************

protected static final String EXTRA_BASE                                =
 "com.obvavik.shelat.PlaylistManager.extra.";
protected static final String EXTRA_FILENAME                           =
 EXTRA_BASE + "FILENAME";
/**
 * createLoadIntent sets this to 0, which turns off the staleness check in loadPlaylist; an intent
 * without it gets one day.
 */
private static final String EXTRA_MAX_AGE_MILLISECS                     =
 EXTRA_BASE + "MAX_AGE_MILLISECS";
protected static final String EXTRA_FILES_RES_ID                       =
 EXTRA_BASE + "FILES_RES_ID";
protected static final String EXTRA_TITLES_RES_ID                      =
 EXTRA_BASE + "TITLES_RES_ID";
protected static final String EXTRA_DESCRIPTIONS_RES_ID                =
 EXTRA_BASE + "DESCRIPTIONS_RES_ID";
protected static final String EXTRA_TRACK_TYPES_RES_ID                 =
 EXTRA_BASE + "TRACK_TYPES_RES_ID";
protected static final String EXTRA_STATUS                             =
 EXTRA_BASE + "STATUS";
protected static final String EXTRA_PLAYLIST_ID                        =
 EXTRA_BASE + "PLAYLIST_ID";
protected static final String EXTRA_SAVE_AFTER_EXPANDING               =
 EXTRA_BASE + "SAVE_AFTER_EXPANDING";

// ********************************************************

private android.support.v4.content.LocalBroadcastManager broadcastManager;
/**
 * Private preferences file holding the last status under PREF_STATUS, written by saveStatus and
 * read by readStatus.
 */
private static final String SHARED_PREF_FILENAME           =
 "com.obvavik.shelat.Audio166939.PlaylistManager";
private static final String PREF_STATUS                                 =
 "STATUS";

// ********************************************************

private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * loader and expander are created by the worker and cancelled from the main thread in
 * onStartCommand and onDestroy; loader is also reused by savePlaylist to write a playlist.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistBuilder expander;
private volatile boolean cancelled;
/**
 * Static so it outlives the service instance, which IntentService stops once its queue is empty; a
 * later expand or save reads it.
 */
private static Playlist sharedPlaylist;

// ********************************************************

public Audio166939_PlaylistManager()
  {
  // The name is handed to IntentService, which uses it for its worker thread.
  super("Audio166939_PlaylistManager");
  }        

// ********************************************************

static Intent createLoadIntent(final Context caller, String filename)
  {
  Intent intent = new Intent(ACTION_LOAD, null,
   caller, Audio166939_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  // A max age of 0 means loadPlaylist accepts the file whatever its timestamp.
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;    
  }
  
// ********************************************************

public static String getActionPrefix()
  {
  return PREFIX;
  }

// ********************************************************

static boolean isExpanding(ContextWrapper context)
  {
  // These helpers read the persisted status, not the field, so they work from any component even
  // when no service instance exists; they report whatever status was written last.
  return readStatus(context) == PlaylistStatus.EXPANDING;
  }

// ********************************************************

static boolean isLoadingOrExpanding(ContextWrapper context)
  {
  final PlaylistStatus status = readStatus(context);
  return status == PlaylistStatus.LOADING ||
   status == PlaylistStatus.EXPANDING;
  }

// ********************************************************

static boolean isSavingOrExpanding(ContextWrapper context)
  {
  final PlaylistStatus status = readStatus(context);
  return status == PlaylistStatus.SAVING ||
   status == PlaylistStatus.EXPANDING;
  }

// ***************** Overrides ********************************

@Override																// IntentService
public void onCreate()
  {
  super.onCreate();
  // All results are sent through this app-local broadcast manager, so only receivers registered
  // with it in this process get them.
  broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

// ********************************************************

@Override                                               // IntentService
public int onStartCommand(Intent intent, int flags, int startId)
  {
  if (intent != null)
    {
    final String action = intent.getAction();
    if (ACTION_CANCEL.equals(action))
      {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
      }
    }
  // The super call still queues the intent, including a cancel, and onHandleIntent then ignores
  // it.
  return super.onStartCommand(intent, flags, startId);
  }

// *********************************************************
                   
@Override                                               // IntentService
public void onDestroy()
  {
  // While saving, loader holds the playlist being written, so it is not cancelled then; in any
  // other status a pending or running loader is. A pending or running expander is always
  // cancelled.
  if (status != PlaylistStatus.SAVING)
    {
    if (loader != null &&
      (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
  if (expander != null &&	
      (expander.isPending() || expander.isRunning()))
    expander.cancel();
  super.onDestroy();
  }

// ********************************************************

@Override                                     // IntentService
protected void onHandleIntent(Intent intent)
  {
  if (intent != null)
    {
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
      {
      setStatus(PlaylistStatus.LOADING);
      final String filename =
       intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day
      final long maxAgeMillisecs =
       intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
       DateUtils.DAY_IN_MILLIS);
      // A null or empty filename fails at once with ERROR_LOADING; for null, broadcastError leaves
      // EXTRA_FILENAME out.
      if (filename == null || "".equals(filename))
        {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
        }
      final Playlist playlist = loadPlaylist(filename,
       maxAgeMillisecs);
      // Checked after loading because a cancel can arrive while the load runs; any of the three
      // flags turns a finished load into CANCELLED_LOADING and no playlist broadcast.
      if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled()))
        {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
        }
      // A null playlist is reported with whatever status loadPlaylist left, such as STALE,
      // NOT_FOUND or ERROR_LOADING.
      if (playlist != null)
        broadcastPlaylistLoaded(playlist, filename);
      else
        broadcastPlaylistNotLoaded(filename);
      }
    else
    if (ACTION_EXPAND.equals(action))
      {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist left by an earlier load, expand or setSharedPlaylist; with
      // none it fails with ERROR_EXPANDING.
      final Playlist playlist = sharedPlaylist;
      if (playlist == null)
        {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
        }
      final String playlistId = playlist.id;     
      // Each missing id defaults to 0; the four ids must name string arrays, since they are all
      // passed to getStringArray below.
      final int filesResId = 
       intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = 
       intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = 
       intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = 
       intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // Saving after expansion is only read from the intent when the filename is not empty; a null
      // filename still reads the flag, and savePlaylist then ends with ERROR_SAVING.
      if (!"".equals(filename))
        {
        saveAfterExpanding =
         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
      Playlist newPlaylist = null;
      // Checked before building so a cancel that arrived while this intent waited skips the work.
      if (cancelled)
        {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
        }
      else
        {
        final Resources resources = getResources();
        if (resources != null)
          {
          expander = new
           Playlist.PlaylistBuilder(playlist.id, playlist.name);
          if (expander != null)
            {
            final String[] files = resources.getStringArray(filesResId),
             titles = resources.getStringArray(titlesResId),
             descriptions = resources.getStringArray(descriptionsResId),
             trackTypes = resources.getStringArray(trackTypesResId);
            // The constructor takes id and name; the remaining metadata is copied here so the
            // expanded playlist keeps it.
            expander.author = playlist.author;
            expander.category = playlist.category;
            expander.description = playlist.description;
            expander.artwork = playlist.artwork;
            newPlaylist = expander.addTracks(files, titles, descriptions,
             trackTypes).build();
            }
          }
        }
      // The builder can be cancelled from the main thread during build, so its state is checked
      // after build returns.
      if (expander != null && expander.isCancelled())
        {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
        }
      if (newPlaylist != null)
        {
        // Status is set first, then AudioService is told, then the broadcast replaces
        // sharedPlaylist with newPlaylist; the optional save writes newPlaylist directly.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        broadcastPlaylistExpanded(newPlaylist);
        if (saveAfterExpanding)
          savePlaylist(newPlaylist, filename);
        }
      else
        {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        }
      }
    else
    if (ACTION_SAVE.equals(action))
      {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist sets SAVING again and handles a null playlist or a null or empty filename by
      // reporting ERROR_SAVING.
      savePlaylist(sharedPlaylist,
       intent.getStringExtra(EXTRA_FILENAME));
      }
    else
    if (ACTION_CANCEL.equals(action))
      {
      ;	// Cancelling is done in onStartCommand
      }
    }
  }

// ****************** Load *********************************

private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
  // Every failure returns null; the status set on the way tells receivers which case applied.
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader == null)
    return playlist;
  try
    {
    // The time is taken before load so age is measured from when the request started.
    final long then = System.currentTimeMillis();
    loader.load(this, filename);
    if (loader.isCancelled() || loader.hasFailed())
      return playlist;
    // Example: with a max age of one day (86,400,000 ms) and a timestamp 90,000,000 ms before
    // then, age is 90,000,000, above the limit, so the result is STALE.
    final long ageMillisecs = then - loader.timestamp;
    // A max age of 0 or less skips the check; a negative age, a timestamp later than then, also
    // counts as stale.
    if (maxAgeMillisecs > 0 &&
        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
      {
      setStatus(PlaylistStatus.STALE);
      return playlist;
      }
    // The playlist is built from the loaded data only after it has passed the age check.
    playlist = loader.getPlaylist(this);
    setStatus(PlaylistStatus.FRESH);
    AudioService.onPlaylistLoaded(playlist);    
    return playlist;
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
  return playlist;
  }

// ****************** Status *********************************

static PlaylistStatus readStatus(ContextWrapper context)
  {
  // A missing preferences file or key gives UNKNOWN.
  PlaylistStatus result = PlaylistStatus.UNKNOWN;
  final SharedPreferences prefs = context.getSharedPreferences(
   SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
  if (prefs != null &&
      prefs.contains(PREF_STATUS))
    {
    // The stored string is always a constant name written by saveStatus, so valueOf can map it
    // back.
    result = PlaylistStatus.valueOf(
     prefs.getString(PREF_STATUS,
     PlaylistStatus.UNKNOWN.name()));
    }
  return result;
  }

// *********************************************************

private void setStatus(PlaylistStatus status)
  {
  // The field feeds EXTRA_STATUS in broadcasts; the preference feeds readStatus for other
  // components.
  this.status = status;
  saveStatus(PREF_STATUS, status);
  }    

// ****************** SavePlaylist *************************

private void savePlaylist(Playlist playlist, String filename)
  {
  if (playlist != null &&
      filename != null &&
      !"".equals(filename))
    {
    setStatus(PlaylistStatus.SAVING);
    // The loader is rebuilt around the playlist to write; onDestroy leaves it alone while status
    // is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null)
      {
      try
        {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
        }
      catch (IOException e)
        {
        e.printStackTrace();
        }
      }
    }
  // Reached on invalid input and on an IOException from save.
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
  }

// ********************************************************

private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
  final Intent intent = new Intent();
  intent.setAction(BROADCAST_PLAYLIST_LOADED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // sharedPlaylist is set before sending so receivers can fetch it through getSharedPlaylist; the
  // intent carries only the id.
  sharedPlaylist = playlist;
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  broadcastManager.sendBroadcast(intent);
  }

// ********************************************************

private void broadcastPlaylistNotLoaded(String filename)
  {
  final Intent intent = new Intent();
  intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // The status name lets receivers tell why no playlist was loaded.
  intent.putExtra(EXTRA_STATUS, status.name());
  intent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(intent);
  }

// ********************************************************

private void broadcastPlaylistExpanded(Playlist newPlaylist)
  {
  if (newPlaylist != null)
    {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The expanded playlist replaces the shared one before the broadcast, so receivers that read
    // it see the new tracks.
    sharedPlaylist = newPlaylist;
    intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    broadcastManager.sendBroadcast(intent);
    }
  }

// ********************************************************

private void broadcastPlaylistSaved(String filename)
  {
  final Intent intent = new Intent();
  intent.setAction(BROADCAST_PLAYLIST_SAVED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(intent);
  }

// ********************************************************

private void broadcastError(String filename, String playlistId)
  {
  final Intent intent = new Intent();
  intent.setAction(BROADCAST_ERROR);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // The status name tells receivers which stage failed or was cancelled; filename and id are added
  // only when known.
  intent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null)
    intent.putExtra(EXTRA_FILENAME, filename);
  if (playlistId != null)
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  broadcastManager.sendBroadcast(intent);
  }

// ********************************************************

static Playlist getSharedPlaylist()
  {
  return sharedPlaylist;
  }

// ********************************************************

static void setSharedPlaylist(Playlist playlist)
  {
  sharedPlaylist = playlist;
  }
  
// ********************************************************

private void saveStatus(String key, PlaylistStatus status)
	{
  final SharedPreferences prefs = getSharedPreferences(
   SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
  if (prefs != null)
    {
    final SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
      {                
      editor.putString(key, status.name());
      // commit writes synchronously, so readStatus in another component sees the new status once
      // setStatus returns.
      editor.commit();
      }
    }
	}

// ********************************************************

}
