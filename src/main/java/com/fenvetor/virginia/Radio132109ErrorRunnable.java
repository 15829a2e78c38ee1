/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying the track info
 * could not be loaded.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132109ErrorRunnable
  implements Runnable
{
  final Radio132109 radio;

  Radio132109ErrorRunnable(Radio132109 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // removeDialog discards the dialog, so a later showDialog(3) builds it again.
    this.radio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
