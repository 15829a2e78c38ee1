package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132103$18 implements Runnable
{
	final Radio132103 radio;

	Radio132103$18(Radio132103 radio)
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
