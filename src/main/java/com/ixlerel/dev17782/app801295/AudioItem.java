package com.ixlerel.dev17782.app801295;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist: a live stream, a file on the web or a clip in the app's assets. It is
 * Parcelable so that the screen can keep it in its saved instance state. No text field is ever
 * null; a missing value is "".
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /**
         * Parcels store the constant's name and read it with valueOf, so renaming a constant
         * breaks restoring saved state that holds the old name.
         */
        FILE, ASSET, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String location = "";
    public String description = "";
    public Type type = Type.FILE;

    public AudioItem(String location, String title, String description, Type type) {
        this.location = orEmpty(location);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        // artist, album and year stay empty here; a null type becomes FILE.
        this.type = type != null ? type : Type.FILE;
    }

    protected AudioItem(Parcel in) {
        title = orEmpty(in.readString());
        artist = orEmpty(in.readString());
        album = orEmpty(in.readString());
        year = orEmpty(in.readString());
        location = orEmpty(in.readString());
        description = orEmpty(in.readString());
        // The reads must keep the exact order of writeToParcel.
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: title, artist, album, year, location,
        // description, type.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** True for a live stream whose location is a web URL, so the share text can append it. */
    public boolean shouldShareUrl() {
        return type.isLive() && isWebUrl(location);
    }

    /** True for a recorded (not live) item whose location is a web URL. */
    public boolean isDownloadable() {
        return !type.isLive() && isWebUrl(location);
    }

    /** True when the location is a path inside the app's assets. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private static boolean isWebUrl(String url) {
        // Locale.US keeps the scheme check independent of the device language. For example, in
        // Turkish "HTTP" would not lower-case to "http".
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Trims the URL, lower-cases its scheme and host and drops one trailing '/'. For example
     * " HTTP://Example.COM:8000/ " gives "http://example.com:8000".
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        int schemeEnd = result.indexOf("://");
        // A non-empty scheme is required; text without "://" is only trimmed and loses one
        // trailing '/'.
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = hostStart;
            while (hostEnd < result.length() && "/?#".indexOf(result.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            result = result.substring(0, hostEnd).toLowerCase(Locale.US) + result.substring(hostEnd);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** True when both items are non-null and point at the same normalized location. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only the locations are compared, so two items can be the same track without being equal.
        return a != null && b != null && normalizeUrl(a.location).equals(normalizeUrl(b.location));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return title.equals(other.title) && artist.equals(other.artist) && album.equals(other.album)
                && year.equals(other.year) && location.equals(other.location)
                && description.equals(other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares.
        int result = title.hashCode();
        result = 31 * result + artist.hashCode();
        result = 31 * result + album.hashCode();
        result = 31 * result + year.hashCode();
        result = 31 * result + location.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
