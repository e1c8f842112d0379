/*
 * Hosts a pattern grid and a title and runs a stage machine over them: recording a new pattern,
 * drawn once and then redrawn to confirm, or checking a drawn pattern to unlock. The grid passes
 * each finished pattern to onPatternDetected, which picks the next stage. updateStage sets the
 * title and whether input is allowed, and chains straight through short-lived stages. Results go
 * to the listener set by setIOnPatternListener. Wrong or too-short patterns stay drawn in the
 * wrong style until a single pending clear, posted on the grid view, wipes them 2 seconds later.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the pattern lock view
 *
 */
public class PatternLockLayout extends FrameLayout implements LockPatternView.OnPatternListener {
    protected LockPatternView mPatternView;
    protected TextView mMessageText;
    
    /**
     * Delay in milliseconds before a wrong pattern is wiped.
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

    /**
     * Copy of the first valid pattern while recording; the confirm stages compare the redraw
     * against it.
     */
    private List<LockPatternView.Cell> mPattern;
    private String unlockPattern;
    private Stage mStage = Stage.Draw;
    /**
     * Set to 4 in initView; shorter patterns are rejected while recording and, when unlocking,
     * shown wrong but not reported.
     */
    private int mMinPatternSize;

    /**
     * Wipes the grid and returns it to the normal display style.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
            mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);	
        }
    };

    public PatternLockLayout(Context context) {
        super(context);
        init();
    }
    /**
     * The states of the pattern updateStage screen.
     */
    public enum Stage {
        /**
         * Each stage pairs its title string with whether the grid accepts input in that stage.
         */
        Draw(R.string.lock_draw_an_unlock_pattern, true),
        DrawTooShort(R.string.apmsg_connect_4_dots, true),
        DrawValid(R.string.lock_pattern_recorded, false),
        Confirm(R.string.lock_redraw_pattern_to_confirm, true),
        ConfirmWrong(R.string.msg_try_again, true),
        ConfirmCorrect(R.string.lock_your_new_unlock_pattern, false),
        Unlock(R.string.lock_draw_pattern_to_unlock, true),
        UnlockWrong(R.string.msg_try_again, false),
		Wait(R.string.wait_sec, false);

        /**
         * @param messageText The message displayed at the top.
         * @param pattern Whether pattern input is enabled in this stage.
         */
        Stage(int messageText, boolean pattern) {
        	this.messageId = messageText;
            this.patternEnabled = pattern;
        }

        public final int messageId;
        public final boolean patternEnabled;
    }
    
    public PatternLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
}
    public PatternLockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
	}
