/*
 * Runs when a track info lookup cannot start. It removes the loading dialog, named by its
 * constant, and a long toast reports that track info could not be fetched.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132114ErrorRunnable implements Runnable {

	final Radio132114 activity;

	Radio132114ErrorRunnable(Radio132114 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Radio132114.TRACK_INFO_LOADING_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
