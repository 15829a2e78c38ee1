/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying track info could
 * not be retrieved.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132129ErrorRunnable implements Runnable 
{
	private final Radio132129	outer;
	
	Radio132129ErrorRunnable(Radio132129 radio132129)
	{
		this.outer=radio132129;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
