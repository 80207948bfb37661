/*
 * Drives the radio screen, the playlist manager service and AudioService together under
 * Robolectric and checks the playlist's life: built from resource arrays on first start, saved to
 * a JSON file, loaded on later starts, and rebuilt when the file is missing or two days old. Each
 * test gets a fresh ServiceHost in setUp, which delivers the intents the code starts and waits for
 * their work. Every manager broadcast is recorded in order in broadcasts. The current playlist is
 * static on the manager, so setUp clears it and the tests set it before SAVE or EXPAND. The last
 * test checks advance and previous against each repeat mode.
 */
package com.ixlerel.dev17782.app801295;

import static org.junit.Assert.*;
import static com.ixlerel.dev17782.app801295.Playlist.AdvanceType.AUTOMATIC;
import static com.ixlerel.dev17782.app801295.Playlist.AdvanceType.MANUAL;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** The station list through the radio screen, the playlist manager and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's action and broadcast names; actions append "action." and
     * broadcasts append "broadcast." before a name.
     */
    private static final String MANAGER = Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this prefix plus a name, such as STATUS on broadcasts and FILENAME on manager
     * intents.
     */
    private static final String EXTRA = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.";
    /**
     * Name of the file the screen saves its playlist to in the app's files directory; manager
     * intents pass this relative name.
     */
    private static final String FILE = "Shoutcastradio_1593001084_5cebccdeef_playlist.json";
    private static final Class<Shoutcastradio_1593001084_5cebccdeef> SCREEN = Shoutcastradio_1593001084_5cebccdeef.class;

    private Application app;
    private ServiceHost host;
    /**
     * Each manager broadcast in arrival order, as its name with ":STATUS" appended when a status
     * extra is present.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private List<String> titles;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist and AudioService's playlist are static, so values left by an
        // earlier test would otherwise leak into this one.
        setCurrent(null);
        AudioService.setPlaylist(null);
        // Must come before the receiver is registered: the host's constructor drops the
        // process-wide LocalBroadcastManager, and a receiver registered earlier would be dropped
        // with it.
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts
        // carrying the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts the prefix and the 10 characters of "broadcast."; for example, an ERROR
                // broadcast with status ERROR_SAVING is recorded as "ERROR:ERROR_SAVING".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // The three titles the screen builds its first playlist from; the shown rows are compared
        // against them.
        titles = Arrays.asList(app.getResources().getStringArray(R.array.Shoutcastradio_1593001084_5cebccdeef_track_titles));
    }

    @Test
    public void firstStartBuildsFromArraysAndLaterStartsLoadTheSavedPlaylist() throws Exception {
        // On first start there is no saved file, so the list comes from the resource arrays
        // without any manager broadcast, and the playlist is then saved.
        ActivityController<?> first = start();
        assertEquals(titles, rows(first));
        assertEquals(3, titles.size());
        assertTrue(Playlist.hasSavedPlaylist(first.get()));
        assertFalse(Playlist.hasSavedPlaylist(app)); // the file is named after the screen that owns it
        assertTrue(broadcasts.isEmpty());
        close(first);

        // The second start finds the file, so the screen asks the manager to load it, and the
        // first broadcast is PLAYLIST_LOADED.
        ActivityController<?> second = start();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(titles, rows(second));
        Playlist loaded = current();
        // The loaded playlist is the same instance the audio service plays from.
        assertSame(loaded, host.service(AudioService.class).getPlaylist());
        loaded.setCurrentIndex(2);
        close(second); // onStop saves it with its current index

        // Cleared so that index 0 below is the third start's first broadcast.
        broadcasts.clear();
        ActivityController<?> third = start();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(2, current().getCurrentIndex());
        // Only the row at the saved index 2 carries the marker and a bold title.
        assertEquals(Arrays.asList(titles.get(0), titles.get(1), titles.get(2) + " *"), rows(third));
    }

    @Test
    public void missingOrStaleFileIsNotLoadedAndTheScreenExpandsAndSavesIt() throws Exception {
        // A full first start creates the saved file.
        close(start());
        File file = new File(app.getFilesDir(), FILE);

        // setup only records the manager's LOAD intent; nothing is delivered until host.settle,
        // which leaves room to delete the file first.
        ActivityController<?> screen = Robolectric.buildActivity(SCREEN).setup();
        assertTrue(file.delete()); // gone before the manager gets to it
        host.settle();
        // A NOT_FOUND load makes the screen ask for an expansion from the arrays, and the manager
        // then saves the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(titles, rows(screen));
        close(screen);

        JSONObject json = read(file);
        // Backdates loadedTime by two days (2 × 86400000 ms), enough for the load to report STALE;
        // the renamed first item then shows that the stale content is thrown away rather than
        // shown.
        json.put("loadedTime", System.currentTimeMillis() - 2 * 86400000L);
        json.getJSONArray("items").getJSONObject(0).put("title", "Old name");
        Files.write(file.toPath(), json.toString().getBytes());
        broadcasts.clear();
        screen = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(titles, rows(screen));
        assertSame(current(), host.service(AudioService.class).getPlaylist());
        // The rebuilt playlist was saved with a fresh loadedTime, set within the last minute.
        assertTrue(System.currentTimeMillis() - read(file).getLong("loadedTime") < 60000);
    }

    @Test
    public void saveWritesWhatLoadReadsBackAndMissingInputsBroadcastErrors() {
        // Starts from a loaded playlist and moves each saved field away from its built value, so
        // the round trip shows each field is both written and read.
        Playlist s = firstStartPlaylist();
        s.audioFolder = "clips";
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        s.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        s.ownerClassName = SCREEN.getName();
        s.getItem(2).artist = "Studio Stand-in";
        s.setCurrentIndex(1);
        // SAVE writes the manager's current playlist, so that playlist must be set first.
        setCurrent(s);
        manager("SAVE", "copy.json");
        // Cleared so the LOAD below has to produce a new instance rather than leave s in place.
        setCurrent(null);
        manager("LOAD", "copy.json");
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        Playlist l = current();
        // Compares the original and reloaded playlists field by field, including current index 1.
        assertEquals(Arrays.asList(s.id, s.title, s.audioFolder, s.items, s.shuffleMode, s.repeatMode, s.expandMode, s.loadedTime, s.ownerClassName, 1),
                Arrays.asList(l.id, l.title, l.audioFolder, l.items, l.shuffleMode, l.repeatMode, l.expandMode, l.loadedTime, l.ownerClassName, l.getCurrentIndex()));

        broadcasts.clear();
        // Each of the next three requests lacks one input: the file, the FILENAME extra, and then
        // a current playlist to expand.
        manager("LOAD", "absent.json");
        manager("SAVE", null);
        setCurrent(null);
        manager("EXPAND", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void cancelEndsALoadAsCancelled() {
        firstStartPlaylist();
        // The manager's IntentService worker looper, read by reflection; pausing it keeps the LOAD
        // queued.
        Looper worker = ReflectionHelpers.getField(host.service(Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        // deliver, unlike settle, does not run the worker, so both intents reach the service
        // before the load starts.
        host.deliver(intent("LOAD", FILE));
        host.deliver(intent("CANCEL", null)); // arrives while the load waits on the worker
        shadowOf(worker).unPause();
        host.settle();
        // The cancelled load sends only CANCELLED_LOADING, with no LOADED or NOT_LOADED broadcast.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = firstStartPlaylist();
        // A freshly loaded playlist plays in order and has no current track, shown as index -1.
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SEQUENTIAL, -1), Arrays.asList(p.shuffleMode, p.getCurrentIndex()));
        // With the repeat mode as built, advances step through 0, 1 and 2. Past the end, advance
        // returns -1 and the index stays at 2. previous then steps to 1 and 0, and returns -1 at
        // the start, leaving the index at 0.
        int[] off = {p.advance(MANUAL), p.advance(AUTOMATIC), p.advance(MANUAL), p.advance(AUTOMATIC), p.getCurrentIndex(),
                p.previous(), p.previous(), p.previous(), p.getCurrentIndex()};
        assertArrayEquals(new int[] {0, 1, 2, -1, 2, 1, 0, -1, 0}, off);

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK from index 1: an automatic advance replays 1 and a manual one moves to 2. An
        // automatic advance then replays 2, a manual one past the end returns -1, and previous
        // goes back to 1.
        int[] one = {p.advance(AUTOMATIC), p.advance(MANUAL), p.advance(AUTOMATIC), p.advance(MANUAL), p.previous()};
        assertArrayEquals(new int[] {1, 2, 2, -1, 1}, one);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS from index 2: an automatic advance wraps to 0 and a manual one moves to 1.
        // previous then goes to 0, wraps to 2, then goes to 1.
        int[] all = {p.advance(AUTOMATIC), p.advance(MANUAL), p.previous(), p.previous(), p.previous()};
        assertArrayEquals(new int[] {0, 1, 0, 2, 1}, all);
        // After the last previous, the current item is the one at index 1.
        assertEquals(titles.get(1), p.getCurrentItem().title);
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    private static Playlist current() {
        return Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(Playlist playlist) {
        Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * setup runs the screen to resumed, which may start the manager; settle delivers those intents
     * and waits until the load or build finishes.
     */
    private ActivityController<?> start() {
        ActivityController<?> screen = Robolectric.buildActivity(SCREEN).setup();
        host.settle();
        return screen;
    }

    /**
     * Settling after destroy lets the save started in onStop reach the file before the next start
     * reads it.
     */
    private void close(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        host.settle();
    }

    /** The rows' titles; " *" marks the current track (marker shown, title bold). */
    private static List<String> rows(ActivityController<?> controller) {
        Activity screen = (Activity) controller.get();
        View decor = screen.getWindow().getDecorView();
        int exactly = View.MeasureSpec.EXACTLY;
        // A fixed 480×800 layout pass makes the RecyclerView create its rows; only rows laid out
        // as children are read, not the whole adapter.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.audio_item_title);
            boolean marked = row.findViewById(R.id.audio_item_marker).getVisibility() == View.VISIBLE;
            // On every row, a visible marker and a bold title must go together.
            assertEquals(marked, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
            rows.add(title.getText() + (marked ? " *" : ""));
        }
        return rows;
    }

    /** The playlist that the screen's first start built and saved, loaded through the manager. */
    private Playlist firstStartPlaylist() {
        // Goes through a real first start so the file exists, then loads it, so the returned
        // playlist has been through the JSON round trip; the LOAD broadcast is cleared.
        close(start());
        manager("LOAD", FILE);
        broadcasts.clear();
        return current();
    }

    private void manager(String action, String filename) {
        // Robolectric only records the start; settle hands the intent to the manager and waits for
        // its worker.
        app.startService(intent(action, filename));
        host.settle();
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class);
        // A null filename leaves the extra out, which is how the tests send a request that lacks
        // its file.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }
}
