/*
 * Runs the app's launcher screen against local audio servers and records what it shows, as a
 * manual run rather than a check by assertions. start brings up both servers if they are not
 * already listening, creates a ServiceHost, resolves the launch intent from the package manager,
 * starts that activity and settles the services. show then prints the screen's texts and writes a
 * PNG. Robolectric's native graphics mode is what lets draw produce real pixels for the picture.
 */
package com.ixlerel.dev17782.app801295;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

/**
 * The README's start command: starts the two stand-in Shoutcast stations (stubs/ShoutcastServer.java on ports 8001
 * and 8002), launches the manifest's MAIN/LAUNCHER screen in Robolectric, lets its list load, prints the texts it
 * shows and writes target/screen.png. With -Dtap=N it then taps station N and shows the screen again
 * (target/screen-playing.png). Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        startStation(8001, "Stand-in FM One");
        startStation(8002, "Stand-in FM Two");
        ServiceHost host = new ServiceHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The screen class comes from the manifest's launch intent, so no screen is named here.
        Class<? extends Activity> screenClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
        host.settle();
        show(screen, "screen");
        // When -Dtap is absent, only the first picture is written.
        String tap = System.getProperty("tap");
        if (tap != null) {
            // Robolectric's MediaPlayer is the device here: every station "plays" for three minutes.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
            RecyclerView list = screen.findViewById(R.id.recycler);
            // tap is parsed as an adapter position; the row must already be laid out, or
            // findViewHolderForAdapterPosition returns null.
            list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            host.settle();
            // Moves the main looper's clock five seconds ahead so messages delayed up to then run;
            // the second settle delivers whatever they started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            host.settle();
            show(screen, "screen-playing");
        }
    }

    /**
     * First connects to see whether a server already listens on the port. If not, it launches one
     * as a java source-file program with inherited output and destroys it at JVM exit. It then
     * polls every 100 ms, up to 300 times (about 30 s), and returns whether or not the server came
     * up.
     */
    private static void startStation(int port, String name) throws IOException {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return; // already running
        } catch (IOException notRunning) {
            Process station = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastServer.java", String.valueOf(port),
                    "src/main/assets/chime.mp3", name).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(station::destroy));
            for (int i = 0; i < 300; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    return;
                } catch (IOException starting) {
                    ServiceHost.sleep(100);
                }
            }
        }
    }

    /**
     * Lays out at the same 480×800 as the tests, prints the title and the visible texts, and draws
     * the decor view into a bitmap of that size saved as target/<name>.png; PNG is lossless, so
     * the quality of 100 has no effect.
     */
    private static void show(Activity screen, String name) throws IOException {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- " + screen.getTitle() + " ----");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that skips any view that is not VISIBLE together with its whole subtree,
     * and prints the text of each non-empty TextView, buttons included, since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
