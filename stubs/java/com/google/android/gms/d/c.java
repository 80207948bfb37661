package com.google.android.gms.d;

/**
 * Stand-in for the Play-services class gms.d.c, written from its callers:
 * told the result when the task succeeds.
 */
public interface c<TResult> {
    void a(TResult result);
}
