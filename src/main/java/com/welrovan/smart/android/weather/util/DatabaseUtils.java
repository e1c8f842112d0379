/*
 * DatabaseUtils itself holds nothing; its two nested classes are mutable beans with a setter per
 * field, so a City is built empty and filled one field at a time, with its Coord attached or left
 * null.
 */
package com.welrovan.smart.android.weather.util;

/** A place of the city database or one built from stored settings (id -1). */
public class DatabaseUtils {

    /**
     * Until set, id is 0 and name, country, state and coord are null; readers must handle each
     * unset value.
     */
    public static class City {
        private int id;
        private String name;
        private String country;
        private String state;
        private Coord coord;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public Coord getCoord() {
            return coord;
        }

        public void setCoord(Coord coord) {
            this.coord = coord;
        }
    }

    public static class Coord {
        /**
         * Boxed Double rather than double, so a coordinate can be null when unset, unlike the
         * primitive fields of OneCallResults.Coord; unboxing a null one throws.
         */
        private Double lat;
        private Double lon;

        public Coord() {
        }

        public Coord(Double lat, Double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public Double getLat() {
            return lat;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        public Double getLon() {
            return lon;
        }

        public void setLon(Double lon) {
            this.lon = lon;
        }
    }
}
