/*
 * A TextView that shows one shortcut: the icon as its top compound drawable and the title as a
 * single ellipsized line. The ShortcutInfo is kept as its tag for click handlers. setIcon sizes
 * the icon from 48 dp, scaled by density and the icon-size setting. setBadge stores a flag that
 * onDraw turns into a red dot to the right of centre near the top.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * A shortcut's icon with its label below, sized by the icon-size setting; it may carry a badge dot.
 */
public class BubbleTextView extends TextView {
    private static final int ICON_DP = 48;

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mBadge;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setMaxLines(1);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
        mBadgePaint.setColor(Color.RED);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        setIcon(iconCache.getIcon(info));
        setText(info.title);
        setContentDescription(info.title);
        // The tag is the ShortcutInfo itself, and AppDrawerListAdapter's click listener casts it
        // back.
        setTag(info);
    }

    public void setIcon(Bitmap icon) {
        // Example: density 3 and a modifier of 1.25 give 48*3*1.25 = 180 px. The setting is read
        // on each call, so a changed size takes effect when icons are next applied.
        int size = (int) (ICON_DP * getResources().getDisplayMetrics().density
                * AppSettings.get(getContext()).getIconSizeModifier());
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        // setCompoundDrawables uses the drawable's bounds as they are, so without this call the
        // icon would have empty bounds and not show.
        drawable.setBounds(0, 0, size, size);
        setCompoundDrawables(null, drawable, null, null);
    }

    public void setBadge(boolean badge) {
        mBadge = badge;
        // invalidate makes onDraw run again, so the dot appears or disappears.
        invalidate();
    }

    public boolean hasBadge() {
        return mBadge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBadge) {
            float r = 5 * getResources().getDisplayMetrics().density;
            // The dot's centre is 20 dp right of the view's horizontal centre and one radius below
            // the top padding. At density 2 that is a 10 px radius centred at width/2 + 40 px.
            canvas.drawCircle(getWidth() / 2f + 20 * getResources().getDisplayMetrics().density, getPaddingTop() + r, r, mBadgePaint);
        }
    }
}
