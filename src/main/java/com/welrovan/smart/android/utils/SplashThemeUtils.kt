/*
 * Reads the Play install referrer once during onboarding and turns it into something for the
 * activity to open. The setup callback parses the referrer only when the install began within 1800
 * seconds of the referrer click. A "Theme" term with content starts a remote theme lookup and
 * download, while other content is used only if it names an installed package that is also a
 * theme. Results reach the activity through onSuccessLoadingPackage. Failures before parsing clear
 * isLoadingReferrerPackage, and failures during parsing report a null package of type "package".
 * The client is kept in the object so destroy can end the connection that onInit opened.
 */
package com.welrovan.smart.android.utils

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.welrovan.smart.android.OnBoardingActivity
import com.welrovan.smart.android.core.utils.LocalThemeManager
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.utils.isInstalled
import kotlinx.coroutines.launch

object SplashThemeUtils {
    const val LOG_TAG = "SplashThemeUtils"
    /**
     * Gates the debug logs only; the Log.e and the "Theme not found" Log.d below are written
     * regardless.
     */
    private val LOGD = false

    /**
     * Set by onInit and read later by the setup callback and by destroy; it stays null until
     * onInit builds it.
     */
    private var referrerClient: InstallReferrerClient? = null

    fun onInit(activity: OnBoardingActivity) {
        try {
            // Raised before connecting so the activity knows a result is pending; every branch
            // below either clears it or hands a result to onSuccessLoadingPackage through
            // parseReferrer.
            activity.isLoadingReferrerPackage = true
            referrerClient = InstallReferrerClient.newBuilder(activity).build()
            referrerClient?.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // A callback that arrives after the activity is finishing or destroyed returns
                    // without touching the flag or the activity.
                    if (activity.isFinishing || activity.isDestroyed) return
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                if (referrerClient == null) {
                                    activity.isLoadingReferrerPackage = false
                                    return
                                }
                                // If reading the details throws, the catch below clears the flag.
                                val response: ReferrerDetails = referrerClient!!.installReferrer
                                val referrerUrl: String? = response.installReferrer
                                val referrerClickTime: Long = response.referrerClickTimestampSeconds
                                val appInstallTime: Long = response.installBeginTimestampSeconds
                                // Both timestamps are in seconds. For example, a click at 1000 and
                                // an install start at 1600 give 600, which is under 1800, so the
                                // referrer is parsed; a gap of 2000 skips parsing.
                                val diffInSecond = appInstallTime - referrerClickTime

                                if (diffInSecond < 1800) {
                                    if (LOGD) {
                                        Log.d(LOG_TAG, "App downloaded in :=>$diffInSecond seconds")
                                        Log.d(LOG_TAG, "referrerUrl:=>$referrerUrl")
                                    }
                                    // A null referrerUrl makes the !! throw, which the catch turns
                                    // into a cleared flag.
                                    parseReferrer(referrerUrl!!, activity) { s: String?, type: String ->
                                        activity.onSuccessLoadingPackage(s, type)
                                    }
                                } else {
                                    if (LOGD) {
                                        Log.d(LOG_TAG, "referrerClickTime:=>$referrerClickTime")
                                        Log.d(LOG_TAG, "appInstallTime:=>$appInstallTime")
                                        Log.d(LOG_TAG, "referrerUrl:=>$referrerUrl")
                                    }
                                    activity.isLoadingReferrerPackage = false
                                }
                            } catch (_: Exception) {
                                activity.isLoadingReferrerPackage = false
                            }
                        }

