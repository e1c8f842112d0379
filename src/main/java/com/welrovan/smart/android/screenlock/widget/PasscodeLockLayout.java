/*
 * Shows a numeric passcode pad with a row of up to six dots that fill as digits are typed, and
 * drives three flows: creating a passcode and confirming it, verifying an entry against the stored
 * one, and a wait state in which the pad ignores input. One of the init(MODE...) overloads must
 * run before input does anything, because it installs the pad listener that judges each finished
 * entry. setListener must also be called, since input is dropped while no listener is set. The
 * mode, the first entry kept for confirming and the enable flag are shared between that pad
 * callback and the slide and shake animations, which block input while they run and reset the pad
 * and dots when they end.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.locker.AnimListenerAdapter;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * The passcode lock layout shown on the locker screen. It has a number pad and a row of
 * dots showing how many digits have been entered.
 */
public class PasscodeLockLayout extends FrameLayout {
	
	/**
	 * Each mode carries the string resource that setNewMode and the animation end handlers write
	 * into the title.
	 */
	public enum MODE {
		MODE_CREATE(R.string.passcode_title_create), MODE_CONFIRM(
				R.string.passcode_title_confirm), MODE_VERIFY(
						R.string.passcode_title_verify), MODE_WAIT(R.string.wait_sec);
		int textId;
		private MODE(int id) {
			textId = id;
		}
	}

	/** Password after created / first entered, used when confirming it */
	private String savedPassword = "";
	/** Save the current mode. */
	private MODE myMode = MODE.MODE_VERIFY;

	
	
	/* All fields for internal use only */
	private static final int[] padDotIds = {R.id.passcode_dot1, R.id.passcode_dot2,
		R.id.passcode_dot3, R.id.passcode_dot4, R.id.passcode_dot5, R.id.passcode_dot6};	
	/**
	 * Child pad view inside the inflated layout; it produces the typed text and is sized to a
	 * square in init().
	 */
	private PasscodeLayout mPadLayout;

	private IPasscodeListener mListener;
	
	/**
	 * Read by the pad through isButtonEnable; cleared while the slide and shake animations run and
	 * set again when they finish.
	 */
	private boolean enable = true;
	
	public PasscodeLockLayout(Context context) {
		super(context);
		init();
	}

