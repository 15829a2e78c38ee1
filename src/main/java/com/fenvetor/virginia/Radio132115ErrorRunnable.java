/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be got.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132115ErrorRunnable implements Runnable {
    /**
     * Also serves as the Context the toast is made with.
     */
    final Radio132115 owner;

    Radio132115ErrorRunnable(Radio132115 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
