/* Stand-in for com.readystatesoftware.mapviewballoons.BalloonOverlayView (android-mapviewballoons library),
 * which no registry serves. The subclass inflates its own content into this frame in setupView. */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.OverlayItem;

public abstract class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

    /**
     * @param balloonBottomOffset bottom padding, so that the balloon stands above the marker
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(10, 0, 10, balloonBottomOffset);
        setupView(context, this);
    }

    /**
     * Called from the constructor, before the subclass's own constructor body runs.
     */
    protected abstract void setupView(Context context, ViewGroup parent);

    protected abstract void setBalloonData(Item item, ViewGroup parent);
}
