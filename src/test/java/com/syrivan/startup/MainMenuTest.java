/*
 * Drives MainActivity under Robolectric through its navigation drawer, its permission-denied
 * frame, the services menu link and the rate dialog, checking fragments, action bar titles,
 * started intents and shown dialogs. Each test runs the harness setup first, then grants or
 * withholds permissions and toggles Wi-Fi through AppHarness before starting the activity. The
 * helpers select a drawer item, click a dialog button or fetch the latest dialog that is still
 * showing, and each runs the main looper so assertions see the state after the UI has reacted.
 * getNextStartedActivity removes an entry from the shadow application's queue, so a null there
 * means nothing was started since the last check.
 */
package com.syrivan.startup;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syrivan.AppHarness;
import com.syrivan.activity.DestinationListFragment;
import com.syrivan.activity.FavoriteListFragment;
import com.syrivan.activity.MainActivity;
import com.syrivan.activity.PhasebookListFragment;
import com.syrivan.activity.PoiListFragment;
import com.syrivan.activity.Preferences;
import com.syrivan.activity.SearchFragment;
import com.syrivan.activity.SplashSyrivanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.evsaria.syrivan.R;

/** MainActivity: the drawer's screens, the permission frame, the services link and the rate-the-app dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Runs before every test, so each test starts with the harness's bound services connected.
     */
    @Before
    public void freshDatabase() {
        AppHarness.connectBoundServices();
    }

    /**
     * Opens the drawer without animation and fires the menu item as a tap would, then lets a
     * second of main-looper time pass and settles, so the fragment swap and title change are done
     * before the caller asserts.
     */
    private static void select(Activity main, int item) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // a user who looks at the screen for a second
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHarness.settle(200);
    }

    /**
     * Presses the button and drains the main looper, so the button's listener and any activity it
     * starts have run before the caller checks.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * ShadowAlertDialog keeps the last dialog built even after it is dismissed, so the isShowing
     * check turns a closed dialog into null, and tests read null as no question asked.
     */
    private static AlertDialog shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        AppHarness.grantPermissions();
        AppHarness.loadInitialData();
        MainActivity main = (MainActivity) AppHarness.start(new Intent(app(), MainActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.permission_denied_frame).getVisibility());
        AppHarness.waitFor("the countries", 10000,
                () -> AppHarness.visibleText(main.findViewById(R.id.content_frame)).contains("Франция"));

        // Each row holds the drawer item id, the fragment class expected in content_frame and the
        // action bar title; the guide item comes last and returns to the start screen.
        Object[][] screens = {{R.id.menu_poi_near_button, PoiListFragment.class, "Места рядом"},
                {R.id.menu_fav_button, FavoriteListFragment.class, "Избранное"},
                {R.id.menu_phrasebook_button, PhasebookListFragment.class, "Разговорник"},
                {R.id.menu_search_button, SearchFragment.class, "Поиск"},
                {R.id.menu_guide_button, DestinationListFragment.class, "Syrivan"}};
        for (Object[] screen : screens) {
            select(main, (Integer) screen[0]);
            assertTrue(((Class<?>) screen[1]).isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
            assertEquals(screen[2], main.getSupportActionBar().getTitle().toString());
        }

        // Settings opens as a separate activity rather than a fragment, so it shows up in the
        // started-activity queue instead of content_frame.
        select(main, R.id.menu_settings_button);
        assertEquals(Preferences.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Back from another screen returns to the countries
        select(main, R.id.menu_fav_button);
        // Back goes straight to onKeyDown, so the activity's own key handling decides that the
        // favourites screen returns to the destination list.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.settle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DestinationListFragment);
        assertEquals("Syrivan", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refusedPermissionsShowTheRecheckFrame() throws Exception {
        // No permissions are granted in this test, so the denied frame is visible from the first
        // launch.
        MainActivity main = (MainActivity) AppHarness.start(new Intent(app(), MainActivity.class));
        View frame = main.findViewById(R.id.permission_denied_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());

        // asked again, the user refuses
        frame.findViewById(R.id.btn_permission_recheck).performClick();
        // The refusal arrives after the recheck click, so the frame must stay up, the activity
        // must stay alive and nothing may be launched.
        StartupTest.refusePermissions();
        AppHarness.settle(300);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // allowed: the app starts over from its launcher screen
        AppHarness.grantPermissions();
        frame.findViewById(R.id.btn_permission_recheck).performClick();
        AppHarness.waitFor("the restart", 5000, () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashSyrivanActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared as an exact set, so any extra or missing flag on the restart
        // intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY, restart.getFlags());
        assertTrue(main.isFinishing());
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void servicesLinkAsksFirstOffWifi() throws Exception {
        AppHarness.grantPermissions();
        MainActivity main = (MainActivity) AppHarness.start(new Intent(app(), MainActivity.class));
        String services = "http://m.aviasales.ru/?marker=13909";

        // On Wi-Fi the link opens at once as an ACTION_VIEW intent with no dialog.
        AppHarness.wifi(true);
        select(main, R.id.menu_services_button);
        assertNull(shownDialog());
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(services, open.getDataString());

        // Off Wi-Fi the confirm dialog comes first and nothing starts until it is answered; the
        // negative button drops the link.
        AppHarness.wifi(false);
        select(main, R.id.menu_services_button);
        AlertDialog confirm = shownDialog();
        assertEquals(main.getString(R.string.internet_connection_required_confirm),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app()).getNextStartedActivity());

        select(main, R.id.menu_services_button);
        // The positive button opens the same address the Wi-Fi case opened.
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(services, shadowOf(app()).getNextStartedActivity().getDataString());

        // the setting turned off: no question
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_confirm_on_internet", false).commit();
        // The preference was written with commit(), which writes synchronously, so this select
        // already reads pref_confirm_on_internet as false and opens the link without asking.
        select(main, R.id.menu_services_button);
        assertNull(shownDialog());
        assertEquals(services, shadowOf(app()).getNextStartedActivity().getDataString());
    }

    /** Each launch of MainActivity counts once an hour; from the second count on Wi-Fi the dialog asks. */
    @Test
    public void rateDialogAfterTheSecondLaunchOnWifi() throws Exception {
        AppHarness.grantPermissions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        AppHarness.wifi(true);
        // A single controller resumed twice counts as one launch, so no dialog shows yet.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.settle(200);
        first.pause().stop().restart().start().resume();
        AppHarness.settle(200);
        assertNull(shownDialog());
        first.pause().stop().destroy();

        AppHarness.wifi(false);
        // Off Wi-Fi no dialog shows; with Wi-Fi back on, the next launch brings the vote dialog,
        // answered with Later.
        assertNull(launch(DialogInterface.BUTTON_NEGATIVE));
        AppHarness.wifi(true);
        AlertDialog vote = launch(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.vote_title), shadowOf(vote).getTitle().toString());

        // Later: not for a day
        assertNull(shadowOf(app()).getNextStartedActivity());
        // After Later the next two launches ask nothing; setting vote.showTime to one millisecond
        // before now lets the following launch ask again.
        assertNull(launch(DialogInterface.BUTTON_NEGATIVE));
        assertNull(launch(DialogInterface.BUTTON_NEGATIVE));
        prefs.edit().putLong("vote.showTime", System.currentTimeMillis() - 1).commit();

        // Rate: the store page, and never again
        assertNotNull(launch(DialogInterface.BUTTON_POSITIVE));
        // Rate opens the store address from R.string.url_vote_on_store, and the launch after it
        // asks nothing.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getString(R.string.url_vote_on_store), store.getDataString());
        assertNull(launch(DialogInterface.BUTTON_POSITIVE));

        // No, on a vote state as new: never again, nothing opened
        prefs.edit().putBoolean("vote.needCheck", true).putLong("vote.checkTime", 0).commit();
        // Setting vote.needCheck to true and vote.checkTime to 0 brings the dialog back; the
        // neutral button opens nothing and the next launch asks nothing.
        assertNotNull(launch(DialogInterface.BUTTON_NEUTRAL));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(launch(DialogInterface.BUTTON_NEUTRAL));
    }

    /** Starts MainActivity, answers its rate dialog (if it asks) with the button, and closes it; the dialog or null. */
    private static AlertDialog launch(int button) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.settle(200);
        AlertDialog d = shownDialog();
        // With no dialog showing there is nothing to answer, and the null is returned for the
        // caller to assert.
        if (d != null) {
            click(d, button);
        }
        // Destroying the controller each time makes every call a separate launch of MainActivity.
        c.pause().stop().destroy();
        return d;
    }
}
