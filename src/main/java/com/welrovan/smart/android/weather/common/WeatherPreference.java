/*
 * Static helpers that read and write weather settings in two SharedPreferences stores. The default
 * preferences hold the temperature unit and the geocoder flag. The private "config" file holds the
 * city, country code, use-my-location flag and last update time. Writes go through apply, which
 * saves to memory at once and to disk in the background.
 */
package com.welrovan.smart.android.weather.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WeatherPreference {
    public static String getTemperatureUnit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "metric" when unset; WeatherLayout compares against "metric" to pick
        // Celsius.
        return prefs.getString(Constants.KEY_PREF_TEMPERATURE, "metric");
    }

    public static void saveTemperatureUnit(Context context, boolean isMetric) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores only "metric" or "imperial".
        prefs.edit().putString(Constants.KEY_PREF_TEMPERATURE, isMetric ? "metric" : "imperial").apply();
    }

    /**
     * Returns a two-element array, city at index 0 and country code at index 1, each falling back
     * to its default when unset.
     */
    public static String[] getCityAndCode(Context context) {
        final String defaultCity = "London";
        final String defaultCountryCode = "UK";
        String[] cityAndCode = new String[2];
        SharedPreferences prefs = context.getSharedPreferences(Constants.APP_SETTINGS_NAME, Context.MODE_PRIVATE);
        cityAndCode[0] = prefs.getString(Constants.APP_SETTINGS_CITY, defaultCity);
        cityAndCode[1] = prefs.getString(Constants.APP_SETTINGS_COUNTRY_CODE, defaultCountryCode);
        return cityAndCode;
    }

    public static boolean isGeocoderEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Constants.KEY_PREF_WIDGET_USE_GEOCODER, false);
    }

    public static boolean isUseLocationEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.APP_SETTINGS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so location is used until turned off.
        return prefs.getBoolean(Constants.KEY_PREF_USE_MY_LOCATION, true);
    }

    public static void setUseLocationEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.APP_SETTINGS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(Constants.KEY_PREF_USE_MY_LOCATION, enabled).apply();
    }

    /**
     * Returns the stored timestamp so the caller holds the exact value written.
     */
    public static long saveLastUpdateTimeMillis(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.APP_SETTINGS_NAME, Context.MODE_PRIVATE);
        long timeMillis = System.currentTimeMillis();
        prefs.edit().putLong(Constants.LAST_UPDATE_TIME_IN_MS, timeMillis).apply();
        return timeMillis;
    }

    public static long getLastUpdateTimeMillis(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.APP_SETTINGS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no update time has been saved.
        return prefs.getLong(Constants.LAST_UPDATE_TIME_IN_MS, 0);
    }
}
