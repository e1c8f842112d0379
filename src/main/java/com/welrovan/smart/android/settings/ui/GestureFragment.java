/*
 * Builds the gesture settings page with seven choice rows, one per gesture, and a touch-feedback
 * switch. Every choice row offers the same list of action labels. Each row reads and writes its
 * own AppSettings getter and setter pair through an anonymous Value, so the list position the user
 * picks is the code that gets stored.
 */
package com.welrovan.smart.android.settings.ui;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Gesture settings: the action of each home-screen gesture (a LauncherAction code, the index into
 * R.array.gesture_actions) and the touch feedback.
 */
public class GestureFragment extends ChoiceSettingFragment {

    @Override
    protected int getTitle() {
        return R.string.setting_title_gesture;
    }

    @Override
    protected void addControls() {
        final AppSettings settings = AppSettings.get();
        // The order of R.array.gesture_actions decides which code each action gets.
        final CharSequence[] actions = getResources().getStringArray(R.array.gesture_actions);
        final int[] codes = new int[actions.length];
        // The codes are the positions 0 to n-1, so picking the third label stores 2. Reordering
        // the array would change what the stored codes mean.
        for (int i = 0; i < codes.length; i++) codes[i] = i;

        // Every choice row shares the same label and code arrays; only the title and the bound
        // setting differ.
        addChoice(R.string.gesture_double_tap, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGestureDoubleTap(); }
            public void set(Integer v) { settings.setGestureDoubleTap(v); }
        });
        addChoice(R.string.gesture_swipe_up, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGestureSwipeUp(); }
            public void set(Integer v) { settings.setGestureSwipeUp(v); }
        });
        addChoice(R.string.gesture_swipe_up2, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGestureSwipeUp2(); }
            public void set(Integer v) { settings.setGestureSwipeUp2(v); }
        });
        addChoice(R.string.gesture_swipe_down, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGestureSwipeDown(); }
            public void set(Integer v) { settings.setGestureSwipeDown(v); }
        });
        addChoice(R.string.gesture_swipe_down2, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGestureSwipeDown2(); }
            public void set(Integer v) { settings.setGestureSwipeDown2(v); }
        });
        addChoice(R.string.gesture_pinch, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGesturePinch(); }
            public void set(Integer v) { settings.setGesturePinch(v); }
        });
        addChoice(R.string.gesture_unpinch, actions, codes, new Value<Integer>() {
            public Integer get() { return settings.getGestureUnpinch(); }
            public void set(Integer v) { settings.setGestureUnpinch(v); }
        });
        // Feedback is a plain on/off flag, separate from the action codes.
        addSwitch(R.string.gesture_feedback, new Value<Boolean>() {
            public Boolean get() { return settings.isGestureFeedback(); }
            public void set(Boolean v) { settings.setGestureFeedback(v); }
        });
    }
}
