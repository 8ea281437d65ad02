/* Stand-in for com.readystatesoftware.maps.OnSingleTapListener (android-mapviewballoons library), which no
 * registry serves. */
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {

    boolean onSingleTap(MotionEvent e);
}
