package com.ixlerel.dev17782.app801295;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs each request on one worker thread, one after another; a CANCEL action is handled on the
 * main thread in onStartCommand and reaches the running download through the volatile flags and
 * the listener.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
     * them on the worker thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for every download, so a cancel only reaches the request that is running at that
     * moment. Volatile for the same reason as the fields above.
     */
    volatile DownloadProgressListener listener;

    LocalBroadcastManager broadcastManager;

    /**
     * This method handles/encapsulates the actual downloading process (using {HttpUrlConnection}) to a specific
     * {@code File}.
     *
     * @param fromUrl             URI to the file to be downloaded
     * @param toPath              destination path which could either be a file or directory
     * @param acceptHeader        value of "Accept" header for the connection request
     * @param unacceptableTypes   Set of MIME types that are not acceptable by the caller and will cause the download to fail
     * @param overwrite           flag that indicates whether to overwrite the destination file if it already exists
     * @param originalIntent      original {@link Intent} that initiated this service call whose extras are passed along
     *                            with the broadcasts
     * @return the downloaded {@code File}, or {@code null} if the download failed
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableTypes,
                              boolean overwrite, Intent originalIntent) {
        // Stays null when either argument is null, so the method returns null without broadcasting
        // anything.
        File toFile = null;

        if (fromUrl != null && toPath != null) {
            toFile = new File(toPath);

            // A directory target gets a file name guessed from the URL, so the same call can save
            // into a folder or to an exact path.
            if (toFile.isDirectory()) {
                // "toPath" is actually a directory
                String filename = URLUtil.guessFileName(fromUrl, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // With overwrite false and the file already present, nothing is downloaded and the
            // existing file is returned as if the download succeeded.
            if (overwrite || !toFile.exists()) {
                final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "AppBuilder-FileDownloader");
                try {
                    // Hold a Wifi lock for the duration of the download
                    if (wifiLock != null) {
                        // Without reference counting, one release frees the lock however many
                        // acquires came before it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            // Could not acquire the Wifi lock
                            e.printStackTrace();
                        }
                    }
                    // Broadcast a DOWNLOADING event before the download starts
                    final String toAbsolutePath = toFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // The request's extras are copied first, so the FROM_URI and TO_PATH set
                        // after them win over any values of the same name.
                        downloadingIntent.putExtras(originalIntent.getExtras());
                    }
                    downloadingIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUrl);
                    downloadingIntent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", toAbsolutePath);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Initialize callback
                    listener = new DownloadProgressListener(fromUrl, new Intent(originalIntent));
                    DownloadProgressListener progressListener = listener;
                    // Cannot be true here, because the outer check already requires fromUrl to be
                    // non-null.
                    if (fromUrl == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    // Download the file
                    HttpURLConnection connection = DownloadHelper.openConnection(fromUrl, acceptHeader, null,
                            30000, 60000);
                    // A null connection means nothing is downloaded, yet toFile is still returned
                    // non-null and the caller reports success.
                    if (connection != null) {
                        if (unacceptableTypes != null && DownloadHelper.hasContentType(connection, unacceptableTypes)) {
                            connection.disconnect();
                            // Thrown as an IOException so the catch below turns it into an ERROR
                            // broadcast and a null result.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadHelper.downloadTo(connection, toFile, progressListener);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUrl, e.getMessage(), originalIntent);
                    toFile = null;
                }
                finally {
                    // isHeld is checked because acquire may have failed above, and releasing a
                    // lock that is not held throws.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return toFile;
    }


    /**
     * Broadcasts a "CANCELLED" event.
     *
     * @param fromUrl             URI to the file that we are downloading
     * @param originalIntent      the original {@link Intent} object that initiated this download
     */
    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Broadcasts an "ERROR" event.
     *
     * @param fromUrl           URI to the file that we are downloading
     * @param errorMessage      error message to be broadcasted
     * @param originalIntent    the original {@link Intent} object that initiated this download
     */
    private void broadcastError(String fromUrl, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.ixlerel.dev17782.app801295.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the download as cancelled, so a stopped service makes the listener stop at its
        // next progress callback.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixlerel.dev17782.app801295.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel that came for an earlier request does not reach this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev17782.app801295.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixlerel.dev17782.app801295.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptable, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED, never DOWNLOADED,
        // even if the file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        else if (downloadedFile != null) {
            // Successfully downloaded the file
            final String fromUrl = fromUri;
            final String toAbsolutePath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }

            downloadedIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUrl);
            downloadedIntent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev17782.app801295.FileDownloader.action.CANCEL")) {
                    final String requestFromUrl = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
                    final long requestTimestamp = intent.getLongExtra("com.ixlerel.dev17782.app801295.extra.TIMESTAMP", 0);
                    boolean requestMatchedTimestamp =
                            (requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp);

                    // A cancel without FROM_URI stops whatever is running, while an empty string
                    // matches nothing.
                    if (requestFromUrl == null
                            || (requestFromUrl.length() > 0 && requestFromUrl.equals(fromUri) && requestMatchedTimestamp)) {
                        // The worker reports CANCELLED once the transfer stops, and goes on with
                        // the requests queued behind it.
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                    }
                }
            }
        }
        // Always passed on, so a CANCEL intent is also queued to onHandleIntent (which ignores it)
        // and the IntentService's stopSelf(startId) bookkeeping stays whole.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Owned by one download; cancelled is set from the main thread and read on the worker thread,
     * so it is volatile.
     */
    final class DownloadProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;


        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }


        @Override
        public final int getBufferSize() {
            // 5% of the total size, but never below 2 MiB; for example 100 MB gives 5,000,000
            // bytes, and 10 MB gives 2,097,152. An unknown total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024); /* At least 2MB */
        }


        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            // Returning true asks DownloadHelper to stop the transfer.
            return cancelled;
        }


        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }


        /**
         * Broadcasts a "PROGRESS" event.
         *
         * @param fromUrl             URI to the file that we are downloading
         * @param downloadedBytes     downloaded bytes so far
         * @param totalBytes          total number of bytes to be downloaded
         * @param originalIntent      the original {@link Intent} object that initiated this download
         */
        private void broadcastProgress(String fromUrl, long downloadedBytes, long totalBytes, Intent originalIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }

            broadcastIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUrl);
            broadcastIntent.putExtra("com.ixlerel.dev17782.app801295.extra.PROGRESS_BYTES", downloadedBytes);
            broadcastIntent.putExtra("com.ixlerel.dev17782.app801295.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
