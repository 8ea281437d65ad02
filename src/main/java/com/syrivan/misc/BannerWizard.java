/*
 * Decides whether a banner should show from two preference keys: once install is marked it returns
 * false; otherwise it shows until closed, then again after a calendar month has passed since the
 * time stored by markShowed.
 */
package com.syrivan.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BannerWizard {

    private static final String KEY_CLOSE = "key.close";
    private static final String KEY_INSTALLED = "key.installed";

    private final SharedPreferences preferences;

    public BannerWizard(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void markShowed() {
        preferences.edit().putLong(KEY_CLOSE, System.currentTimeMillis()).apply();
    }

    public void markInstalled() {
        preferences.edit().putBoolean(KEY_INSTALLED, Boolean.TRUE).apply();
    }

    public boolean isNeedShow() {
        // Only the presence of each key is tested, so the stored boolean and timestamp values do
        // not affect this check.
        boolean isClosePressed = preferences.contains(KEY_CLOSE);
        boolean isInstallPressed = preferences.contains(KEY_INSTALLED);
        return !isInstallPressed && (!isClosePressed || isTimeoff());
    }

    private boolean isTimeoff() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        Calendar after = Calendar.getInstance(TimeZone.getDefault());
        after.setTime(new Date(preferences.getLong(KEY_CLOSE, 0)));
        // In the Gregorian calendar adding a month clamps to the last valid day, so a close on
        // January 31 expires after February 28 or 29.
        after.add(Calendar.MONTH, 1);

        return now.after(after);
    }
}
