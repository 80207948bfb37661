/*
 * Drives the radio screen under Robolectric against a real SHOUTcast-style server process, started
 * once per class from stubs/ShoutcastServer.java, and checks what the "Track info" context-menu
 * entry shows. Each test builds the screen after creating a ServiceHost. It points a playlist item
 * at a URL and long-presses it through longPressTrackInfo, which opens the context menu and clicks
 * its first entry. trackInfo then settles the host so the background work finishes, and the
 * assertions read text views from whichever dialog Robolectric saw shown last. The tests cover a
 * live status page, an unreachable station, tags read from an asset, recreation of the activity,
 * and cancellation of the progress dialog.
 */
package com.ixlerel.dev17782.app801295;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Long-press a station, "Track info": the track info dialog (2) after the progress dialog (3). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Shared by every test: started once in startStation and destroyed in stopStation.
     */
    private static Process station;
    private static int stationPort;

    private ServiceHost host;
    private ActivityController<Shoutcastradio_1593001084_5cebccdeef> controller;
    private Shoutcastradio_1593001084_5cebccdeef screen;

    @BeforeClass
    public static void startStation() throws Exception {
        // The port comes from binding port 0 and releasing it, so the server process can bind the
        // same number.
        stationPort = freePort();
        // Launches the server as a single-file Java source program with port, MP3, station name
        // and a max-listener setting of 32, which the first test expects back as "Max listeners:
        // 32"; its output goes to a log file.
        station = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastServer.java",
                String.valueOf(stationPort), "src/main/assets/chime.mp3", "Stand-in FM One", "32")
                .redirectErrorStream(true).redirectOutput(new File("target/track-info-station.log")).start();
        // Polls for up to 300 x 100 ms, about 30 s. A probe sends no request line, so the server's
        // readLine gets null and it returns before counting a listener, which keeps the listener
        // figures at 0.
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("127.0.0.1", stationPort)) {
                return;
            } catch (Exception starting) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the stand-in station did not start");
    }

    @AfterClass
    public static void stopStation() {
        station.destroy();
    }

    @Before
    public void openScreen() {
        // The host exists before the activity is built and is settled after setup, so each test
        // starts from a screen with no pending host work.
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Shoutcastradio_1593001084_5cebccdeef.class).setup();
        screen = controller.get();
        host.settle();
    }

    @Test
    public void liveStationShowsItsStatusPageFigures() throws Exception {
        // Redirects item 0 to the running server. The expected figures trace back to it: 0
        // listeners because none is streaming, 32 from the launch argument, and 64 kbps from the
        // file's first frame.
        item(0).location = "http://127.0.0.1:" + stationPort + "/";
        trackInfo(0);
        assertEquals("Stand-in FM One\n\nEvening Chime", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                text(R.id.shoutcast_text));
        assertEquals(item(0).description, text(R.id.description_text));
        // A live station's dialog hides the artist section.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void stationDownShowsTheDialogWithoutStatsAndIsNotAskedAgain() throws Exception {
        // Nothing listens on a fresh free port, so the status request fails and the screen records
        // the URL in lastBadHtml.
        int port = freePort();
        String location = "http://127.0.0.1:" + port + "/";
        item(1).location = location;
        trackInfo(1);
        assertEquals(location, screen.lastBadHtml);
        assertEquals("Stand-in FM Two", text(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        // After the dialog is dismissed, a socket now listens on the failed port with a 1.5 s
        // accept timeout. Reopening track info must show the dialog from the remembered failure;
        // an accepted connection means the page was requested again, and the timeout is the
        // passing path.
        try (ServerSocket up = new ServerSocket(port)) {
            up.setSoTimeout(1500);
            trackInfo(1);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Stand-in FM Two", text(R.id.title_text));
            try {
                up.accept().close();
                throw new AssertionError("the status page was requested again");
            } catch (SocketTimeoutException notAsked) {
                // expected
            }
        }
    }

    @Test
    public void assetShowsItsTagsAndTheDialogSurvivesRecreation() {
        // Maps every file-descriptor data source to the key "chime.mp3", so the metadata
        // registered below is what the shadow retriever returns when the asset is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime.mp3");
        ShadowMediaMetadataRetriever.addMetadata("chime.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Chime (tag)");
        ShadowMediaMetadataRetriever.addMetadata("chime.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Stand-in");
        ShadowMediaMetadataRetriever.addMetadata("chime.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Idents");
        ShadowMediaMetadataRetriever.addMetadata("chime.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        trackInfo(2);
        assertEquals("Evening Chime (tag)", text(R.id.title_text));
        assertEquals("Studio Stand-in", text(R.id.artist_text));
        assertEquals("Station Idents", text(R.id.album_text));
        assertEquals("2020", text(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());

        // The saved bundle must carry the showing flag and the tag fields under these keys for the
        // dialog to be rebuilt.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertTrue(saved.getBoolean("ShowingTrackInfo"));
        assertEquals("Evening Chime (tag)", saved.getString("TrackInfoTitle"));
        assertEquals("Studio Stand-in", saved.getString("TrackInfoArtist"));
        controller.recreate();
        host.settle();
        Shoutcastradio_1593001084_5cebccdeef recreated = controller.get();
        // Recreation must give a new instance whose showingTrackInfo was restored from the bundle.
        assertTrue(recreated != screen && recreated.showingTrackInfo);
        // Robolectric keeps shown dialogs outside the activity's managed-dialog state, so it does not bring
        // them back itself: show dialog 2 as Android's restoreManagedDialogs does, from the restored fields.
        recreated.showDialog(2);
        // The reshown dialog belongs to the new activity, and its texts come only from the
        // restored fields.
        assertEquals(recreated, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Evening Chime (tag)", text(R.id.title_text));
        assertEquals("Station Idents", text(R.id.album_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The socket is bound but never accepts or answers, so the request stays pending and the
        // progress dialog stays up.
        try (ServerSocket silent = new ServerSocket(0)) {
            item(0).location = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            longPressTrackInfo(0);
            Dialog progress = ShadowDialog.getLatestDialog();
            TrackInfoTask<?, ?> task = screen.infoTask;
            assertTrue(progress.isShowing());
            // Idling the main looper lets the cancel handling run: the task is cancelled and the
            // screen drops its reference.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(screen.infoTask);
        }
        // After the socket closes and the host settles, a cancelled task must leave no dialog, no
        // showing flag and no recorded failure.
        host.settle();
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.lastBadHtml);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theOlderTrackInfoCallbackShowsTheDialog() {
        // info sets no title, yet the dialog must show "Evening Chime", the title of the item
        // given to the callback.
        TrackInfo info = new TrackInfo();
        info.artist = "Old Artist";
        info.album = "Old Album";
        info.year = "1999";
        new Shoutcastradio_1593001084_5cebccdeef_TrackInfoCallback(screen, item(2)).onTrackInfo(info);
        host.settle();
        assertEquals("Evening Chime", text(R.id.title_text));
        assertEquals("Old Artist", text(R.id.artist_text));
        assertEquals("Old Album", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        assertTrue(screen.showingTrackInfo);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private RecyclerView list() {
        // An explicit 480 x 800 measure and layout gives the RecyclerView a size, so it binds rows
        // and findViewHolderForAdapterPosition can return them.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.recycler);
    }

    /** Long-presses the row and picks "Track info" (the first entry) in its context menu. */
    private void longPressTrackInfo(int position) {
        // performLongClick returns true only when a handler consumed the long click.
        assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the label before clicking, so a reordered menu fails here rather than opening the
        // wrong action.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds settling and a showing check to longPressTrackInfo, so the result dialog has replaced
     * the progress dialog before text reads it.
     */
    private void trackInfo(int position) {
        longPressTrackInfo(position);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Always reads from the latest dialog, so a call made while another dialog is on top reads
     * that dialog instead.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }
}
