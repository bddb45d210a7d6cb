package com.tordavan.blog.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tordavan.blog.BaseActivity;

/**
 * Turns a horizontal fling into the activity's load callbacks: right to left calls onLoadStart,
 * left to right calls onLoadEnd. Other gestures are left unconsumed.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Minimum horizontal travel, in dp.
     */
    private static final float MIN_DISTANCE_DP = 100;

    /**
     * Minimum horizontal speed, in dp per second.
     */
    private static final float MIN_VELOCITY_DP = 200;

    private BaseActivity activity;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without a start event there is no distance to measure, so this is treated as no fling.
        if (e1 == null || e2 == null) {
            return false;
        }
        // setActivity must have run, because activity is read without a null check. At density 2,
        // 100 dp is 200 px and 200 dp/s is 400 px/s.
        float density = activity.getResources().getDisplayMetrics().density;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Mostly horizontal: the horizontal travel must be at least twice the vertical one.
        if (Math.abs(dx) < MIN_DISTANCE_DP * density
                || Math.abs(velocityX) < MIN_VELOCITY_DP * density
                || Math.abs(dx) < 2 * Math.abs(dy)) {
            return false;
        }
        // A negative dx is a right-to-left swipe.
        if (dx < 0) {
            activity.onLoadStart();
        } else {
            activity.onLoadEnd();
        }
        return true;
    }
}
