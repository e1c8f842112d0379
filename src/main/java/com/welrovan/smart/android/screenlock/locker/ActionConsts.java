/*
 * Holds the action strings this app broadcasts and filters on, along with the keyguard lock tag.
 * Sender and receivers must use the same constant because matching is by exact or suffix string
 * comparison.
 */
package com.welrovan.smart.android.screenlock.locker;

public interface ActionConsts {
    String ACTION_HIDE_LOCK = "com.welrovan.smart.android.screenlock.lockerService.HIDE";
    /**
     * ScreenRecieverService stops itself on this action and just sets its flag on the ENABLE one.
     */
    String ACTION_LOCK_DISABLED = "com.welrovan.smart.android.ScreenRecieverService.DISABLE";
    String ACTION_LOCK_ENABLED = "com.welrovan.smart.android.ScreenRecieverService.ENABLE";
    String ACTION_PREVIEW_LOCK = "com.welrovan.smart.android.screenlock.lockerService.PREVIEW";
    String ACTION_RELOAD_LOCK = "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK";
    String ACTION_SCREEN_OFF = "com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF";
    String ACTION_SCREEN_ON = "com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON";
    String ACTION_SHOW_LOCK = "com.welrovan.smart.android.screenlock.lockerService.SHOW";
    String FULL_LOAD_OVER = "com.welrovan.smart.android.search.FULL_LOAD_OVER";
    /**
     * Tag passed to KeyguardManager.newKeyguardLock.
     */
    String KEYGAURD_NAME = "CMM_LOCK_KEYGAURD";
    String LOAD_OVER = "com.welrovan.smart.android.search.LOAD_OVER";
    String START_LOAD = "com.welrovan.smart.android.search.START_LOAD";
}
