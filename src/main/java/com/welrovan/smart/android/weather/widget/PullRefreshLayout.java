/*
 * Adds no behaviour to SwipeRefreshLayout; the two constructors pass straight through so the
 * layout can be built in code or inflated from XML with attributes.
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Pull-to-refresh around the weather screen's scroll view. */
public class PullRefreshLayout extends SwipeRefreshLayout {
    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
