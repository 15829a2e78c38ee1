/*
 * Removes dialog 3 on the radio and shows a long toast with the unable_to_get_track_info text.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132103ErrorRunnable implements Runnable
{
	final Radio132103 radio;

	Radio132103ErrorRunnable(Radio132103 radio)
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
