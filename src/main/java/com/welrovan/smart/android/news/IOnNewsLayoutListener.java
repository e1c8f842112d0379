/*
 * Callbacks the news layout uses to report taps and query host state.
 */
package com.welrovan.smart.android.news;

public interface IOnNewsLayoutListener {
    void onSwithToGameClicked();
    void onSearchSetting();
    void onSearchClicked();
    String adUnitId();
    boolean isProInstalled();
}
