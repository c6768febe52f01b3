/*
 * Holds the app's shared static state and small device helpers. App sets context at start, and
 * every helper but isAppInForeground uses it, so none may run before that. IMEI1, IMEI2 and
 * googleAdvertiseId start empty: MainActivity fills the device ids on resume, as its tests check,
 * and getGoogleAdvertiseId fills the advertising id in the background. ImpressionCreditRequest
 * reads all three on its worker thread, posts them to the credit server and only logs the reply.
 * isImpressionRun and impressionSecond are flags that the fragments and the activity set as the
 * user stays in or leaves the app.
 */
package com.zenlevio.cous.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenlevio.cous.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Utils {

    /** The application context, handed over by App. */
    public static Context context;
    /**
     * Empty rather than null until the worker thread in getGoogleAdvertiseId stores an id, since
     * URLEncoder.encode in the credit request throws on null and only IOException is caught there.
     */
    public static String googleAdvertiseId = "";
    public static String IMEI1 = "";
    public static String IMEI2 = "";
    /**
     * Set by the home DetailFragment's onResume; MainActivityTest shows that leaving the
     * foreground sets it back to false and impressionSecond to 1.
     */
    public static boolean isImpressionRun;
    public static int impressionSecond = 1;

    /** Brings up the device's home screen. */
    public static void goHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // context is the application context, not an activity, and starting an activity from it
        // without FLAG_ACTIVITY_NEW_TASK throws.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A match needs foreground importance and a process name equal to the package name, so
            // a process of the app with another name does not count; an empty list falls through
            // to false.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the advertising id into googleAdvertiseId on a worker thread, since its client refuses
     * the main thread, and returns the id known so far. Without Google Play services it stays empty.
     */
    public static String getGoogleAdvertiseId() {
        // The id is read on a new thread and this method returns at once, so the value it returns
        // is whatever an earlier call stored, empty on the first call; callers must read
        // googleAdvertiseId again later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    googleAdvertiseId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.w("Utils", "No advertising id: " + e);
                }
            }
        }).start();
        return googleAdvertiseId;
    }

    /** Asks the credit server, named by R.string.credit_server_url, to credit this device. */
    public static class ImpressionCreditRequest extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs on the AsyncTask's worker thread, as network calls must; it returns the
                // server's first reply line, or null when any IOException occurs.
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(context.getString(R.string.credit_server_url)).openConnection();
                // Asking for output turns HttpURLConnection's default GET into a POST.
                connection.setDoOutput(true);
                // For IMEI1 "111" and the others empty the body is
                // imei1=111&imei2=&advertising_id=, each value URL-encoded so an & or = in it
                // cannot split the form.
                String body = "imei1=" + URLEncoder.encode(IMEI1, "UTF-8")
                        + "&imei2=" + URLEncoder.encode(IMEI2, "UTF-8")
                        + "&advertising_id=" + URLEncoder.encode(googleAdvertiseId, "UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                // A reply with an error status makes getInputStream throw IOException, which ends
                // in the null result.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String answer = in.readLine();
                in.close();
                return answer;
            } catch (IOException e) {
                Log.e("ImpressionCredit", "credit request failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String total) {
            Log.d("ImpressionCredit", "credit server answered " + total);
        }
    }
}
