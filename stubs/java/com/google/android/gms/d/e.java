package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play-services class gms.d.e, written from its caller r: the task, with only
 * the abstract methods that r overrides.
 */
public abstract class e<TResult> {
    public abstract e<TResult> a(a<TResult> listener);

    public abstract e<TResult> a(Executor executor, a<TResult> listener);

    public abstract e<TResult> a(Executor executor, b listener);

    public abstract e<TResult> a(Executor executor, c<? super TResult> listener);

    public abstract boolean a();

    public abstract boolean b();

    public abstract TResult c();

    public abstract Exception d();
}
