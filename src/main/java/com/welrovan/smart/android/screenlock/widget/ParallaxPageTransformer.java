package com.welrovan.smart.android.screenlock.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves a page's content at half the paging speed, so it lags behind the page as it slides.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (!(page instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) page;
        // Only pages partly on screen (-1 < position < 1) move. At position 0.5 on a 1080px page,
        // the children shift by -270px.
        float offset = position > -1 && position < 1 ? -position * page.getWidth() / 2 : 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setTranslationX(offset);
        }
    }
}
