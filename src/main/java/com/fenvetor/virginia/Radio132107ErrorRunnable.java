/*
 * Removes Radio132107's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132107ErrorRunnable implements Runnable
{
	final Radio132107 radio;

	Radio132107ErrorRunnable(Radio132107 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
