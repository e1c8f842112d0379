package com.welrovan.smart.android.snake;

import android.graphics.Bitmap;

/**
 * Colours and faces of the snake game; a theme pack overrides the keys it defines.
 */
public class GameColor {
    /**
     * Colours are ARGB ints. snakeFace and snakeFaceShild stay null unless set, and the head is
     * then drawn as a plain cell.
     */
    public int colorbgGame = 0xFF1B2631;
    public int colorApple = 0xFFE53935;
    public int colorBorder1 = 0xFF34495E;
    public int colorBorder2 = 0xFF2C3E50;
    public int colorBooster = 0xFFFFC107;
    public int colorSnakeShield1 = 0xFF00BCD4;
    public int colorSnakeShield2 = 0xFF0097A7;
    public int colorSnake1 = 0xFF8BC34A;
    public int colorSnake2 = 0xFF689F38;
    public int colorController = 0xFFFFFFFF;
    public int colorStatusBar = 0xFF101820;
    public Bitmap snakeFace;
    public Bitmap snakeFaceShild;
}
