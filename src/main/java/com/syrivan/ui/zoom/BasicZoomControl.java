package com.syrivan.ui.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Applies pinch zoom and pan gestures to a zoom state, keeping the zoom between 1 and MAX_ZOOM and
 * the image covering the view wherever it is larger than the view. It observes the state and the
 * aspect quotient, so a new view or image size brings the pan back within the limits.
 */
public class BasicZoomControl implements Observer {

  private static final float MIN_ZOOM = 1f;
  private static final float MAX_ZOOM = 16f;

  public final ZoomState mState = new ZoomState();
  public final AspectQuotient mAspectQuotient = new AspectQuotient();

  /** True when the last horizontal pan asked to go past the image edge. */
  private boolean mPanLimitX;

  /**
   * Multiplies the zoom by factor, keeping the image point under the pivot where it is. The pivot
   * is a fraction of the view size.
   */
  public void zoom(float factor, float pivotX, float pivotY) {
    final float aspectQuotient = mAspectQuotient.get();
    final float prevZoomX = mState.getZoomX(aspectQuotient);
    final float prevZoomY = mState.getZoomY(aspectQuotient);

    mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * factor)));

    final float newZoomX = mState.getZoomX(aspectQuotient);
    final float newZoomY = mState.getZoomY(aspectQuotient);
    // A view offset d from the centre shows the image at pan + d / zoom.
    mState.setPanX(mState.getPanX() + (pivotX - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
    mState.setPanY(mState.getPanY() + (pivotY - 0.5f) * (1f / prevZoomY - 1f / newZoomY));

    limitPan();
    mPanLimitX = false;
    mState.notifyObservers();
  }

  /**
   * Moves the pan by dx and dy, given as fractions of the view size.
   */
  public void pan(float dx, float dy) {
    final float aspectQuotient = mAspectQuotient.get();
    float panX = mState.getPanX() + dx / mState.getZoomX(aspectQuotient);
    mState.setPanX(panX);
    mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aspectQuotient));
    limitPan();
    // Asking for a pan beyond the edge, not just resting at it, lets the pager take the swipe.
    mPanLimitX = dx != 0 && panX != mState.getPanX();
    mState.notifyObservers();
  }

  /**
   * True when the image is no wider than the view, or when the last horizontal pan was stopped
   * at an edge.
   */
  public boolean isPanLimit() {
    return mState.getZoomX(mAspectQuotient.get()) <= 1f || mPanLimitX;
  }

  private void limitPan() {
    final float aspectQuotient = mAspectQuotient.get();
    mState.setPanX(limit(mState.getPanX(), mState.getZoomX(aspectQuotient)));
    mState.setPanY(limit(mState.getPanY(), mState.getZoomY(aspectQuotient)));
  }

  /**
   * An axis on which the whole image fits stays centred; otherwise the view may not show past
   * either image edge. Half the view covers 0.5 / zoom of the image.
   */
  private static float limit(float pan, float zoom) {
    if (zoom <= 1f) {
      return 0.5f;
    }
    final float min = 0.5f / zoom;
    return Math.max(min, Math.min(1f - min, pan));
  }

  @Override
  public void update(Observable observable, Object data) {
    limitPan();
    mState.notifyObservers();
  }
}
