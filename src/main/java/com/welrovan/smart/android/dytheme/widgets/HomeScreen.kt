/*
 * Renders a preview of a home screen whose colors, wallpaper, layers and app icons come from the
 * shared UIHelper theme state. Child views are looked up lazily by id on first use, so that first
 * use must come after the layout's children exist. setTheme reads the UIHelper colors and bitmaps
 * and applies them, leaving a view unchanged wherever its bitmap is null. updateWallpaper repeats
 * only the wallpaper step. getViewScreenshot draws the whole view into a new bitmap, so it needs
 * the view to be laid out first.
 */
package com.welrovan.smart.android.dytheme.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.utils.UIHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeScreen(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Each lookup runs findViewById once, on first access, and the result is cached for the life
     * of this view.
     */
    private val tvTime: TextView by lazy { findViewById(R.id.time) }
    private val tvTimeAm: TextView by lazy { findViewById(R.id.timeam) }
    private val tvDate: TextView by lazy { findViewById(R.id.date) }
    private val tvTemp: TextView by lazy { findViewById(R.id.temp) }
    private val iconTemp: ImageView by lazy { findViewById(R.id.image_temp) }
    private val wallpaper: ImageView by lazy { findViewById(R.id.wallpaper) }
    private val searchBg: ImageView by lazy { findViewById(R.id.search_bg) }
    private val icon: ImageView by lazy { findViewById(R.id.search_icon) }
    private val arrow: ImageView by lazy { findViewById(R.id.search_arrow) }
    private val tvSearch: TextView by lazy { findViewById(R.id.tv_search) }
    private val dvSearch: View by lazy { findViewById(R.id.dv_search) }
    private val back: ImageView by lazy { findViewById(R.id.layer_back) }
    private val middle: ImageView by lazy { findViewById(R.id.layer_mid) }
    private val front: ImageView by lazy { findViewById(R.id.layer_top) }
    private val indi1: ImageView by lazy { findViewById(R.id.indicator_1) }
    private val indi2: ImageView by lazy { findViewById(R.id.indicator_2) }
    private val indi3: ImageView by lazy { findViewById(R.id.indicator_3) }


    /**
     * App icon views, themed only through setIcon in setTheme.
     */
    private val appPhone: BubbleTextView by lazy { findViewById(R.id.app_phone) }
    private val appBrowser: BubbleTextView by lazy { findViewById(R.id.app_browse) }
    private val appAll: BubbleTextView by lazy { findViewById(R.id.app_all) }
    private val appCamera: BubbleTextView by lazy { findViewById(R.id.app_camera) }
    private val appChrome: BubbleTextView by lazy { findViewById(R.id.app_chrome) }
    private val appContact: BubbleTextView by lazy { findViewById(R.id.app_contact) }
    private val appGallery: BubbleTextView by lazy { findViewById(R.id.app_gallery) }
    private val appMessage: BubbleTextView by lazy { findViewById(R.id.app_message) }
    private val appSettings: BubbleTextView by lazy { findViewById(R.id.app_settings) }
    private val appThemes: BubbleTextView by lazy { findViewById(R.id.app_themes) }
    private val appPlayStore: BubbleTextView by lazy { findViewById(R.id.app_playstore) }

    /**
     * Adds nothing beyond the superclass; child lookups are left lazy instead of being resolved
     * here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
    }


    /**
     * Reads UIHelper fresh on every call, so calling it again after UIHelper changes re-themes the
     * preview and refreshes the date.
     */
    fun setTheme() {

// Page indicators: first one selected, the others normal
        indi1.setColorFilter(UIHelper.indicatorSelected, PorterDuff.Mode.SRC_ATOP)
        indi2.setColorFilter(UIHelper.indicatorNormal, PorterDuff.Mode.SRC_ATOP)
        indi3.setColorFilter(UIHelper.indicatorNormal, PorterDuff.Mode.SRC_ATOP)

// Setting the text color for time and date
        tvTime.setTextColor(UIHelper.timeColor)
        // Clears any earlier shadow first, so a theme whose timeShadow is 0 does not keep the
        // shadow that a previous theme set.
        tvTime.getPaint().clearShadowLayer()
        if (UIHelper.timeShadow != 0)
            // Blur radius 4 with a 2-pixel downward offset and no horizontal offset, drawn in the
            // theme's shadow color.
            tvTime.setShadowLayer(
                4f, 0f,
                2f, UIHelper.timeShadow
            )

        tvTimeAm.setTextColor(UIHelper.timeColor)

        tvDate.setTextColor(UIHelper.dateColor)
        // The temperature text shares the date color.
        tvTemp.setTextColor(UIHelper.dateColor)
// Setting the search text color

        tvSearch.setTextColor(UIHelper.searchColor)
        // The divider under the search bar uses the same color as the search text.
        dvSearch.setBackgroundColor(UIHelper.searchColor)
        // Gives a two-digit day, an abbreviated month name in the device locale and a four-digit
        // year; the date is captured only when setTheme runs.
        val timeformat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        tvDate.text = timeformat.format(Date())
        // Formats a second Date, so if the day changes between the two calls the logged value can
        // differ from the one shown.
        Log.e("Tag", "date ${timeformat.format(Date())}")

// Apply the theme's bitmaps to the wallpaper, search bar and layers where available
        UIHelper.wallpaper?.let { wallpaper.setImageBitmap(it) }

        UIHelper.arrow?.let { arrow.setImageBitmap(it) }

        UIHelper.searchBg?.let { searchBg.setImageBitmap(it) }

        UIHelper.icon?.let { icon.setImageBitmap(it) }

        // The widget bitmap goes to the temperature icon, not to a separate widget view.
        UIHelper.widget?.let { iconTemp.setImageBitmap(it) }

        UIHelper.layerBack?.let { back.setImageBitmap(it) }

        UIHelper.layerMid?.let { middle.setImageBitmap(it) }

        UIHelper.layerTop?.let { front.setImageBitmap(it) }


// Setting images to the apps

        UIHelper.appAll?.let { appAll.setIcon(it) }

        // A null UIHelper icon leaves the view's current icon in place, so applying a theme with
        // missing icons keeps icons from the earlier theme.
        UIHelper.appPhone?.let { appPhone.setIcon(it) }

        UIHelper.appBrowser?.let { appBrowser.setIcon(it) }

        UIHelper.appCamera?.let { appCamera.setIcon(it) }

        UIHelper.appChrome?.let { appChrome.setIcon(it) }

        UIHelper.appContact?.let { appContact.setIcon(it) }

        UIHelper.appGallery?.let { appGallery.setIcon(it) }

        UIHelper.appMessage?.let { appMessage.setIcon(it) }

        UIHelper.appSettings?.let { appSettings.setIcon(it) }

        UIHelper.appThemes?.let { appThemes.setIcon(it) }

        UIHelper.appPlayStore?.let { appPlayStore.setIcon(it) }

    }

    /**
     * Uses the current width and height; createBitmap throws if either is 0, so call only after
     * layout. The result is an ARGB_8888 copy of this view and its children.
     */
    fun getViewScreenshot(): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        this.draw(canvas)
        return returnedBitmap
    }

    fun updateWallpaper() {
        // Refreshes only the wallpaper and leaves colors and icons alone; a null bitmap keeps the
        // current image.
        UIHelper.wallpaper?.let { wallpaper.setImageBitmap(it) }
    }

}
