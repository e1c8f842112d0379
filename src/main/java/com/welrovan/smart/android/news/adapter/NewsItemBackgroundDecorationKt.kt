/*
 * Converts a Float in density-independent pixels to pixels using the system display metrics.
 */
@file:JvmName("NewsItemBackgroundDecorationKt")

package com.welrovan.smart.android.news.adapter

import android.content.res.Resources
import android.util.TypedValue

fun Float.dp() = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this,
    Resources.getSystem().displayMetrics
)
