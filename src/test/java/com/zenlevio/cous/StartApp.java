package com.zenlevio.cous;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import com.zenlevio.cous.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;

/**
 * The app's start: launches MainActivity in Robolectric, its host, and prints what the screen shows.
 * Not part of the plain test run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The id both telephony slots report, and the device the tests expect the credit server to
     * credit.
     */
    public static final String DEVICE_ID = "356938035643809";

    /** A phone lists the app's own task and has a device id; Robolectric leaves both empty. */
    public static void actLikeAPhone() {
        Context app = RuntimeEnvironment.getApplication();
        // With MainActivity on top, a stop is not taken as leaving for another app.
        setTopActivity(new ComponentName(app, MainActivity.class));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Both the single-slot call and slot 0 are set, so the id is there whichever way it is
        // read.
        telephony.setDeviceId(DEVICE_ID);
        telephony.setDeviceId(0, DEVICE_ID);
    }

    /** Puts the given activity on top of the device's one running task. */
    public static void setTopActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        // setTasks replaces the list, so a later call replaces the earlier top activity.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void start() {
        actLikeAPhone();
        // setup runs create, start, postCreate, resume and visible, so the home fragment is
        // already shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // toolbar and currentFragment are static on MainActivity and are filled by the time setup
        // returns.
        System.out.println("Toolbar: " + MainActivity.toolbar.getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isChecked() ? " (checked)" : ""));
        }
        // The home screen's view is the single TextView that DetailFragment inflates.
        System.out.println("Screen: " + ((TextView) MainActivity.currentFragment.getView()).getText());
    }
}
