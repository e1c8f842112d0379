/*
 * Runs a snake game on a square grid that this view draws. A main-thread Handler reposts mTick
 * every TICK_MS while the state is RUNNING. Direction input is buffered in mNextDx/mNextDy and
 * applied at the start of each step. Each step moves the head, keeps the tail only when an apple
 * is eaten, checks walls and body, and updates the score, booster and shield. State changes, the
 * score and the best score go to the listener, and the best score is saved in the "snake_game"
 * preferences.
 */
package com.welrovan.smart.android.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

/**
 * The snake game on a square board: the snake moves one cell a tick in its direction, grows by
 * eating apples (10 points each), and dies on a wall or on itself. Every fifth apple a booster
 * appears; eating it gives a shield that lets the snake pass walls and itself for a while. The
 * best score is kept in preferences.
 */
public class GameView extends View {
    /** Told of the score, the best score and the state. */
    public interface IScoreUpdateListener {
        void onScoreUpdate(long score);

        void onBestScoreUpdate(long score, boolean isnew);

        void onStateChange(STATE state);
    }

    /**
     * The board is CELLS by CELLS. At a TICK_MS of 180, a shield of 40 ticks lasts about 7.2
     * seconds.
     */
    static final int CELLS = 20;
    static final int TICK_MS = 180;
    static final int APPLE_POINTS = 10;
    static final int SHIELD_TICKS = 40;

    /**
     * The head is first and the tail last; each step adds at the front and drops from the back.
     */
    private final Deque<Point> mSnake = new ArrayDeque<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private final SharedPreferences mPrefs;
    private GameColor mColor = new GameColor();
    private IScoreUpdateListener mListener;
    private STATE mState = STATE.IDLE;
    private Point mApple;
    private Point mBooster;
    private int mDx = 1;
    private int mDy = 0;
    private int mNextDx = 1;
    private int mNextDy = 0;
    private int mApples;
    private int mShield;
    private long mScore;
    private long mBest;
    private final int mCell;

    /**
     * The tick reposts itself only when a step leaves the game RUNNING, so a game over or a pause
     * ends the loop.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            step();
            if (mState == STATE.RUNNING) {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public GameView(Context context) {
        this(context, null);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPrefs = context.getSharedPreferences("snake_game", Context.MODE_PRIVATE);
        mBest = mPrefs.getLong("best_score", 0);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Nine tenths of the screen width is split into CELLS whole pixels, with a minimum of 1.
        // For a 1080 px width, 972 / 20 = 48, which gives a 960 px board.
        mCell = Math.max(1, width * 9 / 10 / CELLS);
        reset();
    }

    public void setGameColor(GameColor color) {
        mColor = color;
        invalidate();
    }

    public void setIScoreUpdateListener(IScoreUpdateListener listener) {
        mListener = listener;
    }

    public int getmyWidth() {
        return mCell * CELLS;
    }

    public int getmyHeight() {
        return mCell * CELLS;
    }

    public long getscore() {
        return mScore;
    }

    public long getHightscore() {
        return mBest;
    }

    public boolean isRunningOrStarting() {
        return mState == STATE.RUNNING || mState == STATE.INIT;
    }

    /** Play when stopped, paused or over; pause when running. */
    public void onPlayButton() {
        if (mState == STATE.RUNNING) {
            pause();
        } else if (mState == STATE.PAUSED) {
            setState(STATE.RUNNING);
            mHandler.postDelayed(mTick, TICK_MS);
        } else {
            restart();
        }
    }

