package com.torvovio.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The balloon MapView shows over a tapped overlay. It is the root of a layout; MapView hosts it as
 * its child.
 */
public class MapViewBalloon extends LinearLayout {

    /**
     * The overlay the balloon was last shown for.
     */
    public MapView.Overlay overlay;

    public MapViewBalloon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
