/*
 * Shows downloads, wishlist and liked tabs for either wallpapers or themes, chosen by the intent's
 * "wallpaper" flag, and can start on the page given by "tab". openViewAll builds that intent from
 * a TagType. onCreate fills the inner pager adapter with three fragments, whose order must match
 * titleList because getPageTitle indexes it by position. Page changes and result code 11 call
 * onVisible on IFragmentCallback fragments. onPostCreate logs the first page's screen view only
 * when there is no saved state.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.dytheme.fragmentx.ThemeDownloadsTab
import com.welrovan.smart.android.dytheme.fragmentx.ThemeLikedTab
import com.welrovan.smart.android.dytheme.fragmentx.ThemeWishlistTab
import com.welrovan.smart.android.dytheme.fragmentx.WallDownloadsTab
import com.welrovan.smart.android.dytheme.fragmentx.WallLikedTab
import com.welrovan.smart.android.dytheme.fragmentx.WallWishlistTab

class ViewAllActivity : LocalizationFragmentActivity() {

    /**
     * These lazy lookups need setContentView to run first; the pager is first touched after it in
     * onCreate.
     */
    private val mViewPager by lazy { findViewById<ViewPager>(R.id.view_pager) }
    private val mPagerAdapter by lazy { ViewPagerAdapter(supportFragmentManager) }
    private val tvName by lazy { findViewById<TextView>(R.id.title_detail) }

    /**
     * Title string ids by page position. The list must keep the same length and order as the
     * fragments added in onCreate.
     */
    private val titleList = listOf(
        R.string.dy_tab_dl,
        R.string.dy_tab_wishlist,
        R.string.dy_tab_liked
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(
            savedInstanceState,
            if (ThemeUtils.isDark)
                com.welrovan.smart.android.core.R.style.ThemeCenter_Dark
            else com.welrovan.smart.android.core.R.style.ThemeCenter_Light
        )
        setContentView(R.layout.activity_dy_viewall)

        findViewById<View>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        val tabStrip = findViewById<PagerTabStrip>(R.id.tab_layout)
        tabStrip.setTabIndicatorColor(
            resources.getColor(
                if (ThemeUtils.isDark)
                    com.welrovan.smart.android.core.R.color.themeDark
                else com.welrovan.smart.android.core.R.color.theme
            )
        )
        // The primary-dark colour keeps its RGB but gets alpha 177 of 255, about 69% opacity, so
        // the strip is translucent.
        val color = getAttrColor(com.welrovan.smart.android.core.R.attr.app_colorPrimaryDark)
        tabStrip.setBackgroundColor(
            Color.argb(177, Color.red(color), Color.green(color), Color.blue(color))
        )
        tabStrip.setDrawFullUnderline(true)

        var isWallpaper = false
        if (intent.hasExtra("wallpaper")) {
            isWallpaper = intent.getBooleanExtra("wallpaper", false)
        }

        var selectedTab = 0
        // A missing extra gives 0, the first tab.
        selectedTab = intent.getIntExtra("tab", 0)

        if (isWallpaper)
            tvName.text = getString(R.string.dy_nav_wall)
        else
            tvName.text = getString(R.string.dy_nav_theme)

        // The order is index 0 downloads, 1 wishlist, 2 liked, matching titleList and the tabIndex
        // passed to openViewAll.
        if (isWallpaper) {
            mPagerAdapter.addFragment(WallDownloadsTab.newInstance())
            mPagerAdapter.addFragment(WallWishlistTab.newInstance())
            mPagerAdapter.addFragment(WallLikedTab.newInstance())
        } else {
            mPagerAdapter.addFragment(ThemeDownloadsTab.newInstance())
            mPagerAdapter.addFragment(ThemeWishlistTab.newInstance())
            mPagerAdapter.addFragment(ThemeLikedTab.newInstance())
        }

        // The limit equals the page count, 3 here, so every page stays alive while swiping.
        mViewPager.offscreenPageLimit = mPagerAdapter.count
        mViewPager.adapter = mPagerAdapter
        mViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                try {
                    // getItem returns the stored instance, which instantiateItem replaces with the
                    // attached fragment, so the callback reaches the page actually shown.
                    val fragment: Fragment = mPagerAdapter.getItem(position)
                    if (fragment is IFragmentCallback) {
                        (fragment as IFragmentCallback).onVisible()
                        Crash.logScreenView(
                            (fragment as IFragmentCallback).getScreenName(),
                            "ThemesTabChange", fragment::class.java
                        )
                    }
                } catch (e: IllegalStateException) {
                }
            }
        })

        // Page 0 is already current once the adapter is set, so only a positive index is applied.
        // For example, tab=2 opens the liked page.
        if (selectedTab > 0) {
            mViewPager.currentItem = selectedTab
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)

        // On recreation the initial screen view is not logged again.
        if (savedInstanceState != null) return

        try {
            val fragment = mPagerAdapter.getItem(0)
            if (fragment is IFragmentCallback) {
                Crash.logScreenView(
                    fragment.getScreenName(),
                    "ViewAllTheme", fragment::class.java
                )
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 11 triggers the refresh, and only when a current page exists.
        if (requestCode == 11) {
            val pos = mViewPager.currentItem
            if (pos >= 0) {
                mPagerAdapter.onVisible(pos)
            }
        }
    }

    companion object {
        /**
         * The wallpaper flag is true only for TagType.Wallpaper, and every other type opens the
         * theme tabs.
         */
        fun openViewAll(activity: Activity, type: TagType, tabIndex: Int = 0) {
            val intent = Intent(activity, ViewAllActivity::class.java)
                .putExtra("wallpaper", type == TagType.Wallpaper)
                .putExtra("tab", tabIndex)
            activity.startActivity(intent)
        }
    }

    /**
     * Resolves a colour attribute against the current theme. It returns 0 when the attribute has
     * no colour and recycles the TypedArray before returning.
     */
    fun getAttrColor(@AttrRes attrColor: Int): Int {
        val typedValue = obtainStyledAttributes(intArrayOf(attrColor))
        val color = typedValue.getColor(0, 0)
        typedValue.recycle()
        return color
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the current page reaches the resumed state.
     */
    private inner class ViewPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val fragmentList: MutableList<Fragment> = ArrayList()

        fun addFragment(fragment: Fragment) {
            fragmentList.add(fragment)
        }

        /**
         * The fragments held in the list are returned each time, not new instances.
         */
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        /**
         * The base class may restore a fragment instance other than the one added. Overwriting the
         * slot keeps getItem and onVisible pointing at the attached fragment.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            fragmentList[position] = fragment
            return fragment
        }


        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            //Generate title based on item position
            return applicationContext.resources.getString(titleList[position])
        }

        /**
         * Calls onVisible on every fragment in the list that implements IFragmentCallback.
         */
        fun onVisible(pos: Int) {
            for (fragment in fragmentList) {
                if (fragment is IFragmentCallback) {
                    fragment.onVisible()
                }
            }
        }
    }
}
