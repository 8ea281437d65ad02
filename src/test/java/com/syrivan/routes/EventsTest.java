package com.syrivan.routes;

import static com.syrivan.AppHarness.app;
import static com.syrivan.AppHarness.db;
import static com.syrivan.AppHarness.visibleText;
import static com.syrivan.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.syrivan.AppHarness;
import com.syrivan.activity.EventInfoActivity;
import com.syrivan.activity.EventsActivity;
import com.syrivan.bo.Destination;
import com.syrivan.bo.Event;
import com.syrivan.bo.EventInterval;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.evsaria.syrivan.R;

/**
 * A destination's events (J19) and an event's details (J20) on Paris's shipped pack, and how the "when" line picks
 * and words an event's interval.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private Destination paris;

    @Before
    public void setUp() throws Exception {
        AppHarness.firstRun();
        AppHarness.loadPack("france");
        paris = AppHarness.loadPack("france/paris");
    }

    private static int eventId(String stringId) throws Exception {
        return db().getDao(Event.class).queryForEq("stringId", stringId).get(0).getId();
    }

    /** The event's screen as the events list opens it. */
    private ActivityController<EventInfoActivity> event(String stringId) throws Exception {
        return Robolectric.buildActivity(EventInfoActivity.class, new Intent(app(), EventInfoActivity.class)
                .putExtra("EVENT_ID_EXTRA", eventId(stringId)).putExtra("DESTINATION_ID_EXTRA", paris.getId())).setup();
    }

    /** Opens the event as the events list does and returns the pager's page on screen once it has its texts. */
    private View eventPage(String stringId) throws Exception {
        return AppHarness.shownPage(event(stringId).get(), "the event page");
    }

    @Test
    public void eventsListShowsSectionsAndOpensTheTappedEvent() throws Exception {
        Activity a = AppHarness.start(new Intent(app(), EventsActivity.class).putExtra("DESTINATION_ID_EXTRA", paris.getId()));
        ListView list = a.findViewById(android.R.id.list);
        waitFor("the events", 10000, () -> list.getChildCount() == 4);
        assertEquals("Выбор редакции\nФестиваль: Париж\nПариж\nОстальные\nЯрмарка: Париж\nПариж\n", visibleText(list));

        // a section header opens nothing
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(shadowOf(app()).getNextStartedActivity());

        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(eventId("paris-fair"), next.getIntExtra("EVENT_ID_EXTRA", -1));
        assertEquals(paris.getId(), next.getIntExtra("DESTINATION_ID_EXTRA", -1));
    }

    @Test
    public void eventDetailsShowWhereWhenAndOpenTheSiteOnceConfirmed() throws Exception {
        View page = eventPage("paris-fair");
        String year = Calendar.getInstance().get(Calendar.YEAR) < 2027 ? " 2027 г." : "";
        assertEquals("Ярмарка: Париж\nГде\nПариж, Франция, Музей Орсе\nКогда\n1-24 декабря" + year
                + "\nСайт\nhttp://example.org/paris-fair\nЯрмарка: Париж.\n", visibleText(page));

        page.findViewById(R.id.site).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/paris-fair", browser.getDataString());

        // with no app to open it, the tap opens nothing
        shadowOf(app()).checkActivities(true);
        page.findViewById(R.id.site).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Left while its events load and opened again, the events list shows them. */
    @Test
    public void listLeftWhileLoadingShowsTheEventsOnReturn() throws Exception {
        PausedExecutorService bg = AppHarness.pauseTasks();
        ActivityController<EventsActivity> list = Robolectric.buildActivity(EventsActivity.class,
                new Intent(app(), EventsActivity.class).putExtra("DESTINATION_ID_EXTRA", paris.getId())).setup();
        ShadowLooper.idleMainLooper();
        list.pause().stop().restart().resume();
        bg.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((ListView) list.get().findViewById(android.R.id.list)).getCount());
        assertEquals(View.GONE, list.get().findViewById(R.id.progress_bar).getVisibility());
    }

    /** Left while the events load and opened again, the event's screen shows the event. */
    @Test
    public void eventLeftWhileLoadingShowsTheEventOnReturn() throws Exception {
        PausedExecutorService bg = AppHarness.pauseTasks();
        ActivityController<EventInfoActivity> event = event("paris-fair");
        ShadowLooper.idleMainLooper();
        event.pause().stop().restart().resume();
        ShadowPausedAsyncTask.overrideExecutor(null);
        bg.runAll();
        assertTrue(visibleText(AppHarness.shownPage(event.get(), "the event page")).startsWith("Ярмарка: Париж\n"));
    }

    /** The event's pages, left before their service connects, release their binding. */
    @Test
    public void pagesLeftBeforeTheyConnectReleaseTheirBinding() throws Exception {
        PausedExecutorService bg = AppHarness.pauseTasks();
        ActivityController<EventInfoActivity> event = event("paris-fair");
        ShadowLooper.idleMainLooper();
        int bound = shadowOf(app()).getBoundServiceConnections().size();
        bg.runAll();
        // the events arrive: the pages are made and bind
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(app()).getBoundServiceConnections().size() > bound);
        event.pause().stop();
        assertEquals(bound, shadowOf(app()).getBoundServiceConnections().size());
    }

    private static EventInterval interval(Event event, int y1, int m1, int d1, int y2, int m2, int d2, boolean indeterminate) {
        EventInterval i = new EventInterval();
        i.setEvent(event);
        i.setSinceDate(new GregorianCalendar(y1, m1 - 1, d1, 12, 0).getTime());
        i.setUntilDate(new GregorianCalendar(y2, m2 - 1, d2, 12, 0).getTime());
        i.setIndeterminate(indeterminate);
        return i;
    }

    /** Replaces the festival's intervals, as a pack with this "when" would, and returns its "when" line. */
    private String when(EventInterval... intervals) throws Exception {
        Dao<EventInterval, Integer> dao = db().getDao(EventInterval.class);
        Dao<Event, Integer> events = db().getDao(Event.class);
        Event festival = events.queryForId(eventId("paris-festival"));
        dao.delete(dao.queryForEq("event_id", festival.getId()));
        for (EventInterval i : intervals) {
            i.setEvent(festival);
            dao.create(i);
        }
        View when = eventPage("paris-festival").findViewById(R.id.when);
        return when.isShown() ? ((TextView) when.findViewById(R.id.when_text)).getText().toString() : null;
    }

    @Test
    public void whenShowsTheNearestIntervalInWords() throws Exception {
        // the first interval that has not ended, whatever comes after it; a year only when it is a later one
        assertEquals("7 июля 2090 г.", when(interval(null, 2020, 3, 1, 2020, 3, 5, false),
                interval(null, 2090, 7, 7, 2090, 7, 7, false), interval(null, 2091, 1, 1, 2091, 1, 2, false)));
        // all ended: the last one; across two months
        assertEquals("1-5 марта", when(interval(null, 2019, 3, 1, 2019, 3, 5, false)));
        assertEquals("28 января-3 февраля", when(interval(null, 2020, 3, 1, 2020, 3, 5, false),
                interval(null, 2021, 1, 28, 2021, 2, 3, false)));
        // a month whose days are not known yet
        assertEquals("сентябрь 2090 г.", when(interval(null, 2090, 9, 1, 2090, 9, 30, true)));
    }
}
