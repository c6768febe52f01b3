/*
 * Drives MainActivity under Robolectric through launch, drawer screens and links, back presses,
 * the break timer with its credit call, home and screen-off handling, foreground checks, device id
 * reads and the permission request. Each test launches through launch(), and tearDown destroys
 * that activity. MainActivity and Utils keep their state in static fields that carry from test to
 * test, so setUp clears the device ids and StartApp.actLikeAPhone puts the app's task on top and
 * gives the phone DEVICE_ID. Started activities and permission dialogs are read and answered
 * through Robolectric's shadows rather than a real system.
 */
package com.zenlevio.cous.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.zenlevio.cous.R;
import com.zenlevio.cous.StartApp;
import com.zenlevio.cous.fragment.AboutUsFragment;
import com.zenlevio.cous.utils.Preferences;
import com.zenlevio.cous.utils.Utils;

import credit.CreditServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the activity's request must list these two in this order, and
     * answerPermissions pairs its storage and phone-state results with them by position.
     */
    private static final String[] BOTH = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * The Play page that Share sends as text and that Rate us opens when no app handles the market
     * link.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.zenlevio.cous";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Utils.IMEI1 = "";
        Utils.IMEI2 = "";
        // Sets DEVICE_ID for the default and the first slot, so tests that need other ids
        // overwrite the slots afterwards.
        StartApp.actLikeAPhone();
    }

    @After
    public void tearDown() {
        // Stays null when a test never launched; otherwise the activity is destroyed so the next
        // test starts from a new one.
        if (controller != null) {
            controller.destroy();
        }
    }

    private void launch() {
        // setup runs create, start, postCreate, resume and makes the activity visible, as a real
        // launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void select(int id) {
        // Calls the drawer handler with the menu's own item, as a tap does, then runs the work it
        // posted to the main looper, such as a committed fragment transaction, before anything is
        // checked.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idleMainLooper();
    }

    private void assertScreen(int text, String title) {
        // Each screen's fragment view is the TextView itself, so its text identifies the screen.
        TextView shown = (TextView) activity.getSupportFragmentManager().findFragmentById(R.id.nav_contentframe).getView();
        assertEquals(app.getString(text), shown.getText().toString());
        assertEquals(title, MainActivity.toolbar.getTitle().toString());
    }

    private void assertHomeShown() {
        assertScreen(R.string.home_text, app.getString(R.string.app_name));
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());
        assertFalse(MainActivity.counter.isVisible());
    }

    /** Started activities come newest first: the link's intent, then the home screen before it. */
    private Intent startedAfterHomeScreen() {
        Intent link = shadowOf(app).getNextStartedActivity();
        Intent home = shadowOf(app).getNextStartedActivity();
        // Each drawer link first brings up the device's home screen through Utils.goHomeScreen and
        // only then starts its own intent.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        return link;
    }

    @Test
    public void launchShowsHomeWithHiddenCounter() {
        launch();
        assertHomeShown();
        // Set by the home DetailFragment's onResume during launch.
        assertTrue(Utils.isImpressionRun);
    }

    @Test
    public void drawerScreensShowTheirFragmentUnderTheirTitleAndCloseTheDrawer() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so it is fully open at once; the selections below close it with
        // an animation, which the clock advance further down lets finish.
        drawer.openDrawer(GravityCompat.START, false);
        select(R.id.nav_Favourite);
        assertScreen(R.string.favourite_text, app.getString(R.string.Favourite));
        // Set on any screen other than home, which is what makes back return home instead of
        // finishing.
        assertTrue(MainActivity.isBackFlag);
        select(R.id.nav_Aboutus);
        assertScreen(R.string.about_text, app.getString(R.string.AboutUs));
        select(R.id.nav_Home);
        assertHomeShown();
        assertFalse(MainActivity.isBackFlag);
        // Moves the clock past the drawer's closing animation.
        idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // as drawing a frame does: the closing drawer slides to its end
        idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerLinksGoHomeThenStartTheirIntent() {
        launch();
        select(R.id.nav_Moreapp);
        assertEquals("http://play.google.com/store/search?q=pub:uogent uogent", startedAfterHomeScreen().getDataString());
        select(R.id.nav_Rateus);
        assertEquals("market://details?id=com.zenlevio.cous", startedAfterHomeScreen().getDataString());
        select(R.id.nav_share);
        // The started intent is a chooser that carries the actual share intent in EXTRA_INTENT.
        Intent share = startedAfterHomeScreen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(WEB, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateUsFallsBackToTheWebPageWhenNoAppHandlesTheMarket() {
        launch();
        // With checkActivities on, startActivity throws when no registered activity resolves the
        // intent; the web page and home screen are registered but the market link is not, so the
        // market start fails and the activity falls back to WEB.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), new ResolveInfo());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        select(R.id.nav_Rateus);
        assertEquals(WEB, startedAfterHomeScreen().getDataString());
    }

    @Test
    public void backClosesTheDrawerElseReturnsHomeThenFinishes() {
        launch();
        select(R.id.nav_Favourite);
        // On Favourite, back returns to home rather than finishing.
        activity.onBackPressed();
        idleMainLooper();
        assertHomeShown();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it, so the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false); // ends the closing slide at once
        // On home with the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void makeFragmentVisibleNewShowsAnyFragment() {
        launch();
        MainActivity.makeFragmentVisibleNew(new AboutUsFragment(), "Shown");
        idleMainLooper();
        assertScreen(R.string.about_text, "Shown");
    }

    /**
     * Writes user_status with commit, which stores it before the activity reads it, sets
     * MainActivity.timer directly in milliseconds, launches, and sends the local mainactivity
     * broadcast that starts the timer and shows the counter.
     */
    private void breakTimer(String userStatus, long millis) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Preferences.USER_STATUS, userStatus).commit();
        MainActivity.timer = millis;
        launch();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mainactivity"));
        idleMainLooper();
        assertTrue(MainActivity.counter.isVisible());
    }

    @Test
    public void breakTimerCountsDownThenCreditsTheDevice() throws Exception {
        // Listens on the port of credit_server_url so the activity's credit request reaches this
        // server.
        CreditServer server = new CreditServer(new URL(app.getString(R.string.credit_server_url)).getPort());
        try {
            // 3000 ms shows as the two-digit second count 03; one second later 02, and two more
            // empty it, ending the countdown and sending the credit request.
            breakTimer("1", 3000);
            assertEquals("03", MainActivity.counter.getTitle().toString());
            idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("02", MainActivity.counter.getTitle().toString());
            idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals("", MainActivity.counter.getTitle().toString());
            // The request runs on a real background thread outside the looper, so this polls up to
            // 100 times 50 ms, five seconds, for the credit to land under DEVICE_ID, the phone's
            // id read into IMEI1.
            for (int i = 0; i < 100 && server.total(StartApp.DEVICE_ID) == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, server.total(StartApp.DEVICE_ID));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void breakTimerCreditsNothingForStatusZeroOrNoTimer() {
        // Status 0 with a one-second timer sends no credit call even two seconds later, and status
        // 1 with timer 0 sends none either.
        breakTimer("0", 1000);
        idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(MainActivity.impressioApiCall);
        // Destroyed before the second launch so two activities do not both answer the broadcast.
        controller.destroy();
        breakTimer("1", 0);
        assertFalse(MainActivity.impressioApiCall);
    }

    @Test
    public void homeKeyItsLongPressAndScreenOffBringUpTheHomeScreen() {
        launch();
        for (String reason : new String[] {"homekey", "recentapps"}) {
            // The reason extras are the ones HomeWatcher maps to a home press and a long press;
            // each must bring up the home screen.
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idleMainLooper();
            assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
        // Pausing while the screen is off must bring up the home screen too.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        controller.pause();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void leavingTheForegroundEndsTheImpressionRun() {
        launch();
        // A value other than 1 shows whether the pause resets it.
        Utils.impressionSecond = 7;
        // An empty process list makes Utils.isAppInForeground false, as if the app had left the
        // foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        controller.pause();
        assertFalse(Utils.isImpressionRun);
        assertEquals(1, Utils.impressionSecond);
    }

    @Test
    public void stopWithAnotherAppOnTopFinishesElseTheTimerStartsAgainOnReturn() {
        launch();
        // Stopping while the app's own task is on top keeps the activity, and after the restart
        // the broadcast starts the timer again.
        controller.pause().stop().restart().resume();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mainactivity"));
        idleMainLooper();
        assertTrue(MainActivity.counter.isVisible());
        // With another app on top, stopping finishes the activity and hides the counter.
        StartApp.setTopActivity(new ComponentName("com.other.app", "com.other.app.Main"));
        controller.pause().stop();
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.counter.isVisible());
    }

    @Test
    public void resumeReadsOneOrBothDeviceIdsWhileBothAreEmpty() {
        // Only slot 0 has an id and the phone reports one slot, so IMEI1 becomes 111 and IMEI2
        // stays empty.
        telephony.setDeviceId(0, "111");
        launch();
        assertEquals("111", Utils.IMEI1);
        assertEquals("", Utils.IMEI2);

        telephony.setPhoneCount(2);
        telephony.setDeviceId(1, "222");
        controller.pause().resume();
        // IMEI1 is still set, so this resume reads nothing and the second slot's id is not picked
        // up.
        assertEquals("", Utils.IMEI2);
        Utils.IMEI1 = "";
        controller.pause().resume();
        // With both empty again the resume reads both slots.
        assertEquals("111", Utils.IMEI1);
        assertEquals("222", Utils.IMEI2);
    }

    @Test
    public void withoutPhoneStateAccessItAsksAgainUntilGrantedOrDeniedForGood() {
        // Without phone-state access the launch asks for both permissions with request code 100
        // and reads no ids.
        telephony.setReadPhoneStatePermission(false);
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(BOTH), Arrays.asList(request.requestedPermissions));

        // Phone state denied for good: the storage grant alone neither reads nor asks again.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // Same request object: no new request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        controller.pause().resume();
        // The resume asked again; keep that request to see whether the next answer asks once more.
        request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // With a rationale to show, a denial asks again at once, and still no id is read.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("", Utils.IMEI1);
        controller.pause().resume(); // asks while that request is open, which the framework cancels with empty results

        telephony.setReadPhoneStatePermission(true);
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // Once phone state is granted the answer handler reads the phone's id into IMEI1.
        assertEquals(StartApp.DEVICE_ID, Utils.IMEI1);
    }

    /** Answers the pending permission request as the system's dialog does. */
    private void answerPermissions(int storage, int phoneState) {
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", BOTH)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {storage, phoneState});
        // Robolectric sends a permission request as an activity started for a result; answering it
        // with these extras makes the activity dispatch onRequestPermissionsResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }
}
