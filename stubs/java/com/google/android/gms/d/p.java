package com.google.android.gms.d;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for the Play-services class gms.d.p (the task's listener queue), written from its
 * caller r: a(entry) adds an entry, a(task) runs each queued entry once.
 */
final class p<TResult> {
    /** A queued listener entry: i, k or m. */
    interface q<TResult> {
        void a(e<TResult> task);
    }

    private final Queue<q<TResult>> entries = new ArrayDeque<>();

    final void a(q<TResult> entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }

    final void a(e<TResult> task) {
        while (true) {
            q<TResult> entry;
            synchronized (entries) {
                entry = entries.poll();
            }
            if (entry == null) {
                return;
            }
            entry.a(task);
        }
    }
}
