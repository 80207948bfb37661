/*
 * Starts AudioCacheService, FileDownloader, the cache saver, loader and updater, and
 * SetRingtoneService with explicit intents. It serves audio from an in-process HTTP server on a
 * free loopback port, which has special paths for a redirect, an HTML reply and a slow large file.
 * A local broadcast receiver records the action of every broadcast, minus the package prefix, in
 * seen, so each test can assert the exact sequence. Each start is followed by host.settle() before
 * the test reads the service state, the files on disk and seen.
 */
package com.ixlerel.dev17782.app801295;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/** The audio cache, FileDownloader and SetRingtoneService, started by their intents against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action and extra name of the app. X is the prefix for extras, so X +
     * "FROM_URI" is P + "extra.FROM_URI".
     */
    static final String P = "com.ixlerel.dev17782.app801295.";
    static final String X = P + "extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> seen = new ArrayList<>();
    /**
     * Both count from 1. The /big.mp3 handler opens halfSent once half its body is written, then
     * blocks on release before writing the rest.
     */
    final CountDownLatch halfSent = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;
    String base;
    ServiceHost host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. base is read back from the bound address after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets its own pool thread. The big reply blocks its thread for up to 20
        // seconds, and without the pool a download queued behind it could not be served while it
        // waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Any /r/ path answers 302 with no body (-1) and points to /a.mp3. The FileDownloader
            // test uses this to check that the file is named from the requested path, x.mp3, not
            // from the redirect target.
            if (path.startsWith("/r/")) {
                ex.getResponseHeaders().add("Location", "/a.mp3");
                ex.sendResponseHeaders(302, -1);
                return;
            }
            boolean big = path.equals("/big.mp3");
            // Only /page.mp3 claims text/html. Every other path claims audio/mpeg, so the HTML
            // test and the audio tests differ only in this header.
            ex.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // /big.mp3 declares 6 << 20 = 6291456 bytes but writes only 3 << 20 = 3145728 before
            // it waits. The download is therefore mid-transfer while the test cancels it. Every
            // other path sends 3000 zero bytes.
            ex.sendResponseHeaders(200, big ? 6 << 20 : 3000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[big ? 3 << 20 : 3000]);
                if (big) {
                    halfSent.countDown();
                    // Waits at most 20 seconds so the handler cannot hang forever if the test
                    // never releases it. A write after the client has gone throws, and the catch
                    // below swallows that.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[3 << 20]);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        newHost();
    }

    /** A new service host (it drops all receivers) with this test's receiver listening. */
    void newHost() {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Covers every broadcast the tests assert on. An action left out of this filter would
        // never reach seen.
        for (String a : ("AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.ERROR "
                + "AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED AudioCache.broadcast.LOADED "
                + "FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.ERROR "
                + "SetRingtoneService.RINGTONE_SET SetRingtoneService.ERROR").split(" ")) {
            filter.addAction(P + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps the action without the package prefix, e.g.
                // "AudioCache.broadcast.DOWNLOADED".
                seen.add(i.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch in case a test left the big handler waiting. stop(0) then closes the
        // server without a grace period.
        release.countDown();
        server.stop(0);
    }

    /**
     * An explicit intent to AudioCacheService whose action is P + "AudioCache.action." + action.
     * uri is null for the save and load actions, which take a FILENAME extra instead.
     */
    Intent cache(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    /**
     * Every request the service chain starts in turn is meant to be handled before the test goes
     * on to its assertions.
     */
    void run(Intent intent) {
        app.startService(intent);
        host.settle();
    }

    @Test
    public void downloadsOnceThenFindsItCachedAndDeletesIt() {
        AudioCacheService acs = host.service(AudioCacheService.class);
        String url = base + "/a.mp3";
        // The downloaded file is expected to fire this intent. Its action, test.AUTOPLAY, is what
        // the assertion below looks for.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        run(cache("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        File file = new File(acs.getCachePath(url));
        assertEquals(3000, file.length());
        assertTrue(file.getParent().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(url).state);
        assertTrue(acs.isCached(url));
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), seen);
        // Local broadcasts bypass the application context. This is why the first broadcast
        // Robolectric records on the app is the autoplay one.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(acs).isForegroundStopped());

        run(cache("DOWNLOAD", url));
        // Index 2 follows the two DOWNLOADED broadcasts of the first run. The second request finds
        // the file and moves the item to READY instead of downloading again.
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", seen.get(2));
        assertEquals(CacheItem.CacheState.READY, acs.getItem(url).state);
        // activeDownloads is private, so it is read by reflection. It must be back to 0 so that
        // the foreground state is dropped.
        assertEquals(0, (int) ReflectionHelpers.getField(acs, "activeDownloads"));
        assertTrue(shadowOf(acs).isForegroundStopped());

        run(cache("DELETE", url));
        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
        assertEquals("AudioCache.broadcast.DELETED", seen.get(3));
    }

    @Test
    public void htmlReplyFailsAndCancelStopsARunningDownload() throws Exception {
        AudioCacheService acs = host.service(AudioCacheService.class);
        String page = base + "/page.mp3", big = base + "/big.mp3", queued = base + "/a.mp3";
        // Delivering by hand, not through run, lets the big download be left mid-transfer. The
        // next started service is the intent the cache service sent on, which is delivered the
        // same way.
        host.deliver(cache("DOWNLOAD", big));
        host.deliver(shadowOf(app).getNextStartedService());
        assertTrue(halfSent.await(20, TimeUnit.SECONDS));
        host.deliver(cache("DOWNLOAD", queued));
        host.deliver(shadowOf(app).getNextStartedService());
        // The cancel names the big URL and carries a timestamp and the cache's filename, so that
        // the cancelled item is recorded in that cache.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", big).putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", acs.cacheFilename);
        host.deliver(cancel);
        // The downloader keeps running for the request queued behind the cancelled one
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        release.countDown();
        // Once released, the big handler writes its rest into a closed connection. Settling then
        // completes the queued a.mp3 download.
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(big).state);
        assertFalse(new File(acs.getCachePath(big)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(queued).state);
        assertEquals(3000, new File(acs.getCachePath(queued)).length());
        assertTrue(seen.contains("FileDownloader.broadcast.CANCELLED"));
        // seen.toString() is the failure message, so a failing run shows every broadcast received.
        assertFalse(seen.toString(), seen.contains("FileDownloader.broadcast.ERROR") || seen.contains("AudioCache.broadcast.ERROR"));
        assertTrue(shadowOf(acs).isForegroundStopped());
        seen.clear();

        // An HTML reply must end as ERROR with no file left and two broadcasts, the downloader's
        // first and then the cache's.
        run(cache("DOWNLOAD", page));
        assertEquals(CacheItem.CacheState.ERROR, acs.getItem(page).state);
        assertFalse(new File(acs.getCachePath(page)).exists());
        assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), seen);
    }

    @Test
    public void savedCacheLoadsInAFreshServiceAndAnOlderFileIsMergedAndDeleted() {
        AudioCacheService acs = host.service(AudioCacheService.class);
        String one = base + "/one.mp3", two = base + "/two.mp3";
        acs.currentCache.setPath(one, "/music/one.mp3");
        acs.setItemFlag(one, true);
        run(cache("SAVE_CACHE", null).putExtra(X + "FILENAME", "t.dat"));
        assertTrue(app.getFileStreamPath("t.dat").exists());
        assertEquals("AudioCache.broadcast.SAVED", seen.get(0));
        // A change made after a save started is still unsaved when that save's reply comes
        host.deliver(cache("SAVE_CACHE", null).putExtra(X + "FILENAME", "t.dat"));
        ServiceHost.sleep(5);
        acs.setItemState(one, CacheItem.CacheState.READY);
        host.settle();
        run(cache("SAVE_CACHE", null).putExtra(X + "FILENAME", "t.dat").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.SAVED"), seen);

        // Holds two as downloaded, and is registered under old.dat so that AudioCacheSaver writes
        // it to that file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(two, "/music/two.mp3");
        old.setDownloaded(two, true);
        AudioCacheService.registerCache("old.dat", old);
        run(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "old.dat"));
        assertTrue(app.getFileStreamPath("old.dat").exists());

        // A fresh process: nothing registered, a new service
        acs.onDestroy();
        // Registering null under both names clears them, so the loads below must read the files
        // written earlier instead of the registered maps.
        AudioCacheService.registerCache("t.dat", null);
        AudioCacheService.registerCache("old.dat", null);
        newHost();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        run(cache("LOAD_CACHE", null).putExtra(X + "FILENAME", "t.dat"));
        // After LOAD_CACHE the map registered as t.dat holds the path saved for one, even though
        // the current cache is still the fresh service's own.
        assertEquals("/music/one.mp3", AudioCacheService.getCache("t.dat").getCachePath(one));
        fresh.switchCache("t.dat", false);
        assertTrue(fresh.isCached(one));

        // Merging old.dat into the current cache keeps one and adds two with its path. The file
        // itself is deleted, and LOADED is the last broadcast.
        run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.dat").putExtra(X + "MERGE_AND_DELETE", true));
        assertTrue(fresh.isCached(one));
        assertEquals("/music/two.mp3", fresh.getCachePath(two));
        assertTrue(fresh.isCached(two));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertEquals("AudioCache.broadcast.LOADED", seen.get(seen.size() - 1));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.dat", false));

        // A download tagged with another cache file is recorded in that file
        run(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "u.dat").putExtra(X + "KEY", two).putExtra(X + "PATH", "/u.mp3"));
        assertEquals("AudioCache.broadcast.DOWNLOADED", seen.get(seen.size() - 1));
        run(cache("LOAD_CACHE", null).putExtra(X + "FILENAME", "u.dat"));
        assertTrue(AudioCacheService.getCache("u.dat").isCached(two));
        assertEquals("/u.mp3", AudioCacheService.getCache("u.dat").getCachePath(two));
    }

    @Test
    public void fileDownloaderNamesTheFileAndRingtonesAreSet() {
        File folder = new File(app.getCacheDir(), "dl");
        folder.mkdirs();
        // The request goes through the /r/ redirect. The saved file is still named x.mp3 and holds
        // the 3000 bytes of /a.mp3.
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + "/r/x.mp3").putExtra(X + "TO_PATH", folder.getPath()));
        assertEquals(3000, new File(folder, "x.mp3").length());
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED"), seen);

        // Registered under both authorities, so inserts under either reach MediaStub. Every
        // inserted row therefore gets id 7, which is why both default URIs below end in /7.
        Robolectric.setupContentProvider(MediaStub.class, "media");
        Robolectric.setupContentProvider(MediaStub.class, "0@media");
        // An ASSET item is copied into the public alarms folder. A FILE item is downloaded from
        // the server into the ringtones folder, so its length is 3000.
        setAs(new AudioItem("chime.mp3", "Chime", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime.mp3").length() > 0);
        setAs(new AudioItem(base + "/a.mp3", "A", "", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);
        assertEquals(3000, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "a.mp3").length());
        assertEquals(Uri.parse("content://media/external/audio/media/7"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/7"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        setAs(new AudioItem(base + "/", "Live", "", AudioItem.Type.LIVE), RingtoneManager.TYPE_NOTIFICATION);
        // subList(1, …) skips the FileDownloader broadcast from the first part. The LIVE item is
        // the one expected to end with ERROR.
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"),
                seen.subList(1, seen.size()));
    }

    /**
     * These extras are named with P + "SetRingtoneService.", not with X. AUDIO_FOLDER is left
     * empty.
     */
    void setAs(AudioItem item, int type) {
        run(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "").putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
    }

    /** Stand-in for the system's media provider: takes every row as id 7 and calls it audio. */
    public static class MediaStub extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }
}
