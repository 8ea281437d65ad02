package com.syrivan.ui.zoom;

import java.util.Observable;

/**
 * The zoom and pan of an image. The pan is the point of the image shown at the centre of the view,
 * as a fraction of the image size (0.5 is the centre). A zoom of 1 fits the whole image in the
 * view.
 */
public class ZoomState extends Observable {
  private float mZoom = 1f;
  private float mPanX = 0.5f;
  private float mPanY = 0.5f;

  public float getPanX() {
    return mPanX;
  }

  public float getPanY() {
    return mPanY;
  }

  public float getZoom() {
    return mZoom;
  }

  /**
   * Zoom along x relative to the view width. The aspect quotient is the image aspect ratio
   * divided by the view's, so the axis along which the image is narrower than the view gets less.
   */
  public float getZoomX(float aspectQuotient) {
    return Math.min(mZoom, mZoom * aspectQuotient);
  }

  public float getZoomY(float aspectQuotient) {
    return Math.min(mZoom, mZoom / aspectQuotient);
  }

  public void setPanX(float panX) {
    if (panX != mPanX) {
      mPanX = panX;
      setChanged();
    }
  }

  public void setPanY(float panY) {
    if (panY != mPanY) {
      mPanY = panY;
      setChanged();
    }
  }

  public void setZoom(float zoom) {
    if (zoom != mZoom) {
      mZoom = zoom;
      setChanged();
    }
  }
}