                        else -> {
                            activity.isLoadingReferrerPackage = false
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    activity.isLoadingReferrerPackage = false
                }
            })
        } catch (_: Exception) {
            activity.isLoadingReferrerPackage = false
        }
    }


    /**
     * Builds a map from the "&"-separated key=value pairs, reads the utm fields and reports
     * through callback. A null first argument with type "package" means there is nothing to open.
     */
    private fun parseReferrer(
        referrer: String,
        activity: OnBoardingActivity,
        callback: (String?, String) -> Unit
    ) {
        try {
            if (LOGD) Log.d("referrer", "referrer=>$referrer")
            //Arranging the referrer response in key and value format in map...
            val map: MutableMap<String, String> = LinkedHashMap()
            val utms: List<String> = referrer.split("&")
            for (i in utms) {
                run {
                    val key_value: List<String> = i.split("=")
                    // A piece without "=" makes key_value[1] throw and sends the whole parse to
                    // the catch. A repeated key keeps its last value, and values are used without
                    // URL decoding.
                    map[key_value[0]] = key_value[1]
                }
            }
            if (LOGD) {
                Log.d("utms", utms.toString())
                Log.d("Map", map.toString())
            }
            // Missing source, medium and campaign become empty strings, while content and term
            // stay nullable so the checks below can tell an absent value from a present one.
            val source: String = map["utm_source"] ?: ""
            val medium: String = map["utm_medium"] ?: ""
            val campaign: String = map["utm_campaign"] ?: ""
            val content: String? = map["utm_content"]
            val term: String? = map["utm_term"]

            if (LOGD) {
                Log.d(LOG_TAG, "source:=>$source")
                Log.d(LOG_TAG, "medium:=>$medium")
                Log.d(LOG_TAG, "campaign:=>$campaign")
                Log.d(LOG_TAG, "content:=>$content")
                Log.d(LOG_TAG, "term:=>$term")
            }

            // Only an exact, case-sensitive "Theme" selects the remote-theme path.
            if ("Theme" == term) {
                if (!content.isNullOrEmpty()) {
                    val appContext = activity.applicationContext

                    // The work continues asynchronously and the method returns right away, so the
                    // fallback below is skipped. Exceptions thrown inside this coroutine are not
                    // caught by the surrounding try.
                    activity.lifecycleScope.launch {
                        // The API client is initialised on first use; if initAct returns false, no
                        // package is reported and the coroutine stops.
                        if (!DyApiService.isInitialized) {
                            val apiKeyExists = DyApiService.initAct(appContext)
                            if (!apiKeyExists) {
                                callback(null, "package")
                                Log.e(LOG_TAG, "Error in initializing api client")
                                return@launch
                            }
                        }
                        // The content value is the item id, and the tag is "install_" plus the
                        // source, for example "install_ads" for source "ads".
                        val dyTheme =
                            DyThemeRepository.getInstance().getItem(
                                appContext,
                                content,
                                "install_" + source
                            )
                        if (dyTheme != null) {
                            if (LOGD) Log.d(LOG_TAG, dyTheme.name + " found, starting download...")
                            DyThemeRepository.getInstance().download(
                                appContext,
                                dyTheme,
                                true,
                                {},
                                { isSuccess, _ ->
                                    activity.lifecycleScope.launch {
                                        // The download result is posted back into lifecycleScope,
                                        // so the callback runs on the main thread; only success
                                        // passes the theme's package name with type "dy_theme".
                                        if (isSuccess) {
                                            callback(dyTheme.packageName, "dy_theme")
                                        } else {
                                            callback(null, "package")
                                        }
                                    }
                                })
                        } else {
                            Log.d(
                                LOG_TAG,
                                "Theme not found, maybe missing or old theme"
                            )
                            // An unknown theme id reports no package instead of retrying.
                            callback(null, "package")
                        }
                    }
                    return
                }
            }
            //term is not THEME or content is empty
            // Fallback open custom theme/package.
            if (!content.isNullOrEmpty()) {
                val appContext = activity.applicationContext
                // Reached when term is not "Theme" or content is empty. Content is treated as a
                // package name and is used only if that package is installed and LocalThemeManager
                // accepts it as a theme.
                val packageNameInstalled: Boolean = appContext.isInstalled(content)
                if (packageNameInstalled) {
                    val isTheme = LocalThemeManager.isPackageCMMTheme(appContext, content)
                    if (isTheme) {
                        callback(content, "package")
                        return
                    }
                }
            }
            // not installed or not a theme
            callback(null, "package")
        } catch (e: Exception) {
            // Any exception in the synchronous part, including a malformed pair, reports no
            // package.
            callback(null, "package")
        }
    }

    fun destroy() {
        // Does nothing if onInit never ran; the field itself is left set.
        referrerClient?.endConnection()
    }
}
