/*
 * Supplies empty start and repeat callbacks, so subclasses need only implement onAnimationEnd.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.view.animation.Animation;

public abstract class AnimListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
