/*
 * Runnable that closes dialog 3 and shows a long toast saying track information could not be
 * fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	TrackInfoFailureRunnable(Radio132132 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio132132 radio;
}
