/*
 * Runnable that, when run, removes dialog 3 from the given Radio132102 and then shows a long toast
 * saying the track info could not be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132102ErrorRunnable implements Runnable {
    final com.fenvetor.virginia.Radio132102 radio;

    Radio132102ErrorRunnable(com.fenvetor.virginia.Radio132102 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
