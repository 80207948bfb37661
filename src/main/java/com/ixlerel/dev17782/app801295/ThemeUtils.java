package com.ixlerel.dev17782.app801295;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from themes and picks text colours that stay readable on them.
 */
final class ThemeUtils {
    /** Text colours for dark and for light backgrounds. */
    private static final int LIGHT_TEXT = 0xDFFFFFFF;
    private static final int DARK_TEXT = 0xDE000000;

    private ThemeUtils() {
    }

    /** The style the context's theme sets for the attribute, or 0. */
    static int getThemeResId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // Also 0 when the attribute holds a plain value rather than a reference.
        if (!ctx.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /** The theme's colorPrimary, or -1 when it has none. */
    static int getThemeColor(Context ctx, int theme) {
        TypedArray a = ctx.obtainStyledAttributes(theme, new int[]{R.attr.colorPrimary});
        try {
            // -1 is the same int as opaque white 0xFFFFFFFF, so a white colorPrimary reads as
            // none.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /** Light text on a dark colour, dark text on a light one. */
    static int getTextColorFor(int color) {
        // Alpha is forced to opaque so that transparency does not lower the luminance.
        return ColorUtils.calculateLuminance(color | 0xFF000000) < 0.5 ? LIGHT_TEXT : DARK_TEXT;
    }

    /** A quieter form of the tint: a third of the way towards the background colour. */
    static int getAlternateTextColor(int color, int tint) {
        // With a white tint and a black colour each channel becomes about 170, 0xFFAAAAAA.
        return ColorUtils.blendARGB(tint, color | 0xFF000000, 0.33f);
    }
}
