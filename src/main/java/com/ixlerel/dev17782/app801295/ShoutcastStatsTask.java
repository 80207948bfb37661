package com.ixlerel.dev17782.app801295;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live station's Shoutcast v1 status page, /7.html on the station's host and port. Its body
 * is "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastStatsTask extends TrackInfoTask<String, StreamStats> {

    public interface Listener {
        void onStatsLoaded(StreamStats stats);

        void onStatsFailed();
    }

    private final Listener listener;

    public ShoutcastStatsTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... locations) {
        HttpURLConnection connection = null;
        try {
            URL station = new URL(locations[0]);
            // Keeps protocol, host and port and drops the path; a port of -1 means the protocol's
            // default.
            URL page = new URL(station.getProtocol(), station.getHost(), station.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Five seconds each, so a silent server fails fast.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast v1 servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Shoutcast stats)");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            String html = body.toString("UTF-8");
            // Tags are found case-insensitively, but the text is cut from the original, so the
            // title keeps its case.
            String lower = html.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            // The close tag is searched only after the open tag.
            int end = lower.indexOf("</body>", start);
            if (start < 0 || end < 0) {
                return null;
            }
            // The song title is the last field and may itself hold commas.
            String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
            StreamStats stats = new StreamStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            // Not trimmed; a body of "12,1,40,100,9,128,A, B" gives the title "A, B".
            stats.songTitle = fields[6];
            return stats;
        } catch (Exception e) {
            // No page, no body, too few fields or a figure that is not a number.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // Null stands for every failure; the listener is not told which.
        if (stats != null) {
            listener.onStatsLoaded(stats);
        } else {
            listener.onStatsFailed();
        }
    }
}
