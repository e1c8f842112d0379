package com.welrovan.smart.android.screenlock.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A control-panel toggle whose icon takes the lock theme's selected or deselected colour.
 */
public class StateCheckBox extends CheckBox {

    /** Shared by every box; the lock screen sets them from its theme. */
    public static int colorSelect = 0xffffffff;
    public static int colorDeselect = 0x80ffffff;

    public StateCheckBox(Context context) {
        super(context);
    }

    public StateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every drawable state change, checked included, so the icon and text colour
        // follow the box.
        int color = isChecked() ? colorSelect : colorDeselect;
        for (Drawable d : getCompoundDrawables()) {
            // mutate() gives this box its own drawable state, so the filter does not tint other
            // views sharing the resource.
            if (d != null) d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        setTextColor(color);
    }
}
