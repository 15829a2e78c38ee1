/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast saying track info is
 * unavailable.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132128ErrorRunnable implements Runnable {
	
	Radio132128ErrorRunnable(Radio132128 context) {
		outer = context;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio132128 outer;
};
