/*
 * Plain data holder that Gson fills by reflection, matching each JSON key to the field of the same
 * name and reading nested JSON objects into the static nested classes. Only getters are exposed,
 * so after parsing the values are only read. SunWindView draws from its sys, wind and timezone
 * values.
 */
package com.welrovan.smart.android.weather.models;

import java.util.List;

/**
 * The current-weather answer of OpenWeatherMap's data/2.5/weather call, as Gson reads it.
 * Times are Unix seconds; timezone is the place's offset from UTC in seconds.
 */
public class OneCallResults {
    private Coord coord;
    private List<Weather> weather;
    /**
     * Object fields stay null when the answer lacks their key, which is why SunWindView checks
     * getSys() and getWind() before drawing; primitive fields such as visibility and dt fall back
     * to 0 instead.
     */
    private Main main;
    private int visibility;
    private Wind wind;
    private Clouds clouds;
    private long dt;
    private Sys sys;
    private int timezone;
    private String name;

    public Coord getCoord() {
        return coord;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public int getVisibility() {
        return visibility;
    }

    public Wind getWind() {
        return wind;
    }

    public Clouds getClouds() {
        return clouds;
    }

    public long getDt() {
        return dt;
    }

    public Sys getSys() {
        return sys;
    }

    public int getTimezone() {
        return timezone;
    }

    public String getName() {
        return name;
    }

    public static class Coord {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }

    public static class Clouds {
        private int all;

        public int getAll() {
            return all;
        }
    }

    public static class Wind {
        /**
         * SunWindView takes speed as miles per hour and deg as the bearing the wind comes from,
         * turning it by 180 degrees to draw where it blows.
         */
        private double speed;
        private double deg;

        public double getSpeed() {
            return speed;
        }

        public double getDeg() {
            return deg;
        }
    }

    public static class Sys {
        private long sunrise;
        private long sunset;

        public long getSunrise() {
            return sunrise;
        }

        public long getSunset() {
            return sunset;
        }
    }
}
