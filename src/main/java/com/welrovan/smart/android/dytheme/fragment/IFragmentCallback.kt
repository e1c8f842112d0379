/*
 * Fragment callbacks, where onRecreated returns false unless an implementer overrides it.
 */
package com.welrovan.smart.android.dytheme.fragment

interface IFragmentCallback {

    fun getScreenName(): String
    fun onVisible()
    fun reload()

    fun onRecreated(): Boolean {
        return false
    }
}
