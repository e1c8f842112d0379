/*
 * A ring view of memory use; update reads ActivityManager.MemoryInfo into mPercent. boost asks the
 * system to kill the background processes of each non-system app other than this one. After
 * BOOST_TIME on the main-thread handler, it reads memory again and reports the megabytes freed.
 * Meanwhile mBoosting blocks a second boost and makes onDraw spin an arc instead of drawing the
 * usage arc.
 */
package com.welrovan.smart.android.booster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.R;

/**
 * The control panel's memory booster: a ring showing how much memory is in use. boost() stops the
 * background processes of installed apps and reports the memory it freed.
 */
public class BoosterViewLock extends View {

    public interface OnBoostListener {
        void onBoostDone(String result);
    }

    private static final long BOOST_TIME = 1500;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mShowText = true;
    private boolean mBoosting = false;
    private int mPercent = 0;

    public BoosterViewLock(Context context) {
        super(context);
    }

    public BoosterViewLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ActivityManager.MemoryInfo readMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Hides the percentage text, leaving only the ring. */
    public void setTextDisable() {
        mShowText = false;
        invalidate();
    }

    /** Reads the memory use again. */
    public void update() {
        ActivityManager.MemoryInfo info = readMemory();
        // With 4096 MB total and 1024 MB free this gives 100 - 25 = 75. A zero total gives 0
        // rather than dividing by zero.
        mPercent = info.totalMem > 0 ? (int) (100 - info.availMem * 100 / info.totalMem) : 0;
        invalidate();
    }

    /**
     * Starts a boost; false when one is already running. The listener gets the result text on the
     * main thread once it is done.
     */
    public boolean boost(OnBoostListener listener) {
        if (mBoosting) return false;
        mBoosting = true;
        // Free memory before any process is killed, the baseline for the amount freed.
        final long before = readMemory().availMem;
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String own = getContext().getPackageName();
        for (ApplicationInfo app : getContext().getPackageManager().getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !own.equals(app.packageName)) {
                am.killBackgroundProcesses(app.packageName);
            }
        }
        mHandler.postDelayed(() -> {
            mBoosting = false;
            update();
            // If free memory shrank the result is 0. Otherwise a change from 1000 MB to 1300 MB
            // free reports 300, rounded down to whole megabytes.
            long freedMb = Math.max(0, readMemory().availMem - before) / (1024 * 1024);
            if (listener != null) listener.onBoostDone(getContext().getString(R.string.boost_result_freed, freedMb));
        }, BOOST_TIME);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200 px square gets a 20 px stroke and an oval inset to 20..180, leaving room for the
        // stroke drawn across the path.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0x55ffffff);
        canvas.drawOval(mRect, mPaint);
        mPaint.setColor(Color.WHITE);
        if (mBoosting) {
            // A quarter arc turns while the boost runs.
            float angle = (System.currentTimeMillis() % 1000) * 0.36f;
            canvas.drawArc(mRect, angle, 90, false, mPaint);
            // The next frame is requested only while boosting, so the spin stops once mBoosting
            // clears.
            postInvalidateOnAnimation();
        } else {
            // The arc starts at the top and sweeps 3.6° per percent, so 75% draws 270°.
            canvas.drawArc(mRect, -90, mPercent * 3.6f, false, mPaint);
        }
        if (mShowText) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(getHeight() / 4f);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Lowering the baseline by a third of the text size places the digits roughly at the
            // ring's vertical centre.
            canvas.drawText(mPercent + "%", getWidth() / 2f, getHeight() / 2f + mPaint.getTextSize() / 3, mPaint);
        }
    }
}
