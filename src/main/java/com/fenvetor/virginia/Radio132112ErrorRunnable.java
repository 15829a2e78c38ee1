/*
 * Posted when a track info lookup cannot run: it removes the loading dialog (3) and shows a long
 * toast saying track info is unavailable.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132112ErrorRunnable implements Runnable {
	final Radio132112 radio;

	Radio132112ErrorRunnable(Radio132112 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
