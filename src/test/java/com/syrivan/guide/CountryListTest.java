/*
 * After a first run with only Rome's pack loaded, checks MainActivity's country list both ways.
 * With all countries it shows Italy and France, and with the downloaded toggle only Italy.
 * Clicking Italy starts DestinationInfoActivity with Italy's id, and row 0's install button starts
 * a VIEW intent. The toggle and list asserts run on views taken once from the same activity, so
 * every check waits for the adapter change to be laid out before reading rows.
 */
package com.syrivan.guide;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.syrivan.AppHarness;
import com.syrivan.activity.DestinationInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evsaria.syrivan.R;

/** J10: MainActivity's country list, its all/downloaded toggle, its install banner, a row opening the guide page. */
@RunWith(RobolectricTestRunner.class)
public class CountryListTest {

    @Test
    public void listsCountriesFiltersDownloadedAndOpensOne() throws Exception {
        Guide.firstRun();
        // Italy counts as downloaded through its city Rome
        AppHarness.loadPack("italy/rome");
        Activity main = Guide.main();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // rows reads only laid-out children, which Guide.main has waited for.
        assertEquals("Италия\nФранция\n", rows(list));

        ToggleButton all = (ToggleButton) main.findViewById(R.id.left_button);
        ToggleButton downloaded = (ToggleButton) main.findViewById(R.id.right_button);
        downloaded.performClick();
        // Two rows are the banner plus Italy; waiting on both counts makes sure the children are
        // rebuilt, not only the adapter.
        AppHarness.waitFor("the downloaded filter", 10000, () -> list.getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Италия\n", rows(list));
        assertTrue(downloaded.isChecked());
        assertFalse(all.isChecked());

        Guide.clickRow(list, "Италия");
        Intent open = shadowOf(app()).peekNextStartedActivity();
        assertEquals(DestinationInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AppHarness.destination("italy").getId(), open.getIntExtra(DestinationInfoActivity.DESTINATION_ID_EXTRA, -1));
        // The click came with the downloaded filter on, and the default true makes a missing extra
        // fail too.
        assertFalse(open.getBooleanExtra(DestinationInfoActivity.SHOW_ALL_EXTRA, true));
        Activity page = AppHarness.startNext();
        AppHarness.waitFor("Italy's page", 10000, () -> Guide.shows(page, "Италия"));

        all.performClick();
        // Three rows are the banner, Italy and France.
        AppHarness.waitFor("all countries", 10000, () -> list.getCount() == 3 && list.getChildCount() == 3);
        assertEquals("Италия\nФранция\n", rows(list));

        // getNextStartedActivity takes the intent off the queue, unlike the peek used for the
        // page.
        list.getChildAt(0).findViewById(R.id.btn_install).performClick();
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("https://redirect.appmetrica.yandex.com/serve/889973751171541127", install.getDataString());
    }

    /** The titles of the destination rows (row 0 is the banner). */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Starting at 1 skips the banner, and each title's text ends with a newline, so Italy and
        // France give "Италия\nФранция\n".
        for (int i = 1; i < list.getChildCount(); i++) {
            sb.append(AppHarness.visibleText(list.getChildAt(i).findViewById(R.id.title)));
        }
        return sb.toString();
    }
}
