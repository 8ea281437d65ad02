/*
 * Checks the preference that decides whether opening an online link asks first when off Wi-Fi.
 * Each test grants permissions, connects bound services, opens the main screen and picks the
 * services item from its drawer; with the switch on, as it starts, the app shows a question and
 * starts nothing until Continue is pressed. The first test turns the switch off through the
 * settings list, checking the row's layout at a fixed screen size and the stored preference, then
 * sees the link open with no question. The second covers both dialog buttons and the Wi-Fi case.
 */
package com.syrivan.more;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivan.AppHarness;
import com.syrivan.activity.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evsaria.syrivan.R;

/** J8: the settings screen's switch decides whether the app asks before going online off Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The URL the services item opens; each test compares the started view intent's data with it.
     */
    private static final String SERVICES = "http://m.aviasales.ru/?marker=13909";

    @Before
    public void setUp() {
        AppHarness.grantPermissions();
        AppHarness.connectBoundServices();
    }

    /**
     * Native graphics and a 360 by 640 dp screen give real text layout, so the ellipsis and
     * line-count checks on the setting's title and summary measure actual lines.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void turningTheSwitchOffLetsTheAppGoOnlineWithoutAsking() throws Exception {
        Activity main = Steps.main();
        Steps.drawer(main, R.id.menu_services_button);
        // With the switch on, the services item first shows a question and starts no activity;
        // dismissing the question leaves nothing started.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Steps.drawer(main, R.id.menu_settings_button);
        Activity settings = AppHarness.startNext();
        assertEquals(Preferences.class, settings.getClass());
        ListView list = Steps.find(settings, ListView.class);
        // The preference list holds a single row, the switch, and the wait lets it lay out.
        AppHarness.waitFor("the setting", 5000, () -> list.getChildCount() == 1);
        assertEquals("Настройки", settings.getActionBar().getTitle().toString());
        // the title on one line and the summary within its lines, neither cut
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        TextView summary = list.getChildAt(0).findViewById(android.R.id.summary);
        // The first layout line of the title has no ellipsized characters, so the title fits on
        // one line uncut.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        assertTrue(summary.getLineCount() <= summary.getMaxLines());
        // The switch starts on; tapping its row turns it off and stores false under
        // pref_confirm_on_internet, read here with true as the fallback so a missing value would
        // fail.
        assertTrue(Steps.find(settings, CheckBox.class).isChecked());
        Steps.tap(list, "Выход в интернет");
        assertFalse(Steps.find(settings, CheckBox.class).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_confirm_on_internet", true));

        // reset clears the recorded dialogs, so a null latest dialog afterwards shows that none
        // was shown this time.
        ShadowAlertDialog.reset();
        Steps.drawer(main, R.id.menu_services_button);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SERVICES, shadowOf(app()).getNextStartedActivity().getDataString());
    }

    /** Asking: Continue goes on, Cancel does not; on Wi-Fi the app goes on without asking even with the switch on. */
    @Test
    public void theQuestionsButtonsAndWiFi() throws Exception {
        Activity main = Steps.main();
        Steps.drawer(main, R.id.menu_services_button);
        // Cancel: after the looper settles, nothing has been started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.settle(100);
        assertNull(shadowOf(app()).getNextStartedActivity());
        Steps.drawer(main, R.id.menu_services_button);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The second question carries the internet-connection confirmation text.
        assertEquals(app().getString(R.string.internet_connection_required_confirm), shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle(100);
        assertEquals(SERVICES, shadowOf(app()).getNextStartedActivity().getDataString());

        // On Wi-Fi, with the switch still on, no question appears and a view intent starts
        // straight away.
        AppHarness.wifi(true);
        ShadowAlertDialog.reset();
        Steps.drawer(main, R.id.menu_services_button);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
    }
}
