/*
 * Keeps each source URI's state, size, pinned flag and local path, and writes or reads that table
 * in a versioned binary form. Setters create a missing entry through obtain, which may evict the
 * earliest-inserted entries, while getters never add one. Status changes reach statusCallback
 * after the lock is released, and every map shares one download folder set at application start.
 */
package com.dordevia.laguenak;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by source URI, at most maxSize of them. The oldest entry is evicted first, and
 * its downloaded file is deleted and reported through deleteCallback. All methods are
 * synchronized, since worker threads and the main thread share maps.
 */
public class AudioCacheMap {
    /**
     * Called only when an evicted entry had a non-empty path to an existing file; result is what
     * File.delete returned.
     */
    public interface FileDeleteCallback {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    private static final int FORMAT_VERSION = 1;
    /**
     * With maxSize 0, any entry added to it is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static String directory = "";

    FileDeleteCallback deleteCallback;
    CacheStatusCallback statusCallback;

    private final int maxSize;
    /**
     * Insertion-ordered: setting an existing key keeps its place, so eviction removes the key
     * first added, not the least used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, FileDeleteCallback callback) {
        maxSize = size;
        deleteCallback = callback;
    }

    /**
     * Set once at application start: maps are built before any service has a Context.
     */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Runs with the lock held, or on a map not yet shared. With maxSize 2 and keys a, b present,
     * obtain of c appends c and evicts a, leaving b and c.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        while (items.size() > maxSize && !items.isEmpty()) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            File file = new File(eldest.getValue().fileName);
            // Entries without a path, or whose file is already gone, are dropped unreported; the
            // file is deleted even when deleteCallback is null.
            if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                boolean result = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(eldest.getKey(), file.getPath(), result);
                }
            }
        }
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        // The callback runs after the synchronized block, without this map's lock held.
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            item.state = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).pinned = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean isAvailable(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, and adds no entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * A key gives its entry's path. Anything else that is already an absolute path (the stored
     * fileName of an entry) is returned as it is; otherwise "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return key != null && key.startsWith("/") ? key : "";
    }

    public synchronized void setPath(String key, String path) {
        // Null is stored as an empty string, so evict and getKey can call length and equals on
        // every fileName.
        obtain(key).fileName = path != null ? path : "";
    }

    /**
     * The same URI always gives the same file, so a download recorded in another map points to
     * the file this one would use.
     */
    public String generatePath(String fromUri) {
        String name = fromUri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getKey(String to) {
        // Linear scan: the first entry whose path equals the argument wins, and no match gives an
        // empty string.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(to)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The other map's entries are copied in and win over entries under the same key.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copies are taken under the other map's lock and added under this one, never holding
        // both, so two maps merging into each other at once cannot wait on each other.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Existing keys keep their position with the new values and new keys are appended,
            // then the earliest are evicted past maxSize.
            items.putAll(copies);
            evict();
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Layout: version, count, then per entry key, path, state name, pinned, size; read
        // consumes the fields in this same order.
        data.writeInt(FORMAT_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.size);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // Sized to the current cache size, so a file holding more entries evicts its earliest ones
        // while loading and deletes their downloaded files, with no callback to report it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(data.readUTF());
            item.fileName = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name surfaces as an IOException, like a version mismatch.
                throw new IOException(e);
            }
            item.pinned = data.readBoolean();
            item.size = data.readInt();
        }
        return map;
    }
}
