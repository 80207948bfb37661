package com.ixlerel.dev17782.app801295;

/** The older form of {@link TrackInfoTask.Listener}: the tags come as one {@link TrackInfo}. */
public interface TrackInfoCallback {
    /**
     * Gets all four tags bundled together, not as separate strings.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
