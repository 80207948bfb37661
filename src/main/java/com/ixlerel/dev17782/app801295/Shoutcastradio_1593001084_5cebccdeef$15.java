package com.ixlerel.dev17782.app801295;

/**
 * Stream callback for one item. A successful lookup shows track info, and some errors keep the
 * returned text.
 */
final class Shoutcastradio_1593001084_5cebccdeef$15 implements UrlInfoTask.StreamCallback {
  
  final Shoutcastradio_1593001084_5cebccdeef this$0;
  final AudioItem val$item;
  
    Shoutcastradio_1593001084_5cebccdeef$15(Shoutcastradio_1593001084_5cebccdeef outer, AudioItem audioitem) {
        this$0 = outer;
        val$item = audioitem;
    }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
      Shoutcastradio_1593001084_5cebccdeef.accessShowTrackInfo(this$0, val$item, streamInfo);
  }

  @Override
  public final void onStreamError(String s, int i) {
    // Only error codes -3 and -1 store the text in lastBadHtml. Every other error is ignored.
    if (i == -3 || i == -1) {
        this$0.lastBadHtml = s;
    }
  }
}
