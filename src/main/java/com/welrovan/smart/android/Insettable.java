package com.welrovan.smart.android;

import android.graphics.Rect;

/** A view of the launcher that keeps its content clear of the system bars. */
public interface Insettable {
    /**
     * Receives the system bar insets in pixels each time the window insets are applied.
     */
    void setInsets(Rect insets);
}
