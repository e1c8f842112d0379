/*
 * Names the preference keys and file names for weather settings. WeatherPreference reads these
 * keys from the default preferences or from the private file named by APP_SETTINGS_NAME.
 */
package com.welrovan.smart.android.weather.common;

public interface Constants {
    String KEY_PREF_USE_MY_LOCATION = "use_my_location_pref_key";
    String KEY_PREF_WIDGET_USE_GEOCODER = "widget_use_geocoder_pref_key";
    String KEY_PREF_HIDE_DESCRIPTION = "hide_desc_pref_key";
    String KEY_PREF_TEMPERATURE = "temperature_pref_key";
    String LAST_UPDATE_TIME_IN_MS = "last_update";
    String APP_SETTINGS_NAME = "config";
    String APP_SETTINGS_CITY = "city";
    String APP_SETTINGS_COUNTRY_CODE = "country_code";
    String APP_SETTINGS_LATITUDE = "latitude";
    String APP_SETTINGS_LONGITUDE = "longitude";
    String PREF_WEATHER_NAME = "_weather";
}
