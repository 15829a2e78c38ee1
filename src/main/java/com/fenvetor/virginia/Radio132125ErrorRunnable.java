/*
 * Removes dialog 3 from Radio132125 and shows a toast saying track info could not be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132125ErrorRunnable implements Runnable
{
    final Radio132125 radio;

    Radio132125ErrorRunnable(Radio132125 radio132125)
    {
        radio = radio132125;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
