/*
 * Runnable that removes dialog 3 from the outer Radio132101 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class TrackInfoFailureHandler implements Runnable{
	TrackInfoFailureHandler(final Radio132101 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio132101 outer;
}
