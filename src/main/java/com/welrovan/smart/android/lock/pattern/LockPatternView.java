/*
 * Draws a 3x3 dot grid and records the path the user drags across it. onTouchEvent starts a fresh
 * pattern on finger down, adds each dot the finger enters through addCell, and reports the
 * finished pattern on lift. mPattern keeps the order of the cells and mSelected marks the same
 * cells by position; both are cleared together. onDraw paints the line and dots from that state.
 * It uses the wrong color after setDisplayMode(Wrong), and in stealth mode it hides the drawing
 * unless the pattern is marked wrong.
 */
package com.welrovan.smart.android.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.diy.theme.LockInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of dots; the user draws a pattern by dragging across them. The drawn cells go to the
 * OnPatternListener as they are added and once the finger lifts.
 */
public class LockPatternView extends View {

    /** One dot of the grid. There is a single instance per position, so cells compare by identity. */
    public static final class Cell {
        /**
         * Built once, so of(r, c) hands back the same object each time; a row or column outside
         * 0..2 throws ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<>(9);
    /**
     * Lets addCell and onTouchEvent check in one lookup whether a dot is already in mPattern, so
     * no dot is taken twice.
     */
    private final boolean[][] mSelected = new boolean[3][3];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode = false;
    private boolean mTactileFeedback = false;
    private boolean mDrawing = false;
    private float mTouchX, mTouchY;
    private int mColor = Color.WHITE;
    private int mWrongColor = 0xFFF44336;
    private ViewPager mViewPager;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        mInputEnabled = enabled;
    }

    /** The pager stops paging while a pattern is being drawn. */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void loadTheme(LockInterface lp) {
        mColor = lp.getColor("pattern_color", mColor);
        mWrongColor = lp.getColor("pattern_wrong_color", mWrongColor);
        invalidate();
    }

    /**
     * Resets the selection and the display mode but does not call the listener; onTouchEvent sends
     * onPatternCleared itself.
     */
    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mSelected) java.util.Arrays.fill(row, false);
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    /**
     * Each column gets a third of the width inside the padding: a width of 300 with no padding
     * gives centers at 50, 150 and 250.
     */
    private float cellCenterX(int column) {
        float w = (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
        return getPaddingLeft() + w * column + w / 2;
    }

    private float cellCenterY(int row) {
        float h = (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
        return getPaddingTop() + h * row + h / 2;
    }

    /**
     * Width 300 and height 360 give 300 / 3 * 0.35 = 35, so dots 100 apart leave a dead zone
     * between them.
     */
    private float hitRadius() {
        return Math.min(getWidth(), getHeight()) / 3f * 0.35f;
    }

    /**
     * Returns the first dot, row by row, whose center lies within hitRadius, or null when the
     * point falls between dots.
     */
    private Cell hitCell(float x, float y) {
        float r = hitRadius();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (Math.hypot(x - cellCenterX(col), y - cellCenterY(row)) <= r) {
                    return Cell.of(row, col);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // A dot lying exactly between the last one and this one is taken too, as a straight
            // line passes through it.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            // Both steps must be 0 or ±2. From (0,0) to (2,2) adds (1,1), and from (0,0) to (0,2)
            // adds (0,1), but (0,0) to (1,2) adds none.
            if ((Math.abs(dr) == 2 || dr == 0) && (Math.abs(dc) == 2 || dc == 0)) {
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!mSelected[middle.row][middle.column]) {
                    mSelected[middle.row][middle.column] = true;
                    // The middle dot goes in before the new one and gets no callback or haptic
                    // tick of its own.
                    mPattern.add(middle);
                }
            }
        }
        mSelected[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // The listener gets a read-only view of the live list, so what it holds changes as more
        // dots are added; onPatternDetected gets a copy instead.
        if (mListener != null) mListener.onPatternCellAdded(Collections.unmodifiableList(mPattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (mListener != null) mListener.onPatternCleared();
                mDrawing = true;
                // Both the pager and the direct parent are asked not to intercept, so a sideways
                // drag draws the pattern instead of scrolling.
                if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                Cell first = hitCell(mTouchX, mTouchY);
                if (mListener != null) mListener.onPatternStart();
                if (first != null) addCell(first);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                Cell cell = hitCell(mTouchX, mTouchY);
                if (cell != null && !mSelected[cell.row][cell.column]) {
                    addCell(cell);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mDrawing = false;
                // A lift with no dot hit reports nothing; the dots stay selected and drawn until
                // the next press or clearPattern.
                if (!mPattern.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                invalidate();
                return true;
            // A cancelled gesture, such as a parent taking over the touch, wipes the pattern.
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                clearPattern();
                if (mListener != null) mListener.onPatternCleared();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = mDisplayMode == DisplayMode.Wrong ? mWrongColor : mColor;
        // Stealth mode hides the line and the selected dots, but a pattern marked Wrong is always
        // shown.
        boolean showPath = !mInStealthMode || mDisplayMode == DisplayMode.Wrong;
        float radius = hitRadius();
        mPathPaint.setColor(color);
        mPathPaint.setAlpha(160);
        // With a radius of 35 the line is about 11.7 px wide and partly transparent (alpha 160).
        mPathPaint.setStrokeWidth(radius / 3);
        if (showPath && !mPattern.isEmpty()) {
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell c = mPattern.get(i);
                if (i == 0) mPath.moveTo(cellCenterX(c.column), cellCenterY(c.row));
                else mPath.lineTo(cellCenterX(c.column), cellCenterY(c.row));
            }
            // While the finger is down, the line runs on from the last dot to the touch point.
            if (mDrawing) mPath.lineTo(mTouchX, mTouchY);
            canvas.drawPath(mPath, mPathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                boolean on = showPath && mSelected[row][col];
                mDotPaint.setColor(on ? color : mColor);
                mDotPaint.setAlpha(on ? 255 : 150);
                // A selected dot is drawn at half the hit radius, fully opaque, in the mode's
                // color; other dots are drawn at a quarter of it in the normal color at alpha 150.
                canvas.drawCircle(cellCenterX(col), cellCenterY(row), on ? radius / 2 : radius / 4, mDotPaint);
            }
        }
    }
}