    /** A new game: the snake back at the start, the score at 0. */
    public void restart() {
        // Any pending tick is dropped first; otherwise a restart while running would leave two
        // loops stepping the snake.
        mHandler.removeCallbacks(mTick);
        reset();
        // Listeners hear INIT and then RUNNING.
        setState(STATE.INIT);
        setState(STATE.RUNNING);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    public void pause() {
        if (mState == STATE.RUNNING) {
            mHandler.removeCallbacks(mTick);
            setState(STATE.PAUSED);
        }
    }

    public void onHide() {
        pause();
    }

    public void right2left(View v) {
        turn(-1, 0);
    }

    public void left2right(View v) {
        turn(1, 0);
    }

    public void bottom2top(View v) {
        turn(0, -1);
    }

    public void top2bottom(View v) {
        turn(0, 1);
    }

    /** The snake never turns back onto itself. */
    private void turn(int dx, int dy) {
        // Only the exact reverse of the current direction is refused, not the reverse of the
        // buffered one. While moving right, a left swipe is ignored, but up or down is kept.
        if (dx != -mDx || dy != -mDy) {
            mNextDx = dx;
            mNextDy = dy;
        }
    }

    private void reset() {
        mSnake.clear();
        int mid = CELLS / 2;
        for (int i = 0; i < 3; i++) {
            // The head is added last, so with mid at 10 the body is (7,10), (8,10), (9,10) with
            // the head at (9,10). The first apple at (13,10) is then four steps to the right.
            mSnake.addFirst(new Point(mid - 3 + i, mid));
        }
        mDx = mNextDx = 1;
        mDy = mNextDy = 0;
        mScore = 0;
        mApples = 0;
        mShield = 0;
        mBooster = null;
        // The first apple lies straight ahead of the snake.
        mApple = new Point(mid + 3, mid);
        if (mListener != null) mListener.onScoreUpdate(0);
        invalidate();
    }

    private void setState(STATE state) {
        mState = state;
        if (mListener != null) mListener.onStateChange(state);
        invalidate();
    }

    private void step() {
        mDx = mNextDx;
        mDy = mNextDy;
        Point head = mSnake.peekFirst();
        Point next = new Point(head.x + mDx, head.y + mDy);
        boolean outside = next.x < 0 || next.y < 0 || next.x >= CELLS || next.y >= CELLS;
        if (outside && mShield > 0) {
            // The head wraps to the far side: an x of -1 becomes (-1 + 20) % 20 = 19, and an x of
            // 20 becomes 0.
            next.set((next.x + CELLS) % CELLS, (next.y + CELLS) % CELLS);
            outside = false;
        }
        boolean eats = next.equals(mApple);
        // The tail leaves before the body check, so the head may enter the cell the tail just
        // vacated. When the snake eats, the tail stays and the snake grows by one.
        if (!eats) {
            mSnake.removeLast();
        }
        // While the shield is up, the body check is skipped and the head may cross the snake.
        if (outside || (mShield == 0 && mSnake.contains(next))) {
            gameOver();
            return;
        }
        mSnake.addFirst(next);
        // A shield picked up below is not counted down until the next step.
        if (mShield > 0) mShield--;
        if (eats) {
            mApples++;
            mScore += APPLE_POINTS;
            if (mListener != null) mListener.onScoreUpdate(mScore);
            mApple = freeCell();
            // A booster appears on the 5th, 10th and every later fifth apple, replacing any
            // booster still on the board.
            if (mApples % 5 == 0) mBooster = freeCell();
        } else if (next.equals(mBooster)) {
            mBooster = null;
            mShield = SHIELD_TICKS;
        }
        invalidate();
    }

    private void gameOver() {
        // The comparison is strictly greater, so tying the best score is not reported as new.
        boolean isNew = mScore > mBest;
        if (isNew) {
            mBest = mScore;
            mPrefs.edit().putLong("best_score", mBest).apply();
        }
        if (mListener != null) mListener.onBestScoreUpdate(mBest, isNew);
        setState(STATE.GAME_OVER);
    }

    private Point freeCell() {
        Point p;
        do {
            p = new Point(mRandom.nextInt(CELLS), mRandom.nextInt(CELLS));
        } while (mSnake.contains(p) || p.equals(mApple));
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mColor.colorbgGame);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCell / 4f);
        // The border uses the second colour while a shield is active.
        mPaint.setColor(mShield > 0 ? mColor.colorBorder2 : mColor.colorBorder1);
        canvas.drawRect(0, 0, getmyWidth(), getmyHeight(), mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor.colorApple);
        drawCell(canvas, mApple, true);
        if (mBooster != null) {
            mPaint.setColor(mColor.colorBooster);
            drawCell(canvas, mBooster, true);
        }
        int i = 0;
        for (Point p : mSnake) {
            if (mShield > 0) {
                mPaint.setColor(i % 2 == 0 ? mColor.colorSnakeShield1 : mColor.colorSnakeShield2);
            } else {
                mPaint.setColor(i % 2 == 0 ? mColor.colorSnake1 : mColor.colorSnake2);
            }
            // The head cell shows the face bitmap for the current shield state when the theme set
            // one; otherwise it is a plain square.
            if (i == 0 && (mShield > 0 ? mColor.snakeFaceShild : mColor.snakeFace) != null) {
                canvas.drawBitmap(mShield > 0 ? mColor.snakeFaceShild : mColor.snakeFace, null, cellRect(p), mPaint);
            } else {
                drawCell(canvas, p, false);
            }
            i++;
        }
    }

    private void drawCell(Canvas canvas, Point p, boolean round) {
        Rect r = cellRect(p);
        if (round) {
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), mCell / 2f, mPaint);
        } else {
            canvas.drawRect(r, mPaint);
        }
    }

    private Rect cellRect(Point p) {
        // At 48 px per cell, cell (9,10) maps to the rectangle from 432,480 to 480,528.
        return new Rect(p.x * mCell, p.y * mCell, (p.x + 1) * mCell, (p.y + 1) * mCell);
    }
}
