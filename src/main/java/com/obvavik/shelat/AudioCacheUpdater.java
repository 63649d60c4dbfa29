package com.obvavik.shelat;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service which marks an item downloaded in a cache file other than the current one, and saves
 * that file. It runs in the foreground as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obvavik.shelat.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obvavik.shelat.extra.KEY");
        String result = "SAVED";

        try {
            // The map in memory if there is one, else the file's
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, filename, new CancellationToken());
                }
                catch (FileNotFoundException e) {
                    // A new cache file
                }
            }

            map.setPath(key, intent.getStringExtra("com.obvavik.shelat.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        reply("com.obvavik.shelat.AudioCacheUpdater.broadcast." + result, intent);
    }
}
