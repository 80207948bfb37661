package com.google.android.gms.d;

/**
 * Runnable that calls the callback of k, if one is still set, under k's lock.
 */
final class l implements Runnable {
    private k b;
    private e a;

    l(k call, e task) {
        this.b = call;
        this.a = task;
    }

    @Override
    public final void run() {
        // The null check and the call share one lock so the callback cannot be cleared between
        // them.
        synchronized (this.b.a) {
            if (this.b.b != null) {
                this.b.b.a();
            }
            return;
        }
    }
}
