/*
 * Posted when no track info lookup can be made. It drops the loading dialog (3) and shows a long
 * toast saying the track info is unavailable.
 */
package com.fenvetor.virginia;

import android.widget.Toast;

final class Radio132116ErrorRunnable implements Runnable {

    Radio132116ErrorRunnable(Radio132116 radio) {
        this.radio = radio;
    }

    public void run()
            {
                radio.removeDialog(3);
                Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
            }

    private final Radio132116 radio;
}
