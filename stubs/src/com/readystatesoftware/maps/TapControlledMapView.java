/* Stand-in for com.readystatesoftware.maps.TapControlledMapView (android-mapviewballoons library), which no
 * registry serves. A tap goes to the overlays first, topmost first; a tap that none of them takes goes to
 * the OnSingleTapListener. */
package com.readystatesoftware.maps;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class TapControlledMapView extends MapView {

    private OnSingleTapListener singleTapListener;

    public TapControlledMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    /**
     * The map has no panning, so every touch that ends on it counts as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = super.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
            List<Overlay> overlays = getOverlays();
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    return true;
                }
            }
            if (singleTapListener != null) {
                return singleTapListener.onSingleTap(e) || handled;
            }
        }
        return handled;
    }
}
