/*
 * Opens the radio screen and the About screen under Robolectric, lays each one out at 480×800, and
 * checks what a user sees and what taps and menu items start. The radio tests create a ServiceHost
 * so the playlist manager and audio service run behind the screen; About runs without one. Intents
 * the screens start are read back from the shadow activity, and toasts are read from ShadowToast.
 */
package com.ixlerel.dev17782.app801295;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The radio screen and the About screen, opened and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Opaque ARGB colour expected on both the toolbar and the inflated controls.
     */
    private static final int PRIMARY = 0xFF1565C0;

    @Test
    @Config(qualifiers = "h360dp")
    public void radioScreenShowsStationsControlsAndMenu() throws Exception {
        ServiceHost host = new ServiceHost();
        Shoutcastradio_1593001084_5cebccdeef screen = open(Shoutcastradio_1593001084_5cebccdeef.class, host);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Shoutcast Radio", toolbar.getTitle().toString());
        assertEquals(PRIMARY, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The radio screen is the top level, so it shows no up arrow.
        assertFalse(upShown(screen));

        // The controls are inflated into the stub and coloured like the toolbar.
        LinearLayout controls = screen.findViewById(R.id.music_controls);
        assertEquals(PRIMARY, ((ColorDrawable) controls.getBackground()).getColor());
        for (int id : new int[] {R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.track_title, R.id.time_current}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Pause stays hidden while nothing plays, with play shown instead.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        Menu menu = toolbar.getMenu();
        for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.repeat_mode_off, R.id.repeat_mode_all,
                R.id.repeat_mode_single, R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        // No saved playlist yet: nothing to refresh.
        assertEquals(null, menu.findItem(R.id.refresh));
        // Share sends plain text that names the app.
        assertEquals("Listening to Shoutcast Radio", share(screen, menu));

        // Go to current track: with nothing playing the user is told; while a station plays, the short
        // window scrolls to its row.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("No track is playing right now.", ShadowToast.getTextOfLatestToast());
        // Each media source reports a 180000 ms (three-minute) duration with no preparation delay,
        // so tapping a station can start playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Taps the third row, at position 2; settle then delivers the intents the tap starts to
        // the services.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        // Scrolls back to the top so row 2 is out of view before the menu item is used.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());
        assertTrue(rows.findLastVisibleItemPosition() < 2);
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        shadowOf(Looper.getMainLooper()).idle();
        // Go to current track scrolls until the playing row, at position 2, is fully visible.
        assertEquals(2, rows.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void refreshShowsProgressUntilTheListIsRebuilt() throws Exception {
        ServiceHost host = new ServiceHost();
        Shoutcastradio_1593001084_5cebccdeef first = open(Shoutcastradio_1593001084_5cebccdeef.class, host);
        // Builds a playlist from the screen's resources, as a first start would, with an explicit
        // id, and saves it under the screen's file name so the next open finds it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(first).fromContext(first);
        builder.id = "Shoutcastradio_1593001084_5cebccdeef/radio_playlist_1";
        new Playlist.PlaylistLoader(builder.build()).save(first, "Shoutcastradio_1593001084_5cebccdeef_playlist.json");

        // A later run: the saved list loads and the menu offers refresh.
        Shoutcastradio_1593001084_5cebccdeef screen = open(Shoutcastradio_1593001084_5cebccdeef.class, host);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Selecting refresh expands the item's action view, a progress bar, while the rebuild
        // runs.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(((ViewGroup) refresh.getActionView()).getChildAt(0) instanceof ProgressBar);
        // settle lets the rebuild finish; the action view then collapses, and the list still holds
        // its three stations.
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aboutScreenShowsItsTextsAndOpensItsLinks() {
        // About starts no services, so no host is passed and nothing is settled.
        About_1592999407_93f725b1ac about = open(About_1592999407_93f725b1ac.class, null);
        assertEquals("About", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Shoutcast Radio", text(about, R.id.name));
        assertEquals("Internet radio in your pocket", text(about, R.id.title));
        String description = text(about, R.id.description);
        assertTrue(description, description.startsWith("Listen to live Shoutcast stations"));
        // The description is shown as rendered text, with no markup tags left in it.
        assertFalse(description.contains("<"));

        assertEquals(View.VISIBLE, about.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsFacebook).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsTwitter).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsWebsite).getVisibility());
        // Only three of the five link buttons are shown.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsLinkedIn).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());

        // No app can view web links yet: the user is told.
        about.findViewById(R.id.aboutUsTwitter).performClick();
        assertEquals("Could not open https://twitter.com/example_radio", ShadowToast.getTextOfLatestToast());
        // Nothing is started when no activity resolves the link.
        assertEquals(null, shadowOf(about).getNextStartedActivity());

        // With a browser, the user chooses the app that views the link.
        String url = "https://www.facebook.com/example.shoutcast.radio";
        // Registers an activity that resolves ACTION_VIEW for this exact url, so the click below
        // finds a handler.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        about.findViewById(R.id.aboutUsFacebook).performClick();
        // The view intent is wrapped in a chooser rather than started directly.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void upFromAboutGoesToTheRadioScreen() {
        About_1592999407_93f725b1ac about = open(About_1592999407_93f725b1ac.class, null);
        assertTrue(upShown(about));
        // Home is the up button, and clicking it is handled by the screen.
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(about).getNextStartedActivity();
        assertEquals(Shoutcastradio_1593001084_5cebccdeef.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to an existing radio screen instead of stacking a new one, and About
        // finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(about.isFinishing());
    }

    /**
     * setup runs the lifecycle to resumed, and settle delivers any services the screen started,
     * but only when a host is given. The fixed 480×800 layout pass and the idle then let views and
     * menus settle before assertions.
     */
    private static <T extends Activity> T open(Class<T> type, ServiceHost host) {
        T screen = Robolectric.buildActivity(type).setup().get();
        if (host != null) host.settle();
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean upShown(AppCompatActivity screen) {
        // DISPLAY_HOME_AS_UP is one bit of the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static String share(Activity screen, Menu menu) {
        // Checks the share intent's action and type, and returns its text.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // Fails if the view is hidden, so a text that is not shown cannot pass.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
