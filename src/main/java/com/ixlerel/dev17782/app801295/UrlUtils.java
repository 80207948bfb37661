package com.ixlerel.dev17782.app801295;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * Opens links in other apps.
 */
final class UrlUtils {
    private UrlUtils() {
    }

    /** True for a well-formed http or https address. */
    static boolean isValidUrl(String url) {
        // Both checks are needed: isNetworkUrl only looks at the http or https prefix, and WEB_URL
        // checks the rest of the address.
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /** Starts a view intent for the link. */
    static void openWithIntent(Context ctx, String url) throws ActivityNotFoundException {
        // When no app handles the link, the exception reaches the caller.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Lets the user choose the app that views the link; false when no app can. */
    static boolean openWithChooser(Context ctx, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Resolving first avoids starting an intent that no activity can take.
        if (view.resolveActivity(ctx.getPackageManager()) == null) return false;
        ctx.startActivity(Intent.createChooser(view, null));
        return true;
    }
}
