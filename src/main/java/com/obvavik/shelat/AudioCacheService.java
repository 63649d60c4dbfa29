/*
 * Downloads audio files for URIs, records each URI's state and local path in an in-memory cache
 * map, and persists that map by starting separate loader and saver services for named cache files.
 * Those helper services, and the file downloader, report back through local broadcasts, which four
 * inner receivers turn into state changes on the current map, updates to the set of pending URIs,
 * and re-broadcasts under AudioCache actions for the rest of the app. Maps are kept in a static
 * registry keyed by file name: a map is registered before the saver starts, and a LOADED reply is
 * followed by a registry lookup. Switching to another cache file saves the current map first, and
 * the saver replies start a load for pendingCacheName when one is set. A count of active downloads
 * keeps the service in the foreground with a progress notification, and when the count reaches
 * zero any unsaved changes are saved.
 */
package com.obvavik.shelat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service which downloads audio files and keeps them in a cache.
 */
public class AudioCacheService extends Service implements MetadataTask {

    /**
     * Name of the SharedPreferences file that holds the not-found marks written by markNotFound
     * and read by isMarkedNotFound.
     */
    static final String PREFS = "AudioCacheService";
    /**
     * Each mark is a boolean stored under this prefix followed by the cache file name, so a file
     * named a.cache is recorded under the key notfound_a.cache.
     */
    private static final String MARK_NOT_FOUND_PREFIX = "notfound_";

    //
    // State
    //

    /* Registry of cache maps by file name */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /* Name of currently loaded cache */
    private String currentCacheName = "";

    /* Name of cache to load once current save is complete */
    private String pendingCacheName = "";

    /* Set of URIs being downloaded */
    private Set<String> pendingUris;

    /* Name of file currently being loaded or empty if none */
    private String loadingFileName;

    /* Name of file currently being saved or empty if none */
    private String savingFileName;

    /* Timestamp of last change */
    private long lastActivityTime;

    /* Start timestamp of last completed save */
    private long lastSaveTime;

    /* Timestamp at which the running save was started */
    private long saveStartTime;

    /* Number of downloads being performed */
    private int activeDownloadCount;

    //
    // Local broadcasts
    //

    /* Local broadcast manager */
    LocalBroadcastManager localBroadcastManager;

    /* Receiver that listens to FileDownloader broadcasts */
    private FileDownloaderReceiver downloaderReceiver;

    /* Receiver that listens to AudioCacheLoader broadcasts */
    private AudioCacheLoaderReceiver loaderReceiver;

    /* Receiver that listens to AudioCacheUpdater broadcasts */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* Receiver that listens to AudioCacheSaver broadcasts */
    private AudioCacheSaverReceiver saverReceiver;

    //
    // Constants
    //

    /* Default cache size */
    static int getDefaultCacheSize() {
        // Capacity passed to the AudioCacheMap constructor by each map created in this class: the
        // field initializer, switchCache and onCreate.
        return 1024;
    }

    //
    // Notifications
    //

    /* Notification manager */
    private NotificationManager notificationManager;

    /* Notification builder */
    private NotificationCompat.Builder notificationBuilder;

    //
    // Listeners
    //

    /* Optional listener for cache status changes */
    private CacheStatusListener statusListener;

    //
    // Called when a cached file is deleted
    //

    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            // A successful delete is reported as a DELETED broadcast carrying the URI and path; a
            // failure is reported as an ERROR broadcast whose message is the formatted
            // unable_to_delete_file string with the path filled in.
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorWithMessage(uri,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /* Current cache map */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    //
    // Cache status listener called on any change to downloads
    //

    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            // Updating this timestamp is what hasChangedSinceSave compares against lastSaveTime,
            // so any state change on an item marks the cache as needing a save.
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            // The optional outside listener is called after the local broadcast has been sent,
            // with the same URI and state.
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Start the loader.
     */
    final void startLoader(final String filename) {
        // A blank name, or the name of the file already being loaded, starts nothing, so repeated
        // LOAD_CACHE requests for one file do not run two loaders at once.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) {
            return;
        }

        Intent startIntent = new Intent(this, AudioCacheLoader.class);
        startIntent.putExtra("com.obvavik.shelat.extra.FILENAME", filename);

        // loadingFileName is set before the loader starts so that AudioCacheLoaderReceiver can
        // match the loader's reply against it; the receiver clears it again once the matching
        // reply has been handled.
        this.loadingFileName = filename;
        startService(startIntent);

        // A deferred load for this same file has now been started, so the deferred name is cleared
        // and the saver receivers will not start it a second time.
        if (filename.equals(this.pendingCacheName)) {
            this.pendingCacheName = "";
        }
    }

