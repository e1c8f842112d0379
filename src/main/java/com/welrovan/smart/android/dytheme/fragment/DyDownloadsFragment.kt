/*
 * Holds the action strings and extra keys for theme, icon, wallpaper and launcher events, together
 * with a factory method. The class itself has no state or behaviour, so it serves only as a
 * namespace for these constants.
 */
package com.welrovan.smart.android.dytheme.fragment

class DyDownloadsFragment {

    companion object {
        const val ACTION_WALLPAPER_UPDATE = "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE"
        const val ACTION_ICON_DELETE = "com.welrovan.smart.android.dytheme.action.ACTION_ICON_DELETE"
        const val ACTION_ICON_DOWNLOAD = "com.welrovan.smart.android.dytheme.action.ACTION_ICON_DOWNLOAD"
        const val ACTION_RESET_LAUNCHER = "com.welrovan.smart.android.dytheme.action.ACTION_RESET_LAUNCHER"
        const val ACTION_THEME_DELETE = "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE"
        const val ACTION_THEME_DOWNLOAD = "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD"
        const val ACTION_THEME_UPDATE = "com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE"
        const val ACTION_WALLPAPER_DELETE = "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE"
        const val ACTION_WALLPAPER_DOWNLOAD = "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD"
        /**
         * These extra keys are plain short strings, unlike the fully qualified action names above.
         */
        const val EXTRA_ID = "extra_id"
        const val EXTRA_PACK = "extra_pack"
        /**
         * Calls the no-argument constructor, so each call returns a new object.
         */
        fun newInstance(): DyDownloadsFragment {
            return DyDownloadsFragment()
        }
    }
}
