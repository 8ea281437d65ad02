/*
 * Turns touches on a view into pan and pinch-zoom calls on a BasicZoomControl, and into a context
 * menu after a long press. A down event starts pan mode and posts a delayed runnable. A second
 * pointer switches to zoom mode, and every move, second pointer or other action cancels the
 * pending press. Pointer positions are saved after each event, so each move applies only the
 * change since the previous one, measured as a fraction of view width and height.
 */
package com.syrivan.ui.zoom;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * <p>Listens for 2-finger pinch zooming and 1-finger dragging as well as 1-finger long press.</p>
 */
public class LongPressZoomListener implements View.OnTouchListener {

  /**
   * UNDEFINED ignores moves, PAN follows one pointer, and ZOOM follows pointers 0 and 1.
   */
  private enum Mode {
    UNDEFINED, PAN, ZOOM
  }

  private Mode mMode = Mode.UNDEFINED;
  private static final long VIBRATE_TIME = 50;
  private View currentView;
  private BasicZoomControl mZoomControl;
  /**
   * Last positions of pointer 0 (mX, mY) and pointer 1 (mX2, mY2), in view pixels.
   */
  private float mX, mY, mX2, mY2;

  private final Runnable mLongPressRunnable = new Runnable() {
    @Override
    public void run() {
      if (currentView != null) {
        // Vibrates only when the view reports that a context menu was shown.
        if (currentView.showContextMenu()) {
          mVibrator.vibrate(VIBRATE_TIME);
        }
      }
    }
  };

  private final int mLongPressTimeout;
  private final Vibrator mVibrator;
  public LongPressZoomListener(Context context, BasicZoomControl zoomControl) {
    mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    mZoomControl = zoomControl;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();
    // Masking drops the pointer index bits, so a second pointer going down matches
    // ACTION_POINTER_DOWN.
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        currentView = v;
        v.postDelayed(mLongPressRunnable, mLongPressTimeout);
        mX = event.getX();
        mY = event.getY();
        mMode = Mode.PAN;
        break;

      case MotionEvent.ACTION_MOVE:
        if (mMode == Mode.ZOOM) {
          // Pivot is the midpoint of the two pointers as a fraction of view size.
          float pivotX = getMidX(event) / v.getWidth();
          float pivotY = getMidY(event) / v.getHeight();
          float tDeltaX = (event.getX(1) - event.getX(0)) / v.getWidth();
          float tDeltaY = (event.getY(1) - event.getY(0)) / v.getHeight();
          float t = (float) Math.sqrt((tDeltaX * tDeltaX) + (tDeltaY * tDeltaY));
          float oDeltaX = (mX - mX2) / v.getWidth();
          float oDeltaY = (mY - mY2) / v.getHeight();
          float o = (float) Math.sqrt((oDeltaX * oDeltaX) + (oDeltaY * oDeltaY));
          // Spreading the fingers apart by 0.1 of the view since the last event gives 20^0.1 ≈
          // 1.35, pinching them together by 0.1 gives ≈ 0.74, and no change gives 1.
          float zoom = (float) Math.pow(20, t - o);
          mZoomControl.zoom(zoom, pivotX, pivotY);
          mX = event.getX(0);
          mY = event.getY(0);
          mX2 = event.getX(1);
          mY2 = event.getY(1);
        } else if (mMode == Mode.PAN) {
          float deltaX = (event.getX() - mX) / v.getWidth();
          float deltaY = (event.getY() - mY) / v.getHeight();
          // Negated so the content follows the finger: dragging right by a quarter of the view
          // width pans by -0.25.
          mZoomControl.pan(-deltaX, -deltaY);
          mX = event.getX();
          mY = event.getY();
        }
        // Any move cancels the long press, even a move of zero length.
        currentView = null;
        v.removeCallbacks(mLongPressRunnable);
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        mX = event.getX(0);
        mY = event.getY(0);
        mX2 = event.getX(1);
        mY2 = event.getY(1);
        mMode = Mode.ZOOM;
        currentView = null;
        v.removeCallbacks(mLongPressRunnable);
        break;

      // Up, cancel and pointer-up end the gesture, so later moves are ignored until the next down.
      default:
        currentView = null;
        v.removeCallbacks(mLongPressRunnable);
        mMode = Mode.UNDEFINED;
        break;
    }
    // Consumes every event so the view keeps receiving the rest of the gesture.
    return true;
  }

  private float getMidX(MotionEvent event) {
    float x0 = Math.min(event.getX(0), event.getX(1));
    float x1 = Math.max(event.getX(0), event.getX(1));
    return x0 + ((x1 - x0) / 2);
  }

  private float getMidY(MotionEvent event) {
    float y0 = Math.min(event.getY(0), event.getY(1));
    float y1 = Math.max(event.getY(0), event.getY(1));
    return y0 + ((y1 - y0) / 2);
  }
}
