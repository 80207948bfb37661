package com.google.android.gms.d;

/**
 * Stand-in for the Play-services class gms.d.d, written from its caller r: thrown by c() for a
 * failed task, wrapping the task's exception.
 */
public final class d extends RuntimeException {
    public d(Throwable cause) {
        super(cause);
    }
}
