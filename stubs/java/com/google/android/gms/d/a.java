package com.google.android.gms.d;

/**
 * Stand-in for the Play-services class gms.d.a, written from its callers:
 * told the task once it completes.
 */
public interface a<TResult> {
    void a(e<TResult> task);
}
