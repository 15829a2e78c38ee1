/*
 * Runnable that removes Radio132127 dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class TrackInfoFailedTask implements
	Runnable
{
	final Radio132127 radio;
	
	TrackInfoFailedTask(Radio132127 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
