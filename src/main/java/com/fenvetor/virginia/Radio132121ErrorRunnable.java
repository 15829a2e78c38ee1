/*
 * Reports a failed track info lookup on a Radio132121 screen: dialog 3 is discarded and a long
 * toast appears, with the owner as its context.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132121ErrorRunnable implements Runnable
{
    final Radio132121 outer;

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio132121ErrorRunnable(Radio132121 radio)
    {
        this.outer = radio;
    }
}
