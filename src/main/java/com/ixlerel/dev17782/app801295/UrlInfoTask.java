package com.ixlerel.dev17782.app801295;

/** The older form of {@link ShoutcastStatsTask}; only its callback type is left. */
public final class UrlInfoTask {

    private UrlInfoTask() {
    }

    /**
     * An implementer gets either the stream info or an error text with a code.
     */
    public interface StreamCallback {
        void onStreamInfo(StreamInfo streamInfo);

        void onStreamError(String text, int code);
    }
}
