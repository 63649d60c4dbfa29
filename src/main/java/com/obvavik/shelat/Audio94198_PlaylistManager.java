/*
 * Runs playlist work on a background worker, where each LOAD, EXPAND or SAVE intent is handled in
 * turn by onHandleIntent. CANCEL is acted on at once in onStartCommand, which sets a flag and
 * cancels the loader and builder the worker is using. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it without a service instance. Results go out as local broadcasts carrying the
 * file name, playlist id and status. The playlist itself is kept in the static currentPlaylist,
 * which receivers, later EXPAND and SAVE requests and the static getter all use.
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

public class Audio94198_PlaylistManager extends IntentService {

  /**
   * Holds the builder and loader of the current job; they are volatile because the worker thread
   * writes them while onStartCommand and onDestroy, on the main thread, read them to cancel.
   */
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Every load and every save replaces this with a new loader, so it always refers to the latest
   * job.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Mirrors the persisted status; broadcastError and broadcastPlaylistNotLoaded send its name, so
   * setStatus has to run before those broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches once
   * their work returns.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by every service instance and by callers of the static getter; it is
   * replaced whenever a playlist is loaded or expanded.
   */
  static private Playlist currentPlaylist;

  public Audio94198_PlaylistManager() {
    super("Audio94198_PlaylistManager");
  }


  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
   * intent is accepted however old its timestamp is.
   */
  static Intent newLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(
            "com.obvavik.shelat.Audio94198.PlaylistManager.action.LOAD", null, context,
            Audio94198_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; the stored string is turned back into the
   * enum by name, the same form putStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    String statusName;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
            contextWrapper.getSharedPreferences("com.obvavik.shelat.Audio94198.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  /**
   * The hard-coded action and broadcast strings in this class all begin with this prefix, followed
   * by "action." or "broadcast." and a name.
   */
  public static String getActionPrefix() {
    return "com.obvavik.shelat.Audio94198.PlaylistManager.";
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences.Editor editor;
    SharedPreferences prefs =
            getSharedPreferences("com.obvavik.shelat.Audio94198.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes before returning, so the stored status is already on disk when the next
        // step runs.
        editor.commit();
      }
    }
  }

  /**
   * Keeps the field and the stored preference in step; every status change after construction goes
   * through here.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
   * return true.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time in arrival order, so a queued
   * CANCEL reaches this method only after earlier work has finished.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      long maxAge;
      String fileName;
      String action = intent.getAction();
      if ("com.obvavik.shelat.Audio94198.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        // Intents from newLoadIntent carry 0. Without this extra the limit is one day, 86,400,000
        // ms, so a file saved two days earlier (age 172,800,000 ms) is reported STALE and not
        // loaded.
        maxAge = intent.getLongExtra(
                "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        // A null or empty file name skips loading and is reported as ERROR_LOADING.
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked first, so a cancel that arrives during the load wins over any
          // playlist that loadPlaylist still returned.
          if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                  ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(fileName, playlist);
          } else {
            // The broadcast carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
            broadcastPlaylistNotLoaded(fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding builds on the playlist last loaded, expanded or set through
        // setCurrentPlaylist; with none, it fails at once.
        Playlist existingPlaylist = currentPlaylist;
        if (existingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        boolean save = false;
        Playlist playlist = null;
        String playlistId = existingPlaylist.id;
        // These four extras give string-array resource ids for the track files, titles,
        // descriptions and types that are passed to addTracks.
        int filesResId = intent.getIntExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
                "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        // The save flag is read from the intent only when the file name is not the empty string.
        if (!"".equals(fileName)) {
          save = intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, existingPlaylist.id);
          return;
        } else if (existingPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // The new builder reuses the source playlist's id, name, author, description, category
            // and artwork, so the expanded playlist keeps its identity and gains the tracks read
            // from the resources.
            playlistBuilder = new Playlist.PlaylistBuilder(
                    existingPlaylist.id, existingPlaylist.name);
            if (playlistBuilder != null) {
              String files[] = res.getStringArray(filesResId);
              String titles[] = res.getStringArray(titlesResId);
              String descriptions[] = res.getStringArray(descriptionsResId);
              String types[] = res.getStringArray(trackTypesResId);
              playlistBuilder.author = existingPlaylist.author;
              playlistBuilder.description = existingPlaylist.description;
              playlistBuilder.category = existingPlaylist.category;
              playlistBuilder.artwork = existingPlaylist.artwork;
              playlist = playlistBuilder.addTracks(
                      files, titles, descriptions, types).build();
            }
          }
        }
        // A CANCEL that arrives after the cancelled check above is seen only through the builder's
        // own cancelled state.
        if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the source playlist, not the new one, before the broadcast
          // makes the expanded playlist current.
          AudioService.onPlaylistExpanded(existingPlaylist);
          broadcastPlaylistExpanded(playlist);
          if (save) {
            // savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            savePlaylist(playlist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Writes whatever playlist is current; savePlaylist reports ERROR_SAVING if there is none
        // or the file name is null or empty.
        Playlist playlist = currentPlaylist;
        fileName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      } else if ("com.obvavik.shelat.Audio94198.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        playlistStore.load(this, fileName);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          long age = now - playlistStore.timestamp;
          // Only a positive maxAge turns on this check, and a timestamp in the future gives a
          // negative age that also counts as stale; with maxAge 3,600,000 and age 5,000,000 the
          // status becomes STALE and null is returned.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // This is the only path that returns a playlist and sets FRESH.
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException and must be caught first; a missing
        // file is reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override

  public void onCreate() {
    super.onCreate();

    // Created here so every broadcast method has a manager before onHandleIntent runs; these
    // broadcasts stay inside the app's process.
    broadcastManager = LocalBroadcastManager
            .getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for each start request before the intent is queued, so a CANCEL
    // takes effect while a LOAD or EXPAND is still running on the worker.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.obvavik.shelat.Audio94198.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        // Asks the service to stop, which leads to onDestroy and its own cancellation of a pending
        // or running loader and builder.
        stopSelf();
      }
    }
    // The superclass call queues the intent for onHandleIntent, so CANCEL still arrives there
    // after it has been acted on.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so destroying the service does not cut off a save; a
    // pending or running load is marked cancelled.
    if ((status != PlaylistStatus.SAVING) &&
            (playlistStore != null) &&
            (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistBuilder != null &&
            (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // Each failure path sets ERROR_SAVING and sends an error broadcast with the file name, which
    // may be null.
    if (playlist != null) {
      if ((fileName != null) && !"".equals(fileName)) {
        setStatus(PlaylistStatus.SAVING);
        // A loader that wraps the playlist performs the write and replaces any loader left from an
        // earlier load.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
          try {
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
          } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
    Intent intent;
    if (playlist != null) {
      intent = new Intent();
      intent.setAction(
              "com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current before sending because the broadcast carries only its id;
      // receivers fetch it through getCurrentPlaylist.
      currentPlaylist = playlist;
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Carries the current status, so receivers can tell a stale file from a missing one.
   */
  private void broadcastPlaylistNotLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(
            "com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent;
    if (playlist != null) {
      intent = new Intent();
      intent.setAction(
              "com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with a load, the expanded playlist becomes current before the broadcast, which carries
      // only its id.
      currentPlaylist = playlist;
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * STATUS is always included, but FILENAME and PLAYLIST_ID only when non-null, so load and save
   * errors name the file and expand errors name the playlist.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio94198.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
