/*
 * Sorts one touch sequence, from first finger down to last finger up, into a pinch, unpinch,
 * double tap or swipe, and reports it to the listener. onTouch records the start point, time and
 * finger spread, then keeps updating the end point and spread as fingers move. On the final lift,
 * dispatch tests the cases in a fixed order. The time of the last tap carries over between
 * sequences so that two taps can pair up.
 */
package com.welrovan.smart.android.gesture;

import android.view.MotionEvent;

/**
 * Turns a stream of touch events into swipes (one or more fingers), pinches and double taps.
 * A swipe follows the axis along which it moved more than swipeSlop times its sideways movement.
 */
public class SimpleFingerGestures {

    public interface OnFingerGestureListener {
        boolean onSwipeUp(int fingers, long gestureDuration, double gestureDistance);

        boolean onSwipeDown(int fingers, long gestureDuration, double gestureDistance);

        boolean onSwipeLeft(int fingers, long gestureDuration, double gestureDistance);

        boolean onSwipeRight(int fingers, long gestureDuration, double gestureDistance);

        boolean onPinch(int fingers, long gestureDuration, double gestureDistance);

        boolean onUnpinch(int fingers, long gestureDuration, double gestureDistance);

        boolean onDoubleTap(int fingers);
    }

    private static final long DOUBLE_TAP_TIMEOUT = 300;
    private static final double TAP_DISTANCE = 20;

    private final float mSwipeSlop;
    private OnFingerGestureListener mListener;
    private float mStartX, mStartY, mEndX, mEndY;
    private double mStartSpread, mEndSpread;
    private long mStartTime, mLastTapTime;
    private int mFingers;

    public SimpleFingerGestures(float swipeSlop) {
        mSwipeSlop = swipeSlop;
    }

    public void setOnFingerGestureListener(OnFingerGestureListener listener) {
        mListener = listener;
    }

    private static double spread(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0;
        return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = mEndX = event.getX();
                mStartY = mEndY = event.getY();
                mStartTime = event.getEventTime();
                mFingers = 1;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The count keeps its highest value even after a finger lifts, so the gesture
                // reports the most fingers that were down at once.
                mFingers = Math.max(mFingers, event.getPointerCount());
                // The spread is measured between the first two pointers, and each added finger
                // restarts it.
                mStartSpread = mEndSpread = spread(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                mEndX = event.getX();
                mEndY = event.getY();
                if (event.getPointerCount() >= 2) mEndSpread = spread(event);
                return true;
            case MotionEvent.ACTION_UP:
                // ACTION_UP arrives only when the last finger lifts; without a listener the event
                // is reported as unhandled.
                return mListener != null && dispatch(event.getEventTime());
        }
        return true;
    }

    private boolean dispatch(long upTime) {
        long duration = upTime - mStartTime;
        float dx = mEndX - mStartX;
        float dy = mEndY - mStartY;
        double distance = Math.hypot(dx, dy);
        // A pinch wins when the spread changed more than pointer 0 travelled: spread 300 to 150
        // with 40 px of travel gives onPinch with a change of 150.
        if (mFingers >= 2 && Math.abs(mEndSpread - mStartSpread) > distance) {
            double change = Math.abs(mEndSpread - mStartSpread);
            return mEndSpread < mStartSpread ? mListener.onPinch(mFingers, duration, change)
                    : mListener.onUnpinch(mFingers, duration, change);
        }
        if (distance < TAP_DISTANCE) {
            // A tap moves less than 20 px. After a pair is reported the time goes back to 0, so a
            // third tap starts a new pair instead of making another double tap.
            boolean doubleTap = upTime - mLastTapTime < DOUBLE_TAP_TIMEOUT;
            mLastTapTime = doubleTap ? 0 : upTime;
            return doubleTap && mListener.onDoubleTap(mFingers);
        }
        // With swipeSlop 1.5, dx 30 and dy -100 give 100 > 45, so onSwipeUp is called with a
        // distance of about 104. A diagonal where neither axis wins by that factor reports
        // nothing.
        if (Math.abs(dy) > mSwipeSlop * Math.abs(dx)) {
            return dy < 0 ? mListener.onSwipeUp(mFingers, duration, distance)
                    : mListener.onSwipeDown(mFingers, duration, distance);
        }
        if (Math.abs(dx) > mSwipeSlop * Math.abs(dy)) {
            return dx < 0 ? mListener.onSwipeLeft(mFingers, duration, distance)
                    : mListener.onSwipeRight(mFingers, duration, distance);
        }
        return false;
    }
}
