package com.fenvetor.virginia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import radio.RadioServer;

/**
 * The shared support of the station tests: starts the stand-in radio server, opens a station from
 * the launcher, runs the services its screen binds and starts, and works its list, menus and
 * dialogs as a user does. A station test extends it and names its station in open().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StationTest.ManagedDialogs.class)
public abstract class StationTest {
    protected RadioServer radio;
    protected ActivityController<? extends AndromoActivity> controller;
    protected AndromoActivity activity;
    /** The service the screen binds; it also gets the intents the screen starts it with. */
    protected AudioService audioService;
    /** Every service intent the screen started, in order. */
    protected final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();

    /** Starts the radio server on the port the station data names, waiting while it is taken. */
    @Before
    public void startRadio() throws Exception {
        for (int i = 0; radio == null; i++) {
            try {
                radio = RadioServer.start(RadioServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the station from the launcher's list, as a user does, and runs what it starts. Every
     * track the player is given lasts ten minutes and is ready at once.
     */
    protected void open(Class<? extends AndromoActivity> station) {
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audioService.onBind(null));
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        String title = app().getString(app().getResources().getIdentifier(
                station.getSimpleName() + "_activity_title", "string", app().getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertTrue(station.getName() + " is not in the launcher", intent != null);
        controller = Robolectric.buildActivity(station, intent).setup();
        activity = controller.get();
        runServices();
    }

    /**
     * Runs what the screen posted and the services it started: a playlist manager (an
     * IntentService) handles its intent, other services get it in onStartCommand. Repeats until
     * nothing more is started, so a manager's broadcast and the screen's next request run too.
     */
    protected void runServices() {
        for (int n = 0; n < 100; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent);
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } else {
                    if (!services.containsKey(cls)) {
                        services.put(cls, Robolectric.buildService(cls.asSubclass(Service.class),
                                intent).create().get());
                    }
                    services.get(cls).onStartCommand(intent, 0, n);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last intent the screen started a service of this class with, or null. */
    protected Intent lastStarted(Class<? extends Service> service) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(service.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    /** Lets the clock run on by ms. */
    protected void passTime(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue("timed out", condition.call());
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles the list shows, in order. */
    protected List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), android.R.id.text1));
        }
        return titles;
    }

    protected View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected void clickRow(int position) {
        row(position).performClick();
        runServices();
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        runServices();
    }

    /** Opens a row's context menu and picks the item with this title. */
    protected void contextMenu(int position, int titleResId) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        activity.onContextItemSelected(find(menu, activity.getString(titleResId)));
        runServices();
    }

    /** Picks "Track info" in a row's context menu and waits for the info dialog it then shows. */
    protected Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        await(() -> !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    /** The options menu as the toolbar shows it. */
    protected Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options menu item. */
    protected void pick(int itemId) {
        assertTrue("no menu item " + itemId, optionsMenu().findItem(itemId) != null);
        optionsMenu().performIdentifierAction(itemId, 0);
        runServices();
    }

    /** Clicks the toolbar's Up arrow. */
    protected void up() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Rotates the screen: the activity is made again from its saved state. */
    protected void rotate() {
        RuntimeEnvironment.setQualifiers(
                activity.getResources().getConfiguration().orientation == 1 ? "+land" : "+port");
        controller.recreate();
        activity = controller.get();
        runServices();
    }

    /** The dialog shown last, or null. */
    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The dialogs shown so far, in order. */
    protected static List<Dialog> dialogs() {
        return ShadowDialog.getShownDialogs();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text sent with the last ACTION_SEND the screen started. */
    protected String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertTrue(send != null && Intent.ACTION_SEND.equals(send.getAction()));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Lets activities run their managed dialogs (showDialog, removeDialog) as Android does: each
     * show prepares the dialog again, a removed dialog is dismissed and the dialogs are kept across
     * a rotation. Robolectric's own activity shadow does none of these.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Dialogs.class, real).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void showDialog(int id);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
