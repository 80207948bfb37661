package com.ixlerel.dev17782.app801295;

/**
 * Fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Shoutcastradio_1593001084_5cebccdeef$16 implements TrackInfoCallback {
  
  final Shoutcastradio_1593001084_5cebccdeef this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1593001084_5cebccdeef$16(Shoutcastradio_1593001084_5cebccdeef activity, AudioItem audioitem) {
    this$0 = activity;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Shoutcastradio_1593001084_5cebccdeef.accessClearTrackInfo(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and year.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, because this path has no stream data.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Shoutcastradio_1593001084_5cebccdeef.accessUpdateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    // Prepares the dialog after the views are updated, then shows it.
    Shoutcastradio_1593001084_5cebccdeef.accessPrepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
