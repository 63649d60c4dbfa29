/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static shared field and reports each outcome with local broadcasts. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions. LOAD reads a file through PlaylistLoader;
 * EXPAND rebuilds the shared playlist with tracks from four string-array resources; SAVE writes
 * the shared playlist to a file. Every status change goes through setStatus, which updates the
 * field and stores the status name in shared preferences, where the static getStatus helpers can
 * read it. A CANCEL action, handled in onStartCommand, sets flags and cancels the loader and
 * builder in flight.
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

public class Audio100300_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is replaced after a successful load or
   * expand, read by EXPAND and SAVE, and can also be set through setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the service's worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio100300_PlaylistManager()
  {
    super("Audio100300_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns the staleness check off, because loadPlaylist checks age only when it is
   * above zero. Intents without this extra default to one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.obvavik.shelat.Audio100300.PlaylistManager.action.LOAD", null, context, Audio100300_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the saved copy is stale, when the loader was cancelled or failed without
   * throwing, or when an exception is thrown. In the cancelled or failed case no status is set, so
   * the status stays LOADING from the caller.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The current time is taken before loading. For example, with a one-day limit of 86400000
        // ms and a timestamp two days old, age is 172800000, so the status is STALE. A timestamp
        // in the future gives a negative age, which is also stale.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A saved playlist older than the allowed age is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass of it.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    // commit writes synchronously, so a later getStatus call from another component sees the new
    // value.
    SharedPreferences preferences = getSharedPreferences("com.obvavik.shelat.Audio100300.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
   * broadcast. An IOException while saving ends the same way.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio100300.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Carries the current status name so receivers can tell which failure happened. The file name
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio100300.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  public static String getPreferencesName()
  {
    return "com.obvavik.shelat.Audio100300.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  /**
   * Reads the stored name; UNKNOWN is returned when no status has been stored yet. valueOf expects
   * one of the names that putStatus writes.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.obvavik.shelat.Audio100300.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (PlaylistStatus.LOADING == playlistStatus) || (PlaylistStatus.EXPANDING == playlistStatus);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (PlaylistStatus.SAVING == playlistStatus) || (PlaylistStatus.EXPANDING == playlistStatus);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers need this manager, so it must be created before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is running a save is not cancelled here, so an in-progress save can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.obvavik.shelat.Audio100300.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
      // Without the extra, a saved playlist may be at most one day old.
      long maxAge = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Any of the three cancellation sources turns the result into CANCELLED_LOADING, even if a
        // playlist was loaded.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.obvavik.shelat.Audio100300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before broadcasting, so receivers that call
            // getSharedPlaylist see the new one.
            sharedPlaylist = playlist;
            loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          // Not cancelled but nothing loaded: the status sent is STALE, NOT_FOUND, ERROR_LOADING,
          // or LOADING when the loader failed without throwing.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.obvavik.shelat.Audio100300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Reached when the file name is null or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.obvavik.shelat.Audio100300.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = sharedPlaylist;
      if (current != null)
      {
        String playlistId = current.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        // A null file name passes this check; savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist playlist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder is kept in a field so CANCEL and onDestroy can cancel it while tracks
            // are being added.
            this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = this.expander;
              builder.author = current.author;
              builder.artwork = current.artwork;
              builder.category = current.category;
              builder.description = current.description;
              playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked again after building, since CANCEL can arrive during the build.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(current);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.obvavik.shelat.Audio100300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // As with loading, the shared playlist is replaced before the broadcast goes out.
          sharedPlaylist = playlist;
          expandedIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
          {
            savePlaylist(playlist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // There is no shared playlist to expand, so the error carries no id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.obvavik.shelat.Audio100300.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(sharedPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL takes effect at once on
    // work in progress. The intent is still queued by super, but onHandleIntent matches no branch
    // for it.
    if (intent != null) {
      if ("com.obvavik.shelat.Audio100300.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
