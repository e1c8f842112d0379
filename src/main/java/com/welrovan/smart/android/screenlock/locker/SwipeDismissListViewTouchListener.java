/*
 * Tracks one list row from finger down to finger up. ACTION_DOWN finds the child under the finger
 * and keeps it only if canDismiss allows. ACTION_MOVE turns the gesture into a swipe once
 * horizontal travel passes the touch slop and exceeds vertical travel, then moves and fades the
 * row. UP or CANCEL either animates the row out and then calls onDismiss, or springs it back. The
 * per-gesture state is mDownView, mDownPosition, the down coordinates and mSwiping, and it is
 * reset at the end of each gesture.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

/**
 * Lets the user swipe a list row sideways to dismiss it. A row dragged past a third of its width
 * slides out and is reported through DismissCallbacks.onDismiss; a shorter drag springs back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /** True while touches on the list must be left alone. */
        boolean skipTouch();

        boolean canDismiss(int position);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Touch slop in pixels for this device's density. Horizontal travel at or below it never
     * starts a swipe.
     */
    private final int mSlop;
    private ViewPager mViewPager;
    private View mDownView;
    private int mDownPosition = ListView.INVALID_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /** The pager is kept from paging while a row is being swiped. */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mCallbacks.skipTouch()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Cleared first, so a down outside any dismissable row leaves nothing to swipe.
                mDownView = null;
                Rect rect = new Rect();
                // getX and getY are relative to the list, which matches the children's hit rects.
                // Raw screen coordinates are kept for the deltas, so they are not skewed when the
                // row itself moves.
                int x = (int) event.getX();
                int y = (int) event.getY();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        int position = mListView.getPositionForView(child);
                        if (mCallbacks.canDismiss(position)) {
                            mDownView = child;
                            mDownPosition = position;
                            mDownX = event.getRawX();
                            mDownY = event.getRawY();
                        }
                        // The search stops at the first row that contains the point. If that row
                        // cannot be dismissed, the gesture has no target.
                        break;
                    }
                }
                // Returning false leaves the down to the list, so taps and scrolls still work
                // until a swipe is recognised.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) break;
                float deltaX = event.getRawX() - mDownX;
                // Example: with a slop of 16 px, a move of 20 px right and 5 px down starts a
                // swipe. A move of 20 px right and 30 px down does not, and the list keeps
                // scrolling.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    // The list and the pager stop intercepting, so the rest of the gesture reaches
                    // this listener.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(true);
                    // The list must not treat this gesture as a press or scroll any more.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly with distance. On a 600 px row, a 300 px drag gives
                    // 0.5, and 600 px or more gives 0.
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView == null || !mSwiping) {
                    mDownView = null;
                    break;
                }
                final View downView = mDownView;
                final int position = mDownPosition;
                float deltaX = event.getRawX() - mDownX;
                // A cancel never dismisses. Example: a 600 px row needs more than 200 px of
                // horizontal travel at release.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(deltaX) > downView.getWidth() / 3f;
                if (dismiss) {
                    // The row slides a full width out in the direction of the drag.
                    downView.animate().translationX(deltaX > 0 ? downView.getWidth() : -downView.getWidth())
                            .alpha(0).setDuration(200).withEndAction(() -> {
                                // Translation and alpha are restored before onDismiss, so the view
                                // is not left hidden if the list reuses it for another row.
                                downView.setTranslationX(0);
                                downView.setAlpha(1);
                                mCallbacks.onDismiss(mListView, new int[]{position});
                            });
                } else {
                    downView.animate().translationX(0).alpha(1).setDuration(200);
                }
                // Reset for the next gesture. The running animation keeps its own copies of the
                // view and the position.
                mDownView = null;
                mSwiping = false;
                return true;
            }
        }
        return false;
    }
}
