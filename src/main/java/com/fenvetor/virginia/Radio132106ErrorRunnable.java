/*
 * Closes dialog 3 on the given Radio132106, then shows a long toast saying the track info could
 * not be obtained.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132106ErrorRunnable implements Runnable
{
	final Radio132106 radio;

	Radio132106ErrorRunnable(Radio132106 r)
	{
		radio = r;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		int messageID = R.string.unable_to_get_track_info;
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, messageID, 1).show();
	}

}
