/*
 * A placeholder BaseNewsLayout in which every override does nothing: no layout params are applied,
 * no banner is hidden, create and the show/hide/destroy calls are empty, isTaboola answers false,
 * and onShow answers false without running the given runnable.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class DummyNewsFeed @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : BaseNewsLayout(context, attrs) {
    override fun setGameFabLayoutParam(lp: FrameLayout.LayoutParams?) {
    }

    override fun hideGameFabBanner() {
    }

    override fun isTaboola(): Boolean {
        return false
    }

    override fun create(activity: Activity?, listener: IOnNewsLayoutListener?) = Unit
    override fun onShow(showAds: Boolean, runnable: Runnable?): Boolean = false
    override fun onShowDelayed(runnable: Runnable?)  = Unit
    override fun onHide() = Unit
    override fun destroy() = Unit
}
