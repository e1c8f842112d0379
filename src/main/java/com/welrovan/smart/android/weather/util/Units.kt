/*
 * Two measurement systems, metric and imperial, as enum constants.
 */
package com.welrovan.smart.android.weather.util

enum class Units {
    METRIC,
    IMPERIAL
}
