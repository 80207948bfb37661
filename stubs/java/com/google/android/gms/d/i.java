package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play-services class gms.d.i, written from its caller r: the completion entry,
 * which tells its listener on its executor whenever the task completes.
 */
final class i<TResult> implements p.q<TResult> {
    private final Executor executor;
    private final a<TResult> listener;

    i(Executor executor, a<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void a(final e<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
