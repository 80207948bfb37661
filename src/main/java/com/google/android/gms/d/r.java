package com.google.android.gms.d;

import com.google.android.gms.common.internal.ae;

import java.util.concurrent.Executor;

public final class r<TResult> extends e<TResult> {
    private boolean c;
    private TResult d;
    private Exception e;
    private final Object a = new Object();
    private final p<TResult> b = new p<>();

    r() {
    }

    private final void e() {
        ae.a(!this.c, "Task is already complete");
    }

    private final void f() {
        synchronized (this.a) {
            if (!this.c) {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public final e<TResult> a(a<TResult> listener) {
        return a(g.a, listener);
    }

    @Override
    public final e<TResult> a(Executor executor, a<TResult> listener) {
        this.b.a(new i(executor, listener));
        f();
        return this;
    }

    @Override
    public final e<TResult> a(Executor executor, b listener) {
        this.b.a(new k(executor, listener));
        f();
        return this;
    }

    @Override
    public final e<TResult> a(Executor executor, c<? super TResult> listener) {
        this.b.a(new m(executor, listener));
        f();
        return this;
    }

    public final void a(Exception exception) {
        ae.a(exception, "Exception must not be null");
        synchronized (this.a) {
            e();
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
    }

    public final void a(TResult result) {
        synchronized (this.a) {
            e();
            this.c = true;
            this.d = result;
        }
        this.b.a(this);
    }

    @Override
    public final boolean a() {
        synchronized (this.a) {
            return this.c;
        }
    }

    @Override
    public final boolean b() {
        synchronized (this.a) {
            return this.c && this.e == null;
        }
    }

    public final boolean b(Exception exception) {
        ae.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }

    public final boolean b(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.d = result;
        }
        this.b.a(this);
        return true;
    }

    @Override
    public final TResult c() {
        synchronized (this.a) {
            ae.a(this.c, "Task is not yet complete");
            if (this.e != null) {
                throw new d(this.e);
            }
            return this.d;
        }
    }

    @Override
    public final Exception d() {
        synchronized (this.a) {
            return this.e;
        }
    }
}
