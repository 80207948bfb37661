package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play-services class gms.d.m, written from its caller r: the success entry,
 * which tells its listener the result on its executor when the task succeeded.
 */
final class m<TResult> implements p.q<TResult> {
    private final Executor executor;
    private final c<? super TResult> listener;

    m(Executor executor, c<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void a(final e<TResult> task) {
        if (task.b()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.a(task.c());
                }
            });
        }
    }
}
