/*
 * Identifies an app by component and user. The title, icon and folder are declared in the body, so
 * they are left out of equals and hashCode.
 */
package com.welrovan.smart.android.ob

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.UserHandle

data class LocalAppInfo(
    val componentName: ComponentName,
    val user: UserHandle?
) {
    var title: String = ""
    var icon: Drawable? = null
    var folder: String? = null
}
