/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying track info could
 * not be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132131ErrorRunnable implements Runnable {
    final Radio132131 radio;

    Radio132131ErrorRunnable(Radio132131 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
