package com.fenvetor.virginia;

import android.widget.Toast;

/**
 * Posted by Radio132099 when there is no item to look up: closes the progress dialog and says the
 * track info can't be had.
 */
final class NoTrackFallback implements Runnable {
  private final Radio132099 outer;

  NoTrackFallback(Radio132099 radio132099) {
      this.outer = radio132099;
  }

  @Override
  public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