    /**
     * Start the notification and count the download as active.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call is balanced by one decrementActiveDownloads call, made either on an early
        // return in download or later when a receiver sees the pending URI finish, cancel or fail.
        this.activeDownloadCount++;
        // The same notification id is used for every download, so later calls replace the one
        // foreground notification rather than adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Send set downloaded intent.
     */
    private void sendSetDownloaded(String cacheName, String key, String path, Intent intent) {
        // All three values are required; if any one is null or empty, no update is sent, which
        // covers a downloader broadcast that carried no cache file name.
        if (cacheName == null || cacheName.isEmpty()
            || key == null || key.isEmpty()
            || path == null || path.isEmpty()) {
            return;
        }

        Intent setDownloadedIntent = new Intent(
            "com.obvavik.shelat.AudioCacheUpdater.action.SET_DOWNLOADED",
            null,
            this.getApplicationContext(),
            AudioCacheUpdater.class
        );

        // The downloader broadcast's extras are copied first, so the cache name, key and path put
        // below replace any extras with the same keys.
        if (intent != null) {
            setDownloadedIntent.putExtras(intent.getExtras());
        }

        setDownloadedIntent.putExtra(
            "com.obvavik.shelat.extra.AUDIO_CACHE_FILENAME",
            cacheName
        );

        setDownloadedIntent.putExtra(
            "com.obvavik.shelat.extra.KEY",
            key
        );

        setDownloadedIntent.putExtra(
            "com.obvavik.shelat.extra.PATH",
            path
        );

        // Asks AudioCacheUpdater to mark key as downloaded at path within the cache file
        // cacheName; its reply comes back as an AudioCacheUpdater broadcast handled by
        // AudioCacheUpdaterReceiver.
        ContextCompat.startForegroundService(this, setDownloadedIntent);
    }

