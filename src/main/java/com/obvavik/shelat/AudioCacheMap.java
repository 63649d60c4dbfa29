package com.obvavik.shelat;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache index of one cache file: the cache items by URI, oldest first. When the index grows past
 * its size, the oldest item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    /**
     * Called when the file of a dropped item is deleted.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /* Map that stands for no cache */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /* Directory of the downloaded files, set by AudioCacheService */
    static String directory = "";

    /* Largest number of items */
    private final int maxSize;

    public DeleteListener deleteListener;

    public CacheStatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= this.maxSize) {
            return false;
        }

        if (eldest.getValue().pinned) {
            String path = getPath(eldest.getKey());
            boolean success = new File(path).delete();
            if (this.deleteListener != null) {
                this.deleteListener.onDeleted(eldest.getKey(), path, success);
            }
        }

        return true;
    }

    /**
     * Get item, creating it as necessary.
     */
    private CacheItem item(String uri) {
        CacheItem item = get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }

        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Path of the file of an item, or of a file name in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = get(key);
        String name = item != null ? item.fileName : key;
        return (name == null || name.length() == 0) ? "" : new File(directory, name).getPath();
    }

    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    /**
     * New path in the cache directory for the file of a URI.
     */
    public String createPath(String uri) {
        String name = AudioCacheService.getFileName(Uri.parse(uri).getPath());
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = AudioCacheService.getFileName(path);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).pinned = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.state == state) {
                return;
            }

            item.state = state;
        }

        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(uri, state);
        }
    }

    /**
     * Add the items of another map, replacing items of the same URI.
     */
    public synchronized void merge(AudioCacheMap other) {
        putAll(other);
    }

    /**
     * Load items from a file in the app's files directory.
     */
    public synchronized void load(Context context, String filename, Cancelable cancelable) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count && !cancelable.isCancelled(); i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                put(uri, item);
            }
        }
    }

    /**
     * Save items to a file in the app's files directory.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(size());
            for (Map.Entry<String, CacheItem> entry : entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }
}
