package com.ixlerel.dev17782.app801295;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP helpers for the downloader and the set-as-ringtone service. */
public final class DownloadHelper {

    /** Told the body's size, then the bytes written so far; true from onProgress stops the transfer. */
    public interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /** Opens a GET connection and returns it once a 2xx response has arrived; any other response throws an IOException. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // This call sends the request. Request properties must be set before it, since they cannot
        // be changed once connected.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = connection.getResponseMessage();
            // Disconnected before throwing, so callers only ever get back connections with a 2xx
            // response.
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : "") + " for " + url);
        }
        return connection;
    }

    /** True when the response's MIME type (parameters ignored) is one of types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type.trim().toLowerCase(Locale.US).equals(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting progress every getBufferSize() bytes and at
     * the end. When the callback stops the transfer, as after an error, the partial file is
     * deleted.
     */
    public static void downloadTo(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (callback != null) {
                // 0 when the server does not say
                callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            }
            // A buffer size of 0 or less reports after every read. With a size of 65536 and full
            // 8192-byte reads, a report comes every 8 reads.
            int reportEvery = callback != null ? Math.max(1, callback.getBufferSize()) : Integer.MAX_VALUE;
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long written = 0;
            long unreported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                unreported += count;
                if (unreported >= reportEvery) {
                    unreported = 0;
                    if (callback.onProgress(written)) {
                        // Leaves complete false, so finally deletes the partial file.
                        return;
                    }
                }
            }
            // Closed before the final report so the whole file is on disk when the callback sees
            // the total. Set to null so finally does not close it again.
            out.close();
            out = null;
            // A true from the final report also deletes the fully written file.
            complete = callback == null || !callback.onProgress(written);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Already failing or stopped
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            // The connection is disconnected on every exit, whether the transfer succeeds, fails
            // or is stopped.
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
