/*
 * Runnable that calls the entry's listener under the entry's lock, skipping the call if the
 * listener has been cleared.
 */
package com.google.android.gms.d;

final class l implements Runnable {
    private k entry;
    private e task;

    l(k entry, e task) {
        this.entry = entry;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.entry.lock) {
            if (this.entry.listener != null) {
                this.entry.listener.a();
            }
        }
    }
}
