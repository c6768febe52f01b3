package com.zenlevio.cous;

import android.app.Application;

import com.zenlevio.cous.utils.Utils;

/**
 * Hands the application context to Utils and Preferences before MainActivity's class loads, since
 * MainActivity.timer is read from the preferences then.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // An application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        Utils.context = this;
    }
}
