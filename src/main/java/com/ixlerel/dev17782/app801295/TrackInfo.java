package com.ixlerel.dev17782.app801295;

/** Tags of a track, as {@link TrackInfoCallback} hands them over. */
public class TrackInfo {
    /**
     * Fields start empty rather than null, so an unset tag needs no null check.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
