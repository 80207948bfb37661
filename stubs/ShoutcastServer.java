/*
 * Stand-in for a SHOUTcast v1 server (DNAS 1.x) broadcasting one station: the outside service that the
 * radio app's live stations point at. It streams an MP3 file in a loop to each listener and serves the
 * /7.html status page with figures it computes from its own connections.
 *
 * Run: java stubs/ShoutcastServer.java <port> <mp3 file> <station name> [max listeners]
 *
 * - A request for /7.html from a browser (a User-Agent holding "Mozilla", as v1 servers require) gets
 *   "<body>current,status,peak,max,unique,bitrate,song title</body>": current listeners, stream status 1,
 *   peak listeners, the max setting (default 32), unique listener addresses, the bitrate of the file's first
 *   MP3 frame, and the file's ID3v2 title (TIT2) or else the station name.
 * - Any other request is a listener: "ICY 200 OK" with icy-name, icy-br and content-type audio/mpeg, then
 *   the file's audio frames in a loop, paced to the bitrate. No in-stream metadata is sent.
 * Each connection is served on its own thread.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ShoutcastServer {

    // Bitrates (kbps) by header index: MPEG-1 Layer III, and MPEG-2/2.5 Layer II/III.
    static final int[] V1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] V2_L23 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    static String name;
    static int maxListeners = 32;
    static byte[] audio;   // the file's MP3 frames
    static int bitrate;
    static String songTitle;

    static int current, peak;
    static final Map<String, Integer> addresses = new HashMap<>();   // connected listener address -> connections

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        byte[] file = Files.readAllBytes(Paths.get(args[1]));
        name = args[2];
        if (args.length > 3) maxListeners = Integer.parseInt(args[3]);
        songTitle = name;
        int start = 0;
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            int tagSize = syncsafe(file, 6);
            String title = id3Title(file, file[3], 10, 10 + tagSize);
            if (title != null && !title.isEmpty()) songTitle = title;
            start = 10 + tagSize;
        }
        while (start + 3 < file.length && !(file[start] == (byte) 0xFF && (file[start + 1] & 0xE0) == 0xE0)) start++;
        if (start + 3 >= file.length) throw new IOException("no MP3 frame in " + args[1]);
        boolean mpeg1 = (file[start + 1] & 0x18) == 0x18;
        bitrate = (mpeg1 ? V1_L3 : V2_L23)[(file[start + 2] >> 4) & 0x0F];
        int end = file.length;   // less an ID3v1 tag at the end
        if (end - start > 128 && new String(file, end - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG")) end -= 128;
        audio = java.util.Arrays.copyOfRange(file, start, end);

        ServerSocket server = new ServerSocket(port);
        System.out.println("Shoutcast stand-in \"" + name + "\" on port " + port + ": " + bitrate + " kbps, \"" + songTitle + "\"");
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
    }

    /** The TIT2 frame's text in an ID3v2.3 or v2.4 tag, or null. */
    static String id3Title(byte[] b, int version, int at, int end) {
        while (at + 10 <= end && Character.isLetterOrDigit(b[at])) {
            String id = new String(b, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(b, at + 4)
                    : (b[at + 4] & 0xFF) << 24 | (b[at + 5] & 0xFF) << 16 | (b[at + 6] & 0xFF) << 8 | (b[at + 7] & 0xFF);
            if (id.equals("TIT2") && size > 1) {
                String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                String text = new String(b, at + 11, size - 1, java.nio.charset.Charset.forName(charsets[b[at + 10] & 3]));
                return text.replace("\u0000", "").trim();
            }
            at += 10 + size;
        }
        return null;
    }

    static void serve(Socket socket) {
        String address = socket.getInetAddress().getHostAddress();
        boolean listening = false;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) return;
            String userAgent = "";
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase().startsWith("user-agent:")) userAgent = line.substring(11).trim();
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            OutputStream out = s.getOutputStream();
            if (path.equals("/7.html") && userAgent.contains("Mozilla")) {
                String body;
                synchronized (ShoutcastServer.class) {
                    body = current + ",1," + peak + "," + maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle;
                }
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                        + "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            synchronized (ShoutcastServer.class) {
                current++;
                peak = Math.max(peak, current);
                addresses.merge(address, 1, Integer::sum);
                listening = true;
            }
            out.write(("ICY 200 OK\r\nicy-name: " + name + "\r\nicy-br: " + bitrate
                    + "\r\ncontent-type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Paced to the bitrate, after a one-second head start that fills the player's buffer.
            long bytesPerSecond = bitrate * 1000L / 8;
            long began = System.nanoTime() - 1_000_000_000L;
            long sent = 0;
            int position = 0;
            while (true) {
                int n = (int) Math.min(bytesPerSecond / 4, audio.length - position);
                out.write(audio, position, n);
                out.flush();
                position = (position + n) % audio.length;
                sent += n;
                long wait = (began + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime()) / 1_000_000L;
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            if (listening) {
                synchronized (ShoutcastServer.class) {
                    current--;
                    if (addresses.merge(address, -1, Integer::sum) == 0) addresses.remove(address);
                }
            }
        }
    }
}
