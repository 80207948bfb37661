package com.google.android.gms.d;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play-services class gms.d.g, written from its caller r:
 * a, the executor that runs on the main thread.
 */
public final class g {
    public static final Executor a = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };
}
