package com.ixlerel.dev17782.app801295;

/** Told when the state of a cache entry changes; the first argument is the entry's key (its URL). */
public interface StatusListener {
    /**
     * filename carries the entry's URL, so implementations match it against URLs.
     */
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
