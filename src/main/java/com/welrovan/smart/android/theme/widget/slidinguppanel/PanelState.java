package com.welrovan.smart.android.theme.widget.slidinguppanel;

/**
 * Where a SlidingUpPanelLayout's panel is.
 */
public enum PanelState {
    EXPANDED,
    COLLAPSED,
    /**
     * Covers both a finger drag and the animation toward either end.
     */
    DRAGGING
}