	public PasscodeLockLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PasscodeLockLayout(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
    /**
     * Inflates the lock layout as a bottom-aligned child, then sizes the pad from the display
     * width.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
    	View view = inflater.inflate(
    			R.layout.layout_passcodelock, this, false);
    	// The view was inflated without attaching to this frame, so these params are the ones
    	// addView uses, and the gravity must be set on them before adding.
    	FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) view.getLayoutParams();
    	params.gravity = Gravity.BOTTOM;
    	addView(view);
    	
		mPadLayout = findViewById(R.id.passcode_layout);
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mPadLayout.getLayoutParams();
        // adjust to a square
        int width, height, diff;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        diff = Tool.dp2px(30, dm) * 2;
        // Example: if the 30dp value is 90 px and the 240dp value is 720 px, a 1080 px wide screen
        // gives 1080 - 180 = 900 px, while a 720 px screen gives 540 px, which is raised to 720
        // px.
        width = Math.max(width - diff, Tool.dp2px(240, dm));
        height = Math.max(Math.max(height - diff, Tool.dp2px(320, dm)), (int) (width * 1.3333334f));
        // Both width and height take the computed width, so the pad is square.
        params2.width = width;
        params2.height = width;
		mPadLayout.setLayoutParams(params2);
		mPadLayout.requestLayout(); // refresh
    }
        
    /**
     * Does nothing for a null theme; otherwise reloads the pad, colours the title and gives every
     * dot a two-state image from the theme.
     */
    public void loadTheme(LockInterface lp, boolean autoRemove) {
    	if (lp != null) {
	        mPadLayout.reLoad(autoRemove, lp);
	
	        int color = lp.getColor("passcode_title", Color.WHITE);
	        ((TextView) findViewById(R.id.passcode_lock_title)).setTextColor(color);
	        
	        Drawable normalInd = lp.loadDrawable("indicator_normal");
	        Drawable selectedInd = lp.loadDrawable("indicator_selected");
	        // If either indicator image is missing, both are replaced by coloured ovals so the
	        // normal and selected dots match in style.
	        if (normalInd == null || selectedInd == null) {
	            color = lp.getColor("indicator_normal", 0xFFDFDFDF);
	            int color2 = lp.getColor("indicator_selected", Color.WHITE);
	            
	            ShapeDrawable s1 = new ShapeDrawable(new OvalShape());
	            s1.getPaint().setColor(color);
	            ShapeDrawable s2 = new ShapeDrawable(new OvalShape());
	            s2.getPaint().setColor(color2);
	
	            // The inset shrinks the oval inside the dot's bounds: 4dp per side for an empty
	            // dot and 2dp for a filled one, so a filled dot draws larger.
	            normalInd = new LayerDrawable(new Drawable[] {s1});
	            int padding = Tool.dp2px(4, getContext());
	            ((LayerDrawable)normalInd).setLayerInset(0, padding, padding, padding, padding);
	            padding = Tool.dp2px(2, getContext());
	            selectedInd = new LayerDrawable(new Drawable[] {s2});
	            ((LayerDrawable)selectedInd).setLayerInset(0, padding, padding, padding, padding);
	        }
	        // load!
	        for (int i = 0; i < padDotIds.length; i++) {
	            // Each dot gets its own state list, but all of them share the same two indicator
	            // drawables.
	            StateListDrawable drawable = new StateListDrawable();
	            // The selected entry is added first because a state list uses the first entry that
	            // matches; the empty state set matches any state and serves as the fallback.
	            drawable.addState(new int[] { android.R.attr.state_selected }, selectedInd);
	            drawable.addState(new int[] { }, normalInd);
	            ((ImageView) findViewById(padDotIds[i])).setImageDrawable(drawable);
	        }
    	}
    }
    
    public MODE getMode() {
    	return myMode;
    }
    
    /**
     * Sets both the flag read by isButtonEnable and the pad's enabled state.
     */
    public void setEnable(boolean s){
    	enable = s;
    	mPadLayout.setEnabled(s);
    }
   
    /**
     * Takes the digit count from the lock settings.
     */
    public void init(final MODE mode) {
		init(mode, LockSetting.get().getRecoveryPasscodeDigit());
    }
    /**
     * Only forwards to the pad; the input flag and this frame's own enabled state stay as they
     * are.
     */
    @Override
    public void setEnabled(boolean s){
    	mPadLayout.setEnabled(s);
    }
    
    public void setForHidden(boolean b){
    	
    }
    /**
     * Takes the passcode to verify against from the lock settings.
     */
    public void init(final MODE mode, final int number) {
		init(mode, number, LockSetting.get().getRecoveryPasscode());
    }
    /**
     * The pad listener installed here captures number and mypassword, so a later change to the
     * stored passcode is not seen until init runs again.
     */
    public void init(final MODE mode, final int number, String mypassword){
    	setNewMode(mode);

		// With no stored passcode there is nothing to verify or confirm, so any mode other than
		// create falls back to create.
		if (mypassword.isEmpty() && mode != MODE.MODE_CREATE) {
			setNewMode(MODE.MODE_CREATE);
		}
    	// Example: number 4 shows dots 0 to 3 and hides dots 4 and 5.
    	for (int i = 0; i < padDotIds.length; i++) { // set visible digit
            if (i >= number) {
                findViewById(padDotIds[i]).setVisibility(View.GONE);
            } else {
                findViewById(padDotIds[i]).setVisibility(View.VISIBLE);
            }
        }

        mPadLayout.setPadButtonListener(new PasscodeLayout.IOnPadButtonClickListener() {
            @Override
            public void onPadInput(String inputText) {
            	// Without a listener the input is ignored entirely, including the dot update.
            	if(mListener == null) return;
                onDotInput(inputText.length());

                // An entry is judged only when its length equals number exactly; shorter non-empty
                // entries just fill a dot and report onPasscodeDot.
                if (number == inputText.length()) {
                    // all digits entered
                    if (myMode == MODE.MODE_CREATE) {
                        // Keeps the first entry and slides the dots out and back in for the
                        // confirm step; input stays blocked until the slide ends.
                        savedPassword = inputText;
                        setNewMode(MODE.MODE_CONFIRM);
                        animateToLeft();
                    }
                    else if (myMode == MODE.MODE_CONFIRM) { // confirming
                        // A matching second entry is written to the settings with its digit count
                        // before the listener hears of success; a mismatch sets the error title
                        // and starts the create step over with the same length.
                        if (savedPassword.equals(inputText)) {
                            // save it in preferences
                            LockSetting.get().setRecoveryPasscode(inputText, number);
                            mListener.onPasscodeSuccess(myMode);
                        }
                        else {
                            ((TextView) findViewById(R.id.passcode_lock_title))
								.setText(R.string.passcode_title_confirm_wrong);
                            //restart on this step
                            switchToCreateMode(number);
                    	}
                    }
                    else if (myMode == MODE.MODE_VERIFY) { // verifying
                    	if (mypassword.isEmpty()) return;
                        // On a match, onPasscodeDot is reported for the last digit before
                        // onPasscodeSuccess; a wrong entry reports onPasscodeWrong and shakes the
                        // dots, which empties them and re-enables input when done.
                        if (mypassword.equals(inputText)) {
                            mListener.onPasscodeDot(myMode);
                            mListener.onPasscodeSuccess(myMode);
                        }
                        else {
                            ((TextView) findViewById(R.id.passcode_lock_title))
								.setText(R.string.passcode_title_verify_wrong);
							mListener.onPasscodeWrong(myMode);
                            shake();
                        }
                    }
                }
                else if (inputText.length() > 0){
                    mListener.onPasscodeDot(myMode);
                }
            }
            @Override
            public void onCancel(){
                // The dots are emptied whether or not a listener is set.
                onDotInput(0);
                if(mListener != null) mListener.onPasscodeCancel();
            }
            @Override
            public int getMaxInputLimit(){
            	return number;
            }
            
            @Override
            public boolean isButtonEnable(){
            	// Input is refused while an animation holds the flag false or while in wait mode.
            	return enable && myMode != MODE.MODE_WAIT;
            }
        });
    }
    
    /**
     * Only a real change of mode rewrites the title; setting the same mode again leaves any error
     * or custom message in place.
     */
    public void setNewMode(MODE mode) {
    	if(myMode != mode) {
    	    myMode = mode;
    		if(findViewById(R.id.passcode_lock_title) != null)
    			((TextView) findViewById(R.id.passcode_lock_title)).setText(mode.textId);
    	}
    }

    /**
     * Second half of the slide: empties the dots and moves the dot row in from one parent width to
     * the right over 400 ms, then shows the mode title, resets the pad and re-enables input.
     */
    private void animateFromRight() {
        onDotInput(0);
        
	    Animation a = new TranslateAnimation(
	    		Animation.RELATIVE_TO_PARENT, 1.0f,
	    		Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f);
	    a.setDuration(400);
	    a.setAnimationListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(myMode.textId);
                mPadLayout.reset(false); 
        	    enable = true;
            }
        });
	    findViewById(R.id.passcode_dot_parent).clearAnimation();
	    findViewById(R.id.passcode_dot_parent).startAnimation(a);
    }

    /**
     * First half of the slide: blocks input and moves the dot row one parent width to the left
     * over 400 ms, then starts animateFromRight.
     */
    private void animateToLeft() {
    	enable = false;
	    Animation a = new TranslateAnimation(
	    		Animation.RELATIVE_TO_PARENT, 0.0f,
	    		Animation.RELATIVE_TO_PARENT, -1.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f);
	    a.setDuration(400);
	    a.setAnimationListener(new AnimListenerAdapter() {    	
	        @Override
	        public void onAnimationEnd(Animation arg0) {
	        	animateFromRight();
	        }
	    });
	    findViewById(R.id.passcode_dot_parent).clearAnimation();
	    findViewById(R.id.passcode_dot_parent).startAnimation(a);
    }
    
    /**
     * Blocks input and shakes the dot row sideways over 800 ms with offsets that shrink towards 0;
     * whether the animation ends or is cancelled, it restores the mode title, resets the pad,
     * empties the dots and re-enables input.
     */
    private void shake() {
	    enable = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.passcode_dot_parent),
            "translationX", 0, 30, -28, 25, -25, 15, -15, 6, -6, 0);
        animator.setDuration(800);
        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationEnd(Animator animation) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(myMode.textId);
                mPadLayout.reset(false);
                onDotInput(0);
                enable = true;
            }
            public void onAnimationCancel(Animator animation) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(myMode.textId);
                mPadLayout.reset(false);
                onDotInput(0);
                enable = true;
            }
            public void onAnimationRepeat(Animator animation) {
            }
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Changes at most one step per call: the first loop selects the first unselected dot below
     * length and returns, and only when none is found does the second loop deselect every dot at
     * or above length. Example: with dots 0 and 1 selected, length 3 selects dot 2, length 1
     * deselects dot 1, and length 0 deselects both.
     */
    private void onDotInput(int length) {
        View v;
        for (int i = 0; i < padDotIds.length; i++) {
            v = findViewById(padDotIds[i]);
            if (v.isSelected() || i >= length) continue;
            v.setSelected(true);
            return;
        }
        for (int i = 0; i < padDotIds.length; i++) {
            v = findViewById(padDotIds[i]);
            if (v.isSelected() && i >= length) {
                v.setSelected(false);
                v.clearAnimation();
            }
        }
    }
    
    public void setListener(IPasscodeListener listener) {
    	mListener = listener;
    }
    
    /**
     * Pauses the pad and empties the dots when the layout is hidden.
     */
    private void close() {
    	mPadLayout.pause();
        onDotInput(0);
    }
    
	/**
	 * onPasscodeDot is sent for each partial entry and, in verify mode, just before a success.
	 */
	public static interface IPasscodeListener {
		void onPasscodeDot(MODE mode);
		// call after success PASSCODE MATCHED
		void onPasscodeSuccess(MODE mode);
		public void onPasscodeWrong(MODE mode);
		public void onPasscodeCancel();
	}

	/**
	 * Restarts creation with the stored digit count, resetting the pad and sliding the dots as for
	 * the confirm step.
	 */
	public void switchToCreateMode() {
		init(MODE.MODE_CREATE);
        mPadLayout.reset(false);
        animateToLeft();
	}
	/**
	 * Same as above with an explicit digit count; used after a failed confirmation.
	 */
	public void switchToCreateMode(int length) {
		init(MODE.MODE_CREATE, length);
        mPadLayout.reset(false);
        animateToLeft();
	}
	
	public void reloadLock(boolean autoremove) {
		loadTheme(ThemeHelper.get().getLock(), autoremove);
	}

	public void setMessage(String value) {
		((TextView) findViewById(R.id.passcode_lock_title)).setText(value);
	}

	/**
	 * Keeps the pad in step with visibility: VISIBLE resumes it, any other value pauses it and
	 * empties the dots.
	 */
	public void setVisibility(int a) {
		super.setVisibility(a);
		if (a == View.VISIBLE)
			mPadLayout.resume();
		else close();
	}
}
