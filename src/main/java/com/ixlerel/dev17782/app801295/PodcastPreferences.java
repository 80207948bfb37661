package com.ixlerel.dev17782.app801295;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in its default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYBACK_SOURCE = "playback_source";

    private PodcastPreferences() {
    }

    /** The stored playback source, STREAM when none is stored. */
    public static PlaybackSource getPlaybackSource(Context context) {
        // The default is passed as a constant's name, so a missing key parses like a stored value.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
        return PlaybackSource.valueOf(name);
    }
}
