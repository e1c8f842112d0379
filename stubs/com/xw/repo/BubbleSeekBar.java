// Stand-in for the BubbleSeekBar library (com.xw.repo, not served by a registry).
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the BubbleSeekBar library (not served by a registry): a SeekBar over a min..max
 * range that reports its value, with only the members the app calls.
 */
public class BubbleSeekBar extends SeekBar {
    private float mMin = 0;
    private float mMax = 100;
    private OnProgressChangedListener mListener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    float value = mMin + progress;
                    mListener.onProgressChanged(BubbleSeekBar.this, Math.round(value), value, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    /** Sets the value, within min..max. */
    public void setProgress(float value) {
        super.setProgress(Math.round(Math.max(mMin, Math.min(mMax, value)) - mMin));
    }


    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    public class ConfigBuilder {
        private float min = mMin;
        private float max = mMax;

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        /**
         * The interval is ignored in this stub; the BubbleSeekBar library uses it to space the
         * text of the section marks.
         */
        public ConfigBuilder sectionTextInterval(int interval) {
            return this;
        }

        public void build() {
            mMin = min;
            mMax = max;
            setMax(Math.round(max - min));
        }
    }

    /**
     * This listener has only onProgressChanged; the library's listener also has
     * getProgressOnActionUp and getProgressOnFinally, which this stub lacks.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
