package com.google.android.gms.d;

import com.google.android.gms.common.internal.ae;

import java.util.concurrent.Executor;

public final class r<TResult> extends e<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final Object lock = new Object();
    private final p<TResult> listeners = new p<>();

    r() {
    }

    private final void checkNotComplete() {
        ae.a(!this.complete, "Task is already complete");
    }

    private final void runListenersIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listeners.a(this);
    }

    @Override
    public final e<TResult> a(a<TResult> listener) {
        return a(g.a, listener);
    }

    @Override
    public final e<TResult> a(Executor executor, a<TResult> listener) {
        this.listeners.a(new i(executor, listener));
        runListenersIfComplete();
        return this;
    }

    @Override
    public final e<TResult> a(Executor executor, b listener) {
        this.listeners.a(new k(executor, listener));
        runListenersIfComplete();
        return this;
    }

    @Override
    public final e<TResult> a(Executor executor, c<? super TResult> listener) {
        this.listeners.a(new m(executor, listener));
        runListenersIfComplete();
        return this;
    }

    public final void a(Exception exception) {
        ae.a(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.a(this);
    }

    public final void a(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.result = result;
        }
        this.listeners.a(this);
    }

    @Override
    public final boolean a() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean b() {
        synchronized (this.lock) {
            return this.complete && this.exception == null;
        }
    }

    public final boolean b(Exception exception) {
        ae.a(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.a(this);
        return true;
    }

    public final boolean b(TResult result) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
        }
        this.listeners.a(this);
        return true;
    }

    @Override
    public final TResult c() {
        synchronized (this.lock) {
            ae.a(this.complete, "Task is not yet complete");
            if (this.exception != null) {
                throw new d(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public final Exception d() {
        synchronized (this.lock) {
            return this.exception;
        }
    }
}
