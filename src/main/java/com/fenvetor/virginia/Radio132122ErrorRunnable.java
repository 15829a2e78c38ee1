/*
 * A Runnable that, when run, removes dialog 3 from the given Radio132122 and shows a long toast
 * saying track info is unavailable.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132122ErrorRunnable implements Runnable
{
    final Radio132122 activity;
    
    Radio132122ErrorRunnable(Radio132122 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
