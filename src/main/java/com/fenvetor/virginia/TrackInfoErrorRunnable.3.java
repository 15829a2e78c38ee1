/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio132105 owner;

    TrackInfoErrorRunnable(Radio132105 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
