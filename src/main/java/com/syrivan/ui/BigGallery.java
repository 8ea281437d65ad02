/*
 * Turns off a ViewPager's swipe interception while an OnLockListener asks for a lock or more than
 * one pointer is down, leaving those gestures to the page's child views.
 */
package com.syrivan.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syrivan.misc.Log;

public class BigGallery extends ViewPager {
    public static interface OnLockListener {
        /**
         * Consulted on every intercept check; returning true stops the pager from taking the
         * gesture.
         */
        boolean lockNeeded();
    }

    private OnLockListener onLockListener;

    public BigGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (onLockListener == null || !onLockListener.lockNeeded()) {
            try {
                // Multi-pointer events such as pinches go to the child. Exceptions from the
                // pager's own logic are logged and treated as no interception.
                if (ev.getPointerCount() <= 1) {
                    result = super.onInterceptTouchEvent(ev);
                }
            } catch (Throwable th) {
                Log.e(th);
            }
        }
        return result;
    }

    public OnLockListener getOnLockListener() {
        return onLockListener;
    }

    public void setOnLockListener(OnLockListener onLockListener) {
        this.onLockListener = onLockListener;
    }
}
