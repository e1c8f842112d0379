/*
 * Defines the allowed weather unit strings, checked in source by the Units annotation and at run
 * time by isValidUnit.
 */
package com.welrovan.smart.android.weather.util;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Unit {
    @StringDef({STANDARD, IMPERIAL, MATRIX})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Units{}
    public static final @Units String STANDARD = "";
    public static final @Units String IMPERIAL = "imperial";
    public static final @Units String MATRIX = "metric";

    /**
     * Null passes; any other value must exactly match one of the three constants, so "Metric"
     * fails.
     */
    static boolean isValidUnit(@Nullable String unit){
        return unit == null ? true : unit.equals(IMPERIAL) || unit.equals(MATRIX) || unit.equals(STANDARD);
    }
}
