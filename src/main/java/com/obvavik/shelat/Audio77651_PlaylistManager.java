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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status goes both to a field and to shared preferences, so the static readStatus helpers can
 * report it without a service instance.
 */
public class Audio77651_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "com.obvavik.shelat.Audio77651.PlaylistManager.";
   private static final String SHARED_PREFS_FILE = "com.obvavik.shelat.Audio77651.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";
   private static final String ACTION_LOAD = "com.obvavik.shelat.Audio77651.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.obvavik.shelat.Audio77651.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.obvavik.shelat.Audio77651.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.obvavik.shelat.Audio77651.PlaylistManager.action.CANCEL";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILENAME = "com.obvavik.shelat.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.obvavik.shelat.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.ERROR";
   /**
    * Static, so it outlives any one service instance. LOAD and EXPAND replace it; EXPAND and SAVE
    * read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
    * reports a cancellation.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private LocalBroadcastManager broadcaster;

   /**
    * Constructor.
    */
   public Audio77651_PlaylistManager() {
      super("Audio77651_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Creates an intent for this service to load a play list from a file.
    * @param context A reference to the context for the service.
    * @param filename The path to a file describing a play list.
    * @return An intent for this service to load a play list from a file.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio77651_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 turns the freshness check off, since the age test only applies when it
      // is positive. Without the extra, onHandleIntent would default to one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Loads a play list from a file.
    * @param filename The path to a file describing a play list.
    * @param maxAgeMillisecs The specified maximum age for a play list to be considered fresh.
    * @return <code>null</code> if the play list is not found, the load is cancelled or fails, the play list is outside
    * the specified <code>maxAgeMillisecs</code>, or any error occurs loading the file. Otherwise, the reconstituted
    * play list.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist newPlaylist = null;

      loader = new Playlist.PlaylistLoader();

      if (loader != null) {
         try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // play list's age.
            final long timestamp = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
               // Nothing is returned; the caller checks the loader for a cancellation.
            } else {
               // With a positive maximum age, a play list from the future or older than the maximum age is stale.
               final long ageMillisecs = timestamp - loader.timestamp;
               final boolean ageExceeded = (maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs));

               if (ageExceeded) {
                  // Play lists that are outside the age range are discarded.
                  setStatus(PlaylistStatus.STALE);
               } else {
                  newPlaylist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(newPlaylist);
               }
            }
         } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return newPlaylist;
   }

   /**
    * Reads the state of the latest play list loading or editing operation from the shared preferences.
    * @param context A reference to the context for the caller.
    * @return The state of the latest play list loading or editing operation. This value may be <code>UNKNOWN</code>
    * if no operation has been performed.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

      if ((sp != null) && (sp.contains(STATUS_KEY))) {
         // valueOf throws if the stored name matches no constant. Renaming a PlaylistStatus
         // constant breaks statuses already stored.
         result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Gets the prefix for actions broadcast by this service.
    * @return The prefix for actions broadcast by this service.
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Sets the current play list.
    * @param playlist The new current play list.
    */
   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Saves the current play list in a file.
    * @param playlist The play list to save.
    * @param filename The path to the file to save the play list in.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      boolean success = false;

      // A null playlist, or a null or empty filename, skips saving and falls through to
      // ERROR_SAVING. The error broadcast may then carry no filename.
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               success = true;
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         } else {
            return;
         }
      }

      if (!success) {
         // Must come before broadcastError, which copies the status field into the broadcast.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Sets the current state of a play list loading or editing operation.
    * @param newStatus The current state of a play list loading or editing operation.
    */
   private void setStatus(final PlaylistStatus newStatus) {
      // Field and preference are kept in step. Static callers only ever see the preference.
      this.status = newStatus;
      writeStatus(STATUS_KEY, newStatus);
   }

   /**
    * Puts the result of a successful save operation in a broadcast intent and sends it to the caller.
    * @param filename The path of the file that the play list is saved in.
    */
   private void broadcastPlaylistSaved(final String filename) {
      // Fire off a broadcast event.
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      // broadcaster is set in onCreate, so this is only valid once the service has been created.
      broadcaster.sendBroadcast(intent);
   }

   /**
    * Writes the current state of a play list loading or editing operation to the shared preferences.
    * @param key The name of a shared preference, which is currently always <code>STATUS</code>.
    * @param newStatus The current state of a play list loading or editing operation.
    */
   private void writeStatus(final String key, final PlaylistStatus newStatus) {
      final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

      if (sp != null) {
         final SharedPreferences.Editor editor = sp.edit();

         if (editor != null) {
            editor.putString(key, newStatus.name());
            // commit() writes synchronously, so the new status is stored before any broadcast that
            // follows it.
            editor.commit();
         }
      }
   }

   /**
    * Broadcasts an error condition that apparently occurred in the play list manager.
    * @param filename The path of the file describing the play list, if there was one; otherwise, <code>null</code>.
    * @param playlistId The unique identifier of the play list, if there was one; otherwise, <code>null</code>.
    */
   private void broadcastError(final String filename, final String playlistId) {
      // Send a notification to any registered receiver that the operation failed.
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This extra signals the caller that something went wrong.
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcaster.sendBroadcast(intent);
   }

   /**
    * Gets the current play list.
    * @return The current play list.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Tests whether the play list manager is currently expanding the current play list.
    * @param context A reference to the context for the caller.
    * @return <code>true</code> if the play list manager is currently expanding the current play list, and
    * <code>false</code> if not.
    */
   static boolean isExpanding(final ContextWrapper context) {
      // Reads the stored status, which persists across service instances. The answer is the last
      // status written, whether or not a service is running now.
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Tests whether the play list manager is currently loading or expanding a play list.
    * @param context A reference to the context for the caller.
    * @return <code>true</code> if the play list manager is currently loading or expanding the current play list, and
    * <code>false</code> if not.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Tests whether the play list manager is currently saving or expanding a play list.
    * @param context A reference to the context for the caller.
    * @return <code>true</code> if the play list manager is currently saving or expanding the current play list, and
    * <code>false</code> if not.
    */
   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish. Only loads are cancelled here, though saving uses
      // the same loader field.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {

      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing; createLoadIntent always
            // supplies 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if ((filename != null) && (!"".equals(filename))) {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation wins even if a play list was loaded. An expander left over from an
               // earlier EXPAND in this instance also counts.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     // Fire off a broadcast event.
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Assigned before sending, so receivers calling getCurrentPlaylist see the
                     // new play list.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               } else {
                  // Send a notification to any registered receiver that the play list could not be loaded.
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // This extra signals the caller that something went wrong.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();

            if (playlist != null) {
               final String playlistId = playlist.id;
               // A missing resource id stays 0, and getStringArray(0) throws
               // Resources.NotFoundException. All four ids must be supplied.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty check. savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expandedPlaylist = null;

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               } else if (playlist != null) {
                  final Resources resources = getResources();

                  if (resources != null) {
                     expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                     if (expander != null) {
                        final String[] mappedFiles = resources.getStringArray(filesResId);
                        final String[] mappedTitles = resources.getStringArray(titlesResId);
                        final String[] mappedDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] mappedTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.addTracks(
                           mappedFiles, mappedTitles, mappedDescriptions, mappedTrackTypes).build();
                     }
                  }
               }

               if ((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);

                  if (expandedPlaylist != null) {
                     // Fire off a broadcast event.
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast and before the optional save, which then
                     // writes the expanded play list.
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }

                  if (saveAfterExpanding) {
                     // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                     // ERROR_SAVING.
                     savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its arguments are valid. If they are not, the
            // status goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Does nothing. onStartCommand() sets the cancelled flag before queuing the cancel command.
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // Handled here, on the calling thread, because onHandleIntent would only see the cancel
      // after the running job finished. The intent is still passed to super and queued, where it
      // does nothing.
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
         cancelled = true;

         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (expander != null) {
            expander.cancel();
         }

         // Stopping leads to onDestroy, which cancels any loader or expander still pending or
         // running.
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

}
