/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile field and in private shared preferences, so the static getStatus helpers can read
 * progress from any component without a reference to the service. A loaded or expanded playlist
 * becomes the static currentPlaylist, and SAVE and EXPAND then operate on it, so they need a prior
 * load or setCurrentPlaylist call. CANCEL is intercepted in onStartCommand on the main thread,
 * which flags the service and cancels the active loader or builder while the worker is still busy.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76131_PlaylistManager extends IntentService {
  /**
   * Volatile because the main thread reads it in onDestroy while the worker thread writes it; it
   * is also the value sent in the STATUS extra of error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status;
  /**
   * Kept in a field, like the builder below, so onStartCommand and onDestroy on the main thread
   * can cancel the object the worker thread is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set only by a CANCEL intent, and checked after a load and before an expand.
   */
  private volatile boolean cancelled;
  /**
   * Static so it outlives a single service instance; LOAD and EXPAND replace it, while SAVE and
   * EXPAND read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio76131_PlaylistManager() {
    super("Audio76131_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Because the max age is 0, loads started from this intent are never marked STALE; the one-day
   * default in onHandleIntent applies only when the extra is missing.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.obvavik.shelat.Audio76131.PlaylistManager.action.LOAD", (Uri)null, context, Audio76131_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist or null; on null the status tells why: STALE, NOT_FOUND, ERROR_LOADING,
   * or still LOADING when the loader was cancelled or failed without throwing.
   */
  private Playlist loadPlaylist(String filename, long defaultMaxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if(this.loader != null) {
      try {
        // Taken before the load, so the time the load itself takes does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // Example: with a max age of one day, a timestamp 25 hours old gives an age above
          // 86,400,000 ms and is STALE; a timestamp in the future gives a negative age and is
          // STALE too.
          long accessAgeMillis = now - this.loader.timestamp;
          // a maximum age of zero or less accepts a playlist of any age
          if(defaultMaxAgeMillis > 0L && (accessAgeMillis < 0L || accessAgeMillis > defaultMaxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
          }

          playlist = this.loader.getPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so callers get the last state written by any
   * instance; the result is UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.obvavik.shelat.Audio76131.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS")) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  public static String getActionPrefix() {
    return "com.obvavik.shelat.Audio76131.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException while writing ends in
   * ERROR_SAVING and an error broadcast; success ends in SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, (String)null);
  }

  /**
   * Updates the field and the preferences together, so broadcasts and static getStatus callers
   * agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.saveStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio76131.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences("com.obvavik.shelat.Audio76131.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if(ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so a getStatus call from another thread right afterwards
        // sees the new value.
        ed.commit();
      }
    }

  }

  /**
   * The STATUS extra is taken from the field, so callers set the failure status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.obvavik.shelat.Audio76131.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
    if(filename != null) {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
    }

    if(playlistId != null) {
      intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left to finish; only a pending or running load is marked cancelled, while
    // the builder is cancelled whenever it is still working.
    if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if(this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
      this.builder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      String action;
      long maxAgeMillis;
      Intent broadcastIntent;
      if("com.obvavik.shelat.Audio76131.PlaylistManager.action.LOAD".equals(action = intent.getAction())) {
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
        maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if(filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
          // The result counts as cancelled if the CANCEL flag is set or the loader or builder
          // reports cancellation, even when a playlist came back; in that case the playlist is
          // dropped.
          if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
            if(loadedPlaylist != null) {
              if(loadedPlaylist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obvavik.shelat.Audio76131.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }

              return;
            }

            // Reached when loadPlaylist returned null without any cancellation; the STATUS extra
            // carries the reason, for example STALE or NOT_FOUND.
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obvavik.shelat.Audio76131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, (String)null);
          }
        } else {
          // A null or empty filename fails at once without creating a loader.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, (String)null);
        }
      } else {
        int filesResId;
        boolean saveAfterExpanding;
        Playlist playlist;
        String playlistId;
        Resources res;
        String[] mediaFilenames;
        String[] mediaTitles;
        String[] mediaDescriptions;
        String[] mediaTypes;
        if("com.obvavik.shelat.Audio76131.PlaylistManager.action.EXPAND".equals(action)) {
          this.setStatus(PlaylistStatus.EXPANDING);
          playlist = currentPlaylist;
          if(playlist != null) {
            playlistId = playlist.id;
            // Resource ids of parallel string arrays; each defaults to 0 when its extra is absent.
            filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
            saveAfterExpanding = false;
            // Saving needs the flag; a null filename still passes this check and then fails inside
            // savePlaylist with ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
              saveAfterExpanding = true;
            }

            Playlist newPlaylist = null;
            if(this.cancelled) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError((String)null, playlist.id);
              return;
            } else if(playlist != null) {
              res = this.getResources();
              if(res != null) {
                this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if(this.builder != null) {
                  mediaFilenames = res.getStringArray(filesResId);
                  mediaTitles = res.getStringArray(titlesResId);
                  mediaDescriptions = res.getStringArray(descriptionsResId);
                  mediaTypes = res.getStringArray(trackTypesResId);
                  // The builder only receives the id and title, so the details are copied over from
                  // the source playlist.
                  this.builder.author = playlist.author;
                  this.builder.description = playlist.description;
                  this.builder.category = playlist.category;
                  this.builder.artwork = playlist.artwork;
                  newPlaylist = this.builder.addTracks(mediaFilenames, mediaTitles, mediaDescriptions, mediaTypes).build();
                }
              }
            }

            // Cancellation takes precedence over a built playlist, so a build cancelled partway
            // through is not published.
            if(this.builder != null && this.builder.isCancelled()) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError((String)null, playlistId);
            } else if(newPlaylist != null) {
              this.setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              if(newPlaylist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obvavik.shelat.Audio76131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The expanded playlist replaces the current one before the broadcast, so
                // receivers that call getCurrentPlaylist see it.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }

              // Runs after the EXPANDED broadcast, so receivers get EXPANDED before the SAVED or
              // error broadcast.
              if(saveAfterExpanding) {
                this.savePlaylist(newPlaylist, filename);
              }
            } else {
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              this.broadcastError((String)null, playlistId);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, (String)null);
          }
        } else if("com.obvavik.shelat.Audio76131.PlaylistManager.action.SAVE".equals(action)) {
          // SAVE works on currentPlaylist; with none set, savePlaylist reports ERROR_SAVING.
          this.setStatus(PlaylistStatus.SAVING);
          this.savePlaylist(currentPlaylist, intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME"));
        }
        // the CANCEL action is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here on the main thread, because onHandleIntent would see this intent only after the
    // current work had finished.
    if(intent != null && "com.obvavik.shelat.Audio76131.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if(this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.builder != null) {
        this.builder.cancel();
      }

      // Stopping leads to onDestroy, which cancels again any loader or builder that is still
      // pending or running.
      this.stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
