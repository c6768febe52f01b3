package com.zenlevio.cous.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings. The account flow that writes them is not part of this program, so
 * runs and tests store them first; the defaults credit nothing.
 */
public class Preferences {

    public static final String IMPRESSION_SECOND = "impression_second";
    public static final String USER_STATUS = "user_status";

    private static SharedPreferences preferences() {
        // Needs Utils.context, which App.onCreate sets, so it cannot be called before the
        // application is created.
        return PreferenceManager.getDefaultSharedPreferences(Utils.context);
    }

    public static long getImpressionSecond() {
        // 0 when the key has never been written.
        return preferences().getLong(IMPRESSION_SECOND, 0);
    }

    public static String getuserstatus() {
        // The tests show that status "0" credits nothing.
        return preferences().getString(USER_STATUS, "0");
    }
}
