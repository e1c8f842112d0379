/*
 * Slides the second child up over the first by setting its translationY from mOffset. mOffset runs
 * from 0 to 1 and is shared by dragging, the 250 ms animation and layout. Touches are intercepted
 * when a vertical drag starts on the visible panel, or when a touch lands outside an open panel. A
 * drag moves the offset with the finger, and a release animates to whichever end is nearer.
 * Listeners hear every offset change and each distinct state change.
 */
package com.welrovan.smart.android.theme.widget.slidinguppanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the main content (first child) and a panel (second child, at the bottom) that slides up
 * over it. Collapsed, only the panel's first child (its handle) shows. The panel opens and closes
 * by code or by dragging it; while it is open, a tap on the content outside it goes to the fade
 * click listener.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    private final List<PanelSlideListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private OnClickListener mFadeOnClickListener;
    private PanelState mState = PanelState.COLLAPSED;
    private float mOffset = 0f;
    private ValueAnimator mAnimator;
    /**
     * These hold the finger position and the offset at the down event; later moves are measured
     * from them.
     */
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging;
    /**
     * This is decided once at the down event, so a drag can start only from the panel.
     */
    private boolean mDownOnPanel;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        mListeners.add(listener);
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        mFadeOnClickListener = listener;
    }

    public boolean isExpanded() {
        return mState == PanelState.EXPANDED;
    }

    public void expandPane() {
        animateTo(1f);
    }

    public void collapsePane() {
        animateTo(0f);
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** How far the panel can travel: its height less the handle that always shows. */
    private int getRange() {
        View panel = getPanel();
        if (panel == null) return 0;
        // The panel's first child always stays in view. A 600 px panel with an 80 px handle
        // travels 520 px.
        int peek = panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0
                ? ((ViewGroup) panel).getChildAt(0).getHeight() : 0;
        return Math.max(0, panel.getHeight() - peek);
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0f, Math.min(1f, offset));
        View panel = getPanel();
        if (panel == null) return;
        // At 0 (collapsed) the panel is shifted down by the whole range, and at 1 (expanded) by
        // none. At 0.25 with a range of 520, it sits 390 px down.
        panel.setTranslationY(getRange() * (1 - mOffset));
        for (PanelSlideListener l : mListeners) l.onPanelSlide(panel, mOffset);
    }

    private void setState(PanelState state) {
        // Repeated states are dropped, so listeners hear only real changes.
        if (state == mState) return;
        PanelState previous = mState;
        mState = state;
        for (PanelSlideListener l : mListeners) l.onPanelStateChanged(getPanel(), previous, state);
    }

    private void animateTo(float target) {
        // The running animation is cancelled first so two animators never drive the offset at
        // once.
        if (mAnimator != null) mAnimator.cancel();
        setState(PanelState.DRAGGING);
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(a -> setOffset((float) a.getAnimatedValue()));
        mAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            // The flag belongs to each animation, so a cancelled run does not set its end state
            // over the run that replaced it.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!cancelled) setState(target >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Heights are known only after layout, so the translation is applied again here.
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        if (panel != null) panel.setTranslationY(getRange() * (1 - mOffset));
    }

    private boolean isOnPanel(MotionEvent ev) {
        View panel = getPanel();
        // The panel's visible top is its laid-out top plus its current translation.
        return panel != null && ev.getY() >= panel.getTop() + panel.getTranslationY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                mDownOnPanel = isOnPanel(ev);
                // While open, a touch on the faded content is a tap on it, not on what lies below.
                return isExpanded() && !isOnPanel(ev);
            case MotionEvent.ACTION_MOVE:
                // The layout takes over only after a down on the panel followed by a move past the
                // touch slop; plain taps still reach the children.
                mDragging = mDownOnPanel && Math.abs(ev.getY() - mDownY) > mTouchSlop;
                return mDragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragging |= mDownOnPanel && Math.abs(ev.getY() - mDownY) > mTouchSlop;
                if (mDragging && getRange() > 0) {
                    setState(PanelState.DRAGGING);
                    // Moving the finger up raises the offset: from 0 with a range of 400, a 100 px
                    // move up gives 0.25.
                    setOffset(mDownOffset + (mDownY - ev.getY()) / getRange());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // A panel released past halfway opens; otherwise it closes.
                    animateTo(mOffset > 0.5f ? 1f : 0f);
                } else if (isExpanded() && mFadeOnClickListener != null) {
                    // A release without a drag while the panel is open counts as a tap on the
                    // faded content.
                    mFadeOnClickListener.onClick(this);
                }
                mDragging = false;
                return true;
        }
        return true;
    }
}
