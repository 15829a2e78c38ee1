/*
 * Error path for Radio132126: closes dialog 3 and shows a long unable-to-get-track-info toast,
 * leaving every track field unchanged.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132126ErrorRunnable
   implements Runnable
{
   final Radio132126 radio;

   Radio132126ErrorRunnable(Radio132126 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
