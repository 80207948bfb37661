package com.ixlerel.dev17782.app801295;

/**
 * Shows the track info dialog with only the item's title and description. The lookup fields are
 * left empty.
 */
final class Shoutcastradio_1593001084_5cebccdeef$17 implements Runnable {
  
  final Shoutcastradio_1593001084_5cebccdeef this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1593001084_5cebccdeef$17(Shoutcastradio_1593001084_5cebccdeef activity, AudioItem audioitem) {
    this$0 = activity;
    val$item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Shoutcastradio_1593001084_5cebccdeef.accessClearTrackInfo(this$0);
    // Unlike the callback path, the dialog is prepared before the fields are filled.
    Shoutcastradio_1593001084_5cebccdeef.accessPrepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Shoutcastradio_1593001084_5cebccdeef.accessUpdateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
