/*
 * Fling callback with the same parameters as GestureDetector's onFling: two motion events and the
 * x and y velocities.
 */
package com.evteza.libs.event;

import android.view.MotionEvent;

public interface OnListMotionEventListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
