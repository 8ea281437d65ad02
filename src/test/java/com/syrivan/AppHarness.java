package com.syrivan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.syrivan.bo.Destination;
import com.syrivan.misc.OrmLiteDatabaseHelper;
import com.syrivan.service.DaoService;
import com.syrivan.service.DestinationLoaderService;
import com.syrivan.service.InitialLoaderService;
import com.syrivan.service.MapLoaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;
import ru.evsaria.syrivan.R;

/**
 * Plays the part of the Android system around the app under Robolectric: the content stand-in on loopback, permissions
 * granted as a user would, bound services connected to the app's own service objects, started services run, and the
 * main looper idled while the app's background threads finish.
 */
public final class AppHarness {
    public static final int PORT = 18080;
    public static final File CONTENT = new File("stubs/content");

    private static final Map<String, Service> running = new HashMap<>();

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the content stand-in once per JVM; a second sandbox finds the port taken and uses the running one. */
    public static void startContentServer() throws Exception {
        try {
            ContentServer.start(PORT, CONTENT);
        } catch (BindException alreadyRunning) {
            // served by the instance that an earlier sandbox started
        }
    }

    /** The app after its first run: the content stand-in up, permissions granted, services bound, map.bson loaded. */
    public static void firstRun() throws Exception {
        startContentServer();
        grantPermissions();
        connectBoundServices();
        loadInitialData();
    }

    /** Puts the device on Wi-Fi, or takes it off. */
    public static void wifi(boolean on) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Each test is a new process: OrmLite's shared helper (with the previous test's database) and the local broadcast
     * manager (with the receivers of the previous test's screens) must not carry over.
     */
    public static void newProcess() {
        db().close();
        OpenHelperManager.setHelper(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the loaders' lists of running downloads: an earlier test's unfinished id would block the same download
        ReflectionHelpers.<Collection<?>>getStaticField(DestinationLoaderService.class, "sRunningTasks").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(MapLoaderService.class, "sRunningTasks").clear();
    }

    /** Every bindService of the app reaches its own service object, as Android binds them. */
    public static void connectBoundServices() {
        newProcess();
        running.clear();
        for (Class<? extends Service> c : new Class[] {DaoService.class, DestinationLoaderService.class, MapLoaderService.class}) {
            Intent intent = new Intent(app(), c);
            Service s = service(c, intent);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), c),
                    s.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> c, Intent intent) {
        Service s = running.get(c.getName());
        if (s == null) {
            ServiceController<T> controller = Robolectric.buildService(c, intent);
            s = controller.create().get();
            running.put(c.getName(), s);
        }
        return (T) s;
    }

    /** Runs what the app asked startService for, each on its one service object. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(c, intent).onStartCommand(intent, 0, 1);
        }
    }

    /** Idles the main looper and runs started services until the condition holds; fails after the time out. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The app's AsyncTasks wait in the returned queue until the test runs them. */
    public static PausedExecutorService pauseTasks() {
        PausedExecutorService bg = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(bg);
        return bg;
    }

    /** Lets posted work and background tasks settle for a while. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor("settle", millis + 1000, () -> System.currentTimeMillis() > end);
    }

    /** Starts the activity of the next intent the app started. */
    public static Activity startNext() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return start(next);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the page on screen of the activity's pager (R.id.pager) to show its details, and returns it. */
    public static View shownPage(Activity a, String what) throws Exception {
        ViewPager pager = a.findViewById(R.id.pager);
        View[] page = new View[1];
        waitFor(what, 10000, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View p = pager.getChildAt(i);
                if (p.getLeft() == pager.getScrollX() && p.findViewById(R.id.details).isShown()) {
                    page[0] = p;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** The texts of the visible TextViews (buttons included) under the view, one a line. */
    public static String visibleText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The app's database helper (the one its services share). */
    public static OrmLiteDatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), OrmLiteDatabaseHelper.class);
    }

    public static Destination destination(String stringId) throws Exception {
        Dao<Destination, Integer> dao = db().getDao(Destination.class);
        Destination d = dao.queryForFirst(dao.queryBuilder().where().eq("stringId", stringId).prepare());
        if (d == null) {
            throw new AssertionError("no destination " + stringId);
        }
        return d;
    }

    /** The last intent of this local broadcast that arrives from now on (an array, so lambdas can read it). */
    public static Intent[] listen(String action) {
        final Intent[] last = new Intent[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last[0] = intent;
            }
        }, new IntentFilter(action));
        return last;
    }

    /** First run: InitialLoaderService loads assets/map.bson into the database, as the splash starts it. */
    public static void loadInitialData() throws Exception {
        Intent[] done = listen(InitialLoaderService.LOADER_COMPLETE_ACTION);
        app().startService(new Intent(app(), InitialLoaderService.class));
        waitFor("map.bson loaded", 60000, () -> done[0] != null);
    }

    /** Downloads and installs a destination's pack from the content stand-in through the app's loader service. */
    public static Destination loadPack(String stringId) throws Exception {
        Destination d = destination(stringId);
        Intent[] done = listen(DestinationLoaderService.LOADER_COMPLETE_ACTION);
        Intent intent = new Intent(app(), DestinationLoaderService.class);
        ((DestinationLoaderService.DestinationLoaderBinder) service(DestinationLoaderService.class, intent).onBind(intent))
                .loadDestination(d.getId(), d.getTitle(), null);
        waitFor("pack " + stringId, 60000, () -> done[0] != null);
        if (!done[0].getBooleanExtra(DestinationLoaderService.LOADER_SUCCESS_EXTRA, false)) {
            throw new AssertionError("pack " + stringId + " failed");
        }
        return destination(stringId);
    }

    /** Downloads a destination's offline map from the content stand-in through the app's map loader service. */
    public static Destination loadMap(String stringId) throws Exception {
        Destination d = destination(stringId);
        Intent[] done = listen(MapLoaderService.LOADER_COMPLETE_ACTION);
        Intent intent = new Intent(app(), MapLoaderService.class);
        ((MapLoaderService.MapLoaderBinder) service(MapLoaderService.class, intent).onBind(intent)).loadMap(d.getId(), d.getTitle());
        waitFor("map of " + stringId, 60000, () -> done[0] != null);
        if (!done[0].getBooleanExtra(MapLoaderService.LOADER_SUCCESS_EXTRA, false)) {
            throw new AssertionError("map of " + stringId + " failed");
        }
        return destination(stringId);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
