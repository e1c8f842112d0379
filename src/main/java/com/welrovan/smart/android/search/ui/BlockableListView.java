/*
 * Lets the result list switch between normal scrolling and a blocked mode.
 */
package com.welrovan.smart.android.search.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** The result list; while blocked it takes touches without scrolling. */
public class BlockableListView extends RecyclerView {
    private boolean blocked;

    public BlockableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlockTouches(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While blocked, the list never intercepts, so each touch goes first to the row under it.
        return !blocked && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches that no row takes are consumed without reaching RecyclerView's scrolling.
        return blocked || super.onTouchEvent(e);
    }
}
