/*
 * Abstract FrameLayout that sets the contract for a news panel. Its three constructors chain down
 * to the three-argument one. Subclasses supply creation, immediate and delayed showing, hiding,
 * the game button's layout and banner, a feed check and teardown.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseNewsLayout extends FrameLayout {

    public BaseNewsLayout(Context context) {
        this(context, null);
    }

    public BaseNewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseNewsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract boolean onShow(boolean show_ad, Runnable callback);
    public abstract void onHide();
    public abstract void create(Activity activity, IOnNewsLayoutListener listener);
    public abstract void hideGameFabBanner();
    public abstract boolean isTaboola();
    public abstract void destroy();
    public abstract void setGameFabLayoutParam(LayoutParams lp);
    public abstract void onShowDelayed(Runnable callback);
}
