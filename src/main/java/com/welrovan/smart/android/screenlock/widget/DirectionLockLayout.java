/*
 * Turns single swipes on a plain View into direction events for a lock screen. Until setListener
 * installs a SimpleFingerGestures detector with this view as its listener, touches get the default
 * View handling. After that, every touch event goes to the detector, which calls the swipe methods
 * here. A swipe that is long and slow enough is passed once to the DirectionCallback, and the
 * callback's answer becomes the gesture result. Double taps and pinches are ignored.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrovan.smart.android.gesture.SimpleFingerGestures;

public class DirectionLockLayout extends View implements SimpleFingerGestures.OnFingerGestureListener  {

    private SimpleFingerGestures mGestures ;
    private DirectionCallback mCallback ;

    public enum Direction {
        DIRECTION_UP,
        DIRECTION_DOWN,
        DIRECTION_LEFT,
        DIRECTION_RIGHT
    }

    public DirectionLockLayout(Context context) {
        super(context);
    }

    public DirectionLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirectionLockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before any swipe is reported. Each call builds a fresh detector and replaces
     * any earlier one.
     */
    public void setListener(DirectionCallback callback){
        mCallback  = callback ;
        mGestures = new SimpleFingerGestures(1.0f) ;
        mGestures.setOnFingerGestureListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before setListener the view behaves like an ordinary View.
        if (mGestures == null) {
            return super.onTouchEvent(event);
        }
        return mGestures.onTouch(event);
    }

    @Override
    public boolean onSwipeUp(int fingers, long gestureDuration, double gestureDistance) {
        // Short or fast flicks are dropped. A swipe of distance 119, or one lasting 99, returns
        // false and the callback is never called. The same limits guard all four directions.
        if (gestureDistance < 120 || gestureDuration < 100 ) {
            return false ;
        }
        return mCallback.onDirectionSwipe(this , Direction.DIRECTION_UP) ;
    }

    @Override
    public boolean onSwipeDown(int fingers, long gestureDuration, double gestureDistance) {
        if (gestureDistance < 120 || gestureDuration < 100) {
            return false ;
        }
        return mCallback.onDirectionSwipe(this , Direction.DIRECTION_DOWN) ;
    }

    @Override
    public boolean onSwipeLeft(int fingers, long gestureDuration, double gestureDistance) {
        if (gestureDistance < 120 || gestureDuration < 100) {
            return false ;
        }
        return mCallback.onDirectionSwipe(this , Direction.DIRECTION_LEFT) ;
    }

    @Override
    public boolean onSwipeRight(int fingers, long gestureDuration, double gestureDistance) {
        if (gestureDistance < 120 || gestureDuration < 100) {
            return false ;
        }
        return mCallback.onDirectionSwipe(this , Direction.DIRECTION_RIGHT) ;
    }

    @Override
    public boolean onDoubleTap(int fingers) {
        return false ;
    }

    @Override
    public boolean onPinch(int fingers, long gestureDuration, double gestureDistance) {
        return false ;
    }

    @Override
    public boolean onUnpinch(int fingers, long gestureDuration, double gestureDistance) {
        return false ;
    }

    /**
     * Receives the layout and the swipe direction. The returned value goes back to the detector as
     * whether the swipe was handled.
     */
    public interface DirectionCallback{
         boolean onDirectionSwipe(DirectionLockLayout layout, Direction direction) ;
    }

}
