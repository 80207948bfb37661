package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play-services class gms.common.internal.ae, written from its caller gms.d.r:
 * checks that throw IllegalStateException for a false state and NullPointerException for a null
 * reference.
 */
public final class ae {
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
