/*
 * Runnable that removes dialog 3 and shows a toast about missing track info; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132130ErrorRunnable implements Runnable
{
	final Radio132130 radio;

	Radio132130ErrorRunnable(Radio132130 radio2)
	{
		radio = radio2;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
