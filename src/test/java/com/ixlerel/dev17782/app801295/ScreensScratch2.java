package com.ixlerel.dev17782.app801295;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreensScratch2 {
    @Test
    public void fd() throws Exception {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Shoutcastradio_1593001084_5cebccdeef_track_files);
        System.out.println("DEBUG files=" + java.util.Arrays.toString(files));
        try {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(files[2]);
            System.out.println("DEBUG afd=" + afd + " len=" + afd.getLength());
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            MediaPlayer p = new MediaPlayer();
            p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            System.out.println("DEBUG set ok");
        } catch (Throwable t) {
            System.out.println("DEBUG fail " + t);
            t.printStackTrace(System.out);
        }
    }
}
