/*
 * Runs once when the process starts: it extends the HTTP user agent, starts analytics and a stat
 * session, then records first-install and per-version flags in preferences.
 */
package com.syrivan.activity;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.StatTracker;
import com.syrivan.misc.Utils;

public class SyrivanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Appends the app version to the default agent, giving "<default agent>
        // Syrivan.Android/<version>".
        System.setProperty("http.agent", System.getProperty("http.agent") + " Syrivan.Android/" + Utils.formatVersion(this));

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");
        StatTracker.startGlobalSession(this);

        // One flag per app version, for example "VER_" followed by the formatted version.
        final String verPref = "VER_" + Utils.formatVersion(this);

        // On the first run both flags are set and CrashlyticsTracker.sendDeviceInfo is called
        // once; on later runs only a missing version flag gets set.
        if (!Utils.getBooleanPref(this, "INSTALL_STAT_PREF", false)) {
            Utils.setBooleanPref(this, "INSTALL_STAT_PREF", true);
            Utils.setBooleanPref(this, verPref, true);
            CrashlyticsTracker.sendDeviceInfo();
        } else if (!Utils.getBooleanPref(this, verPref, false)) {
            Utils.setBooleanPref(this, verPref, true);
        }
    }

}
