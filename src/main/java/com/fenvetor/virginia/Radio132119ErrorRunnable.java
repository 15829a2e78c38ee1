/*
 * Bound to one Radio132119 activity, this runnable reports a failed track-info lookup with a long
 * toast that uses the activity as context.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132119ErrorRunnable implements Runnable {
	final Radio132119 radio;

	Radio132119ErrorRunnable(final Radio132119 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before showing the failure toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
		return;
	}
}