    /**
     * Store cache in static memory.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // A blank name is ignored, and the registry is created lazily on the first valid call.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        else if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        // Passing a null map removes the entry, because a ConcurrentHashMap cannot store null
        // values.
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            }
            else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Get the cache from registry.
     */
    static public AudioCacheMap getCache(String filename) {
        // Returns null for a blank name, and also before anything has been registered.
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        else if (cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(filename);
    }

    /**
     * Mark file as not found so we don't repeatedly try to load it.
     */
    private static void markNotFound(Context context, String filename) {
        // Blank names are never recorded, matching isMarkedNotFound, which returns false for them.
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so a later isMarkedNotFound call in the same process sees the mark.
        editor.putBoolean(MARK_NOT_FOUND_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Save cache to file.
     */
    private void saveCache(final String saveFilename, AudioCacheMap saveCache) {
        // Nothing is saved for a blank name or a null map, so a SAVE_CACHE request made while no
        // cache name is set does nothing.
        if (saveFilename == null || saveFilename.length() <= 0 || saveCache == null) {
            return;
        }

        /*
         * Do not try to run more than one save for same file.
         */
        if (saveFilename.equals(this.savingFileName)) {
            return;
        }

        Intent startIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver is started, so the saver can
        // find it by that name in the registry.
        putCache(saveFilename, saveCache);

        startIntent.putExtra("com.obvavik.shelat.extra.FILENAME", saveFilename);

        // The start time, not the finish time, becomes lastSaveTime on SAVED. Changes made while
        // the save runs therefore still count as unsaved: if a save starts at 1000, an item
        // changes at 1500, and the save finishes, then lastSaveTime is 1000 and 1500 > 1000.
        this.saveStartTime = System.currentTimeMillis();
        this.savingFileName = saveFilename;
        ContextCompat.startForegroundService(this, startIntent);
    }

    /**
     * Switch to cache in registry or create and switch to new one.
     */
    private void switchCache(String filename, boolean mergePending) {
        // When no map is registered under this name, an empty map is created, registered and used
        // at once, and a load is started. When the LOADED reply arrives, switchCache runs again
        // with mergePending true; if the loader has registered its own map under the name by then,
        // the entries gathered in the meantime are merged into it.
        AudioCacheMap useCache = getCache(filename);

        if (useCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheDeleteListener);
            // The constructor only takes the delete listener, so the status listener is attached
            // separately so that state changes are broadcast and mark the cache as changed.
            this.cache.statusListener = this.cacheStatusListener;

            putCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            // A map taken from the registry may still carry listeners from an earlier service
            // instance, or none, so this instance's listeners are attached before it is used.
            useCache.deleteListener = this.cacheDeleteListener;
            useCache.statusListener = this.cacheStatusListener;

            // Merge entries from previous cache
            if (mergePending) {
                // Merging is skipped when the registered map is already the current one, which is
                // the case when the loader left the placeholder map in place.
                if (this.cache != null && useCache != this.cache) {
                    useCache.merge(this.cache);
                }
            }

            this.cache = useCache;
        }

        // The current name is updated on both paths, so receivers compare incoming file names
        // against the new cache from here on.
        this.currentCacheName = filename;
    }

    /**
     * Check if file is marked not found.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        // Returns false for blank names and for any file that was never marked.
        if (filename == null || filename.length() <= 0) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }

        return preferences.getBoolean(MARK_NOT_FOUND_PREFIX + filename, false);
    }

    /**
     * Merge cache and delete file.
     */
    private boolean mergeAndDeleteCache(String filename) {
        // Only a file other than the current cache can be merged in; merging the current file into
        // itself and then deleting it is refused.
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        else if (filename.equals(this.currentCacheName)) {
            return false;
        }

        // The loader must have registered the loaded map under this name; without it there is
        // nothing to merge, and the file is left in place.
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            return false;
        }

        if (loadedCache != null) {
            loadedCache.deleteListener = this.cacheDeleteListener;
            loadedCache.statusListener = this.cacheStatusListener;

            // The current entries are merged into the loaded map, which then becomes the current
            // map and is registered under the current cache name. The entries from the other file
            // now live in the current cache, and the registry entry under the other file's name is
            // dropped below.
            if (loadedCache != this.cache) {
                if (this.cache != null) {
                    loadedCache.merge(this.cache);
                }
            }

            this.cache = loadedCache;
            putCache(this.currentCacheName, this.cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, which is
        // where the cache file is looked for.
        File deleteFile = this.getFileStreamPath(filename);
        String deletePath = deleteFile.getAbsolutePath();
        if (deleteFile.exists()) {
            // Delete the file in the background
            BackgroundTask deleteTask = new BackgroundTask(
                new BackgroundTask.TaskCallback() {
                    @Override
                    public final void onComplete(boolean success) {}
                }
            );

            // The delete runs on BackgroundTask with the absolute path, and its result is ignored
            // by the empty callback.
            deleteTask.execute(deletePath);
        }

        // Mark as not found so we don't reload it later
        markNotFound(this, filename);

        // Remove from registry because we deleted the file
        if (filename != null && filename.length() > 0) {
            // The registry entry is dropped because the file it was loaded from is being deleted.
            // A true result tells the loader receiver to mark the cache as changed and broadcast
            // LOADED.
            if (cacheRegistry != null) {
                cacheRegistry.remove(filename);
            }
        }

        return true;
    }

    /**
     * Save if cache changed since last save.
     */
    private void saveIfChanged() {
        // Used by decrementActiveDownloads and onDestroy, so a save only starts when a status
        // change has happened after the start of the last completed save.
        if (hasChangedSinceSave()) {
            saveCache(this.currentCacheName, this.cache);
        }
    }

    /**
     * Sends a local broadcast that we already have this file downloaded in cache.
     */
    private void broadcastAlreadyInCache(
        String uri, String path
    ) {
        // Lets listeners treat a cache hit like a finished download, using the same FROM_URI and
        // TO_PATH extras as the DOWNLOADED broadcast.
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
        localIntent.putExtra("com.obvavik.shelat.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Registers the current cache and saves it to file.
     */
    private void saveCurrentCache() {
        // Registering here makes the current map reachable under its name even when saveCache
        // returns early because a save of this file is already running.
        putCache(this.currentCacheName, this.cache);
        saveToCache(this.currentCacheName);
    }

    /**
     * Returns true if cache has changed since last save.
     */
    private boolean hasChangedSinceSave() {
        // The comparison is strict, and both times start at zero, so a new service counts as
        // unchanged until its first status change.
        return (this.lastActivityTime > this.lastSaveTime);
    }

    /**
     * Returns notification builder, creating as necessary.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and shared. Callers set the content text, and for progress
        // the progress bar, on it before each build. The channel id matches the channel that
        // onCreate registers on Android O and later.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Remove URI from pending list.
     */
    private void removePending(String uri) {
        // The set is dropped once it is empty, which is why isPending checks for null before
        // calling contains.
        if (this.pendingUris != null) {
            this.pendingUris.remove(uri);

            if (this.pendingUris.isEmpty()) {
                this.pendingUris = null;
            }
        }
    }

    /**
     * Save current cache to file.
     */
    private void saveToCache(String cacheName) {
        saveCache(cacheName, this.cache);
    }

    /**
     * Add URI to pending list.
     */
    private void addPending(String uri) {
        // The set is created on first use, and adding a URI that is already there has no effect,
        // so a DOWNLOADING broadcast after download has already added the URI does not double it.
        if (this.pendingUris == null) {
            this.pendingUris = new ArraySet<>();
        }

        this.pendingUris.add(uri);
    }

    /**
     * Notifications are only stopped when there is no active downloads.
     */
    private void decrementActiveDownloads() {
        // The count is clamped at zero, so an extra decrement, such as one for a DOWNLOADED
        // broadcast on the current cache whose URI was not pending, cannot drive it negative. At
        // zero, unsaved changes are saved and the foreground notification is removed.
        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Receiver that handles AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // In updater broadcasts the KEY extra is the URI that was passed to sendSetDownloaded.
            if ("com.obvavik.shelat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra(
                    "com.obvavik.shelat.extra.KEY"
                );

                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(
                        "com.obvavik.shelat.extra.PATH"
                    );

                    // The autoplay PendingIntent is fired here when the update is confirmed; if it
                    // has been cancelled, the failure is swallowed and the rest of the handling
                    // goes on.
                    if (intent.getBooleanExtra("com.obvavik.shelat.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.obvavik.shelat.extra.AUTOPLAY_INTENT"
                        );

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignored, autoplay is not possible
                            }
                        }
                    }

                    // Only a URI this service counted as pending releases a download from the
                    // count. Either way DOWNLOADED is broadcast, so listeners learn of downloads
                    // that finished for another cache file.
                    if (isPending(uri)) {
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        decrementActiveDownloads();
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.obvavik.shelat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(
                    "com.obvavik.shelat.extra.KEY"
                );

                // Cancelled updates only adjust the bookkeeping for pending URIs and send no
                // broadcast of their own.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);
                    decrementActiveDownloads();
                }
            }
            else if ("com.obvavik.shelat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(
                    "com.obvavik.shelat.extra.KEY"
                );

                // As with cancellation, a failed update only releases the pending URI and the
                // download count; nothing is reported to listeners from here.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Receiver that handles FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This is the cache name that download or cancelDownload put on the downloader intent,
            // so it names the cache that was current when the download began.
            String fileName = intent.getStringExtra(
                "com.obvavik.shelat.extra.AUDIO_CACHE_FILENAME"
            );

            // True when the broadcast belongs to the current cache. The branches below also act on
            // broadcasts for other caches when the current map already holds the URI.
            boolean isTargetFile = (
                fileName != null && fileName.equals(AudioCacheService.this.currentCacheName)
            );

            if ("com.obvavik.shelat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");
                // The state change goes through the map's status listener, which broadcasts
                // STATUS_CHANGE and marks the cache as changed; the URI is then added to the
                // pending set in case download did not add it.
                if (uri != null && uri.length() > 0
                    && (isTargetFile || AudioCacheService.this.cache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.obvavik.shelat.extra.TO_PATH");

                    // Report downloading
                    AudioCacheService.this.cache.setState(
                        uri, CacheItem.CacheState.DOWNLOADING
                    );

                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }

            // An intent carries one action, so this separate if cannot match together with the
            // DOWNLOADING branch above, and it starts the else-if chain that follows.
            if ("com.obvavik.shelat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isTargetFile || AudioCacheService.this.cache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.obvavik.shelat.extra.TO_PATH");

                        // Mark item as downloaded
                        AudioCacheService.this.cache.setDownloaded(uri, true);
                        AudioCacheService.this.cache.setState(
                            uri, CacheItem.CacheState.DOWNLOADED
                        );

                        // This fires the same autoplay PendingIntent that the updater receiver
                        // handles, here for downloads whose URI is in the current map.
                        if (intent.getBooleanExtra("com.obvavik.shelat.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.obvavik.shelat.extra.AUTOPLAY_INTENT"
                            );

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignored, autoplay is not possible
                                }
                            }
                        }

                        // This must be worked out before removePending, because removePending
                        // clears the entry that isPending checks.
                        boolean isActiveDownload = (
                            isTargetFile || isPending(uri)
                        );

                        removePending(uri);
                        broadcastDownloaded(uri, path);

                        if (isActiveDownload) {
                            // Decrement active downloads count
                            decrementActiveDownloads();
                        }
                    }

                    // For a download started under another cache file, the updater is asked to
                    // record it in that file as well, whether or not the current map also held the
                    // URI. For example, a download started under cache a finishes after a switch
                    // to cache b: b is updated above if it has the URI, and a is updated through
                    // the updater.
                    if (!isTargetFile) {
                        // Apply changes to the other cache file
                        String path = intent.getStringExtra("com.obvavik.shelat.extra.TO_PATH");
                        sendSetDownloaded(fileName, uri, path, intent);
                    }
                }
            }
            else if ("com.obvavik.shelat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                    && (isTargetFile || AudioCacheService.this.cache.hasItem(uri))) {
                    // Both sizes default to 0 when absent and are cast to int for the
                    // notification's progress bar.
                    long progressBytes = intent.getLongExtra(
                            "com.obvavik.shelat.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.obvavik.shelat.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(
                            "com.obvavik.shelat.extra.TO_PATH");
                    String notificationText;

                    if (toPath != null) {
                        // Only the last segment of the target path is shown, as worked out by
                        // getFileName.
                        notificationText = getFileName(toPath);
                    }
                    else {
                        notificationText = "";
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(notificationText)
                        .setProgress((int)totalBytes, (int)progressBytes, false).build();

                    // Posting under the id used by startForeground replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.obvavik.shelat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");
                // A URI known to the current cache is set to CANCELLED, and it only releases a
                // download from the count when it belongs to the current cache or is pending.
                if (uri != null && uri.length() > 0
                    && (isTargetFile || AudioCacheService.this.cache.hasItem(uri))) {
                    // Set state to cancelled
                    AudioCacheService.this.cache.setState(
                        uri, CacheItem.CacheState.CANCELLED
                    );

                    // Remove uri from pending downloads
                    if (isTargetFile || AudioCacheService.this.isPending(uri)) {
                        removePending(uri);

                        // Decrement active downloads count
                        decrementActiveDownloads();
                    }
                }
                else if (AudioCacheService.this.isPending(uri)) {
                    removePending(uri);
                    decrementActiveDownloads();
                }
            }
            else if ("com.obvavik.shelat.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                    && (isTargetFile || AudioCacheService.this.cache.hasItem(uri))) {
                    // The ERROR state goes through the status listener, which broadcasts
                    // STATUS_CHANGE, before the separate error broadcast below.
                    AudioCacheService.this.cache.setState(
                            uri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                    // The downloader's message is passed on when present; either way the ERROR
                    // broadcast carries no FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorWithMessage(errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    // Remove uri from pending downloads
                    if (isTargetFile || AudioCacheService.this.isPending(uri)) {
                        removePending(uri);
                    }
                    else {
                        // A URI that is neither pending nor part of the current cache leaves the
                        // count unchanged.
                        return;
                    }

                    // Decrement active downloads count
                    decrementActiveDownloads();
                }
                else if (AudioCacheService.this.isPending(uri)) {
                    removePending(uri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Receiver that handles AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0) {
                    // MERGE_AND_DELETE is set only by requestMergeAndDelete, which starts the
                    // loader without touching loadingFileName or pendingCacheName, so this path
                    // leaves both unchanged.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.obvavik.shelat.extra.MERGE_AND_DELETE",
                        false
                    );

                    if (mergeAndDelete) {
                        // LOADED is broadcast only when the merge took place; if the loaded map
                        // was not found in the registry, nothing is reported.
                        if (mergeAndDeleteCache(loadedFile)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                        return;
                    }
                    else if (loadedFile.equals(currentCacheName)) {
                        // Merge with current cache
                        switchCache(loadedFile, true);
                    }
                    else {
                        // Do not load if cancelled or a different file
                        return;
                    }

                    if (loadedFile.equals(pendingCacheName)) {
                        pendingCacheName = "";
                    }

                    // Marking activity means the merged result counts as changed and is written
                    // out by the next saveIfChanged.
                    lastActivityTime = System.currentTimeMillis();

                    broadcastLoaded(loadedFile);
                    loadingFileName = "";
                }
            }
            else if ("com.obvavik.shelat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
                // Only a cancellation for the file being loaded is reported; replies for other
                // files are dropped.
                if (cancelledFile != null && cancelledFile.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFile);
                    loadingFileName = "";
                }
            }
            else if ("com.obvavik.shelat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundFile = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.shelat.extra.MERGE_AND_DELETE", false);

                // A file requested for merging that does not exist is marked, so
                // requestMergeAndDelete will not ask the loader for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, notFoundFile);
                    return;
                }

                // A missing file for a normal load is reported as a plain ERROR broadcast without
                // the file name, and the loading slot is freed.
                if (notFoundFile != null && notFoundFile.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.obvavik.shelat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.shelat.extra.MERGE_AND_DELETE", false);

                // Load errors during a merge request are ignored and leave no mark, so a later
                // requestMergeAndDelete will try the file again.
                if (mergeAndDelete) {
                    return;
                }

                if (errorFile != null && errorFile.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receiver that handles AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFile = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFileName)) {
                    // lastSaveTime takes the start time of this save, so changes made during the
                    // save remain unsaved in the eyes of hasChangedSinceSave.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    broadcastSaved(savedFile);
                    savingFileName = "";

                    // A load that was waiting for this save is started now that the save has
                    // finished.
                    if (AudioCacheService.this.pendingCacheName != null
                        && AudioCacheService.this.pendingCacheName.length() > 0) {
                        // Start load after saving is complete
                        startLoader(AudioCacheService.this.pendingCacheName);
                        AudioCacheService.this.pendingCacheName = "";
                    }
                }
            }
            else if ("com.obvavik.shelat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cancelledFile = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
                if (cancelledFile != null && cancelledFile.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // changed; a waiting load is started all the same.
                    broadcastCancelled(cancelledFile);

                    savingFileName = "";

                    if (AudioCacheService.this.pendingCacheName != null
                        && AudioCacheService.this.pendingCacheName.length() > 0) {
                        startLoader(AudioCacheService.this.pendingCacheName);
                        AudioCacheService.this.pendingCacheName = "";
                    }
                }
            }
            else if ("com.obvavik.shelat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra(
                        "com.obvavik.shelat.extra.FILENAME");

                if (errorFile != null && errorFile.equals(savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged, reports a plain ERROR
                    // broadcast and then starts any waiting load.
                    broadcastError();
                    savingFileName = "";

                    if (AudioCacheService.this.pendingCacheName != null
                        && AudioCacheService.this.pendingCacheName.length() > 0) {
                        // Start load after saving is complete
                        startLoader(AudioCacheService.this.pendingCacheName);
                        AudioCacheService.this.pendingCacheName = "";
                    }
                }
            }
        }
    }

    //
    // Service lifecycle
    //

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before any receiver is registered or any broadcast is
        // sent, since every broadcast method uses it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The static directory of AudioCacheMap is set to the audio folder under the app's files
        // directory before any download builds a path with createPath.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, with no badge, light or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so a new one is only made when the map is
        // null or the shared EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }

        // The status listener is attached here because the constructor only receives the delete
        // listener.
        this.cache.statusListener = this.cacheStatusListener;

        //
        // Receivers are registered once initial cache is ready
        //

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.shelat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvavik.shelat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvavik.shelat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.shelat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvavik.shelat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvavik.shelat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // The saving slot starts as the empty string, the idle value the saver receiver
                // compares reply file names against.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvavik.shelat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obvavik.shelat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.shelat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // The loading slot starts as the empty string, the idle value used by startLoader
                // and the loader receiver.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obvavik.shelat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obvavik.shelat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches this instance while its state
        // is being torn down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // A save of unsaved changes is still started here; the map stays reachable through the
        // static registry after the field is cleared below.
        saveIfChanged();

        // The map may outlive this service in the registry, so the listeners that call back into
        // this instance are detached from it.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only start the service and do nothing else.
        if (action.equals("com.obvavik.shelat.AudioCache.action.START")) {
            // Do nothing
        }
        else if (action.equals("com.obvavik.shelat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");

            // Blank filename prompts save of current cache
            if ((filename == null || filename.length() == 0)
                && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                filename = this.currentCacheName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.obvavik.shelat.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the start of the last completed save.
            if (onlyIfChanged && !hasChangedSinceSave()) {
                // Nothing has changed since last save
            }
            else {
                // The current map is saved under the requested name, which need not be the current
                // cache name.
                saveToCache(filename);
            }
        }
        else if (action.equals("com.obvavik.shelat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");

            // Blank filename prompts load to current cache
            if ((filename == null || filename.length() == 0)
                && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                filename = this.currentCacheName;
            }

            // startLoader ignores a name that is still blank and one already being loaded.
            startLoader(filename);
        }
        else if (action.equals("com.obvavik.shelat.AudioCache.action.SET_ITEM")) {
            // Do nothing
        }
        else if (action.equals("com.obvavik.shelat.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obvavik.shelat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.obvavik.shelat.extra.AUTOPLAY_INTENT"
            );

            // A missing OVERWRITE extra defaults to false, in which case download returns early
            // when the file is already cached and still on disk.
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.obvavik.shelat.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.obvavik.shelat.extra.FROM_URI");
            // The result of the delete is reported to listeners through the DELETED or ERROR
            // broadcast, not returned to the caller.
            deleteDownload(uri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // another start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Create the transport
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public final boolean download(String uri) {
        // Same as a non-forced download with no autoplay.
        return download(uri, false, false, null);
    }

    public final void cancelDownload(String uri) {
        // Nothing is sent when there is no map or no URI.
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        final CacheItem.CacheState state = this.cache.getState(uri);
        // Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED reply then
        // sets the state and releases the pending entry and the download count in
        // FileDownloaderReceiver.
        if (state == CacheItem.CacheState.QUEUED
            || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                "com.obvavik.shelat.FileDownloader.action.CANCEL", null,
                this.getApplicationContext(),
                FileDownloader.class
            );

            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
            intent.putExtra("com.obvavik.shelat.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.obvavik.shelat.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
            startService(intent);
        }
    }

    public final boolean deleteDownload(final String uri) {
        // Deleting requires that the map exists, the URI is set, NetworkState reports online and
        // the item is marked downloaded; otherwise false is returned and nothing changes.
        if (this.cache != null && uri != null
            && uri.length() > 0 && NetworkState.isOnline()
            && this.cache.isDownloaded(uri)) {
            final String path = this.cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // Delete the file in the background
                    final BackgroundTask deleteTask = new BackgroundTask(
                        new BackgroundTask.TaskCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                // On success the item is reset to not downloaded and READY before
                                // DELETED is broadcast, so listeners see the new state; on failure
                                // the item is left as it was.
                                if (success) {
                                    // Mark as not downloaded
                                    AudioCacheService.this.cache.setDownloaded(uri, false);

                                    // Set ready
                                    AudioCacheService.this.cache.setState(
                                        uri, CacheItem.CacheState.READY
                                    );

                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorWithMessage(
                                        uri,
                                        getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        }
                    );

                    deleteTask.execute(path);
                }
                else {
                    // Mark as not downloaded
                    AudioCacheService.this.cache.setDownloaded(uri, false);

                    // Set ready
                    AudioCacheService.this.cache.setState(
                        uri, CacheItem.CacheState.READY
                    );
                }
            }

            // True means the conditions were met, even when the path was empty and nothing
            // changed.
            return true;
        }

        return false;
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key, so callers can pass an intent extra straight in.
        return (
            this.pendingUris != null && key != null
            && this.pendingUris.contains(key)
        );
    }

    public final String getCacheDirectory() {
        // An empty string is returned after onDestroy has cleared the map.
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        else {
            return "";
        }
    }

    public final boolean download(
        String uri, boolean force, boolean autoplay, PendingIntent pendingIntent
    ) {
        // A URI that is already pending returns true without touching the notification or the
        // count.
        if (isPending(uri)) {
            return true;
        }

        // Run in foreground while downloading
        startForegroundNotification(
            getNotificationBuilder()
                .setContentText("")
                .build()
        );

        if (this.cache != null && uri != null && uri.length() > 0) {
            // Unless forced, a URI marked downloaded is served from the cache as long as its file
            // still exists.
            if (!force && this.cache.isDownloaded(uri)) {
                String path = this.cache.getPath(uri);
                File file = new File(path);

                // A cached entry whose file has gone missing falls through and is downloaded
                // again.
                if (!file.exists()) {
                    // File is missing, so continue download
                }
                else {
                    // The cache hit sets READY, broadcasts ALREADY_IN_CACHE and then releases its
                    // place in the count.
                    this.cache.setState(
                        uri, CacheItem.CacheState.READY
                    );

                    // Send already in cache intent
                    broadcastAlreadyInCache(uri, path);

                    decrementActiveDownloads();
                    return true;
                }
            }

            // Offline requests return false before the item's state is changed.
            if (!NetworkState.isOnline()) {
                decrementActiveDownloads();
                return false;
            }

            // Set queued state
            this.cache.setState(uri, CacheItem.CacheState.QUEUED);

            // Create the directory as necessary
            (new File(this.cache.getDirectory())).mkdirs();

            // The path is stored on the item before the downloader starts, so the DOWNLOADED path
            // and a later getPath agree.
            String path = this.cache.createPath(uri);

            // This path must be populated before download
            this.cache.setPath(uri, path);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
            intent.putExtra("com.obvavik.shelat.extra.TO_PATH", this.cache.getPath(uri));
            intent.putExtra("com.obvavik.shelat.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", autoplay);
            // The current cache name travels with the download, so FileDownloaderReceiver can tell
            // whether it still belongs to the current cache when it finishes.
            intent.putExtra(
                "com.obvavik.shelat.extra.AUDIO_CACHE_FILENAME",
                this.currentCacheName
            );
            intent.putExtra(
                "com.obvavik.shelat.extra.TIMESTAMP", System.currentTimeMillis()
            );

            if (pendingIntent != null) {
                intent.putExtra(
                    "com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                    pendingIntent
                );
            }

            // force only decides whether the cache check above is skipped; the downloader is
            // always sent OVERWRITE false.
            intent.putExtra("com.obvavik.shelat.extra.OVERWRITE", false);
            final ArrayList<String> unacceptable = new ArrayList<>();
            // text/html is passed to the downloader as a MIME type it should not accept for this
            // download.
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(
                "com.obvavik.shelat.extra.UNACCEPTABLE_MIME_TYPES", unacceptable
            );

            // Can start downloading now
            startService(intent);

            // The URI is added after the downloader starts; FileDownloaderReceiver checks it to
            // decide whether a finished, cancelled or failed download releases the count.
            addPending(uri);
            return true;
        }

        // Reached when there is no map or the URI is blank, and balances the increment made above.
        decrementActiveDownloads();
        return false;
    }

    public final CacheItem getItem(String uri) {
        // This and the delegating methods below fall back to an empty item, false, an empty string
        // or no action when onDestroy has cleared the map.
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return this.cache != null ? this.cache.hasItem(uri) : false;
    }

    public final boolean isDownloaded(String uri) {
        return this.cache != null ? this.cache.isDownloaded(uri) : false;
    }

    public final String getPath(String key) {
        return this.cache != null ? this.cache.getPath(key) : "";
    }

    public final String getItemName(String key) {
        return this.cache != null ? this.cache.getItemName(key) : "";
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setState(key, state);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress, state);
        }
    }

    public final void requestMergeAndDelete(final String filename) {
        // Blank names, files already marked not found and the current cache are skipped; a null
        // name is not handled here.
        if (filename.length() <= 0) {
            return;
        }
        else if (isMarkedNotFound(this, filename)) {
            return;
        }
        else if (filename.equals(this.currentCacheName)) {
            return;
        }

        // Load in background, then merge and delete
        Intent startIntent = new Intent(this, AudioCacheLoader.class);
        // The loader's reply comes back with MERGE_AND_DELETE set and is handled by the merge
        // branches of AudioCacheLoaderReceiver, which call mergeAndDeleteCache on LOADED.
        startIntent.putExtra("com.obvavik.shelat.extra.FILENAME", filename);
        startIntent.putExtra("com.obvavik.shelat.extra.MERGE_AND_DELETE", true);
        startService(startIntent);
    }

    public final void switchToCache(String filename) {
        if (filename.length() <= 0) {
            // Silently do nothing with blank filenames
            return;
        }

        if (this.cache != null) {
            // Switching to the cache already in use does nothing and starts no save.
            if (filename.equals(this.currentCacheName)) {
                // Cache is already in use
                return;
            }
            else if (this.currentCacheName == null || this.currentCacheName.length() <= 0) {
                // No current cache, switch right away
                switchCache(filename, true);
                return;
            }

            // We need to save before we can switch to a new file
            saveCurrentCache();
        }

        // Also reached when onDestroy has cleared the map, in which case no save is attempted.
        switchCache(filename, false);
    }

    /**
     * Get name of file from path.
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        // A forward slash is looked for first, and a backslash only when there is none.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }

        // For example, /a/b/song.mp3 gives song.mp3, C:\x\y.mp3 gives y.mp3, a name with no
        // separator comes back unchanged, and a trailing separator gives an empty string.
        return (index >= 0) ? path.substring(index + 1) : path;
    }

    /**
     * Sends a local broadcast that a file is downloading
     */
    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        // Sent when the downloader reports a URI as downloading, with the target path the
        // downloader gave.
        intent.setAction("com.obvavik.shelat.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
        intent.putExtra("com.obvavik.shelat.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast that a file is downloaded.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent notificationIntent = new Intent();
        // Sent both for downloads in the current cache and for updater confirmations, with the
        // same two extras.
        notificationIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.DOWNLOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
        notificationIntent.putExtra("com.obvavik.shelat.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sends a local broadcast that a file was deleted.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent notificationIntent = new Intent();
        // Sent by the delete listener and by deleteDownload after a file was removed.
        notificationIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.DELETED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", uri);
        notificationIntent.putExtra("com.obvavik.shelat.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sends a local broadcast that a cache file was loaded.
     */
    final void broadcastLoaded(String loadedFilename) {
        Intent notificationIntent = new Intent();
        // Carries only the file name; listeners look up items through the service.
        notificationIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.LOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.obvavik.shelat.extra.FILENAME", loadedFilename);
        this.localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sends a local broadcast that a cache file was saved.
     */
    private void broadcastSaved(String savedFilename) {
        Intent notificationIntent = new Intent();
        // Sent only for the save that savingFileName was waiting on.
        notificationIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.SAVED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.obvavik.shelat.extra.FILENAME", savedFilename);
        this.localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sends a local broadcast that loading or saving a cache file was cancelled.
     */
    final void broadcastCancelled(String cancelledFilename) {
        Intent notificationIntent = new Intent();
        // Used for both cancelled loads and cancelled saves, so listeners cannot tell which from
        // the broadcast.
        notificationIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.CANCELLED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.obvavik.shelat.extra.FILENAME", cancelledFilename);
        this.localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sends a local broadcast that the status of an item changed.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvavik.shelat.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, and the URI goes under the FILE extra rather than
        // FROM_URI.
        localIntent.putExtra("com.obvavik.shelat.extra.STATUS", state.name());
        localIntent.putExtra("com.obvavik.shelat.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends a local broadcast that a file had an error.
     */
    final void broadcastError() {
        // Sends an ERROR broadcast with an empty message and no FILE extra, by way of the
        // one-argument overload.
        broadcastErrorWithMessage("");
    }

    /**
     * Sends a local broadcast that a file had an error.
     */
    final void broadcastErrorWithMessage(String file, String errorMessage) {
        // This overload names the URI under FILE, so listeners can tie the error to an item.
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.extra.FILE", file);
        intent.putExtra("com.obvavik.shelat.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast that a file had an error.
     */
    private void broadcastErrorWithMessage(String errorMessage) {
        // This overload carries only the message, for errors that are not tied to a single URI.
        Intent intent = new Intent();
        intent.setAction("com.obvavik.shelat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.shelat.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
