/*
 * Drives the app's real start under Robolectric on a 360x640dp xhdpi screen, from the launcher
 * activity through the splash to MainActivity. The content server, permissions and bound services
 * are set up first, then the launcher intent is resolved, the banner is closed, and each following
 * screen is taken from the queue of started activities with startNext. show runs on each of the
 * three screens, printing its visible text and saving a screenshot named after its class.
 */
package com.syrivan;

import static com.syrivan.AppHarness.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.syrivan.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.evsaria.syrivan.R;

/**
 * The app's start (README): the launcher activity that the manifest names, permissions granted, the promo banner
 * closed, then the app goes on by itself to MainActivity. Prints each screen's text and saves its screenshot under
 * target/screens/. Not run by default (surefire runs *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void startsFromTheLauncherToMainActivity() throws Exception {
        AppHarness.startContentServer();
        AppHarness.grantPermissions();
        AppHarness.connectBoundServices();

        // resolveActivity picks the activity this package declares for MAIN/LAUNCHER, and
        // setClassName pins the intent to it; if none matches, info is null and the next line
        // throws.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity banner = AppHarness.start(launcher);
        show(banner);
        banner.findViewById(R.id.banner_close).performClick();

        Activity splash = AppHarness.startNext();
        // Either sign ends the wait: the progress bar showing, or the splash having already
        // started its next activity on a fast load.
        AppHarness.waitFor("the first-run load to show progress", 30000,
                () -> splash.findViewById(R.id.progress_bar).isShown() || shadowOf(app()).peekNextStartedActivity() != null);
        show(splash);
        // peek leaves the intent queued so startNext below can still take it, and only an intent
        // naming MainActivity ends the wait.
        AppHarness.waitFor("MainActivity", 60000, () -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Activity main = AppHarness.startNext();
        // Gives MainActivity a second before its text and screenshot are taken.
        AppHarness.settle(1000);
        show(main);
    }

    /**
     * The simple class name both heads the printout and names the screenshot.
     */
    private static void show(Activity a) throws Exception {
        String name = a.getClass().getSimpleName();
        System.out.println("== " + name + " ==\n" + AppHarness.visibleText(a.getWindow().getDecorView()));
        System.out.println("   screenshot: " + AppHarness.screenshot(a, name));
    }
}
