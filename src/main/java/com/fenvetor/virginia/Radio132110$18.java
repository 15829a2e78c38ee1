/*
 * When run, removes dialog 3 from the given activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

/**
 * Reports a failed track info lookup
 * 
 */
final class TrackInfoErrorRunnable implements Runnable
{

	final Radio132110 radio;
	
	TrackInfoErrorRunnable(Radio132110 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
