package com.ixlerel.dev17782.app801295;

import android.os.Environment;

/** Settings of the audio cache. */
public final class CacheSettings {

    /**
     * Only static methods; never instantiated.
     */
    private CacheSettings() {
    }

    /** The cache lives on external storage, so it can be used only while that is mounted for writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Entries left QUEUED (say by an earlier run) are queued again when the screen syncs its list. */
    public static boolean isQueueEnabled() {
        // Always true, so leftover QUEUED entries are always queued again.
        return true;
    }
}
