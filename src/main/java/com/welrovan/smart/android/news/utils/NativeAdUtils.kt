/*
 * Loads AdMob native ads for a unit under AdHelper's throttling and fills a NativeAdView layout
 * with the ad's assets. loadAdMobNative marks the unit as loading before the request and as loaded
 * or failed in the callbacks, delivering the ad or null on the UI thread; bindAdMobView then fills
 * each view and registers it with the ad.
 */
package com.welrovan.smart.android.news.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.welrovan.smart.android.news.R

object NativeAdUtils {
    fun loadAdMobNative(launcher: Activity, adUnit: String, callback: (NativeAd?) -> Unit ) {
        if(launcher.isFinishing) return
        // When throttled the method returns without ever calling the callback, so callers must not
        // wait on it.
        if (!AdHelper.shouldShowAdMobNative(adUnit)) return
        AdHelper.setAdMobNativeLoading(adUnit)
        val adLoader = AdLoader.Builder(launcher, adUnit)
            .forNativeAd { nativeAd ->
                // OnLoaded
                if (launcher.isFinishing) return@forNativeAd
                // If the activity was finishing just above, the loading mark is never cleared, so
                // this unit stays blocked until its 60 second window ends.
                nativeAd?.let { ad ->
                    launcher.runOnUiThread {
                        AdHelper.setAdMobNativeLoaded(adUnit)
                        callback.invoke(ad)
                    }
                }
            }.withAdListener(object : AdListener() {
                // OnFailed
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // The error is recorded even for a finishing activity, starting the 5 minute
                    // back-off, but the callback is then skipped.
                    AdHelper.setAdMobNativeError(adUnit)
                    if (launcher.isFinishing) return
                    launcher.runOnUiThread {
                        callback.invoke(null)
                    }
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    @SuppressLint("SetTextI18n")
    fun bindAdMobView(launcher: Activity, adView: NativeAdView, nativeAd: NativeAd) {
        // Expects a layout holding every id looked up below; the findViewById results are used
        // without null checks.
        if (launcher.isFinishing) return
        val iconView = adView.findViewById<ImageView>(R.id.native_ad_icon)
        val titleView = adView.findViewById<TextView>(R.id.native_ad_title)
        val descriptionView = adView.findViewById<TextView>(R.id.native_ad_body)
        val callToActionView = adView.findViewById<Button>(R.id.native_ad_call_to_action)
        val socialContextView = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.sponsored_label)
        val adChoicesView = adView.findViewById<AdChoicesView>(R.id.ad_choice)

        // A missing rating hides the row with INVISIBLE, keeping its space, while missing icons,
        // titles and bodies use GONE.
        val visibility = if (nativeAd.starRating == null) {
            View.INVISIBLE
        } else {
            socialContextView.text = "\u2b50 ${nativeAd.starRating}"
            View.VISIBLE
        }
        socialContextView.visibility = visibility
        // Uses the SDK drawable when present, otherwise loads the icon URI with Glide on the
        // application context; no image at all hides the icon.
        val iconVisibility = nativeAd.icon?.let {
            if (it.drawable != null) {
                iconView.setImageDrawable(it.drawable)
                View.VISIBLE
            } else if (it.uri != null) {
                Glide.with(launcher.applicationContext).load(it.uri).into(iconView)
                View.VISIBLE
            } else View.GONE
        } ?: View.GONE
        iconView.visibility = iconVisibility

        // Without an advertiser the label keeps its layout text and is not registered as the
        // advertiser view.
        if (nativeAd.advertiser != null) {
            sponsoredLabel.text = nativeAd.advertiser
            adView.advertiserView = sponsoredLabel
        }
        if (nativeAd.headline != null) {
            titleView.visibility = View.VISIBLE
            titleView.text = nativeAd.headline
            adView.headlineView = titleView
        } else {
            titleView.visibility = View.GONE
        }
        if (nativeAd.body != null) {
            descriptionView.text = nativeAd.body
            descriptionView.visibility = View.VISIBLE
            adView.bodyView = descriptionView
        } else {
            descriptionView.visibility = View.GONE
        }
        // The button is registered below even when the ad has no call to action, keeping its
        // layout text.
        if (nativeAd.callToAction != null) {
            callToActionView.text = nativeAd.callToAction
        }

        val adMedia = adView.findViewById<MediaView>(R.id.adMedia)
        adMedia.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        if (nativeAd.mediaContent != null) {
            adMedia.setMediaContent(nativeAd.mediaContent)
        }

        // Asset views are assigned before setNativeAd so they are registered with this ad.
        adView.callToActionView = callToActionView
        adView.adChoicesView = adChoicesView
        adView.mediaView = adMedia
        adView.setNativeAd(nativeAd)
    }

}
