/*
 * Base for the station screens, setting up each one in a fixed order and handling Up navigation.
 * onCreate asks the subclass for its layout, then installs the toolbar as the action bar if the
 * subclass enables it and the layout has one. It shows the Up arrow when the subclass says a
 * parent is reachable, and queues onDelayedAdLoad to run after onCreate returns. Pressing Up opens
 * the parent class found by parentClass with CLEAR_TOP, unless the screen is a detail screen, and
 * then finishes this screen.
 */
package com.fenvetor.virginia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: lays out the screen, sets up the toolbar as the action bar and
 * navigates Up to the parent class named by the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent it can navigate Up to.
     */
    public static class ParentChecker {
        /**
         * The style argument is not used; the answer depends only on whether parentClass resolves
         * a class.
         */
        public boolean isReachable(Activity activity, String style) {
            return parentClass(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before the toolbar can be looked up by id.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // A Handler made here posts to the main looper, so onDelayedAdLoad runs only after
        // onCreate and the current message finish; the isFinishing check skips it if the screen
        // was closed in between.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and flag are ignored; this only forwards to the standard one-argument version.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        return super.onCreateOptionsMenu(menu);
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item is handled here; any other item returns false without calling super.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        // A detail screen skips the parent and simply finishes, returning to whatever is below it.
        Class<?> parent = isDetailActivity() ? null : parentClass(this);
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /**
     * Only the first name in the parent array counts; a missing or empty array, an unknown class
     * name or an activity that is not an AndromoActivity gives null.
     */
    static Class<?> parentClass(Activity activity) {
        String[] names = activity instanceof AndromoActivity
                ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            Class<?> parent = Class.forName(names[0]);
            // Treating the activity's own class as no parent keeps Up from restarting the same
            // screen.
            return parent == activity.getClass() ? null : parent;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
