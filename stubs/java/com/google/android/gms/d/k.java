package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play-services class gms.d.k, written from its callers r and l: the failure
 * entry, which runs l (its listener under its lock) on its executor when the task failed.
 */
final class k<TResult> implements p.q<TResult> {
    final Object lock = new Object();
    b listener;
    private final Executor executor;

    k(Executor executor, b listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void a(e<TResult> task) {
        if (!task.b()) {
            executor.execute(new l(this, task));
        }
    }
}
