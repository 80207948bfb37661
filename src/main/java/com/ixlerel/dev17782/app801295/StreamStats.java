package com.ixlerel.dev17782.app801295;

/** The figures of a Shoutcast v1 status page (/7.html). */
public class StreamStats {

    /**
     * One shared instance with public fields; writing to them changes what every caller of empty()
     * sees.
     */
    private static final StreamStats EMPTY = new StreamStats();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty, never null, and only code in this package can set it.
     */
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no stats" instance; callers compare it by reference. */
    public static StreamStats empty() {
        return EMPTY;
    }
}
