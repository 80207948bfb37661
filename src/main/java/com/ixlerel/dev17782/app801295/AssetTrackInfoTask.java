/*
 * Reads the title and other tags of one bundled asset on the task's worker thread, then reports
 * them, or null when the asset cannot be read, to the listener on the main thread.
 */
package com.ixlerel.dev17782.app801295;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, given its file descriptor. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor points into the app's package file, so the offset and length
            // limit the read to this one asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure alike, so the task always closes the descriptor
            // it was given.
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
