/*
 * Feeds synthetic touch sequences to a GestureListener whose left and right overrides only record
 * a letter, then checks which ones fire. A right-to-left swipe must give L, a left-to-right swipe
 * R, and a vertical swipe neither.
 */
package com.zenvarex.lynkco.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A horizontal swipe on the photo, as PhotoDetailActivity builds the listener (no Context yet). */
@RunWith(RobolectricTestRunner.class)
public class GestureListenerTest {
    /**
     * Letters build up across all swipes in the test, so each assertion checks the whole history
     * so far.
     */
    private final StringBuilder calls = new StringBuilder();
    private final GestureListener listener = new GestureListener(null) {
        @Override
        public boolean left() {
            calls.append("L");
            return true;
        }

        @Override
        public boolean right() {
            calls.append("R");
            return true;
        }
    };
    private final View view = new View(RuntimeEnvironment.getApplication());

    /**
     * Sends DOWN, three MOVEs at quarter steps, then UP, 20 ms apart, for 80 ms in all. For
     * example, 500 to 100 passes x = 400, 300, 200 and ends at 100.
     */
    private void swipe(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            float x = fromX + (toX - fromX) * i / 4, y = fromY + (toY - fromY) * i / 4;
            listener.onTouch(view, MotionEvent.obtain(down, down + i * 20, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void horizontalSwipeCallsLeftOrRightAndAVerticalOneNeither() {
        swipe(500, 300, 100, 300);
        assertEquals("L", calls.toString());
        swipe(100, 300, 500, 300);
        assertEquals("LR", calls.toString());
        // Moves 500 px in y with no change in x.
        swipe(300, 100, 300, 600);
        assertEquals("LR", calls.toString());
    }
}
