/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, it neither intercepts
 * nor consumes touch events, so they pass on to other views. Any exception from the pager's own
 * touch handling is caught and reported as an unhandled event.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DisableViewPager extends ViewPager {

    private boolean enableTouch = true ;

    public DisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableViewPager(Context context) {
        super(context);
    }

    public void setPagingEnabled(boolean touchEnabled) {
        // The flag takes effect from the next touch event. No page change happens here.
        enableTouch = touchEnabled ;
        this.postInvalidate();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if(!enableTouch) return false ;
            return super.onInterceptTouchEvent(event);
        } catch (Exception ex) {
            return false ;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if(!enableTouch) return false ;
            return super.onTouchEvent(event);
        } catch (Exception ex) {
            return false ;
        }
    }

}
