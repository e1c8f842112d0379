package com.welrovan.smart.android.theme.widget.slidinguppanel;

import android.view.View;

/**
 * Follows a SlidingUpPanelLayout's panel: the offset runs from 0 (collapsed) to 1 (expanded).
 */
public interface PanelSlideListener {
    void onPanelSlide(View panel, float slideOffset);

    /**
     * Fires only on a real change; DRAGGING lies between COLLAPSED and EXPANDED.
     */
    void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
}
