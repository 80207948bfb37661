package com.ixlerel.dev17782.app801295;

/** The older name of {@link StreamStats}, taken by {@link UrlInfoTask.StreamCallback}. */
public class StreamInfo extends StreamStats {
}
