/*
 * Reports a failed track info lookup on a Radio132118 screen: it discards managed dialog 3, then
 * shows a long toast with the owner as its context.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132118ErrorRunnable implements Runnable {
	final Radio132118 owner;

	Radio132118ErrorRunnable(final Radio132118 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// First hide loading dialog,
		// then show error toast.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
