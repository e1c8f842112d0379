package com.welrovan.smart.android.snake;

import android.app.Activity;

/** A game page as the Launcher hosts it. */
public interface IGameLayout {
    void resetColor(Activity activity, GameColor gameColor);

    void initView(Activity activity);

    void onResume();

    void onPause();

    void onShow();

    /**
     * This is separate from onPause: a page can leave view while its activity stays resumed.
     */
    void onHide();

    void destroy();

    boolean isGamePlaying();

    boolean onBackPressed();
}
