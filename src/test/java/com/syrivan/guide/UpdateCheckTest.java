package com.syrivan.guide;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrivan.AppHarness;
import com.syrivan.service.CheckUpdatesService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J5: the daily check, as the splash starts it, marks a loaded pack that the stand-in has newer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void checksOnWiFiAtMostOnceADay() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        File pack = new File(AppHarness.CONTENT, "france/france.bson");
        long mtime = pack.lastModified();
        try {
            pack.setLastModified(mtime + DAY);

            // off Wi-Fi: no check, and none counted
            AppHarness.wifi(false);
            check();
            assertFalse(Guide.dest("france").isNeedToUpdate());
            assertEquals(0, prefs.getLong(CheckUpdatesService.LAST_CHECK_PREF_KEY, 0));

            // on Wi-Fi: the newer pack is marked; the next check is due in 24 hours
            AppHarness.wifi(true);
            long start = System.currentTimeMillis();
            ShadowAlarmManager.ScheduledAlarm next = check();
            assertTrue(Guide.dest("france").isNeedToUpdate());
            long last = prefs.getLong(CheckUpdatesService.LAST_CHECK_PREF_KEY, 0);
            assertTrue(last >= start);
            assertEquals(AlarmManager.RTC, next.type);
            assertEquals(last + DAY, next.triggerAtTime, 5000);

            // within the 24 hours no check runs
            AppHarness.db().getWritableDatabase().execSQL("update m2_destination set needToUpdate = 0");
            check();
            assertFalse(Guide.dest("france").isNeedToUpdate());

            // after them it runs again
            prefs.edit().putLong(CheckUpdatesService.LAST_CHECK_PREF_KEY, last - DAY - 1).commit();
            check();
            assertTrue(Guide.dest("france").isNeedToUpdate());
        } finally {
            pack.setLastModified(mtime);
        }
    }

    /** Starts the service as the splash does; the alarm it sets for the next check once it is done. */
    private static ShadowAlarmManager.ScheduledAlarm check() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        while (alarms.getNextScheduledAlarm() != null) {
            // earlier ones dropped
        }
        app().startService(new Intent(app(), CheckUpdatesService.class));
        AppHarness.waitFor("the check", 20000, () -> alarms.peekNextScheduledAlarm() != null);
        AppHarness.settle(300);
        return alarms.peekNextScheduledAlarm();
    }
}
