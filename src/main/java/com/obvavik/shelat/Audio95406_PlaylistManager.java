/*
 * Runs playlist work on IntentService's single worker thread. A load reads a stored playlist file
 * through PlaylistLoader and may reject it as too old. An expand rebuilds the current playlist
 * with tracks taken from four string-array resources through PlaylistBuilder. A save writes the
 * current playlist to a file. Every step records a PlaylistStatus both in a volatile field and in
 * a private SharedPreferences file, so the static readStatus helpers can report progress to other
 * components that hold no reference to the service. Each outcome is announced through
 * LocalBroadcastManager, with the filename, playlist id or status as extras. The last playlist
 * that was loaded or expanded is kept in a static field shared with callers, and expand works from
 * it, so a load or a setCurrentPlaylist call must come first.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistLoader;
import com.obvavik.shelat.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
  This class handles playlist loading, expanding and saving via an IntentService.
 */
public class Audio95406_PlaylistManager extends IntentService {
  /**
   * Default maximum age for a load intent that carries no age extra: 86,400,000 ms, one day.
   */
  private static final long DAY_IN_MILLISECS = 24*60*60*1000;

  static final String ACTION_PREFIX = "com.obvavik.shelat.Audio95406.PlaylistManager.";

  // name of the SharedPreferences file holding the status
  private static final String PREFS_NAME = "com.obvavik.shelat.Audio95406.PlaylistManager";
  
  // actions
  static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD"; 
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

  // intent types
  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
  static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  
  // extras
  static final String EXTRA_PREFIX = "com.obvavik.shelat.PlaylistManager.extra.";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  private static Playlist currentPlaylist;
  /**
   * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast send
   * its name as the status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds whichever loader ran last, for loading or for saving, so onStartCommand and onDestroy
   * can mark it cancelled from the main thread.
   */
  private volatile PlaylistLoader playlistFile;
  private volatile PlaylistBuilder playlistExpander;
  /**
   * Set only in onStartCommand on a cancel intent and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio95406_PlaylistManager() {
    // use the class name for the worker thread name
    super("Audio95406_PlaylistManager");
  }
  
  /**
   * Reads the status persisted by writeStatusPref; if no value is stored, the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  // build intent to load a playlist file
  static Intent buildLoadIntent(Context context, String filename) {
    // Explicit intent aimed at this service, so startService queues it for onHandleIntent.
    Intent i = new Intent(Audio95406_PlaylistManager.ACTION_LOAD, null, context, Audio95406_PlaylistManager.class);
    i.putExtra(Audio95406_PlaylistManager.EXTRA_FILENAME, filename);
    // no maximum age
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }
  
  // load a previously saved playlist file
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    playlistFile = new PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The clock is read before loading, so the time spent reading the file does not add to the
        // file's age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          // if the file was successfully loaded
          long fileAge = now - playlistFile.timestamp;
          // A maximum age of 0 or less turns the check off. Example: with the one-day default, a
          // file stamped two days ago gives fileAge 172,800,000, which is over 86,400,000, so the
          // status becomes STALE and null is returned. A timestamp in the future gives a negative
          // age and is handled the same way.
          if (maxAgeMilliSecs > 0) {
            // the stored playlist is older than allowed
            if (fileAge < 0 || fileAge > maxAgeMilliSecs) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }
          // Reached only for a file that loaded without failing or being cancelled and passed the
          // age check; AudioService is told about the playlist here, before onHandleIntent makes
          // it current and broadcasts it.
          playlist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // A missing file leaves playlist null, so onHandleIntent sends the not-loaded broadcast
        // with status NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        // Any other read failure ends as ERROR_LOADING, followed by the same not-loaded broadcast.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio95406_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist through a new PlaylistLoader. A null playlist, or a null or empty
   * filename, skips the write and ends as ERROR_SAVING with an error broadcast, as does an
   * IOException from save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new PlaylistLoader(playlist);
      if (playlistFile == null) return;
      try {
        playlistFile.save(this, filename);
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
   * Every status change goes through here, so the volatile field and the stored preference stay in
   * step.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    writeStatusPref("STATUS", playlistStatus);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(PLAYLIST_SAVED_BROADCAST);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  private void writeStatusPref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a later readStatus call from another component sees the
        // new status at once.
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which stage failed; filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ERROR_BROADCAST);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(i);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, because every broadcast method sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Before the service goes away, a pending or running loader is marked cancelled unless a save
    // is in progress, and a pending or running builder is cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // When the extra is absent the one-day default applies; buildLoadIntent passes 0 to turn the
      // age check off.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1*DAY_IN_MILLISECS);
      if (filename != null && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A cancellation from any source, including a cancel that arrived while loadPlaylist ran,
        // takes precedence over the load result and is reported as CANCELLED_LOADING.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(PLAYLIST_LOADED_BROADCAST);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the shared current playlist before the broadcast, so
              // receivers that call getCurrentPlaylist see it.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          } else {
            Intent i = new Intent();
            i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell why nothing was loaded.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist createdPlaylist = null;
      // Expansion starts from the shared current playlist; if there is none, it ends at once as
      // ERROR_EXPANDING with neither a filename nor an id.
      Playlist oldPlaylist = currentPlaylist;
      if (oldPlaylist != null) {
        String playlistId = oldPlaylist.id;
        Resources res = null;
        // Each id names a string-array resource; the arrays are passed to addTracks in the order
        // urls, titles, descriptions, track types.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving after expanding needs the flag to be set and a filename that is not the empty
        // string; savePlaylist reports a null filename as ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel received before this point stops the expansion before any builder is created.
        if (cancelled) {
          createdPlaylist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        } else if (oldPlaylist != null && (res = getResources()) != null) {
          playlistExpander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
          if (playlistExpander != null) {
            String[] urls = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descs = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // The rebuilt playlist keeps the old id, name, description, artwork, category and
            // author; only the tracks come from the resources.
            playlistExpander.description = oldPlaylist.description;
            playlistExpander.artwork = oldPlaylist.artwork;
            playlistExpander.category = oldPlaylist.category;
            playlistExpander.author = oldPlaylist.author;
            createdPlaylist = playlistExpander.addTracks(urls, titles, descs, trackTypes).build();
          }
        }
        // A cancel that reached the builder during addTracks or build takes precedence over
        // whatever playlist was produced.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (createdPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the old playlist before currentPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(oldPlaylist);
            if (createdPlaylist != null) {
              Intent i = new Intent();
              i.setAction(PLAYLIST_EXPANDED_BROADCAST);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = createdPlaylist;
              i.putExtra(EXTRA_PLAYLIST_ID, createdPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }
            // The save runs after the expanded broadcast, on the same worker thread, and ends with
            // its own SAVED or ERROR_SAVING status and broadcast.
            if (saveAfterExpanding) {
              savePlaylist(createdPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves the shared current playlist as it stands when the intent is handled, not as it was
      // when the intent was sent.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while an earlier load or expand is still running on the worker.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf asks for the service to be destroyed; onDestroy then cancels any loader or
        // builder that is still pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
 }
