/*
 * Checks a country's info screen, whose panels slide in and out: details, an article, and a visa's
 * documents. Each row click shows one panel and hides the one before, and back returns one step at
 * a time. The second test holds background tasks with a paused executor while the activity is
 * paused, stopped, restarted and resumed. It then lets the tasks finish, checking that the facts
 * still appear and the progress bar goes away.
 */
package com.syrivan.guide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.AppHarness;
import com.syrivan.activity.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** J21: a country's practical info opened from its guide page: facts, an article, the visas and their documents. */
@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {

    @Test
    public void showsFactsArticlesAndVisaDocuments() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france");
        Guide.row(Guide.current(Guide.open("Франция"), R.id.menu_list), "Информация").performClick();
        Activity info = AppHarness.startNext();
        View details = info.findViewById(R.id.details);
        View article = info.findViewById(R.id.article);
        View documents = info.findViewById(R.id.visa_items);
        // Details in and the article out is the screen's starting state.
        shown(details, article);
        // the months item "5 6 7 8 9" as month names
        assertEquals("Валюта: Евро\nЛучшее время: Май-Сентябрь\nСтолица: Париж\n"
                + "Виза\nНужна шенгенская виза\n›\nИстория\nКоротко об истории\n›\n", AppHarness.visibleText(details));

        // Both the details rows and the article rows are found under this container.
        ViewGroup content = (ViewGroup) info.findViewById(R.id.content);
        Guide.row(content, "История").performClick();
        shown(article, details);
        assertEquals("История\nИстория Франции насчитывает много веков.\n", AppHarness.visibleText(article));
        // From the article, back returns to the details.
        back(info);
        shown(details, article);

        Guide.row(content, "Виза").performClick();
        shown(article, details);
        assertEquals("Виза\nДля поездки нужна шенгенская виза.\nТуристическая виза\nШенгенская виза категории C\n›\n"
                + "Транзитная виза\nТранзитная виза категории A\n›\n", AppHarness.visibleText(article));
        // The visa types are rows of their own container inside the article.
        Guide.row((ViewGroup) info.findViewById(R.id.visa_content), "Туристическая виза").performClick();
        shown(documents, article);
        assertEquals("Загранпаспорт\nАнкета\nДве фотографии\nМедицинская страховка\n", AppHarness.visibleText(documents));

        // back steps through the panels
        back(info);
        shown(article, documents);
        back(info);
        shown(details, article);
    }

    /** Left while its facts load and opened again, the page shows them. */
    @Test
    public void showsTheFactsWhenOpenedAgainAfterLeavingWhileTheyLoad() throws Exception {
        Guide.firstRun();
        int france = AppHarness.loadPack("france").getId();
        // Holds every background task, so the facts load is still pending while the activity
        // leaves and comes back.
        PausedExecutorService bg = AppHarness.pauseTasks();
        ActivityController<InfoActivity> c = Robolectric.buildActivity(InfoActivity.class,
                new Intent(AppHarness.app(), InfoActivity.class).putExtra("DESTINATION_ID_EXTRA", france)).setup();
        // Runs the main-thread work of setup so the load is queued before the pause.
        ShadowLooper.idleMainLooper();
        c.pause().stop().restart().resume();
        // The load now finishes only after the resumed activity is in front.
        bg.runAll();
        shown(c.get().findViewById(R.id.details), c.get().findViewById(R.id.article));
        assertEquals(View.GONE, c.get().findViewById(R.id.progress_bar).getVisibility());
    }

    /** Waits until one panel has slid in and the other out. */
    private static void shown(View in, View out) throws Exception {
        // A null animation means the slide has ended, not only begun.
        AppHarness.waitFor("a panel", 10000, () -> in.isShown() && in.getAnimation() == null && !out.isShown());
    }

    private static void back(Activity a) {
        // Sent straight to onKeyDown, so the activity's own back handling steps between panels.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
