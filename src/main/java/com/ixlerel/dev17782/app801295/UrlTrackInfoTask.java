package com.ixlerel.dev17782.app801295;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only urls[0] is used. With no URL the index error is a RuntimeException, so it also ends
        // up as null.
        try {
            // The form with headers is the one that takes a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Null makes onPostExecute report a failure instead of tags.
            return null;
        } finally {
            try {
                // This runs on both the success path and the failure path, so the retriever is
                // always released.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread, so the listener may touch views.
        report(listener, tags);
    }
}
