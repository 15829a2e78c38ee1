package com.fenvetor.virginia;

import android.widget.Toast;

/***
 * Dismisses the progress dialog and reports that track info couldn't be
 * retrieved.
 */
final class Radio132133ErrorRunnable implements Runnable {
  final Radio132133 outer;

  Radio132133ErrorRunnable(Radio132133 radio) {
    this.outer = radio;
  }  // end constructor

  @Override
  public final void run() {
    // Removes dialog 3 before the failure is reported; the toast stays up for the long duration.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }  // end run
}  // end inner class Radio132133.18
