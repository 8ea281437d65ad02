package com.syrivan.guide;

import static com.syrivan.AppHarness.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivan.AppHarness;
import com.syrivan.activity.MainActivity;
import com.syrivan.bo.Destination;

import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** Steps the guide tests share: a first run, the network, the screens the app opens, their rows and dialogs. */
final class Guide {
    private Guide() {
    }

    /** A first run on Wi-Fi. */
    static void firstRun() throws Exception {
        AppHarness.firstRun();
        AppHarness.wifi(true);
    }

    /** MainActivity as the splash starts it, once its country list shows. */
    static Activity main() throws Exception {
        Activity main = AppHarness.start(new Intent(app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        AppHarness.waitFor("the country list", 10000, () -> list.getCount() > 1 && list.getChildCount() == list.getCount());
        return main;
    }

    /** Clicks the country in MainActivity's list; the page the app opens, once it shows the country. */
    static Activity open(String title) throws Exception {
        ListView list = (ListView) main().findViewById(android.R.id.list);
        clickRow(list, title);
        Activity page = AppHarness.startNext();
        AppHarness.waitFor("the page of " + title, 10000, () -> shows(page, title));
        return page;
    }

    static void clickRow(ListView list, String title) {
        int i = list.indexOfChild(row(list, title));
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    static boolean shows(Activity page, String title) {
        TextView name = current(page, R.id.name);
        return name != null && title.contentEquals(name.getText()) && current(page, R.id.content).isShown();
    }

    /** The view of the pager's current page, whose fragment the pager adapter marks visible. */
    @SuppressWarnings("unchecked")
    static <T extends View> T current(Activity page, int id) {
        List<Fragment> fragments = ((FragmentActivity) page).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) {
                return (T) f.getView().findViewById(id);
            }
        }
        return null;
    }

    static Destination dest(String stringId) {
        try {
            return AppHarness.destination(stringId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The child row whose visible text starts with the given one. */
    static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHarness.visibleText(rows.getChildAt(i)).startsWith(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in\n" + AppHarness.visibleText(rows));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the page's options menu item (AppCompat's action bar is a Toolbar). */
    static void menu(Activity page, String title) {
        MenuBuilder menu = (MenuBuilder) toolbar(page.getWindow().getDecorView()).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible()) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static Toolbar toolbar(View v) {
        Toolbar found = v instanceof Toolbar ? (Toolbar) v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = toolbar(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** Confirms the dialog on screen (its button handler runs on the main looper). */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text (or the title) of the notification with this id, null when none. */
    static String notification(int id, String extra) {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(extra));
    }
}
