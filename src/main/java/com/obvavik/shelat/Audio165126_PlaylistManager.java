/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static status queries can read progress from any
 * context without a service instance. The playlist that was loaded or expanded is kept in a static
 * field that callers share through the getter and setter. A cancel request is caught in
 * onStartCommand on the main thread, which flags the active loader and builder; the worker checks
 * those flags after its step returns.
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

public class Audio165126_PlaylistManager extends IntentService {
  public static final String	PLAYLISTMANAGER_PREFIX	                  = "com.obvavik.shelat.Audio165126.PlaylistManager.";
  private static final String	PREFS_NAME	                              = "com.obvavik.shelat.Audio165126.PlaylistManager";
  private static final String	EXTRA_PREFIX	                            = "com.obvavik.shelat.PlaylistManager.extra.";
  public static final String	BROADCAST_PLAYLIST_LOADED	                = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String	BROADCAST_PLAYLIST_NOT_LOADED	            = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String	BROADCAST_PLAYLIST_EXPANDED	              = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String	BROADCAST_ERROR	                          = PLAYLISTMANAGER_PREFIX + "broadcast.ERROR";
  public static final String	BROADCAST_PLAYLIST_SAVED	                = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String	EXTRA_PLAYLIST_ID	                        = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String	EXTRA_FILENAME	                          = EXTRA_PREFIX + "FILENAME";
  /**
   * A value of zero or less turns off the age check in loadPlaylist, so a saved copy of any age is
   * accepted.
   */
  public static final String	EXTRA_MAX_AGE_MILLISECS	                  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String	EXTRA_STATUS	                            = EXTRA_PREFIX + "STATUS";
  private static final String	EXTRA_FILES_RES_ID	                      = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String	EXTRA_TITLES_RES_ID	                      = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String	EXTRA_DESCRIPTIONS_RES_ID	                = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String	EXTRA_TRACK_TYPES_RES_ID	                = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String	EXTRA_SAVE_AFTER_EXPANDING	              = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String	ACTION_LOAD	                              = PLAYLISTMANAGER_PREFIX + "action.LOAD";
  private static final String	ACTION_EXPAND	                            = PLAYLISTMANAGER_PREFIX + "action.EXPAND";
  private static final String	ACTION_SAVE	                              = PLAYLISTMANAGER_PREFIX + "action.SAVE";
  private static final String	ACTION_CANCEL	                            = PLAYLISTMANAGER_PREFIX + "action.CANCEL";

  private static final String	STATUS_KEY                                = "STATUS";

  /**
   * Static, so it outlives each service instance; load and expand replace it, and save writes
   * whatever it holds.
   */
  private static Playlist	currentPlaylist;
  private LocalBroadcastManager	localBroadcastManager;
  /**
   * Mirrored to shared preferences by setStatus; broadcastError and the not-loaded broadcast read
   * this field, so it must be set before they are called.
   */
  private volatile PlaylistStatus	status	                                = PlaylistStatus.UNKNOWN;
  /**
   * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
   * main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader	loader;
  private volatile Playlist.PlaylistBuilder	expander;
  /**
   * Only ever set to true, so once a cancel arrives every later load or expand handled by this
   * instance reports cancellation.
   */
  private volatile boolean	cancelled;

  public Audio165126_PlaylistManager()
  {
    super("Audio165126_PlaylistManager");
  }

  /**
   * Sets max age 0, which skips the staleness check, so a saved playlist of any age is loaded.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio165126_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on every failure path and leaves the reason in status: STALE, NOT_FOUND or
   * ERROR_LOADING. If the loader reports cancellation or failure without throwing, status is left
   * as the caller set it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with maxAge 86,400,000 and a timestamp two days old, age is 172,800,000,
          // which exceeds the limit, so the status becomes STALE and null is returned.
          long ageMilliSeconds = now - loader.timestamp;
          if (maxAgeMilliSeconds > 0) {
            // A negative age means the stored timestamp is in the future; that is also treated as
            // stale.
            if ((ageMilliSeconds < 0) || (ageMilliSeconds > maxAgeMilliSeconds)) {
              setStatus(PlaylistStatus.STALE);
              return playlist;
            }
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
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
   * Reads the status persisted by setStatus and returns UNKNOWN if none is stored; a stored name
   * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY)) {
      String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  public static String getPrefix()
  {
    return PLAYLISTMANAGER_PREFIX;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or no playlist, sets ERROR_SAVING and broadcasts an error without
   * touching storage; otherwise the playlist is written through a PlaylistLoader.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Storing the save loader in the shared field lets onDestroy see it; onDestroy leaves it
      // running while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Every status change goes through here, so the field and the persisted copy stay in step.
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(final String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(final String key, final PlaylistStatus newStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status plus whichever of filename or playlist ID is non-null; callers set
   * the failure status first.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast helper runs, since all of them send through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Loaders still pending or running are marked cancelled unless a save is in progress; a
    // pending or running expander is always cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // IntentService calls this on its single worker thread, one intent at a time, in arrival
    // order.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
        // Any of the three cancellation sources overrides the status set by loadPlaylist with
        // CANCELLED_LOADING.
        if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is updated before the broadcast, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null;
        // Expansion needs a playlist already loaded; without one it fails straight to
        // ERROR_EXPANDING.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist != null) {
          playlistId = originalPlaylist.id;
          // All four resource IDs must be supplied, because getStringArray with the default 0
          // throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, and savePlaylist then rejects it with
          // ERROR_SAVING.
          boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          }

          if (originalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] trackInfoTitles = resources.getStringArray(titlesResId);
                String[] trackInfoComments = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.description = originalPlaylist.description;
                expander.category = originalPlaylist.category;
                expander.author = originalPlaylist.author;
                expander.artwork = originalPlaylist.artwork;

                // Builds a new playlist with the original ID, name and metadata, plus tracks taken
                // from the four parallel resource arrays.
                playlist = expander.addTracks(files, trackInfoTitles, trackInfoComments, trackTypes).build();

              }
            }
          }

          // The builder may have been cancelled from onStartCommand while addTracks or build ran.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(originalPlaylist);

            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the original as the shared current playlist before
              // the broadcast goes out.
              currentPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpand) {
              // Saving runs only after the expanded broadcast, and it updates status from EXPANDED
              // to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared current playlist; if nothing has been loaded yet, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Just ignoring this here and handling it in onStartCommand()
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before the intent waits in the worker queue,
   * so a cancel can reach work that is already running.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stops the service; onDestroy then also cancels any pending or running expander.
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
    return super.onStartCommand(intent, flags, startId);
  }

}
