package com.welrovan.smart.android.weather.models;

import com.google.gson.annotations.SerializedName;

/** Temperatures in the units the request asked for, humidity in percent. */
public class Main {
    /**
     * Boxed, so a field missing from the JSON stays null rather than 0; getTemperatureInt turns a
     * null into 0.
     */
    private Double temp;
    @SerializedName("feels_like")
    private Double feelsLike;
    private Double humidity;

    public Double getTemp() {
        return temp;
    }

    public Double getFeelsLike() {
        return feelsLike;
    }

    public Double getHumidity() {
        return humidity;
    }
}
