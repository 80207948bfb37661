package com.ixlerel.dev17782.app801295;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows. The tag tasks report through
 * {@link Listener}; the Shoutcast stats task has its own listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);

        void onTrackInfoFailed();
    }

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order title, artist, album, year must match the indexes that report() reads. A
        // missing key comes back as null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    /** Tells the listener the tags, or that there are none when reading them failed. */
    static void report(Listener listener, String[] tags) {
        // A null array means reading failed as a whole. Single null tags inside an array are
        // passed on as they are.
        if (tags == null) {
            listener.onTrackInfoFailed();
        } else {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
