package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} loads an AudioCacheMap in a background thread from the file
 * named by the filename extra of the intent, and reports the result with a local broadcast.
 * A load in progress can be cancelled with the cancel intent action.
 * <p>
 * The service uses a CancellationToken to notify it from another thread to cancel its ongoing loading
 * of a cache map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * A new token is made for each request on the worker thread. A cancel only reaches the load
     * whose token is set when the cancel arrives.
     */
    private volatile Cancelable cancelable;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            // stop a load that is still running
            if (cancelable != null) {
                cancelable.cancel();
                // Clearing the token keeps a later cancel from reaching a finished load.
                cancelable = null;
            }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.obvavik.shelat.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // This key differs from the PlaylistManager filename extra, so senders must use this exact
        // string.
        String filename = intent.getStringExtra("com.obvavik.shelat.extra.FILENAME");
        boolean sendReply = false;
        Intent reply = new Intent();

        // The loop runs once. break skips the load after a bad filename, and control still reaches
        // the single send below.
        do {
            if ((filename == null) || (filename.length() <= 0)) {
                sendReply = true;
                reply.setAction("com.obvavik.shelat.AudioCacheLoader.broadcast.ERROR");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Every reply copies the request's extras, so receivers get back the filename
                    // and any extras the caller added.
                    reply.putExtras(intent);
                }
                break;
            }

            cancelable = new CancellationToken();
            try {
                    // A new map is filled and published through putCache only after an uncancelled
                    // load. A cancelled or failed load leaves the cached map unchanged.
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.load(this, filename, cancelable);

                    if (cancelable.isCancelled()) {
                        sendReply = true;
                        reply.setAction("com.obvavik.shelat.AudioCacheLoader.broadcast.CANCELLED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            reply.putExtras(intent.getExtras());
                        }
                        reply.putExtra("com.obvavik.shelat.extra.FILENAME", filename);
                    } else {
                        // put the loaded cache map in the static map
                        AudioCacheService.putCache(filename, map);

                        sendReply = true;
                        reply.setAction("com.obvavik.shelat.AudioCacheLoader.broadcast.LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            reply.putExtras(intent.getExtras());
                        }
                    }
                } catch (FileNotFoundException e) {
                    sendReply = true;
                    reply.setAction("com.obvavik.shelat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        reply.putExtras(intent.getExtras());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendReply = true;
                    reply.setAction("com.obvavik.shelat.AudioCacheLoader.broadcast.ERROR");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        reply.putExtras(intent.getExtras());
                    }
                }
        } while (false);

        if (sendReply) {
            broadcaster.sendBroadcast(reply);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.obvavik.shelat.AudioCacheLoader.action.CANCEL")) {
                    // runs on the main thread: signal the loading in the
                    // intentService thread to stop
                    if (cancelable != null) {
                        // This only signals the token. The worker sees the cancel through
                        // isCancelled after map.load returns.
                        cancelable.cancel();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
