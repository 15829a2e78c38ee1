/*
 * Reports a failed track-info lookup for one Radio132120 activity by removing dialog 3, then
 * showing a long error toast.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132120ErrorRunnable implements Runnable {

	final Radio132120 owner;
	
	Radio132120ErrorRunnable(Radio132120 aOwner) {
		owner = aOwner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
