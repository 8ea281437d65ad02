/*
 * A ViewPager that, on every intercept check, asks its parent not to intercept touches, so
 * horizontal swipes inside it are not taken over by an enclosing scrollable container.
 */
package com.syrivan.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SmallGallery extends ViewPager {
    public SmallGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        // Repeated on each call because a ViewGroup clears the disallow flag at the start of every
        // new gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return result;
    }
}
