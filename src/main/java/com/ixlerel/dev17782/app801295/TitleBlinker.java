package com.ixlerel.dev17782.app801295;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every {@link #interval} ms on the main thread once {@link #blinkRunnable} has
 * been posted to {@link #handler}. The owner posts and removes it and keeps {@link #running}.
 */
public class TitleBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 500;
    public boolean running;
    public final Runnable blinkRunnable;

    public TitleBlinker(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The runnable reposts itself after each run, so it repeats until it is removed
                // from the handler. The interval is read on every tick, so a change applies at the
                // next one.
                handler.postDelayed(this, interval);
            }
        };
    }
}
