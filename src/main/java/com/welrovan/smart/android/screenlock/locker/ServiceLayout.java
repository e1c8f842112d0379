package com.welrovan.smart.android.screenlock.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.widget.DirectionLockLayout;

/**
 * Root of the lock screen window: wallpaper, blur, the three-page pager (security page, clock and
 * control panel, empty unlock page) and the booster result.
 */
public class ServiceLayout extends FrameLayout {

    public ServiceLayout(Context context) {
        super(context);
    }

    public ServiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ServiceLayout getView(Context context) {
        // Inflated with a null parent, so the root's XML layout params are dropped and the
        // window's params apply instead.
        return (ServiceLayout) LayoutInflater.from(context).inflate(R.layout.layout_lock_screen, null);
    }

    /**
     * Without a passcode or pattern, swiping up on the clock page unlocks.
     */
    public void setListener(final ScreenLock screenLock) {
        DirectionLockLayout swipeArea = findViewById(R.id.direction_lock);
        swipeArea.setListener((layout, direction) -> {
            if (direction != DirectionLockLayout.Direction.DIRECTION_UP) return false;
            // true tears the lock down fully, releasing listeners and reporting the unlock, rather
            // than only hiding it.
            screenLock.onStop(true);
            return true;
        });
    }
}
