/*
 * Closes the progress dialog and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

/* package */ final class TrackInfoErrorRunnable implements Runnable {
    private final Radio132111 radio;

    /* package */ TrackInfoErrorRunnable(Radio132111 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
