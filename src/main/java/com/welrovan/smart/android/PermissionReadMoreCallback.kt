package com.welrovan.smart.android

import com.welrovan.smart.android.utils.PermissionUtils

/**
 * The onboarding's answer to the permission "read more" dialog: continue asks for the
 * permissions, skip goes on without them.
 */
class PermissionReadMoreCallback(private val activity: OnBoardingActivity) : PermissionUtils.SplashCallback {
    /**
     * Each answer is handed straight to the activity; this class keeps no state.
     */
    override fun requestSplashPermissions() {
        activity.requestPermission()
    }

    override fun start() {
        activity.start()
    }
}
