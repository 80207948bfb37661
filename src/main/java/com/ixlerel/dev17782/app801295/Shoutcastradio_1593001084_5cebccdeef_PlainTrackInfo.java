/*
 * Shows track info for an item without looking it up. It closes dialog 3, clears and prepares the
 * screen's track-info state, and sets the title and description from the item with the other
 * fields empty. Then it refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.ixlerel.dev17782.app801295;

final class Shoutcastradio_1593001084_5cebccdeef_PlainTrackInfo implements Runnable {
  
  final Shoutcastradio_1593001084_5cebccdeef screen;
  final AudioItem item;
  
  Shoutcastradio_1593001084_5cebccdeef_PlainTrackInfo(Shoutcastradio_1593001084_5cebccdeef screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }

  @Override
  public final void run() {
    screen.removeDialog(3);
    Shoutcastradio_1593001084_5cebccdeef.accessClearTrackInfo(screen);
    Shoutcastradio_1593001084_5cebccdeef.accessPrepareTrackInfoDialog(screen);
    screen.trackInfoTitle = item.title;
    screen.trackInfoArtist = "";
    screen.trackInfoAlbum = "";
    screen.trackInfoYear = "";
    screen.trackInfoShoutcast = "";
    screen.trackInfoDescription = item.description;
    Shoutcastradio_1593001084_5cebccdeef.accessUpdateTrackInfoViews(screen);
    screen.showingTrackInfo = true;
    screen.showDialog(2);
  }
}
