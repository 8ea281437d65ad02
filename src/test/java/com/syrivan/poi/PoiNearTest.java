/*
 * Tests of "POIs near me", opened from the drawer of MainActivity. Robolectric's shadow
 * LocationManager supplies fixes: a last known location whose age is set through its time, or a
 * live one sent with simulateLocation. Each test loads the Paris data, sets a fix, opens the list,
 * and checks the rows sorted by distance from the fix, with the distance before the destination
 * name. The second test advances the main looper past the search time-out and asks again from the
 * toolbar menu.
 */
package com.syrivan.poi;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.syrivan.AppHarness;
import com.syrivan.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** J16b: "POIs near me" from the drawer, with the device location that LocationService finds. */
@RunWith(RobolectricTestRunner.class)
public class PoiNearTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final long HOUR = 3600000L;

    /**
     * A new shadow is taken for each test instance; tests set last known fixes, provider states
     * and live fixes through it.
     */
    private final ShadowLocationManager locations = shadowOf(app().getSystemService(LocationManager.class));

    /**
     * Time is set ageMillis before now, so the app sees the fix as that old; an age of 0 makes a
     * fresh fix.
     */
    private static Location fix(String provider, double lat, double lng, long ageMillis) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis() - ageMillis);
        return l;
    }

    /**
     * Item menu_poi_near_button of the drawer adds the list; it is awaited because it is not there
     * straight after the menu action.
     */
    private static Activity openNearMe() throws Exception {
        Activity main = AppHarness.start(new Intent(app(), MainActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_poi_near_button, 0);
        AppHarness.waitFor("the list", 10000, () -> main.findViewById(android.R.id.list) != null);
        return main;
    }

    @Test
    public void listsPoisNearTheLastKnownLocationByDistance() throws Exception {
        PoiData.loadParis();
        locations.setProviderEnabled(GPS, true);
        // beside the Musée d'Orsay, just now
        locations.setLastKnownLocation(GPS, fix(GPS, 48.8600, 2.3270, 0));
        Activity main = openNearMe();
        ListView list = main.findViewById(android.R.id.list);
        AppHarness.waitFor("editors' choice near me", 10000, () -> list.getChildCount() == 2);
        // Nearer first; near distances in metres, the farther one in kilometres with one decimal
        // (778 м, 1.8 км).
        assertEquals("Лувр | 778 м, Париж\nСобор Парижской Богоматери | 1.8 км, Париж\n", PoiData.rows(list));

        main.findViewById(R.id.left_button).performClick();
        // All POIs near me: three rows with no section headers, the Musée d'Orsay first at 29 м.
        AppHarness.waitFor("all near me", 10000, () -> list.getChildCount() == 3);
        assertEquals("Музей Орсе | 29 м, Париж\nЛувр | 778 м, Париж\nСобор Парижской Богоматери | 1.8 км, Париж\n",
                PoiData.rows(list));
        PoiData.tap(list, 0);
        Intent info = PoiData.started();
        assertEquals(PoiData.poi("paris-orsay"), info.getIntExtra("POI_ID_EXTRA", -1));
        Activity page = AppHarness.start(info);
        // Opened from this list, the POI page adds a Расстояние row with the same 29 м.
        AppHarness.waitFor("the POI page with its distance", 10000,
                () -> PoiData.text(page).startsWith("Музей Орсе\n(Musée d'Orsay)\nРасстояние\n29 м\n"));
    }

    /** A fix older than 12 hours counts as none; after 30 s without one the list says so; the menu item asks again. */
    @Test
    public void showsNoLocationAfterTheTimeOutAndRefreshFindsOne() throws Exception {
        PoiData.loadParis();
        // Thirteen hours exceeds the 12-hour limit, so the screen keeps searching and lists
        // nothing.
        locations.setLastKnownLocation(GPS, fix(GPS, 48.8600, 2.3270, 13 * HOUR));
        Activity main = openNearMe();
        ListView list = main.findViewById(android.R.id.list);
        AppHarness.settle(300);
        assertTrue(PoiData.text(main).contains("Ищем, где вы\n"));
        assertEquals(0, list.getChildCount());
        // Moving the main looper clock 31 s passes the 30 s time-out, and the no-location text
        // appears.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(PoiData.text(main).contains("Местоположение не найдено\n"));

        // The fresh fix is at the Louvre's point, so after item 1 of the toolbar menu asks again
        // the Louvre reads 0 м.
        locations.setLastKnownLocation(GPS, fix(GPS, 48.8606, 2.3376, 0));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        AppHarness.waitFor("editors' choice near me", 10000, () -> list.getChildCount() == 2);
        assertEquals("Лувр | 0 м, Париж\nСобор Парижской Богоматери | 1.2 км, Париж\n", PoiData.rows(list));
    }

    /** A stored fix between 5 minutes and 12 hours old is listed at once, and the first live fix replaces it. */
    @Test
    public void listsAnHourOldFixThenTheLiveOne() throws Exception {
        PoiData.loadParis();
        // An hour-old fix at Notre-Dame lists Notre-Dame first at 0 м.
        locations.setLastKnownLocation(GPS, fix(GPS, 48.8530, 2.3499, HOUR));
        Activity main = openNearMe();
        ListView list = main.findViewById(android.R.id.list);
        AppHarness.waitFor("editors' choice near me", 10000, () -> list.getChildCount() == 2);
        assertEquals("Собор Парижской Богоматери | 0 м, Париж\nЛувр | 1.2 км, Париж\n", PoiData.rows(list));
        // The live fix at the Louvre's point reorders the list, the Louvre now first at 0 м.
        locations.simulateLocation(fix(GPS, 48.8606, 2.3376, 0));
        AppHarness.waitFor("the list near the live fix", 10000, () -> PoiData.rows(list).startsWith("Лувр | 0 м"));
    }
}
