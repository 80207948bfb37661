/*
 * Closes dialog 3 and tells the user in a long toast that track info could not be got.
 */
package com.ixlerel.dev17782.app801295;

import android.widget.Toast;

final class Shoutcastradio_1593001084_5cebccdeef_TrackInfoFailure implements Runnable {
  
  final Shoutcastradio_1593001084_5cebccdeef screen;
  
  Shoutcastradio_1593001084_5cebccdeef_TrackInfoFailure(Shoutcastradio_1593001084_5cebccdeef screen) {
    this.screen = screen;
  }

  @Override
  public final void run() {
    screen.removeDialog(3);
    Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
