/*
 * Measures and places child views in left-to-right rows, starting a new row when the next child's
 * width plus margins would pass the width left after padding. onMeasure measures every visible
 * child, groups them into the rows list through buildRows, can widen them with stretch, then sums
 * row widths and heights. onLayout places children from that same rows list, so it depends on a
 * measure pass having run first. Children that the row cap leaves out get an empty rectangle and
 * add nothing to the height, and every child must carry MarginLayoutParams, which the
 * layout-params overrides supply.
 */
package com.welrovan.smart.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out in rows, wrapping to a new row when one is full. {@link #specifyLines(int)}
 * keeps only that many rows (children past them are not shown), and
 * {@link #relayoutToCompressAndAlign()} fills each row with the children that fit, in order, then
 * spreads the row's spare width over its children.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Row cap. Integer.MAX_VALUE means no cap, and specifyLines maps zero or negative input back
     * to it.
     */
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Set only by relayoutToCompressAndAlign and not cleared anywhere in this class, so once it is
     * on it stays on for later passes.
     */
    private boolean compressAndAlign;
    /**
     * Rows from the latest measure pass, which onLayout reads again; buildRows clears and rebuilds
     * it on each call.
     */
    private final List<List<View>> rows = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void specifyLines(int lines) {
        maxLines = lines <= 0 ? Integer.MAX_VALUE : lines;
        requestLayout();
    }

    public void relayoutToCompressAndAlign() {
        compressAndAlign = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child fits the first row and no
        // stretching happens.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // widthUsed is 0 because measureChildWithMargins already subtracts this layout's
                // padding and the child's margins.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        buildRows(available);
        // Rows are stretched before they are summed, so the measured width holds the stretched rows.
        if (compressAndAlign && available != Integer.MAX_VALUE) {
            for (List<View> row : rows) stretch(row, available);
        }
        int height = 0;
        int widest = 0;
        for (List<View> row : rows) {
            int rowWidth = 0;
            int rowHeight = 0;
            for (View child : row) {
                rowWidth += outerWidth(child);
                rowHeight = Math.max(rowHeight, outerHeight(child));
            }
            widest = Math.max(widest, rowWidth);
            height += rowHeight;
        }
        // EXACTLY takes the given size. Otherwise the width is the widest row plus padding, capped
        // at the given size for AT_MOST.
        int w = widthMode == MeasureSpec.EXACTLY ? widthSize
                : Math.min(widest + getPaddingLeft() + getPaddingRight(),
                widthMode == MeasureSpec.AT_MOST ? widthSize : Integer.MAX_VALUE);
        setMeasuredDimension(w, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /** Groups the visible children in rows of at most {@code available} pixels, up to maxLines. */
    private void buildRows(int available) {
        rows.clear();
        List<View> pending = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) pending.add(child);
        }
        // Children still pending once maxLines rows exist are left out of rows altogether.
        while (!pending.isEmpty() && rows.size() < maxLines) {
            List<View> row = new ArrayList<>();
            int used = 0;
            for (int i = 0; i < pending.size(); ) {
                View child = pending.get(i);
                int w = outerWidth(child);
                // The first child of a row is always taken, even when it is wider than available,
                // so the loop never stalls. Example with available 100 and widths 60, 70, 30:
                // normally the rows are [60] and [70, 30]; with compressAndAlign the 70 is
                // skipped, which gives [60, 30] and then [70].
                if (row.isEmpty() || used + w <= available) {
                    row.add(child);
                    used += w;
                    // Removing at i without advancing lets the next child slide into index i.
                    pending.remove(i);
                } else if (compressAndAlign) {
                    i++;
                } else {
                    break;
                }
            }
            rows.add(row);
        }
    }

    /**
     * Re-measures each child of the row at its width plus an equal share of the unused width,
     * keeping its measured height. Example: available 300 and three children of 80 give extra (300
     * - 240) / 3 = 20, so each becomes 100; integer division drops any remainder pixels. Rows of
     * one child, or rows with no room left, stay as they are.
     */
    private void stretch(List<View> row, int available) {
        int used = 0;
        for (View child : row) used += outerWidth(child);
        int extra = (available - used) / Math.max(1, row.size());
        if (extra <= 0 || row.size() < 2) return;
        for (View child : row) {
            child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth() + extra, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child first gets a zero-sized layout, so GONE children and those dropped by
            // the row cap end up with no visible bounds; the loop below then places the ones that
            // are in rows.
            getChildAt(i).layout(0, 0, 0, 0);
        }
        // Each row's top is the previous top plus the tallest outer height in the row above.
        int y = getPaddingTop();
        for (List<View> row : rows) {
            int x = getPaddingLeft();
            int rowHeight = 0;
            for (View child : row) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = x + lp.leftMargin;
                int top = y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += outerWidth(child);
                rowHeight = Math.max(rowHeight, outerHeight(child));
            }
            y += rowHeight;
        }
    }

    private static int outerWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int outerHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
