package com.ixlerel.dev17782.app801295;

/** Something that can queue the download of a URL; false when it could not be queued. */
public interface PendingTask {
    /**
     * uriFrom is the URL whose download is queued.
     */
    boolean enqueueDownload(String uriFrom);
}
