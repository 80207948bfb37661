/*
 * Passes stream stats for the item on to the screen's accessShowTrackInfo.
 */
package com.ixlerel.dev17782.app801295;

final class Shoutcastradio_1593001084_5cebccdeef_StreamInfoCallback implements UrlInfoTask.StreamCallback {
  
  final Shoutcastradio_1593001084_5cebccdeef screen;
  final AudioItem item;
  
    Shoutcastradio_1593001084_5cebccdeef_StreamInfoCallback(Shoutcastradio_1593001084_5cebccdeef screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
      Shoutcastradio_1593001084_5cebccdeef.accessShowTrackInfo(screen, item, streamInfo);
  }

  @Override
  public final void onStreamError(String text, int code) {
    // Only error codes -3 and -1 keep the error text in lastBadHtml; other errors are ignored, and
    // nothing is shown for either.
    if (code == -3 || code == -1) {
        screen.lastBadHtml = text;
    }
  }
}
