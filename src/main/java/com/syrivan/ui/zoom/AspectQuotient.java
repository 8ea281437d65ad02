package com.syrivan.ui.zoom;

import java.util.Observable;

/**
 * The aspect ratio of the content divided by the aspect ratio of the view.
 */
public class AspectQuotient extends Observable {
  private float mAspectQuotient = 1f;

  public float get() {
    return mAspectQuotient;
  }

  /**
   * Sizes of 0, as before the first layout, leave the quotient unchanged.
   */
  public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
      float contentHeight) {
    if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
      return;
    }
    float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
    if (aspectQuotient != mAspectQuotient) {
      mAspectQuotient = aspectQuotient;
      setChanged();
    }
  }
}
