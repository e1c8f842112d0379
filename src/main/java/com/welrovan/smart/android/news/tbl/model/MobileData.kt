/*
 * Pairs the app description with the device description in one value.
 */
package com.welrovan.smart.android.news.tbl.model

data class MobileData(
    val app: MobileApp,
    val device: Device,
)
