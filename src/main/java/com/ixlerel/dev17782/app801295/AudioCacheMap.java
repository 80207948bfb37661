package com.ixlerel.dev17782.app801295;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by URL: state, progress, downloaded flag and file path. Thread-safe (the screen's
 * sync task changes entries off the main thread). Holds at most capacity entries: the least
 * recently used ones go first, and their downloaded files are deleted and reported through
 * deleteListener. Every change of an entry's state is reported through statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String absPath, String cachePath, boolean success);
    }

    /** A shared placeholder; AudioCacheService replaces it with a map of its own before using it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String PACKAGE = "com.ixlerel.dev17782.app801295";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order: every get or put moves an entry to the end, so iteration runs from the least
     * recently used entry, the first to be evicted. containsKey does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Sets progress and state together. */
    public void setStatus(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            // Compared before the assignment, so statusListener hears only of a real change of
            // state.
            changed = item.state != state;
            item.state = state;
            item.modified = true;
        }
        // Trimming, file deletes and listener calls happen outside the lock, so no callback runs
        // while this map's monitor is held.
        afterChange(key, state, changed);
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
            item.modified = true;
        }
        afterChange(key, state, changed);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        // Progress alone neither marks the entry modified nor reports to statusListener, though
        // the entry it creates can still cause an eviction.
        afterChange(key, null, false);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.downloaded = downloaded;
            item.modified = true;
        }
        afterChange(key, null, false);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // A null path is stored as "", so the length checks elsewhere never meet null.
            item.filePath = path != null ? path : "";
            item.modified = true;
        }
        afterChange(key, null, false);
    }

    /** A file in getDirectory() named from the URL (its file name, after a hash of the whole URL so names do not clash). */
    public String generatePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // A negative hash prints as unsigned hex, e.g. -1 gives "ffffffff", so the prefix never
        // starts with '-'.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getAbsolutePath();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry's file is downloaded and its path known. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    /**
     * The file path of the entry with this key; a key that is no entry is taken as a path itself
     * (relative ones resolved in getDirectory()). Empty when there is no path.
     */
    public String getCachePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.filePath;
            }
        }
        File file = new File(key);
        return file.isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    /** Where a download of the entry's file may be kept until it is complete; empty when there is no path. */
    public String getTempPath(String key) {
        String path = getCachePath(key);
        // For example "/x/a.mp3" gives "/x/a.mp3.tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** AudioCache in the app's external files folder, or in its internal files folder without external storage. */
    public String getDirectory() {
        File base = CacheSettings.isAvailable()
                ? new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/files")
                : new File(Environment.getDataDirectory(), "data/" + PACKAGE + "/files");
        return new File(base, "AudioCache").getAbsolutePath();
    }

    /** Copies every entry of other into this map, replacing entries with the same key. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // other's entries are copied under its lock and stored under this one; the two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // The copies go in as the most recent entries, in other's order. The map may exceed
            // its capacity until afterChange trims it; with a null key no entry is spared.
            items.putAll(copies);
        }
        afterChange(null, null, false);
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        // Written in access order, from least to most recently used; fromJson puts entries back in
        // that order. The modified flag is not saved.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.filePath)
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("entries", entries);
    }

    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        // No delete listener, and no trim: a file holding more entries than capacity stays over it
        // until the first change.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filePath = entry.optString("path", "");
            // An unknown state name throws IllegalArgumentException; an entry without "key" throws
            // JSONException.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
            item.downloaded = entry.optBoolean("downloaded");
            item.progress = entry.optInt("progress");
            cache.items.put(entry.getString("key"), item);
        }
        return cache;
    }

    // Called with the lock held
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Called without the lock: trims the map to its capacity, then tells the listeners
    private void afterChange(String key, CacheItem.CacheState state, boolean stateChanged) {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Evicts from the oldest end until the size, less the pending evictions, is at most
            // capacity. The changed key is skipped, so it survives even at capacity 0. For
            // example, capacity 2 and 4 entries evict the two oldest other entries.
            while (items.size() - evicted.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getKey().equals(key)) {
                    evicted.add(entry);
                }
            }
            // Removal waits until iteration is done, so the iterator is never invalidated.
            for (Map.Entry<String, CacheItem> entry : evicted) {
                items.remove(entry.getKey());
            }
        }
        for (Map.Entry<String, CacheItem> entry : evicted) {
            CacheItem item = entry.getValue();
            File file = new File(item.filePath);
            // Only downloaded entries whose file still exists are deleted and reported; other
            // evicted entries are dropped without a callback.
            if (item.downloaded && item.filePath.length() > 0 && file.exists()) {
                boolean success = file.delete();
                // The listener fields are read once into locals, so a reassignment from another
                // thread cannot change them between the null check and the call.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), item.filePath, success);
                }
            }
        }
        StatusListener listener = statusListener;
        if (stateChanged && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
