package com.ixlerel.dev17782.app801295;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        // a == b also covers both being null.
        return a == b || (a != null && a.equals(b));
    }
}
