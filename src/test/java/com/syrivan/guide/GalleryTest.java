/*
 * Drives the full-screen gallery of France's two photos with synthetic touch events sent straight
 * to the pager. At full view a horizontal drag pages, and after a pinch zoom the same drag pans
 * the photo instead, until isPanLimit reports the edge and the next drag pages again. drag and
 * pinch build their gestures from touch, which keeps one down time per gesture and a clock that
 * moves 16ms per event, and drag then steps the looper frame by frame so the pager's settling
 * scroll finishes before the counter is read.
 */
package com.syrivan.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrivan.AppHarness;
import com.syrivan.ui.BigGallery;
import com.syrivan.ui.zoom.ImageZoomView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.evsaria.syrivan.R;

/** J22: the full-screen gallery opened from a guide page: swipes, pinch zoom and pan, paging only at a pan edge. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * downTime is set on each ACTION_DOWN and shared by every later event of that gesture; time
     * grows by 16ms per event.
     */
    private long downTime;
    private long time;

    @Test
    public void swipesZoomsAndPansThePhotos() throws Exception {
        Guide.firstRun();
        AppHarness.loadPack("france");
        Guide.row(Guide.current(Guide.open("Франция"), R.id.menu_list), "Галерея").performClick();
        Activity gallery = AppHarness.startNext();
        BigGallery pager = (BigGallery) gallery.findViewById(R.id.pager);
        TextView counter = (TextView) gallery.findViewById(R.id.counter);
        assertEquals("Франция, вид 1\n© Фото: редакция\n1 из 2\n", AppHarness.visibleText(gallery.getWindow().getDecorView()));
        // All gestures run along the pager's middle row, sized from its width.
        int w = pager.getWidth();
        int y = pager.getHeight() / 2;

        // at full view the pager takes the swipe
        drag(pager, w * 0.9f, w * 0.1f, y);
        assertEquals("2 из 2", counter.getText().toString());
        assertEquals("Франция, вид 2", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        drag(pager, w * 0.1f, w * 0.9f, y);
        assertEquals("1 из 2", counter.getText().toString());

        // zoomed in about three times, a quick drag pans the photo; the page stays
        ImageZoomView photo = current(pager);
        assertTrue(photo.isPanLimit());
        // Fingers spread from 0.2w to 0.57w apart, a ratio of 2.85.
        pinch(pager, w / 2f, y, w * 0.2f, w * 0.57f);
        assertFalse(photo.isPanLimit());
        // A 0.4w drag, enough to page at full view, only pans here.
        drag(pager, w * 0.7f, w * 0.3f, y);
        assertEquals("1 из 2", counter.getText().toString());
        assertFalse(photo.isPanLimit());

        // at the photo's edge the pager takes the swipe again
        drag(pager, w * 0.9f, w * 0.1f, y);
        assertTrue(photo.isPanLimit());
        drag(pager, w * 0.9f, w * 0.1f, y);
        assertEquals("2 из 2", counter.getText().toString());
    }

    /** The page the pager shows. */
    private static ImageZoomView current(BigGallery pager) {
        // The shown page is the child whose left edge equals the pager's scroll offset; if no
        // child matches, getChildAt returns null past the last child and the loop throws.
        for (int i = 0; ; i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageZoomView) pager.getChildAt(i);
            }
        }
    }

    /** One finger from x0 to x1, then the pager left to settle. */
    private void drag(View v, float x0, float x1, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y);
        // Ten equal steps, e.g. from 648 to 72 in steps of 57.6px.
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y);
        // the frames of the pager's settling scroll
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            v.computeScroll();
        }
    }

    /** Two fingers around (x, y), spread from d0 apart to d1 apart. */
    private void pinch(View v, float x, float y, float d0, float d1) {
        touch(v, MotionEvent.ACTION_DOWN, x - d0 / 2, y);
        // The second finger goes down as pointer index 1, shifted into the action's index bits,
        // with both pointers' coordinates.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d0 / 2, y, x + d0 / 2, y);
        for (int i = 1; i <= 5; i++) {
            float d = d0 + (d1 - d0) * i / 5;
            touch(v, MotionEvent.ACTION_MOVE, x - d / 2, y, x + d / 2, y);
        }
        // Pointer 1 lifts first, then ACTION_UP ends the gesture with pointer 0 alone.
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d1 / 2, y, x + d1 / 2, y);
        touch(v, MotionEvent.ACTION_UP, x - d1 / 2, y);
    }

    private void touch(View v, int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time = SystemClock.uptimeMillis();
        }
        time += 16;
        // Coordinates come in x,y pairs, one pair per pointer, with ids 0 and up.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids match their index, so a pointer keeps the same id over the moves; the
        // trailing arguments give no meta or button state, precision 1 and no flags.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        // Recycled once dispatch returns, since the event is not kept.
        e.recycle();
    }
}
