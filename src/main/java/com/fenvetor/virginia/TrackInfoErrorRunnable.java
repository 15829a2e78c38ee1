/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.fenvetor.virginia;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Activity activity;

  TrackInfoErrorRunnable(Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
