package com.ixlerel.dev17782.app801295;

/**
 * Where audio is played from: streamed from its location, or from the audio cache.
 */
public enum PlaybackSource {
    /**
     * The item is played from its own location.
     */
    STREAM,
    /**
     * The item is played from its downloaded copy in the audio cache.
     */
    CACHE
}
