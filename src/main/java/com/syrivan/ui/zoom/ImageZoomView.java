package com.syrivan.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * A view to display a bitmap that can be zoomed and panned.
 * </p>
 *
 * <p>
 * If the bitmap has a different aspect ratio than the view, then blank areas are drawn on two sides
 * of the bitmap.
 * </p>
 */
public class ImageZoomView extends View implements Observer {

  private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  private final Rect mRectSrc = new Rect();
  private final Rect mRectDst = new Rect();

  private BasicZoomControl zoomControl;
  private Bitmap mBitmap;

  /**
   * Both this view and the control observe the zoom state and the aspect quotient. This view only
   * redraws on a change.
   */
  public ImageZoomView(Context context, AttributeSet attrs) {
    super(context, attrs);
    zoomControl = new BasicZoomControl();
    setOnTouchListener(new LongPressZoomListener(context, zoomControl));
    zoomControl.mState.addObserver(this);
    zoomControl.mState.addObserver(zoomControl);
    zoomControl.mAspectQuotient.addObserver(this);
    zoomControl.mAspectQuotient.addObserver(zoomControl);
  }

  /**
   * Sets the image bitmap to display.
   *
   * @param bitmap the bitmap, may be null.
   */
  public void setImage(Bitmap bitmap) {
    mBitmap = bitmap;
    if (mBitmap != null) {
      // Before the first layout the view size is 0. onLayout recomputes the quotient with the real
      // size.
      zoomControl.mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
          mBitmap.getWidth(), mBitmap.getHeight());
      zoomControl.mAspectQuotient.notifyObservers();
    }
    invalidate();
  }

  /**
   * Gets the image bitmap, or null if none.
   *
   * @return the bitmap, or null if none.
   */
  public Bitmap getImage() {
    return mBitmap;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if (mBitmap == null || zoomControl.mState == null) {
      return;
    }

    final float aspectQuotient = zoomControl.mAspectQuotient.get();

    final int vWidth = getWidth();
    final int vHeight = getHeight();
    final int bWidth = mBitmap.getWidth();
    final int bHeight = mBitmap.getHeight();

    final float panX = zoomControl.mState.getPanX();
    final float panY = zoomControl.mState.getPanY();
    // zoomX and zoomY are screen pixels per bitmap pixel. For example, a state zoom of 1 with a
    // 1000 px wide view and a 500 px wide bitmap gives zoomX 2.
    final float zoomX = zoomControl.mState.getZoomX(aspectQuotient) * vWidth / bWidth;
    final float zoomY = zoomControl.mState.getZoomY(aspectQuotient) * vHeight / bHeight;

    // Setup source and destination rectangles
    mRectSrc.left = (int) (panX * bWidth - vWidth / (zoomX * 2));
    mRectSrc.top = (int) (panY * bHeight - vHeight / (zoomY * 2));
    mRectSrc.right = (int) (mRectSrc.left + vWidth / zoomX);
    mRectSrc.bottom = (int) (mRectSrc.top + vHeight / zoomY);
    mRectDst.left = 0;
    mRectDst.top = 0;
    mRectDst.right = getWidth();
    mRectDst.bottom = getHeight();

    // Adjust source rectangle so that it fits within the source image.
    if (mRectSrc.left < 0) {
      mRectDst.left += -mRectSrc.left * zoomX;
      mRectSrc.left = 0;
    }
    if (mRectSrc.right > bWidth) {
      mRectDst.right -= (mRectSrc.right - bWidth) * zoomX;
      mRectSrc.right = bWidth;
    }
    if (mRectSrc.top < 0) {
      mRectDst.top += -mRectSrc.top * zoomY;
      mRectSrc.top = 0;
    }
    if (mRectSrc.bottom > bHeight) {
      mRectDst.bottom -= (mRectSrc.bottom - bHeight) * zoomY;
      mRectSrc.bottom = bHeight;
    }

    canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (mBitmap != null) {
      zoomControl.mAspectQuotient.updateAspectQuotient(right - left, bottom - top,
          mBitmap.getWidth(), mBitmap.getHeight());
      zoomControl.mAspectQuotient.notifyObservers();
    }
  }

  @Override
  public void update(Observable observable, Object data) {
    invalidate();
  }

  public void resetImageZoom() {
    // A pan of 0.5 centres the bitmap. notifyObservers leads to update(), which redraws.
    zoomControl.mState.setPanX(0.5f);
    zoomControl.mState.setPanY(0.5f);
    zoomControl.mState.setZoom(1f);
    zoomControl.mState.notifyObservers();
  }

  public boolean isPanLimit() {
    return zoomControl.isPanLimit();
  }
}
