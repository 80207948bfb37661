/*
 * Plays the stations of the radio screen by clicking its views and advancing the main looper's
 * clock. It then checks the shown title, time and buttons against AudioService's state.
 * ShadowMediaPlayer answers for the two loopback station URLs and for the asset clip from
 * registered MediaInfo, so the test needs neither a network nor a decoder. Each click or idle is
 * followed by host.settle(), so the intents the screen starts reach AudioService before the next
 * check.
 */
package com.ixlerel.dev17782.app801295;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;

/** Playing the stations through the radio screen, with Robolectric's MediaPlayer as the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Both URLs are only keys for the MediaInfo registered in setUp. Row 0 plays ONE and row 1
     * plays TWO.
     */
    private static final String ONE = "http://127.0.0.1:8001/";
    private static final String TWO = "http://127.0.0.1:8002/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Shoutcastradio_1593001084_5cebccdeef screen;

    @Before
    public void setUp() {
        AudioService.setPlaylist(null); // the playlist is static: forget an earlier test's
        // 180000 ms long with no preparation delay, so a station starts on the next settle and
        // never ends during a test.
        ShadowMediaPlayer.addMediaInfo(toDataSource(ONE), new MediaInfo(180000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource(TWO), new MediaInfo(180000, 0));
        // The one asset, the clip, plays from a file descriptor into the apk: every descriptor names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the clip");
        // 3000 ms long, so idling 3500 ms plays the clip to its end.
        ShadowMediaPlayer.addMediaInfo(toDataSource(new FileDescriptor(), 0, 0), new MediaInfo(3000, 0));
        host = new ServiceHost();
        screen = Robolectric.buildActivity(Shoutcastradio_1593001084_5cebccdeef.class).setup().get();
        host.settle();
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows. Without
        // this, findViewHolderForAdapterPosition would return null.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollowThePlayer() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // peek leaves the intent queued, so host.settle() below still delivers it to AudioService.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals("com.ixlerel.dev17782.app801295.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra("com.ixlerel.dev17782.app801295.extra.TRACK_INDEX", -1));
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        host.settle();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals("Stand-in FM One", text(R.id.track_title));
        assertShowing(R.id.pause, R.id.play);
        // 2500 ms of play gives a position of 2500 / 1000 = 2 seconds, shown as "0:02".
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertShowing(R.id.play, R.id.pause);
        assertEquals("0:02", text(R.id.time_current));
        // While paused, the time field turns invisible after 500 ms and visible again after
        // another 500.
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play); // goes on from where it paused
        assertShowing(R.id.pause, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // The position goes on from 2500 ms, so another 1000 ms gives 3500, shown as "0:03".
        idle(1000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Stand-in FM Two", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals(TWO, audio().getCurrentItem().location);
        click(R.id.prev);
        assertEquals("Stand-in FM One", text(R.id.track_title));
        assertEquals(ONE, audio().getCurrentItem().location);

        click(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertShowing(R.id.play, R.id.pause);
        // After stop, the position reads -1 and the time shows "0:00".
        assertEquals(-1, audio().getCurrentPosition());

        // With nothing playing, next and previous only move the selection.
        click(R.id.next);
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals("", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        assertFalse(audio().hasCurrentTrack());
    }

    @Test
    public void theBundledClipPlaysFromTheAssetsAndStopsWhenItEnds() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 2 is the asset clip, played from a file descriptor, so isStreaming is false.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals("Evening Chime", text(R.id.track_title));
        assertFalse(audio().isStreaming());
        assertShowing(R.id.pause, R.id.play);
        idle(3500); // the last track ends and repeat is off
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals("", text(R.id.track_title));
        assertShowing(R.id.play, R.id.pause);
    }

    @Test
    public void aStationThatCannotBePlayedPutsTheErrorInTheTitle() {
        // Preparing TWO throws. The title then shows "Unable to play" and the play button comes
        // back.
        ShadowMediaPlayer.addException(toDataSource(TWO), new IOException("connection refused"));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals("Unable to play Stand-in FM Two", text(R.id.track_title));
        assertShowing(R.id.play, R.id.pause);
        // A player that fails while playing says so too.
        MediaInfo failing = new MediaInfo(180000, 0);
        // Raises an error 1000 ms into playback, so idling 1500 ms passes it.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(toDataSource(ONE), failing);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        assertEquals("Stand-in FM One", text(R.id.track_title));
        idle(1500);
        assertEquals("Unable to play Stand-in FM One", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
    }

    @Test
    public void repeatAndShuffleAreStoredAndShareTellsWhatPlays() {
        // The modes are stored in this preferences file as the enum names, e.g. "ALL_TRACKS".
        SharedPreferences prefs = app.getSharedPreferences("com.ixlerel.dev17782.app801295.AudioActivity", 0);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        // The indicator goes on from the current mode: all tracks, off, the current song.
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Each tap on the indicator flips between SHUFFLE and SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " plus the title, a space, and the station URL.
        assertEquals("Listening to Stand-in FM One " + ONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays() {
        // Clearing the static playlist means the service holds none. The PLAY must then fire
        // PLAYLIST_LOAD_INTENT to load the JSON playlist before it plays index 1, which is TWO.
        AudioService.setPlaylist(null);
        String extra = "com.ixlerel.dev17782.app801295.extra.";
        Intent play = new Intent("com.ixlerel.dev17782.app801295.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(extra + "TRACK_INDEX", 1);
        play.putExtra(extra + "PLAYLIST_ID", "Shoutcastradio_1593001084_5cebccdeef/radio_playlist_1");
        play.putExtra(extra + "TITLE", "Stand-in FM Two");
        Intent load = Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.createLoadIntent(app,
                "Shoutcastradio_1593001084_5cebccdeef_playlist.json");
        play.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        host.deliver(play);
        host.settle();
        assertEquals(TWO, audio().getCurrentItem().location);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * performClick returns true only when the view has a click listener. The assertion fails for a
     * view that does nothing.
     */
    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
        host.settle();
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due, e.g. player progress,
     * blinking or completion.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The hidden view must be GONE, not INVISIBLE, so only one of the two buttons takes up space.
     */
    private void assertShowing(int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }
}
