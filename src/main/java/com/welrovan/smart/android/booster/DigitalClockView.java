package com.welrovan.smart.android.booster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.settings.AppSettings;

import java.util.Date;

/**
 * The lock screen's large clock: hours and minutes in the Display setting's 12/24-hour format (until set,
 * the system's), drawn in the lock theme's time font and colour, or in white in AMOLED mode.
 */
public class DigitalClockView extends TextView {

    private int mColor = Color.WHITE;

    public DigitalClockView(Context context) {
        super(context);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateLockPack(LockInterface lp) {
        if (lp == null) return;
        // The current colour is passed as the default for a theme without a clock_time colour.
        mColor = lp.getColor("clock_time", mColor);
        Typeface typeface = lp.getTimeTypeface();
        // A null typeface keeps the current font.
        if (typeface != null) setTypeface(typeface);
        setTextColor(mColor);
    }

    /** Shows the current time; with animate the new text fades in. */
    public void setCurrentTime(boolean animate) {
        // The 12-hour pattern has no leading zero and no AM/PM marker.
        String pattern = AppSettings.get(getContext()).is24Time(getContext()) ? "HH:mm" : "h:mm";
        CharSequence time = DateFormat.format(pattern, new Date());
        // When the text is unchanged, nothing is set and nothing fades, so repeated ticks within a
        // minute don't restart the animation.
        if (time.toString().contentEquals(getText())) return;
        setText(time);
        if (animate && isAttachedToWindow()) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300).start();
        }
    }

    public void toAmoledUI() {
        // mColor is left alone, so toColorUI brings the theme colour back.
        setTextColor(Color.WHITE);
    }

    public void toColorUI() {
        setTextColor(mColor);
    }
}
