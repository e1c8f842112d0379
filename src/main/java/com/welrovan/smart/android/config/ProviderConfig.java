/*
 * Holds one public constant authority string and nothing else.
 */
package com.welrovan.smart.android.config;

public class ProviderConfig {
    public static final String AUTHORITY="com.welrovan.smart.android.settings";
}
