package com.welrovan.smart.android.weather.models;

/** One condition: OpenWeatherMap's condition id, its group and its description. */
public class Weather {
    /**
     * Gson fills these by field name; absent ones stay 0 or null.
     */
    private int id;
    private String main;
    private String description;

    public int getId() {
        return id;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }
}
