package com.ixlerel.dev17782.app801295;

/**
 * One entry of an AudioCacheMap: the state of a URL's download or playback, where its file is and
 * whether that file has been downloaded.
 */
public class CacheItem {

    /**
     * Covers both download progress (QUEUED to DOWNLOADED) and playback (PLAYING to STOPPED) of a
     * cached URL.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Changed in this session; false for an entry just read from a cache file. */
    public boolean modified;
    /** Absolute path of the entry's file; empty when none was chosen yet. */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** The file at filePath has been downloaded completely. */
    public boolean downloaded;
    /** Play position (or other progress value) saved for the entry. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or an immutable String, so the copy shares nothing that
     * can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.modified = modified;
        item.filePath = filePath;
        item.state = state;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
