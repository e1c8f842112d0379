/*
 * Lays out a 4-by-3 passcode keypad and turns button clicks into a growing digit string. The
 * inflated children must include ten digit buttons plus clear and back buttons, all of them
 * PassImageView. After inflation, load binds digit i to button i, and reLoad can later remap the
 * digits in shuffled order and apply theme images. The randoms array ties each digit button's id
 * to its digit, and the click listener reads it to build mInputPassword, reporting changes through
 * IOnPadButtonClickListener.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.ViewCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.views.PassImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasscodeLayout extends ViewGroup  {

    /**
     * onPadInput receives the whole current string after each change, and isButtonEnable returning
     * false blocks digit and clear presses. getMaxInputLimit caps the string length. No click is
     * handled until a listener is set.
     */
    public interface IOnPadButtonClickListener {
        void onPadInput(String password);
        void onCancel() ;
        boolean isButtonEnable() ;
        int getMaxInputLimit() ;
    }

    private final int mRowCount = 4;
    private final int mColumnCount = 3 ;

    private final static int[] pad_images = {
            R.drawable.lock_passcode_0,
            R.drawable.lock_passcode_1,
            R.drawable.lock_passcode_2,
            R.drawable.lock_passcode_3,
            R.drawable.lock_passcode_4,
            R.drawable.lock_passcode_5,
            R.drawable.lock_passcode_6,
            R.drawable.lock_passcode_7,
            R.drawable.lock_passcode_8,
            R.drawable.lock_passcode_9
    } ;

    private final static String[] pad_image_tag = {
            "num_0",
            "num_1",
            "num_2",
            "num_3",
            "num_4",
            "num_5",
            "num_6",
            "num_7",
            "num_8",
            "num_9"
    } ;

    private final static int[] padIds = {
            R.id.passcode_btn0,
            R.id.passcode_btn1,
            R.id.passcode_btn2,
            R.id.passcode_btn3,
            R.id.passcode_btn4,
            R.id.passcode_btn5,
            R.id.passcode_btn6,
            R.id.passcode_btn7,
            R.id.passcode_btn8,
            R.id.passcode_btn9
    } ;


    /**
     * Keyed by digit button view id, with the digit 0 to 9 that the button enters as the value. A
     * missing key means the clicked view is not a digit button.
     */
    private final SparseArrayCompat<Integer> randoms = new SparseArrayCompat<>(10);

    private IOnPadButtonClickListener listener ;
    private String mInputPassword = "";


    public PasscodeLayout(Context context) {
        this(context, null);
    }

    public PasscodeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasscodeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Places visible children row by row into a mRowCount x mColumnCount grid, mirrored for RTL.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final boolean isLayoutRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        // The space inside the padding is shared evenly. With a width of 300 and no padding, each
        // column is 100 wide; any remainder from the integer division stays unused at the right
        // and bottom.
        final int cellWidth = Math.round(r - l - paddingLeft - paddingRight) / mColumnCount;
        final int cellHeight = Math.round(b - t - paddingTop - paddingBottom) / mRowCount;
        int row = 0;
        int col = 0;
        for (int cnt = 0; cnt < getChildCount(); cnt++) {
            View child = getChildAt(cnt);
            // A GONE child takes no cell, so the following children move up to fill it.
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childTop = lp.topMargin + paddingTop + row * cellHeight;
            int childBottom = childTop - lp.topMargin - lp.bottomMargin + cellHeight;
            // In RTL the column index is mirrored. In the 300-wide example, column 0 then starts
            // at x 200, so the first child sits at the right edge.
            int childLeft = lp.leftMargin + paddingLeft + (isLayoutRtl ? (mColumnCount - 1) - col : col) * cellWidth;
            int childRight = childLeft - lp.leftMargin - lp.rightMargin + cellWidth;
            int childWidth = childRight - childLeft;
            int childHeight = childBottom - childTop;
            // Children are re-measured to the cell size minus margins only when their measured
            // size differs, because the grid decides their bounds.
            if (childWidth != child.getMeasuredWidth() || childHeight != child.getMeasuredHeight()) {
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
            child.layout(childLeft, childTop, childRight, childBottom);
            col++;
            // Advances in reading order. After the third child of a row, col wraps to 0 and row
            // moves down; after twelve children, row wraps back to 0, so a thirteenth visible
            // child shares the first cell.
            row = (row + col / mColumnCount) % mRowCount;
            col %= mColumnCount;
        }
    }

    /**
     * MarginLayoutParams is used throughout because onLayout casts each child's params to that
     * type to read its margins.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        load();
    }

    public void loadTheme() {
    }

    /**
     * Fills randoms with the identity mapping and the default digit images, then attaches the
     * shared click listener to all twelve buttons. Each id must resolve to a PassImageView child,
     * or the cast or the call fails.
     */
    private void load() {
        randoms.clear();
        for(int i = 0 ; i < padIds.length ; ++i) {
            PassImageView img_view = (PassImageView)findViewById(padIds[i]) ;
            img_view.setImageResource(pad_images[i]);
            randoms.put(padIds[i], i);
            img_view.setOnClickListener(mPadButtonClickListener);
        }

        PassImageView img_view = (PassImageView)findViewById(R.id.passcode_btn_clear) ;
        img_view.setOnClickListener(mPadButtonClickListener);
        img_view = (PassImageView)findViewById(R.id.passcode_btn_back) ;
        img_view.setOnClickListener(mPadButtonClickListener);
    }

    /**
     * The shuffle moves digits, not buttons. If the shuffled list starts with 7, passcode_btn0
     * shows the image for tag num_7 and enters 7. Without shuffle, the mapping equals the one load
     * builds.
     */
    void reLoad(boolean shuffle, LockInterface lp) {
        randoms.clear();
        // map each pad button to a digit, optionally in random order
        List<Integer> list = new ArrayList<>();
        for(int i = 0 ; i < padIds.length ; ++ i) list.add(i) ;
        if (shuffle) {
            Collections.shuffle(list);
        }
        int i = 0 ;
        for (int value :list){
            randoms.put(padIds[i++], value);
        }
        for(i = 0 ; i < padIds.length ; ++i) {
            PassImageView img_view = (PassImageView)findViewById(padIds[i]) ;
            // A theme image is tried first, using the digit's tag. The built-in drawable is used
            // when no theme is given or loadThemeImage returns false. The clear and back buttons
            // below follow the same rule.
            if (lp == null || !img_view.loadThemeImage(lp,pad_image_tag[randoms.get(padIds[i])])) {
                img_view.setImageResource(pad_images[randoms.get(padIds[i])]);
            }
        }
        PassImageView img_view = (PassImageView)findViewById(R.id.passcode_btn_clear) ;
        if (lp == null || !img_view.loadThemeImage(lp,"num_x")) {
            img_view.setImageResource(R.drawable.lock_passcode_clear);
        }

        img_view = (PassImageView)findViewById(R.id.passcode_btn_back) ;
        if (lp == null || !img_view.loadThemeImage(lp,"num_c")) {
            img_view.setImageResource(R.drawable.lock_passcode_back);
        }
    }

    public void setPadButtonListener(IOnPadButtonClickListener l) {
        listener = l;
    }

    public void reset(boolean needCallback) {
        mInputPassword = "";
        if (needCallback) {
            // When needCallback is true, the listener must already be set.
            listener.onPadInput(mInputPassword);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Only the ten digit buttons are toggled; clear and back keep their own enabled state.
        for(int i = 0 ; i < padIds.length ; ++i) {
            PassImageView imgView = (PassImageView)findViewById(padIds[i]) ;
            imgView.setEnabled(enable);
        }
    }

    public void pause() {
        // Clears the input without notifying the listener.
        reset(false);
    }

    public void resume(){}

    private final OnClickListener mPadButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (listener == null) {
                return ;
            }
            if (!(v instanceof PassImageView)) {
                return ;
            }
            // Back clears the input and calls onCancel even when isButtonEnable is false. It then
            // falls through, but its id is not in randoms, so the digit branch returns without
            // appending anything.
            if (v.getId() == R.id.passcode_btn_back) {
                mInputPassword = "";
                listener.onCancel() ;
            }

            if (!listener.isButtonEnable()) {
                return;
            }

            // Removes only the last digit. The listener is told only when something was removed,
            // so a press on empty input does nothing.
            if (v.getId() == R.id.passcode_btn_clear) {
                int length = mInputPassword.length();
                if (length > 0) {
                    mInputPassword = mInputPassword.substring(0, length - 1);
                    listener.onPadInput(mInputPassword);
                }
            } else {
                if (randoms.get(v.getId()) == null) {
                    return ;
                }
                // With a limit of 4, a fifth press after 1234 leaves the input unchanged and does
                // not notify the listener.
                if (mInputPassword.length() >= listener.getMaxInputLimit()) {
                    return ;
                }
                // The appended text is the digit mapped to the button, which after a shuffle can
                // differ from the button's position in padIds.
                String key = "" + String.valueOf(randoms.get(v.getId()));
                mInputPassword = mInputPassword + key;
                listener.onPadInput(mInputPassword);
            }
        }
    };

}
