/*
 * Drives four screens under Robolectric, each test starting from a first-run state. The two
 * web-page screens are checked by what their WebView last loaded, compared with the raw resource
 * or asset it comes from. The two list screens are checked by waiting for a known row, tapping it
 * through the shared Steps helpers, checking the activity the tap asked for, then starting that
 * activity and waiting for its page text. The favourites test first stars a POI through the bound
 * DaoService so the list has a row to show.
 */
package com.syrivan.more;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListView;

import com.syrivan.AppHarness;
import com.syrivan.activity.AboutActivity;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.activity.DestinationsActivity;
import com.syrivan.activity.FavoritesActivity;
import com.syrivan.activity.MegafonActivity;
import com.syrivan.activity.PoiInfoActivity;
import com.syrivan.service.DaoService;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evsaria.syrivan.R;

/** J31 MegafonActivity, J32 AboutActivity, and FavoritesActivity and DestinationsActivity as hosts of their lists. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the favourites test loads the Paris pack on top of this state,
        // while the destinations test needs no pack for its country rows.
        AppHarness.firstRun();
    }

    @Test
    public void megafonShowsItsPageAndALinkLeavesOnlyAfterTheQuestion() throws Exception {
        Activity a = AppHarness.start(new Intent(app(), MegafonActivity.class));
        WebView web = (WebView) a.findViewById(R.id.web_view);
        // The page is loaded by URL from the raw resources, so the test checks the URL and then
        // reads the resource itself to confirm its content.
        assertEquals("file:///android_res/raw/m.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(read(app().getResources().openRawResource(R.raw.m)).contains("<h1>Евротариф</h1>"));

        // A true result means the WebView does not follow the link itself; the app asks first, and
        // the question is the latest alert dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.megafon.ru/"));
        // Only after the positive button is pressed and the looper settles does a view intent for
        // the link appear as the next started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle(100);
        assertEquals("https://www.megafon.ru/", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheAboutPage() throws Exception {
        Activity a = AppHarness.start(new Intent(app(), AboutActivity.class));
        // The about screen has no support action bar, and its page is the about.xml asset loaded
        // as data with a base URL, so the loaded text must equal the asset exactly.
        assertNull(((AppCompatActivity) a).getSupportActionBar());
        String page = shadowOf((WebView) a.findViewById(R.id.about)).getLastLoadDataWithBaseURL().data;
        assertEquals(read(app().getAssets().open("about.xml")), page);
        assertTrue(page.contains("Версия 1.8"));
    }

    @Test
    public void favoritesListsTheFavoritePoisAndARowOpensThePoi() throws Exception {
        AppHarness.loadPack("france/paris");
        // Binds DaoService directly and stars the Louvre before FavoritesActivity opens, so the
        // list has exactly that one favourite.
        Intent intent = new Intent(app(), DaoService.class);
        ((DaoService.DaoBinder) AppHarness.service(DaoService.class, intent).onBind(intent)).togglePoiFavorite("paris-louvre");

        Activity a = AppHarness.start(new Intent(app(), FavoritesActivity.class));
        // The list fills in asynchronously, so the test waits for the row text before tapping it.
        AppHarness.waitFor("the favorite", 10000, () -> AppHarness.visibleText(a.getWindow().getDecorView()).contains("Лувр"));
        Steps.tap(Steps.find(a, ListView.class), "Лувр");
        Activity poi = AppHarness.startNext();
        assertEquals(PoiInfoActivity.class, poi.getClass());
        AppHarness.waitFor("the POI page", 10000,
                () -> AppHarness.visibleText(poi.getWindow().getDecorView()).contains("Лувр — одна из главных"));
    }

    @Test
    public void destinationsListsTheCountriesAndARowOpensTheCountry() throws Exception {
        Activity a = AppHarness.start(new Intent(app(), DestinationsActivity.class));
        AppHarness.waitFor("the countries", 10000, () -> AppHarness.visibleText(a.getWindow().getDecorView()).contains("Франция"));
        Steps.tap(Steps.find(a, ListView.class), "Франция");
        // peek reads the pending intent without consuming it, so startNext can still start it
        // afterwards.
        Intent next = shadowOf(app()).peekNextStartedActivity();
        assertEquals(DestinationInfoActivity.class.getName(), next.getComponent().getClassName());
        // The row passes the country's id as an int extra; 0 is only the fallback for a missing
        // extra, which would fail the comparison.
        assertEquals(AppHarness.destination("france").getId(), next.getIntExtra("DESTINATION_ID_EXTRA", 0));
        Activity country = AppHarness.startNext();
        AppHarness.waitFor("the country page", 10000,
                () -> AppHarness.visibleText(country.getWindow().getDecorView()).contains("Страна вина, сыра и замков"));
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only the start of input, so one next() returns the whole stream
        // as a single string; an empty stream would throw NoSuchElementException instead.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
