package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * An app icon with its label below, as the workspace shows it; used to preview the icon size.
 */
public class PagedViewIcon extends AppCompatTextView {
    /** Icon size at a size modifier of 100%. */
    private final int mBaseIconSize;
    private Drawable mIcon;

    public PagedViewIcon(Context context) {
        this(context, null);
    }

    public PagedViewIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedViewIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 48dp in pixels, e.g. 144 px at density 3.0.
        mBaseIconSize = Math.round(48 * getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // 4dp between icon and label.
        setCompoundDrawablePadding(Math.round(4 * getResources().getDisplayMetrics().density));
        setMaxLines(1);
    }

    /** Shows the label and the drawable resource as the icon, at the base size. */
    public void applyDirect(String label, int drawableRes) {
        setText(label);
        mIcon = ContextCompat.getDrawable(getContext(), drawableRes);
        onUpdatePreview(100);
    }

    /** Resizes the icon to the given percentage of the base size. */
    public void onUpdatePreview(int percent) {
        // Nothing to size before applyDirect has set an icon.
        if (mIcon == null) {
            return;
        }
        // Integer math, at least 1 px so a zero or negative percent still gives valid bounds; e.g.
        // 144 at 75% gives 108.
        int size = Math.max(1, mBaseIconSize * percent / 100);
        mIcon.setBounds(0, 0, size, size);
        // This variant uses the bounds just set, not the drawable's intrinsic size; the icon goes
        // above the label.
        setCompoundDrawables(null, mIcon, null, null);
    }
}
