/*
 * Covers a country's guide page and its cities, opened from MainActivity's list. The first test
 * loads France and Paris and checks the headline, description, flag, the two-photo gallery with
 * its dots, and the four menu sections with the intent each starts. It also checks the city list
 * before and after "show all", and Paris opening its own page with a different menu. The second
 * test loads Rome and Paris, leaves Rome's long-press menu unused, then removes Paris through its
 * menu and confirmation, and checks that only Paris lost its pack. Views are looked up through
 * Guide.current, so each belongs to the page the pager marks visible.
 */
package com.syrivan.guide;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrivan.AppHarness;
import com.syrivan.activity.DestinationInfoActivity;
import com.syrivan.activity.EventsActivity;
import com.syrivan.activity.GalleryActivity;
import com.syrivan.activity.InfoActivity;
import com.syrivan.activity.PoiActivity;
import com.syrivan.ui.PageIndicator;
import com.syrivan.ui.SmallGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** J11: the guide page of a country and of its city, reached from MainActivity's list. */
@RunWith(RobolectricTestRunner.class)
public class DestinationPageTest {

    @Test
    public void showsTheCountryItsSectionsAndItsCities() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france");
        AppHarness.loadPack("france/paris");
        // Kept to compare with the destination id each non-gallery section passes on.
        int france = Guide.dest("france").getId();
        Activity page = Guide.open("Франция");
        assertEquals("Страна вина, сыра и замков", Guide.text(Guide.current(page, R.id.content), R.id.headline));
        assertTrue(Guide.text(Guide.current(page, R.id.content), R.id.description).startsWith("Франция — страна вина"));
        ImageView flag = Guide.current(page, R.id.flag_image_h);
        // The flag can be applied after the page shows, so the wait covers both its drawable and
        // its FIT_XY scale type.
        AppHarness.waitFor("the flag", 10000, () -> flag.getDrawable() != null && flag.getScaleType() == ImageView.ScaleType.FIT_XY);
        SmallGallery gallery = Guide.current(page, R.id.gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        assertTrue(gallery.isShown());
        // a dot a photo
        PageIndicator dots = Guide.current(page, R.id.page_indicator);
        assertTrue(dots.isShown());
        // UNSPECIFIED lets the indicator take its natural width: two photos at 12dp each, so at
        // density 2.0 that is 2 * 12 * 2 = 48px, within 1px for rounding.
        dots.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(2 * 12 * page.getResources().getDisplayMetrics().density, dots.getMeasuredWidth(), 1);

        // each section opens its screen, for this country
        ViewGroup menu = Guide.current(page, R.id.menu_list);
        assertEquals("Галерея\nИнформация\nМеста\nСобытия\n", AppHarness.visibleText(menu));
        // Listed in the menu's row order, matching the text asserted above.
        Class<?>[] screens = {GalleryActivity.class, InfoActivity.class, PoiActivity.class, EventsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The rows sit at child indexes 0, 2, 4 and 6, with another child between each pair.
            menu.getChildAt(2 * i).performClick();
            Intent next = shadowOf(app()).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The gallery passes its 2 images instead of an id; the other three pass France's id
            // under the plain key "DESTINATION_ID_EXTRA".
            assertEquals(i == 0 ? 2 : france, i == 0 ? next.getParcelableArrayListExtra(GalleryActivity.IMAGES_EXTRA).size()
                    : next.getIntExtra("DESTINATION_ID_EXTRA", -1));
        }

        // the loaded city, ready to open; "show all" adds the other with its download button
        ViewGroup cities = Guide.current(page, R.id.destinations_list);
        // Only the loaded Paris is listed at first, followed by the "show all" row.
        assertEquals("Париж\n›\nПоказать все\n", AppHarness.visibleText(cities));
        Guide.row(cities, "Показать все").performClick();
        // The "show all" row is replaced by Nice, which has no pack and so shows its download
        // button.
        assertEquals("Париж\n›\nНицца\n", AppHarness.visibleText(cities));
        assertTrue(Guide.row(cities, "Ницца").findViewById(R.id.download_button).isShown());
        Guide.row(cities, "Париж").performClick();
        // peek keeps the intent queued for startNext below.
        assertEquals(Guide.dest("france/paris").getId(), shadowOf(app()).peekNextStartedActivity().getIntExtra("DESTINATION_ID_EXTRA", -1));
        // a new page above the country's, so Back returns to it
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, app().getPackageManager().getActivityInfo(
                new ComponentName(app(), DestinationInfoActivity.class), 0).launchMode);
        Activity city = AppHarness.startNext();
        AppHarness.waitFor("Paris's page", 10000, () -> Guide.shows(city, "Париж"));
        // A city's menu differs from a country's: an offline map and routes, with no info or
        // events.
        assertEquals("Офлайн-карта\nГалерея\nМеста\nМаршруты\n", AppHarness.visibleText(Guide.current(city, R.id.menu_list)));
    }

    @Test
    public void removesTheCityPickedInTheLongPressMenu() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("italy/rome");
        AppHarness.loadPack("france/paris");
        Activity page = Guide.open("Италия");
        // a long press on Rome, its menu left unused
        Guide.row(Guide.current(page, R.id.destinations_list), "Рим").performLongClick();
        // Closed without a choice, so Rome must stay loaded, as the last assert checks.
        ShadowDialog.getLatestDialog().dismiss();
        // over to France's page: a long press on Paris, its "remove" picked and confirmed
        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(1);
        AppHarness.waitFor("France's page", 10000, () -> Guide.shows(page, "Франция"));
        View paris = Guide.row(Guide.current(page, R.id.destinations_list), "Париж");
        paris.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 is the one that leads to the removal confirmation checked below.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Lets the item's handler run and put up its confirmation dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(AppHarness.visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .startsWith("Удалить путеводитель «Париж»"));
        Guide.yes();
        // The row view kept from before the removal shows the download button again once Paris's
        // pack is gone.
        AppHarness.waitFor("Paris removed", 10000, () -> paris.findViewById(R.id.download_button).isShown());
        assertFalse(Guide.dest("france/paris").isLoaded());
        assertTrue(Guide.dest("italy/rome").isLoaded());
    }
}
