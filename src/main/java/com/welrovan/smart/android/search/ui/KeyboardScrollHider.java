/*
 * Watches the result list's scroll state and raw touches. When a drag starts scrolling, the
 * keyboard is hidden through the handler. When the finger moves up while the list is at its bottom
 * end, the move drives the pull effect and blocks the list's own touch handling. start() must be
 * called to attach both listeners. startY and pulling carry state across one gesture: ACTION_DOWN
 * resets them, and up or cancel clears them, showing the keyboard if the stored pull is above
 * 0.25.
 */
package com.welrovan.smart.android.search.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the keyboard when the user scrolls the result list, and shows it again when the list is
 * pulled up past its end by more than a quarter of the effect view.
 */
public class KeyboardScrollHider extends RecyclerView.OnScrollListener implements View.OnTouchListener {
    public interface KeyboardHandler {
        void showKeyboard();

        void hideKeyboard();
    }

    private final KeyboardHandler handler;
    private final BlockableListView list;
    private final BottomPullEffectView pullEffect;
    private float startY;
    private boolean pulling;

    public KeyboardScrollHider(KeyboardHandler handler, BlockableListView list, BottomPullEffectView pullEffect) {
        this.handler = handler;
        this.list = list;
        this.pullEffect = pullEffect;
    }

    public void start() {
        list.setOnTouchListener(this);
        list.addOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) handler.hideKeyboard();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved up since ACTION_DOWN, because view y grows
                // downward.
                float up = startY - event.getY();
                // canScrollVertically(1) is false only when the list can scroll no further down,
                // so only then is an upward move treated as a pull.
                if (up > 0 && !list.canScrollVertically(1)) {
                    pulling = true;
                    list.setBlockTouches(true);
                    // Pull is the fraction of the effect's height, and Math.max(1, ...) stops a
                    // zero height from giving an infinite pull. For example, up 60 px over a 200
                    // px view gives 0.3, which passes 0.25 on release and shows the keyboard.
                    pullEffect.setPull(up / Math.max(1, pullEffect.getHeight()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling && pullEffect.getPull() > 0.25f) handler.showKeyboard();
                pulling = false;
                list.setBlockTouches(false);
                pullEffect.setPull(0);
                break;
        }
        // Returning false leaves every event to the list's own handling; blocking during a pull
        // goes through setBlockTouches instead.
        return false;
    }
}
