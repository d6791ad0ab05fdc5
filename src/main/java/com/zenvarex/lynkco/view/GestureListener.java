package com.zenvarex.lynkco.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into left() (finger moving to the left) or right().
 * Events go on to the view unless left() or right() returns true, so the view can still zoom and
 * drag.
 */
public class GestureListener implements View.OnTouchListener {

    private static final int SWIPE_MIN_DISTANCE = 100;

    private GestureDetector mDetector;

    // Set when a second finger joins, so a pinch is never taken for a swipe.
    private boolean mMultiTouch;

    /**
     * The context may still be null here (built from a field initializer), so the detector is made
     * on the first touch from the view's own context.
     */
    public GestureListener(Context context) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mDetector == null) {
            mDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 == null || mMultiTouch) {
                        return false;
                    }
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)) {
                        return false;
                    }
                    return dx < 0 ? left() : right();
                }
            });
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mMultiTouch = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            mMultiTouch = true;
        }
        return mDetector.onTouchEvent(event);
    }

    /**
     * @return true if the swipe was consumed
     */
    public boolean left() {
        return false;
    }

    /**
     * @return true if the swipe was consumed
     */
    public boolean right() {
        return false;
    }
}
