package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.weather.common.WeatherPreference
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The weather is fetched in imperial units (°F, visibility in metres); these turn it into the
 * unit the user chose (WeatherPreference's temperature setting).
 */
object UnitsUtils {
    private val compass = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    fun getPreferredUnits(context: Context): Units =
        if (WeatherPreference.getTemperatureUnit(context) == Unit.IMPERIAL) Units.IMPERIAL else Units.METRIC

    fun getTemperatureInt(fahrenheit: Double?, context: Context): Int {
        val f = fahrenheit ?: return 0
        // 68 °F gives (68 - 32) × 5 / 9 = 20 °C; null gives 0 in either unit.
        return (if (getPreferredUnits(context) == Units.METRIC) (f - 32) * 5 / 9 else f).roundToInt()
    }

    fun getDegreesUnits(context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) "°C" else "°F"

    fun visibilityToUnit(metres: Int, context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) String.format(Locale.getDefault(), "%.1f km", metres / 1000.0)
        else String.format(Locale.getDefault(), "%.1f mi", metres / 1609.344)

    /** The compass point of a bearing in degrees, e.g. 225 gives "SW". */
    fun getAngle(degree: Double): String = compass[(((degree % 360 + 360) % 360 + 22.5) / 45).toInt() % 8]
}
