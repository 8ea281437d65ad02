/*
 * Robolectric tests of the start-up path: application bookkeeping in default preferences, the
 * launcher's banner screen and its month-long close, the splash screen's first-run map load and
 * permission handling, and the phrasebook seeding service. Every test drives real activities and
 * services through AppHarness and reads results back from preferences, the started-activity queue
 * of the shadow application, and the ORMLite tables. The helpers launcher, dao, refusePermissions
 * and awaitMain are shared by several tests. Tests that load data wait on broadcasts or on the
 * next started activity with a timeout rather than assuming synchronous work.
 */
package com.syrivan.startup;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.syrivan.AppHarness;
import com.syrivan.activity.MainActivity;
import com.syrivan.activity.SplashActivity;
import com.syrivan.activity.SplashSyrivanActivity;
import com.syrivan.activity.SyrivanApplication;
import com.syrivan.bo.Destination;
import com.syrivan.bo.DestinationLink;
import com.syrivan.bo.Phrasebook;
import com.syrivan.bo.PhrasebookCategory;
import com.syrivan.bo.PhrasebookItem;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;
import com.syrivan.service.InitialLoaderService;
import com.syrivan.service.PhrasebookLoaderService;
import com.syrivan.service.StatService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** The start-up jobs: the application's bookkeeping, the promo banner, the splash's first-run load, the phrasebooks. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void freshDatabase() {
        // Runs before every test, so each one starts from whatever process and database state
        // AppHarness.newProcess sets up rather than from an earlier test's preferences or rows.
        AppHarness.newProcess();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The intent the launcher sends, resolved through the manifest. */
    static Intent launcher() {
        // setPackage limits resolution to this app, so the activity found is the one its own
        // manifest marks as the launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        // Turning the implicit intent into an explicit one lets AppHarness.start and
        // Robolectric.buildActivity create that activity directly.
        return launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    static DaoService.DaoBinder dao() {
        Intent intent = new Intent(app(), DaoService.class);
        // Calls onBind on the service instance and casts the result, so tests can run DAO queries
        // without a ServiceConnection.
        return (DaoService.DaoBinder) AppHarness.service(DaoService.class, intent).onBind(intent);
    }

    @Test
    public void applicationMarksFirstRunAndNewVersion() {
        // The application object is built from the manifest before the test runs, so its first-run
        // marks must already be in the preferences here.
        assertTrue(app() instanceof SyrivanApplication);
        assertTrue(prefs().getBoolean("INSTALL_STAT_PREF", false));
        assertTrue(prefs().getBoolean("VER_1.8", false));
        assertTrue(System.getProperty("http.agent").endsWith(" Syrivan.Android/1.8"));

        // an update from 1.7: installed before, this version not yet seen
        prefs().edit().clear().putBoolean("INSTALL_STAT_PREF", true).putBoolean("VER_1.7", true).commit();
        // Calling onCreate again simulates a new start over the prepared update state; VER_1.8
        // must be added while INSTALL_STAT_PREF stays true.
        app().onCreate();
        assertTrue(prefs().getBoolean("VER_1.8", false));
        assertTrue(prefs().getBoolean("INSTALL_STAT_PREF", false));
    }

    /** The install statistic goes out on Wi-Fi until one send has succeeded; then a start sends nothing. */
    @Test
    public void statisticIsNotSentAgainAfterASuccessfulSend() {
        // A true STAT_PREF_KEY stands for an earlier successful send; the service must stop itself
        // and leave the flag set.
        Utils.setBooleanPref(app(), StatService.STAT_PREF_KEY, true);
        AppHarness.wifi(true);
        StatService stat = Robolectric.buildService(StatService.class).create().get();
        stat.onStartCommand(new Intent(app(), StatService.class), 0, 1);
        assertTrue(shadowOf(stat).isStoppedBySelf());
        assertTrue(Utils.getBooleanPref(app(), StatService.STAT_PREF_KEY, false));
    }

    @Test
    public void bannerClosesForAMonthAndInstallOpensTheMarket() {
        Activity banner = AppHarness.start(launcher());
        ViewPager pager = banner.findViewById(R.id.banner_view_pager);
        // The banner pager holds four pages, and the text view must follow the selected page, here
        // index 2 of R.array.banner.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(banner.getResources().getStringArray(R.array.banner)[2],
                ((TextView) banner.findViewById(R.id.textBanner)).getText().toString());

        banner.findViewById(R.id.banner_close).performClick();
        // getNextStartedActivity removes the intent from the queue, so each later check sees only
        // activities started after this one.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on getFlags requires CLEAR_TOP to be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(banner.isFinishing());

        // within the month the launcher goes straight on to the splash
        Activity again = AppHarness.start(launcher());
        assertTrue(again.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // a month and more after the close it is shown again
        prefs().edit().putLong("key.close", System.currentTimeMillis() - 32L * 24 * 3600 * 1000).commit();
        Activity shown = AppHarness.start(launcher());
        assertFalse(shown.isFinishing());
        // A null here means the banner stayed up and started no other activity.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The install button must start an ACTION_VIEW intent for the fixed URL and leave the
        // banner open.
        shown.findViewById(R.id.btn_banner_install).performClick();
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://redirect.appmetrica.yandex.com/serve/TRACKING_ID", market.getDataString());
        assertFalse(shown.isFinishing());

        // once installed, never again
        prefs().edit().remove("key.close").commit();
        // With the close time removed, only the install click's effect is left, and the launcher
        // must still skip the banner.
        assertTrue(AppHarness.start(launcher()).isFinishing());
    }

    /** Recreated at the third banner (a rotation): each page keeps its own view, and the screen resumes again. */
    @Test
    public void bannerRecreatedAtALaterPage() {
        ActivityController<SplashSyrivanActivity> c = Robolectric.buildActivity(SplashSyrivanActivity.class, launcher()).setup();
        ((ViewPager) c.get().findViewById(R.id.banner_view_pager)).setCurrentItem(2);
        // recreate replaces the activity instance; the pager must come back on page 2 with a child
        // view for all four pages.
        ViewPager pager = (ViewPager) c.recreate().get().findViewById(R.id.banner_view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(4, pager.getChildCount());
        // Pausing and resuming the recreated screen must run without an exception.
        c.pause().resume();
    }

    @Test
    public void splashLoadsTheMapWithProgressThenOpensMain() throws Exception {
        AppHarness.startContentServer();
        AppHarness.grantPermissions();
        AppHarness.connectBoundServices();
        Activity splash = AppHarness.start(new Intent(app(), SplashActivity.class));
        // awaitMain consumes the MainActivity intent, so the splash must have finished by then.
        awaitMain();
        assertTrue(splash.isFinishing());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_content_layout).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progress_bar).getVisibility());
        // The progress views are checked after the load, so they must still show the first-run
        // state.
        assertEquals("Подготовка к первому запуску...", ((TextView) splash.findViewById(R.id.progress_text_view)).getText().toString());

        Destination france = AppHarness.destination("france");
        Destination paris = AppHarness.destination("france/paris");
        assertEquals("Франция", france.getTitle());
        assertEquals("Париж", paris.getTitle());
        assertEquals(france.getId(), paris.getParent().getId());
        Dao<DestinationLink, Integer> links = AppHarness.db().getDao(DestinationLink.class);
        // Exactly one link row must join Paris to its parent France.
        assertEquals(1, links.queryBuilder().where().eq("parent_id", france.getId()).and().eq("child_id", paris.getId()).countOf());
        List<String> roots = new ArrayList<>();
        for (Destination d : dao().findRootDestinations(true)) {
            roots.add(d.getTitle());
        }
        // List.toString gives "[a, b]", so the root titles must come back in this order.
        assertEquals("[Италия, Франция]", roots.toString());
    }

    /** Asked again after an earlier refusal, the user refuses once more: the splash goes on, once. */
    @Test
    public void splashGoesOnOnceAfterTheRationale() throws Exception {
        AppHarness.connectBoundServices();
        // A rationale flag of true makes the permission look refused once already, so the request
        // is a repeat.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AppHarness.start(new Intent(app(), SplashActivity.class));
        refusePermissions();
        awaitMain();
        // After the main screen was started, half a second more must start nothing else.
        AppHarness.settle(500);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Left while it loads the map and opened again after the load, the splash goes on to the main screen. */
    @Test
    public void splashGoesOnWhenOpenedAgainAfterTheLoad() throws Exception {
        AppHarness.grantPermissions();
        AppHarness.connectBoundServices();
        // listen is registered before the splash starts, so the loader's completion broadcast
        // cannot be missed.
        Intent[] done = AppHarness.listen(InitialLoaderService.LOADER_COMPLETE_ACTION);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs tasks posted during setup so the load is under way before the splash is stopped.
        ShadowLooper.idleMainLooper();
        splash.pause().stop();
        AppHarness.waitFor("map.bson loaded", 60000, () -> done[0] != null);
        // Returning to the splash after the load finished must still lead to the main screen.
        splash.restart().resume();
        awaitMain();
    }

    /** map.bson is loaded once; a changed map.bson is loaded again over the same rows. */
    @Test
    public void splashLoadsTheMapOnlyWhenItChanged() throws Exception {
        AppHarness.grantPermissions();
        AppHarness.connectBoundServices();
        AppHarness.loadInitialData();
        Dao<Destination, Integer> destinations = AppHarness.db().getDao(Destination.class);
        Dao<DestinationLink, Integer> links = AppHarness.db().getDao(DestinationLink.class);
        long count = destinations.countOf();
        long linkCount = links.countOf();
        // The loaded map holds six destinations; later counts are compared against these.
        assertEquals(6, count);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        awaitMain();
        // With the map unchanged, the splash must reach the main screen without showing the
        // progress bar.
        assertEquals(View.GONE, splash.get().findViewById(R.id.progress_bar).getVisibility());
        splash.pause().stop().destroy();

        // A stored checksum that differs from the current map's makes the splash load the map
        // again.
        prefs().edit().putString(InitialLoaderService.LAST_MAP_MD5_PREF, "an older map").commit();
        Activity reload = AppHarness.start(new Intent(app(), SplashActivity.class));
        awaitMain();
        assertEquals(View.VISIBLE, reload.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(count, destinations.countOf());
        // Equal row counts after the reload show that existing rows are updated, not added again.
        assertEquals(linkCount, links.countOf());
    }

    @Test
    public void phrasebooksAreSeededFromTheirJsonOnce() throws Exception {
        AppHarness.connectBoundServices();
        seedPhrasebooks();
        // Each row holds the asset file name, the expected phrasebook name and the flag image
        // resource name.
        String[][] books = {{"PChina", "Китайский", "flag_china"}, {"PFrance", "Французский", "flag_france"},
                {"PGermany", "Немецкий", "flag_germany"}, {"PItaly", "Итальянский", "flag_italy"},
                {"PSpain", "Испанский", "flag_spain"}, {"PUK", "Английский", "flag_uk"}};
        List<Phrasebook> stored = dao().findPhrasebooks();
        assertEquals(6, stored.size());
        int items = 0;
        for (String[] book : books) {
            Phrasebook pb = null;
            for (Phrasebook p : stored) {
                // Keeps the last phrasebook whose name matches; if none matches, pb stays null and
                // the next line fails the test.
                pb = book[1].equals(p.getName()) ? p : pb;
            }
            assertEquals(book[2], pb.getImageResName());
            // The \A delimiter makes Scanner return the whole asset as one token; element 0 of the
            // JSON lists category names, element 1 holds per category the phrases as [Russian,
            // foreign, transcription].
            JSONArray json = new JSONArray(new Scanner(app().getAssets().open("phrasebooks/" + book[0] + ".json"), "UTF-8").useDelimiter("\\A").next());
            List<PhrasebookCategory> cats = dao().findPhrasebookCategories(pb.getId());
            assertEquals(json.getJSONArray(0).length(), cats.size());
            for (int c = 0; c < json.getJSONArray(0).length(); c++) {
                String name = json.getJSONArray(0).getString(c);
                PhrasebookCategory cat = null;
                for (PhrasebookCategory pc : cats) {
                    cat = name.equals(pc.getName()) ? pc : cat;
                }
                JSONArray phrases = json.getJSONArray(1).getJSONArray(c);
                List<String> expected = new ArrayList<>();
                for (int i = 0; i < phrases.length(); i++) {
                    JSONArray p = phrases.getJSONArray(i);
                    expected.add(p.getString(0) + "|" + p.getString(1) + "|" + p.getString(2));
                }
                List<String> actual = new ArrayList<>();
                for (PhrasebookItem item : dao().findPhrasebookItems(pb.getId(), cat.getId())) {
                    actual.add(item.getRussian() + "|" + item.getForeign() + "|" + item.getTranscription());
                }
                Collections.sort(expected);
                // Only expected is sorted, so findPhrasebookItems must return items already in
                // that string order.
                assertEquals(expected, actual);
                items += actual.size();
            }
        }
        Dao<PhrasebookItem, Integer> itemDao = AppHarness.db().getDao(PhrasebookItem.class);
        // The per-category totals must equal the whole table, so no item lies outside the checked
        // categories.
        assertEquals(items, itemDao.countOf());

        // A second seed run must leave both the phrasebook count and the item count unchanged.
        seedPhrasebooks();
        assertEquals(6, dao().findPhrasebooks().size());
        assertEquals(items, itemDao.countOf());
    }

    private static void seedPhrasebooks() throws Exception {
        Intent[] done = AppHarness.listen(PhrasebookLoaderService.PHRASEBOOK_LOADER_COMPLETE_ACTION);
        app().startService(new Intent(app(), PhrasebookLoaderService.class));
        // Blocks up to 30 s until the loader's completion broadcast fills done[0].
        AppHarness.waitFor("phrasebooks", 30000, () -> done[0] != null);
    }

    /** The user refuses what Dexter's own activity asks for. */
    static void refusePermissions() {
        // The next queued activity is the permission request screen the splash started.
        Activity request = AppHarness.startNext();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        // That screen asks the platform for permissions through this action; reading it also
        // removes it from the queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app()).getNextStartedActivity().getAction());
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Answers every requested permission with PERMISSION_DENIED under the original request
        // code.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
    }

    static void awaitMain() throws Exception {
        AppHarness.waitFor("MainActivity", 60000, () -> {
            // peekNextStartedActivity leaves the intent queued so the assertion below can take it
            // and check its flags.
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(app()).getNextStartedActivity().getFlags());
    }
}
