/*
 * Four lock modes, NONE, AMOLED, COLOR and UNLOCKED, with no data attached.
 */
package com.welrovan.smart.android.screenlock.ui

enum class LockMode {
    NONE,
    AMOLED,
    COLOR,
    UNLOCKED
}
