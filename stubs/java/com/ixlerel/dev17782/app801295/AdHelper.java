package com.ixlerel.dev17782.app801295;

/**
 * Stand-in for the ad service the screens call (banner and content ads). It shows no ads:
 * every call does nothing.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would load the banner ad. */
    static void load() {
    }

    /** Would load the content ad into the contentAdLayout. */
    static void loadContentAd() {
    }

    /** Would resume the ad views. */
    static void resume() {
    }
}
