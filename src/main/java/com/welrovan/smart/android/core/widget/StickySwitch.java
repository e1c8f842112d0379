package com.welrovan.smart.android.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-sided switch: a rounded track with a label on each side (android:textOn on the left,
 * android:textOff on the right) and a knob on the selected side. A tap moves the knob to the other
 * side and tells the listener the new side and its label.
 */
public class StickySwitch extends View {
    public enum Direction { LEFT, RIGHT }

    public interface OnSelectedChangeListener {
        void onSelectedChange(Direction direction, String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private String leftText = "";
    private String rightText = "";
    private Direction direction = Direction.LEFT;
    private OnSelectedChangeListener onSelectedChangeListener;

    public StickySwitch(Context context) {
        this(context, null);
    }

    public StickySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is textOn and index 1 is textOff, following the array order. A missing label
        // keeps the empty string.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textOn, android.R.attr.textOff});
        if (a.getString(0) != null) leftText = a.getString(0);
        if (a.getString(1) != null) rightText = a.getString(1);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is 14 sp, so it scales with the user's font size setting.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        invalidate();
    }

    public OnSelectedChangeListener getOnSelectedChangeListener() {
        return onSelectedChangeListener;
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        onSelectedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // A tap anywhere flips the side; the listener then receives the new side and its label.
        setDirection(direction == Direction.LEFT ? Direction.RIGHT : Direction.LEFT);
        if (onSelectedChangeListener != null) {
            onSelectedChangeListener.onSelectedChange(direction, direction == Direction.LEFT ? leftText : rightText);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_UP counts as a tap, even after the finger slides off the view.
        if (event.getAction() == MotionEvent.ACTION_UP) return performClick();
        // Consuming ACTION_DOWN is what makes the matching ACTION_UP arrive here.
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (160 * d), widthMeasureSpec), resolveSize((int) (40 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2f;
        paint.setColor(0xFFDDE1F0);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(0xFF4360FF);
        // The knob centre sits one radius in from the chosen end; its 0.8 radius leaves a margin
        // inside the track.
        float knob = direction == Direction.LEFT ? r : w - r;
        canvas.drawCircle(knob, r, r * 0.8f, paint);
        // Ascent is negative, so this puts the baseline where the text's middle lands on the
        // track's centre line.
        float textY = r - (paint.descent() + paint.ascent()) / 2f;
        paint.setColor(direction == Direction.LEFT ? Color.BLACK : 0xFF707070);
        // Each label sits at its half's centre, moved half a radius toward the middle. For
        // example, w = 480 and h = 120 give r = 60 and labels at x = 150 and x = 330.
        canvas.drawText(leftText, w / 4f + r / 2f, textY, paint);
        paint.setColor(direction == Direction.RIGHT ? Color.BLACK : 0xFF707070);
        canvas.drawText(rightText, w * 3f / 4f - r / 2f, textY, paint);
    }
}
