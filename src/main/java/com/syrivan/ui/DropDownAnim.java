package com.syrivan.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows the layout height of a view from 0 to a target height, or shrinks it from the target
 * height to 0. Showing and hiding the view is left to the caller's animation listener.
 */
public class DropDownAnim extends Animation {
    private final View target;
    private final int targetHeight;
    private final boolean show;

    public DropDownAnim(View target, int targetHeight, boolean show) {
        this.target = target;
        this.targetHeight = targetHeight;
        this.show = show;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float fraction = show ? interpolatedTime : 1 - interpolatedTime;
        target.getLayoutParams().height = (int) (targetHeight * fraction);
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
