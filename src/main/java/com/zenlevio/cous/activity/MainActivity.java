/*
 * Hosts a navigation drawer that swaps content fragments in one frame. A local broadcast with
 * action "mainactivity" starts a countdown shown in the break_timer menu item, and when it ends
 * for user status 1, an impression credit request is sent. The static receiver and timer share
 * static fields with the lifecycle callbacks. Those callbacks cancel the timer, hide the counter
 * and reset the Utils impression flags when the activity stops or leaves the foreground.
 * onCreateOptionsMenu must have run before counter is touched. On resume, empty device IDs trigger
 * an IMEI read, which asks for phone-state permission when the read throws.
 */
package com.zenlevio.cous.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenlevio.cous.R;
import com.zenlevio.cous.fragment.AboutUsFragment;
import com.zenlevio.cous.fragment.DetailFragment;
import com.zenlevio.cous.utils.HomeWatcher;
import com.zenlevio.cous.utils.Preferences;
import com.zenlevio.cous.utils.Utils;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Menu item the countdown writes its seconds into; it is assigned only in onCreateOptionsMenu,
     * and the callbacks that hide or retitle it rely on that having run.
     */
    public static MenuItem counter;
    public static Fragment currentFragment;
    /**
     * Countdown length in milliseconds passed to CountDownTimer; it is read from Preferences once,
     * when the class is loaded, not on each start.
     */
    public static long timer = Preferences.getImpressionSecond();
    /**
     * Set back to false on create and wherever the countdown is cancelled.
     */
    public static boolean bannerTimerChecker = false;

    public static Toolbar toolbar;
    public static int ScreenChecker = 0;
    /**
     * Set by every drawer selection except Home; while it is true, back returns to the home
     * DetailFragment instead of finishing.
     */
    public static Boolean isBackFlag = false;
    public static int count = 0;
    /**
     * Cleared on create and on Home or About Us, and set just before an impression credit request
     * is started.
     */
    public static boolean impressioApiCall;
    /**
     * Latest timer built by Counter; the lifecycle and drawer handlers cancel it through this
     * field.
     */
    public static CountDownTimer yourCountDownTimer;
    public static int checkerFragmentBack = 0;
    /**
     * Stored in onCreate so the static makeFragmentVisibleNew can run fragment transactions
     * without an activity reference.
     */
    private static FragmentManager fragmentManager;
    private NavigationView navigationView;
    private Boolean isPermission=false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared statics outlive any one activity instance, so each create resets them.
        impressioApiCall = false;
        ScreenChecker = 1;
        bannerTimerChecker = false;
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));

        setSupportActionBar(toolbar);

        fragmentManager = getSupportFragmentManager();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        homeButtonClick();

        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        Utils.googleAdvertiseId = Utils.getGoogleAdvertiseId();

        // Starts on DetailFragment with argument "0", the same screen Home and back return to;
        // Favourite uses "1".
        currentFragment = new DetailFragment("0");
        makeFragmentVisible(currentFragment, getString(R.string.app_name));

        // Pairs with the unregister in onStop; from here on, each "mainactivity" broadcast starts
        // the countdown.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mMessageReceiver1,
                new IntentFilter("mainactivity"));

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // A back press that closes the drawer does nothing else.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        // Back after a non-Home drawer item returns home instead of leaving: the countdown stops,
        // the counter hides and the first drawer item is checked again.
        if (isBackFlag) {

            counter.setVisible(false);
            bannerTimerChecker = false;
            if (yourCountDownTimer != null) {
                yourCountDownTimer.cancel();
            }

            currentFragment = new DetailFragment("0");
            makeFragmentVisible(currentFragment, getString(R.string.app_name));
            navigationView.getMenu().getItem(0).setChecked(true);
            isBackFlag = false;

        } else {
            finish();
            super.onBackPressed();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isScreenOn tells whether the device is interactive; a pause that comes from the screen
        // turning off calls Utils.goHomeScreen.
        boolean isScreenOn = powerManager.isScreenOn();

        if (!isScreenOn) {
            Utils.goHomeScreen();
        }

        // Once the app is out of the foreground, a running impression is stopped and its second
        // count is set back to 1; onStop and onDestroy repeat the same check.
        if (!Utils.isAppInForeground(this)) {
            if (Utils.isImpressionRun) {
                Utils.isImpressionRun = false;
                Utils.impressionSecond = 1;

            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        counter.setVisible(false);
        bannerTimerChecker = false;
        if (yourCountDownTimer != null) {
            yourCountDownTimer.cancel();
        }

        // Matches the registrations made in onCreate, onRestart and the drawer;
        // LocalBroadcastManager returns quietly for a receiver that is no longer registered.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mMessageReceiver1);
        if (!Utils.isAppInForeground(this)) {
            if (Utils.isImpressionRun) {
                Utils.isImpressionRun = false;
                Utils.impressionSecond = 1;

            }

        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top activity of the first running task; when it belongs to another package,
        // this activity finishes rather than staying behind in the background.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

        if (!foregroundTaskPackageName.equals(getPackageName())) {
            finish();

        }
        counter.setVisible(false);
        // Unregistered on every stop. onRestart, onCreate and the Home and About Us drawer items
        // register it again.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mMessageReceiver1);
        bannerTimerChecker = false;
        if (yourCountDownTimer != null) {
            yourCountDownTimer.cancel();
        }
        if (!Utils.isAppInForeground(this)) {
            if (Utils.isImpressionRun) {
                Utils.isImpressionRun = false;
                Utils.impressionSecond = 1;

            }

        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restores the receiver that onStop removed, so broadcasts reach the countdown again once
        // the activity comes back.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mMessageReceiver1,
                new IntentFilter("mainactivity"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The IDs are read only while both IMEI strings are empty.
        if( Utils.IMEI1.isEmpty() && Utils.IMEI2.isEmpty()) {
            imeiNumberGetMethod();
        }
        if (Utils.isAppInForeground(this)) {
            if (Utils.isImpressionRun)
                Utils.isImpressionRun = true;
        }

    }

    /**
     * Watches for the Home key through HomeWatcher; once startWatch has run, short and long
     * presses both call Utils.goHomeScreen.
     */
    private void homeButtonClick() {
        HomeWatcher mHomeWatcher = new HomeWatcher(getApplicationContext());
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.goHomeScreen();
            }

            @Override
            public void onHomeLongPressed() {
                Utils.goHomeScreen();
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Keeps the timer item for the static Counter and for the handlers that hide it.
        counter = menu.findItem(R.id.break_timer);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();
        // Assumed true for every item; only Home clears it below.
        isBackFlag = true;

        item.setChecked(true);

        if (id == R.id.nav_Home) {

            isBackFlag = false;
            currentFragment = new DetailFragment("0");
            makeFragmentVisible(currentFragment, getString(R.string.app_name));
            toolbar.setTitle(getString(R.string.app_name));

            // Unregistering before registering means repeated Home selections leave the receiver
            // registered once, not stacked.
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mMessageReceiver1);
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mMessageReceiver1,
                    new IntentFilter("mainactivity"));

            if (yourCountDownTimer != null) {
                yourCountDownTimer.cancel();
            }
            bannerTimerChecker = false;
            impressioApiCall = false;

            counter.setVisible(false);
        } else if (id == R.id.nav_Favourite) {

            // Favourite reuses DetailFragment with argument "1" but, unlike Home and About Us,
            // leaves the receiver registration and impressioApiCall as they are.
            currentFragment = new DetailFragment("1");
            makeFragmentVisible(currentFragment, getString(R.string.Favourite));

            toolbar.setTitle(getString(R.string.Favourite));

            if (yourCountDownTimer != null) {
                yourCountDownTimer.cancel();
            }
            bannerTimerChecker = false;
            counter.setVisible(false);

        } else if (id == R.id.nav_Moreapp) {

            // Utils.goHomeScreen runs before each intent that leaves the app: More apps, Rate us
            // and Share.
            Utils.goHomeScreen();
            Intent intent = getMoreAppsIntent();
            startActivity(intent);

        } else if (id == R.id.nav_Rateus) {

            Utils.goHomeScreen();
            String appPackageName = getPackageName();
            try {
                // The market: scheme needs a store app; without one, startActivity throws
                // ActivityNotFoundException and the web page is opened instead.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                startActivity(i);

            }

        } else if (id == R.id.nav_Aboutus) {


            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mMessageReceiver1);
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mMessageReceiver1,
                    new IntentFilter("mainactivity"));
            if (yourCountDownTimer != null) {
                yourCountDownTimer.cancel();
            }
            bannerTimerChecker = false;
            impressioApiCall = false;

            counter.setVisible(false);

            currentFragment = new AboutUsFragment();
            makeFragmentVisible(currentFragment, getString(R.string.AboutUs));
            toolbar.setTitle(getString(R.string.AboutUs));

        } else if (id == R.id.nav_share) {

            Utils.goHomeScreen();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // When the task is reset from the launcher, the share activity and anything above it
            // are cleared.
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
            share.putExtra(Intent.EXTRA_TEXT, shareBody);

            // The chooser makes the user pick the receiving app each time instead of using a
            // default.
            startActivity(Intent.createChooser(share, "Share App Link"));

        }


        // Every item, including the ones that leave the app, closes the drawer and reports the
        // selection as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Puts fragment into nav_contentframe as the only back-stack entry, named strName.
     * popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
     * queued per entry. The pops run before the replace: two entries give two pops, then one new
     * entry.
     */
    public void makeFragmentVisible(Fragment fragment, String strName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.nav_contentframe, fragment).addToBackStack(strName);

        fragmentTransaction.commit();
        toolbar.setTitle(strName);

    }

    /**
     * Static twin of makeFragmentVisible for callers without the activity; it uses the manager
     * stored in onCreate and names the entry by fragment.toString().
     */
    public static void makeFragmentVisibleNew(Fragment fragment, String strName) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.nav_contentframe, fragment).addToBackStack(fragment.toString());

        fragmentTransaction.commit();
        toolbar.setTitle(strName);

    }

    /**
     * Static and held beyond any one activity instance; each broadcast it receives starts a fresh
     * countdown through Counter.
     */
    public static BroadcastReceiver mMessageReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Counter();
        }
    };

    /**
     * Shows the counter item and starts a CountDownTimer of MainActivity.timer milliseconds that
     * ticks each second; every call builds a new timer and stores it in yourCountDownTimer.
     */
    public static void Counter() {

        // Exceptions while showing the item or starting the timer are dropped: if counter is still
        // null, nothing shows and no timer starts.
        try {

            counter.setVisible(true);

            yourCountDownTimer = new CountDownTimer(MainActivity.timer, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // toSeconds gives the whole remaining time in seconds, not the seconds within
                    // a minute, and that value becomes the title: 75,400 ms shows "75".
                    String second = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));

                    Log.d("COUNTRSTRIKE", "MAINACTIVYT  " + second);

                    // Pads single digits: "7" becomes "07", while "75" and "120" stay as they are.
                    second = (second.length() < 2) ? "0" + second : second;

                    counter.setTitle(second);

                }

                @Override
                public void onFinish() {
                    // Clears the shown seconds at the end, leaving the item visible but empty.
                    counter.setTitle("");
                    Log.d("COUNTRSTRIKE", "MAINACTIVYT FINISH");
                    // getuserstatus must hold a numeric string; only status 1 earns credit, so 0
                    // and every other value stop here.
                    int userstatus = Integer.parseInt(Preferences.getuserstatus());

                    if (userstatus != 0) {
                        if (userstatus == 1) {
                            // A timer of zero length earns no credit, even for status 1.
                            if (MainActivity.timer != 0) {
                                MainActivity.impressioApiCall = true;
                                // impressioApiCall is set before this request starts.
                                new Utils.ImpressionCreditRequest().execute();
                            }
                        }
                    }

                }
            }.start();
        } catch (Exception e) {

        }

    }

    /**
     * Builds an ACTION_VIEW intent for a Play Store publisher search; the caller starts it.
     */
    public Intent getMoreAppsIntent() {
        Intent intMoreApps = new Intent(Intent.ACTION_VIEW);
        intMoreApps.setData(Uri.parse("http://play.google.com/store/search?q=pub:uogent uogent"));
        return intMoreApps;
    }


    /**
     * Reads device IDs into Utils.IMEI1 and Utils.IMEI2. The first getDeviceId call acts as a
     * probe: if it throws, for example without READ_PHONE_STATE, the permission request runs
     * instead. After a good probe, a phone count of 2 fills both IDs, and any other count refills
     * IMEI1 only.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void imeiNumberGetMethod() {


        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            Utils.IMEI1 = telephonyManager.getDeviceId();
            isPermission=true;
        }
        catch (Exception e) {
             e.printStackTrace();
            isPermission = false;
        }


        if (isPermission) {
            try {
                TelephonyManager telephonyInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                try {

                    // getPhoneCount and getDeviceId(int) are API 23 methods. On older platforms
                    // the resulting NoSuchMethodError or NoClassDefFoundError passes the inner
                    // Exception catch, lands in the outer catches, and IMEI1 keeps the probe's
                    // value.
                    if (telephonyInfo.getPhoneCount() == 2) {
                        Utils.IMEI1 = telephonyInfo.getDeviceId(0);
                        Utils.IMEI2 = telephonyInfo.getDeviceId(1);
                    } else {
                            Utils.IMEI1 = telephonyInfo.getDeviceId(0);
                    }


                    Log.e("Mobile imei", "Single 1 " + Utils.IMEI1);
                    Log.e("Mobile imei", "Single 2 " + Utils.IMEI2);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (NoClassDefFoundError e){
                 e.printStackTrace();
            }catch (NoSuchMethodError e){
                e.printStackTrace();
            }
        } else {
            marshmallowPermission();
        }

    }
    /**
     * Asks for storage and phone-state access under request code 100; the answer arrives in
     * onRequestPermissionsResult with results in this array's order.
     */
    public void marshmallowPermission() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},
                100);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 100 is handled; any other code does nothing.
        switch (requestCode) {
            case 100: {

                // Only the second result, READ_PHONE_STATE, is checked. A grant re-runs
                // imeiNumberGetMethod, which probes phone-state access again.
                if (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    isPermission = true;
                    imeiNumberGetMethod();
                } else {
                    // A denial asks for both permissions again straight away, unless it was for
                    // good or the request was cancelled with empty results.
                    isPermission = false;
                    if (grantResults.length == 0 || !ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.READ_PHONE_STATE)) {
                        return;
                    }

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},
                            100);

                }
                return;
            }

        }
    }
}
