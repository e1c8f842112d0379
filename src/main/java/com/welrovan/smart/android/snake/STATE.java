package com.welrovan.smart.android.snake;

/** States of the snake game: INIT is a new game about to run. */
public enum STATE {
    /**
     * Play restarts from IDLE or GAME_OVER and resumes from PAUSED.
     */
    IDLE, INIT, RUNNING, PAUSED, GAME_OVER
}