/**
 * Listener for the result of a drawn pattern
 *
 */
    public static interface IOnPatternListener {
		public void onPatternSuccess(Stage stage, List<LockPatternView.Cell> pattern);
		public void onPatternWrong(Stage stage);
	}

    /**
     * Receives results; while it is null, results are dropped.
     */
    private IOnPatternListener listener;

    private void init(){
    	LayoutInflater lf = LayoutInflater.from(getContext());
    	addView(lf.inflate(R.layout.layout_patternlock, this, false));
    	initView(PatternLockLayout.Stage.Draw);
    }
    /**
     * Enter a stage of pattern drawing
     * @param mode
     */
    public void initView(PatternLockLayout.Stage mode) {
        // Runs on every initView call, which also looks the views up again.
        mMinPatternSize = 4;
        mMessageText = (TextView) findViewById(R.id.pattern_lock_title);
        mPatternView = (LockPatternView) findViewById(R.id.pattern_view);
        // Placeholder title; updateStage at the end replaces it with the stage's message.
        mMessageText.setText(R.string.lock_draw_pattern_to_unlock);
        // The hidden-pattern setting applies only in the unlock stage; any other stage turns
        // stealth mode off.
        if (mode == Stage.Unlock) mPatternView.setInStealthMode(LockSetting.get().isPatternHidden());
        else mPatternView.setInStealthMode(false);
        // In a layout editor preview isInEditMode is true and the settings lookup is skipped.
        if (!isInEditMode())
            mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled());
        mPatternView.setOnPatternListener(this);
        updateStage(mode);
    }
    
	/**
	 * Reads the feedback and stealth settings, then applies the grid theme and title colour from
	 * ThemeHelper's current lock when one is present.
	 */
	public void loadTheme() {
        mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled());
        mPatternView.setInStealthMode(LockSetting.get().isPatternHidden());
		LockInterface lInterface = ThemeHelper.get().getLock();
		if (lInterface != null) {
			mPatternView.loadTheme(lInterface);

	        int color = lInterface.getColor("pattern_title", Color.WHITE);
	        mMessageText.setTextColor(color);
		}
	}
	/**
	 * Same as loadTheme() but uses the given theme and reads its settings through
	 * LockSetting.getLock().
	 */
	public void loadTheme(LockInterface lInterface) {
        mPatternView.setTactileFeedbackEnabled(LockSetting.getLock().isVibrationEnabled());
        mPatternView.setInStealthMode(LockSetting.getLock().isPatternHidden());
		if (lInterface != null) {
			mPatternView.loadTheme(lInterface);

	        int color = lInterface.getColor("pattern_title", Color.WHITE);
	        mMessageText.setTextColor(color);
		}
	}
    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Removes any pending clear first, so at most one is queued and the 2 second delay restarts
     * from now.
     */
    protected void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }
    
    @Override
    public void onPatternStart() {
        // Cancels a pending clear so it cannot wipe a pattern being drawn, and shows the new
        // stroke in the normal style.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // Stages without a case here, such as Wait or ConfirmCorrect, ignore the pattern.
        switch (mStage) {
        case Draw:
        case DrawTooShort:
            if (pattern.size() < mMinPatternSize) {
				updateStage(Stage.DrawTooShort);
            } else {
                // Copied so later changes to the passed list do not alter the recorded pattern;
                // DrawValid then moves straight on to Confirm.
                mPattern = new ArrayList<LockPatternView.Cell>(pattern);
                updateStage(Stage.DrawValid);
            }
            break;
        case Confirm:
        case ConfirmWrong:
            // Compares the redraw with the recorded copy by list equality, cell by cell.
            if (pattern.equals(mPattern)) {
                updateStage(Stage.ConfirmCorrect);
            } else {
                updateStage(Stage.ConfirmWrong);
            }
            break;
        case Unlock:
            if (isPatternCorrect(pattern)) {
                onSuccess(pattern);
            } else {
                // The wrong style and the pending clear are set before the stage change;
                // UnlockWrong falls straight back to Unlock, so the title ends on the unlock
                // message with input on.
                mMessageText.setText(R.string.msg_try_again);
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                updateStage(Stage.UnlockWrong);
                // Only patterns of at least 4 cells are reported as wrong.
                if (pattern.size() >= mMinPatternSize) {
                    onWrongPattern();
                }
            }
            break;
        }
    }
    
    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }
    /**
     * Check if a pattern is correct
     * @param pattern
     * @return true if pattern is correct
     */
    protected boolean isPatternCorrect(List<LockPatternView.Cell> pattern) {
    	// Compares the string from LockPatternUtils.patternToSha1 with the pattern given to
    	// setIOnPatternListener, or with the stored recovery pattern when that is null.
    	String patternSha1 = LockPatternUtils.patternToSha1(pattern);
    	if(this.unlockPattern != null) 
    		return patternSha1.equals(unlockPattern);
        return patternSha1.equals(LockSetting.get().getRecoveryPattern());
    }
    
    protected void onForgotPassword() {
    	//nothing
    }
    protected void onSuccess(List<LockPatternView.Cell> pattern){
    	if(listener != null)
    		listener.onPatternSuccess(mStage, pattern);
    }
    protected void onWrongPattern(){
    	if(listener != null)
    		listener.onPatternWrong(mStage);
    }
    
    protected void onCancel() {
    }
    
    protected boolean isStealthModeEnabled() {
    	return false;
    }
    
    public void setMessage(String msg){
    	mMessageText.setText(msg);
    }
    /**
     * Some stages call this again at once, so mStage can end on a different stage than newStage.
     */
    public void updateStage(Stage newStage) {
        mStage = newStage;
        
        // The too-short message takes the minimum size as a format argument, e.g. 4.
        if(newStage == Stage.DrawTooShort)
        	mMessageText.setText(getContext().getString(this.mStage.messageId, mMinPatternSize));
        else
        	mMessageText.setText(this.mStage.messageId);
        mPatternView.setInputEnabled(mStage.patternEnabled);

        switch (mStage) {
            case Draw:
                mPatternView.clearPattern();
                break;
            case DrawTooShort:
               	mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;
            case Confirm:
                mPatternView.clearPattern();
                break;
            // Shows the wrong style, queues the clear and restarts at Draw, which clears the grid;
            // the listener is told afterwards, so the stage it receives is Draw.
            case ConfirmWrong:
               	mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                updateStage(Stage.Draw);
                if(listener != null)
            		listener.onPatternWrong(mStage);
                break;
            case DrawValid:
                updateStage(Stage.Confirm);
                break;
            case ConfirmCorrect:
            	// Hands the recorded copy to the listener with the stage ConfirmCorrect.
            	if(listener != null)
            		listener.onPatternSuccess(mStage, mPattern);
                break;
            // Falls back to Unlock so the user can redraw at once; the clear is queued again and
            // the wrong style is set after the nested call.
            case UnlockWrong:
            	updateStage(Stage.Unlock);
                postClearPatternRunnable();
               	mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
               	break;
        }
    }
    
    /**
     * A null unlockPattern makes isPatternCorrect use the stored recovery pattern.
     */
    public void setIOnPatternListener(String unlockPattern, IOnPatternListener listener){
    	this.listener = listener;
		this.unlockPattern = unlockPattern;
    }
	public void setViewPager(ViewPager viewPager) {
		mPatternView.setViewPager(viewPager);
	}
	/**
	 * Changes grid input only; the next updateStage sets it again from the stage.
	 */
	public void setEnable(boolean b) {
		mPatternView.setInputEnabled(b);
	}

	public void setForHidden(boolean b) {
	}
}
