// Stand-in for the coverflow library's PagerContainer (me.crosswall.lib:coverflow, not served by
// any registry): a frame around a narrower ViewPager whose neighbouring pages stay visible.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Touches beside the ViewPager don't reach it here, unlike the library.
 */
public class PagerContainer extends FrameLayout {
    private ViewPager pager;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewPager) {
                pager = (ViewPager) child;
                pager.setClipChildren(false);
            }
        }
        if (pager == null) throw new IllegalStateException("PagerContainer needs a ViewPager child");
    }

    public ViewPager getViewPager() {
        return pager;
    }
}
