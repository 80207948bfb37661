package com.ixlerel.dev17782.app801295;

import android.os.Build;

/**
 * Colours a screen's status bar after its toolbar theme, for screens that ask for it.
 */
final class WindowHelper {
    private WindowHelper() {
    }

    static void applyCustomWindowColor(AndromoActivity activity) {
        // setStatusBarColor exists only from Lollipop on.
        if (!activity.getHandleCustomWindowColor() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        int theme = ThemeUtils.getThemeResId(activity, R.attr.toolbar_theme);
        // 0 means the attribute did not resolve, so the default colour stays.
        if (theme != 0) {
            activity.getWindow().setStatusBarColor(ThemeUtils.getThemeColor(activity, theme));
        }
    }
}
