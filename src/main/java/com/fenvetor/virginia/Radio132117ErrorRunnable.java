/*
 * Dismisses dialog 3 on the radio activity and shows a long unable_to_get_track_info toast in its
 * place.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132117ErrorRunnable implements Runnable {
	/**
	 * Also the toast's Context.
	 */
	final Radio132117 radio;

	Radio132117ErrorRunnable(Radio132117 radio132117) {
		radio = radio132117;
	}

	//  Accesses members of Radio132117
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
