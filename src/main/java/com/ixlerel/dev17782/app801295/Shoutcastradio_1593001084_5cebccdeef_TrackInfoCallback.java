/*
 * Fills the screen's track-info fields when a lookup finishes, after closing dialog 3. Title and
 * description always come from the item, and artist, album and year come from the result. It then
 * refreshes the views, marks the info as showing, prepares the dialog and opens dialog 2.
 */
package com.ixlerel.dev17782.app801295;

final class Shoutcastradio_1593001084_5cebccdeef_TrackInfoCallback implements TrackInfoCallback {
  
  final Shoutcastradio_1593001084_5cebccdeef screen;
  final AudioItem item;
  
  Shoutcastradio_1593001084_5cebccdeef_TrackInfoCallback(Shoutcastradio_1593001084_5cebccdeef screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    screen.removeDialog(3);
    Shoutcastradio_1593001084_5cebccdeef.accessClearTrackInfo(screen);
    screen.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank.
    if (trackInfo != null) {
      screen.trackInfoArtist = trackInfo.artist;
      screen.trackInfoAlbum = trackInfo.album;
      screen.trackInfoYear = trackInfo.year;
    } else {
      screen.trackInfoArtist = "";
      screen.trackInfoAlbum = "";
      screen.trackInfoYear = "";
    }
    screen.trackInfoShoutcast = "";
    screen.trackInfoDescription = item.description;
    Shoutcastradio_1593001084_5cebccdeef.accessUpdateTrackInfoViews(screen);
    screen.showingTrackInfo = true;
    Shoutcastradio_1593001084_5cebccdeef.accessPrepareTrackInfoDialog(screen);
    screen.showDialog(2);
  }
}
