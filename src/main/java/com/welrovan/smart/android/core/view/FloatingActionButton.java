package com.welrovan.smart.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A round button that slides out below its parent's bottom edge on {@link #hide()} and back on
 * {@link #show()}. Its circle takes the theme's colorAccent.
 */
public class FloatingActionButton extends ImageButton {
    private boolean visible = true;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // This colour is used when the theme gives no colorAccent.
        circle.setColor(a.getColor(0, 0xFF4360FF));
        a.recycle();
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
    }

    public void show() {
        toggle(true, true, false);
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animate) {
        hide(animate, false);
    }

    /** Hides the button; {@code force} moves it even when it is already taken to be hidden. */
    public void hide(boolean animate, boolean force) {
        toggle(false, animate, force);
    }

    private void toggle(boolean show, boolean animate, boolean force) {
        // A repeated show or hide does nothing unless forced.
        if (visible == show && !force) return;
        visible = show;
        int height = getHeight();
        // Before layout the height is 0, so the slide distance is unknown. The hide is retried
        // after layout and dropped if show was called meanwhile.
        if (height == 0 && !show) {
            post(() -> { if (!visible) toggle(false, animate, true); });
            return;
        }
        int margin = getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
        // The offset is the height plus the bottom margin, so the button clears the parent's edge.
        // For example, 56 + 16 = 72 px.
        float y = show ? 0 : height + margin;
        // A running slide is cancelled so it cannot finish over the new position.
        animate().cancel();
        if (animate) {
            animate().translationY(y).setDuration(200).start();
        } else {
            setTranslationY(y);
        }
    }
}
