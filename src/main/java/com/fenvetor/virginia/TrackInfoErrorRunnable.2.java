/*
 * Dismisses dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
    final Radio132104 owner;
	
	TrackInfoErrorRunnable(final Radio132104 radioApp)
	{
	    owner = radioApp;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		owner.removeDialog(3);
    	// Toast.makeText needs a thread with a Looper, such as the main thread.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
