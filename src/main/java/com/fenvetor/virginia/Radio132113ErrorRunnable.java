/*
 * Removes dialog 3 from the Radio132113 screen and shows a long toast saying track info could not
 * be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132113ErrorRunnable implements Runnable {
	final Radio132113 radio;

	Radio132113ErrorRunnable(Radio132113 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	    	
	}

}
