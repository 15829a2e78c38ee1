/*
 * Runs when track info could not be fetched: it removes the loading dialog and shows a long toast
 * saying the info is unavailable.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio132123 radio;
    TrackInfoErrorRunnable(Radio132123 r) { radio = r; }
    @Override
    public final void run() {
	   radio.removeDialog(3); // remove loading dialog
	   Toast.makeText(radio, R.string.unable_to_get_track_info,
		  Toast.LENGTH_LONG).show();
    }
}
