/* Stand-in for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay (android-mapviewballoons
 * library), which no registry serves. onTap(index) opens the item's balloon on the map, centred on the
 * item; a tap on the balloon goes to onBalloonTap. */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;
    private BalloonOverlayView<Item> balloonView;
    private int currentIndex;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * This overlay has one balloon, reused for every item.
     */
    public void hideAllBalloons() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }

    /**
     * The close button belongs to the library's own balloon layout, which this stand-in does not have.
     */
    public void setShowClose(boolean showClose) {
    }

    /**
     * The disclosure arrow belongs to the library's own balloon layout, which this stand-in does not have.
     */
    public void setShowDisclosure(boolean showDisclosure) {
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    protected abstract BalloonOverlayView<Item> createBalloonOverlayView();

    protected void onBalloonOpen(int index) {
    }

    @Override
    public boolean onTap(int index) {
        currentIndex = index;
        onBalloonOpen(index);
        Item item = getItem(index);
        if (balloonView == null) {
            balloonView = createBalloonOverlayView();
            balloonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBalloonTap(currentIndex, getItem(currentIndex));
                }
            });
        }
        balloonView.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint()));
        if (balloonView.getParent() == null) {
            mapView.addView(balloonView);
        }
        balloonView.setBalloonData(item, balloonView);
        balloonView.setVisibility(View.VISIBLE);
        mapView.getController().animateTo(item.getPoint());
        return true;
    }
}
