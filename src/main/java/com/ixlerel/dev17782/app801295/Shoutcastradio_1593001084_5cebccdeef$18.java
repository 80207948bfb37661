package com.ixlerel.dev17782.app801295;

import android.widget.Toast;

/**
 * Failure path. It closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Shoutcastradio_1593001084_5cebccdeef$18 implements Runnable {
  
  final Shoutcastradio_1593001084_5cebccdeef this$0;
  
  Shoutcastradio_1593001084_5cebccdeef$18(Shoutcastradio_1593001084_5cebccdeef activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
