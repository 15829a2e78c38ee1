/*
 * Starts the launcher activity under Robolectric, then clicks each row of its list and checks
 * which activity that click starts.
 */
package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as its launcher does, prints the stations it lists and opens each. */
    @Test
    public void listsAndOpensStations() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Station: " + list.getItemAtPosition(i));
            // The click queues an intent, and getNextStartedActivity takes it, so each row's check
            // reads only the start made by that row's click.
            Shadows.shadowOf(list).performItemClick(i);
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            // The expected class is this package plus the row text with its spaces removed; for
            // example, a row reading "Radio 132099" must start com.fenvetor.virginia.Radio132099.
            assertEquals("com.fenvetor.virginia." + list.getItemAtPosition(i).toString().replace(" ", ""),
                    started.getComponent().getClassName());
        }
    }
}
