/*
 * Wires up a lock-screen quick-settings panel: toggles for Wi-Fi, Bluetooth, torch, auto-rotation,
 * auto-brightness and ringer mode, a brightness slider, and a memory-boost button whose result
 * fades in and out on a separate layout. init must run first, because it stores the context, the
 * TogglesHandler, the flashlight controller and the views that every listener, reset and the
 * ring-mode helpers then use. Each toggle change goes through one shared listener or a lambda to
 * TogglesHandler, FlashlightController or Settings.System. Brightness changes are pushed straight
 * into the lock window's layout params, and are written to system settings only when the drag
 * ends. The static helpers build themed oval backgrounds, launch intents for the calculator and
 * clock apps, and read or write brightness settings.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.booster.BoosterViewLock;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.ui.ScreenLockImplAccess;
import com.welrovan.smart.android.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.search.utils.TogglesHandler;

/**
 * Holds view references between init and later callbacks, so one instance serves one inflated
 * panel.
 */
public class ControlPanelHanlder {

    /**
     * Ringer-mode toggle whose icon and tint, not its checked state, show the current mode.
     */
    private CheckBox mCheckRing;
    private ImageButton ibtnBoost;

    /**
     * Shared by the Wi-Fi, Bluetooth, torch, auto-rotate and auto-brightness boxes and dispatched
     * by view id, so each box must keep the id its branch tests.
     */
    private final CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean aFlag) {
            final int id = buttonView.getId();
            if (id == R.id.check_control_wifi) {
                mToggleHandler.setWifiState(aFlag);
            } else if (id == R.id.check_control_bluetooth) {

                mToggleHandler.setBluetoothState(aFlag);
            } else if (id == R.id.check_control_torch) {
                // The controller comes from the ScreenLock in init and may be null, in which case
                // the torch box changes without any effect.
                if (flashlightController == null) return;
                // From API 34 the torch is switched through a separate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (flashlightController.isFlashlightAvailable()) {
                        flashlightController.setTorchStateToggle34(aFlag);
                    } else {
                        // Unchecking fires this listener again with false; the box is already
                        // unchecked by then, so there is no further callback and no loop.
                        buttonView.setChecked(false);
                        permission.setText(R.string.activity_not_found);
                        permission.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (flashlightController.isFlashlightAvailable()) {
                        flashlightController.toggleFlashlight(aFlag);
                    } else {
                        buttonView.setChecked(false);
                        permission.setText(R.string.activity_not_found);
                        permission.setVisibility(View.VISIBLE);
                        // Below API 34 the unavailable-torch message hides itself after 5 seconds.
                        permission.postDelayed(() -> permission.setVisibility(View.GONE), 5000);
                    }
                }
            } else if (id == R.id.check_control_auto_bright) {
                setAutoBrightness(mContext, aFlag);
            }else if (id == R.id.check_control_rotate) {
                mToggleHandler.setAutorotationState(aFlag);
            }
        }
    };

    /**
     * Range 0..255, the same scale as Settings.System.SCREEN_BRIGHTNESS.
     */
    private SeekBar mSeekBarBrightness;
    /**
     * Torch button shown below API 29; from API 29 the torch checkbox and the clock button are
     * shown in its place.
     */
    private ImageButton mCheckFlash;
    private ImageButton mCheckClock;
    private FlashlightController flashlightController;
    private Context mContext;
    private TogglesHandler mToggleHandler;

    /**
     * Package-private, so instances are created inside this package and then set up through init.
     */
    ControlPanelHanlder() {
    }

    // Cycles silent -> vibrate -> normal -> silent
    private void setRingMode(int currentsound) {
        // 2 is the value of AudioManager.RINGER_MODE_NORMAL, so an unrecognised current mode falls
        // back to requesting normal with the sound-on icon.
        int mode = 2;
        int icon = R.drawable.cp_sound_on;
        int color = StateCheckBox.colorDeselect;
        switch (currentsound) {
            case AudioManager.RINGER_MODE_SILENT:
                mode = AudioManager.RINGER_MODE_VIBRATE;
                icon = R.drawable.cp_vibrate;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                mode = AudioManager.RINGER_MODE_NORMAL;
                icon = R.drawable.cp_sound_on;
                color = StateCheckBox.colorSelect;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                icon = R.drawable.cp_sound_off;
                mode = AudioManager.RINGER_MODE_SILENT;
                break;
        }

        // Any failure, such as the mode change being refused or a null drawable, is swallowed and
        // the icon keeps its previous look.
        try {
            mToggleHandler.setSoundMode(mode);
            Drawable drawable = ContextCompat.getDrawable(mContext, icon);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mCheckRing.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            // One second later the icon is redrawn from the mode that getSoundMode actually
            // reports, so it matches the real state even when it differs from the requested one.
            mCheckRing.postDelayed(() -> initRingMode(mToggleHandler.getSoundMode()), 1000);
        }catch (Exception e){}
    }

    /**
     * Message line shown when the torch cannot be used.
     */
    private TextView permission;
    /**
     * Refreshes the booster view; it needs init to have run, since mBoosterView is only set there.
     */
    public void reset() {
        mBoosterView.update();
    }

    /**
     * Draws the ring toggle for the given mode without changing it. Normal gets the selected tint,
     * silent and vibrate get the deselected tint, and any other value disables the toggle and
     * shows the sound-off icon.
     */
    private void initRingMode(int currentsound) {
        int icon = R.drawable.cp_sound_off;
        int color = StateCheckBox.colorDeselect;
        switch (currentsound) {
            case AudioManager.RINGER_MODE_SILENT:
                icon = R.drawable.cp_sound_off;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                icon = R.drawable.cp_sound_on;
                color = StateCheckBox.colorSelect;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                icon = R.drawable.cp_vibrate;
                break;
            default:
                mCheckRing.setEnabled(false);
                break;
        }
        final Drawable drawable = ContextCompat.getDrawable(mContext, icon);
        if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mCheckRing.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Binds every control and loads its current state. Wi-Fi, auto-rotate and auto-brightness are
     * set checked before their listener is attached, so loading the initial state does not write
     * it back.
     */
    public void init(Context c, View mMainView, View layoutResult, ScreenLock screenLock) {
        this.mContext = c;
        mMainView.setVisibility(View.VISIBLE);
        boosterResultLayout = layoutResult.findViewById(R.id.booster_result);
        permission = mMainView.findViewById(R.id.txt_camera_permission);
        // TogglesHandler and this class share the same flashlight controller from the ScreenLock.
        mToggleHandler = new TogglesHandler(c, screenLock.getFlashlightController());

        final CheckBox checkBox1 = (CheckBox) mMainView.findViewById(R.id.check_control_wifi);
        flashlightController = screenLock.getFlashlightController();
        mCheckFlash = (ImageButton) mMainView.findViewById(R.id.btn_control_torch);
        mCheckClock = (ImageButton) mMainView.findViewById(R.id.btn_control_clock);

        final CheckBox mCheckSync = (CheckBox) mMainView.findViewById(R.id.check_control_rotate);
        final CheckBox mCheckAutoBright = (CheckBox) mMainView.findViewById(R.id.check_control_auto_bright);
        final CheckBox checkBox4 = (CheckBox) mMainView.findViewById(R.id.check_control_bluetooth);
        final CheckBox checkBox5 = (CheckBox) mMainView.findViewById(R.id.check_control_torch);
        mCheckRing = (CheckBox) mMainView.findViewById(R.id.check_control_ring);

        mSeekBarBrightness = (SeekBar) mMainView.findViewById(R.id.control_seek_brightness);
        Drawable thumb = mSeekBarBrightness.getThumb();
        if (thumb != null)
            thumb.setColorFilter(StateCheckBox.colorSelect, PorterDuff.Mode.SRC_ATOP);
        // Re-set after tinting so the seek bar applies the filtered thumb.
        mSeekBarBrightness.setThumb(thumb);

        ImageView brightIconView = mMainView.findViewById(R.id.control_seek_icon);
        brightIconView.setColorFilter(StateCheckBox.colorSelect, PorterDuff.Mode.SRC_ATOP);

        ibtnBoost = mMainView.findViewById(R.id.btn_control_cleaner);
        mBoosterView = mMainView.findViewById(R.id.booster_control_cleaner);
        mBoosterView.setTextDisable();
        // Hidden until a boost starts; the boost button is shown in its place.
        mBoosterView.setVisibility(View.INVISIBLE);

        mCheckAutoBright.setChecked(isAutoBrightness(mContext));
        // From API 30 (R) the Bluetooth toggle is hidden and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            checkBox4.setVisibility(View.GONE);
        } else {
            checkBox4.setOnCheckedChangeListener(mChangeListener);
            checkBox4.setChecked(mToggleHandler.getBluetoothState());
        }

        // From API 29 (Q) the Wi-Fi box and its spacer are hidden, and the torch checkbox and
        // clock button are shown instead of the torch image button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkBox5.setVisibility(View.VISIBLE);
            mCheckClock.setVisibility(View.VISIBLE);
            mCheckFlash.setVisibility(View.GONE);
            checkBox1.setVisibility(View.GONE);
            checkBox5.setOnCheckedChangeListener(mChangeListener);
            mMainView.findViewById(R.id.space_wifi).setVisibility(View.GONE);
        } else {
            checkBox5.setVisibility(View.GONE);
            checkBox1.setChecked(mToggleHandler.getWifiState());
            checkBox1.setOnCheckedChangeListener(mChangeListener);
        }
        mCheckSync.setChecked(mToggleHandler.getAutorotationState());
        mCheckFlash.setEnabled(true);


        mCheckSync.setOnCheckedChangeListener(mChangeListener);
        mCheckAutoBright.setOnCheckedChangeListener(mChangeListener);

        initRingMode(mToggleHandler.getSoundMode());

        // The checked value is ignored; every change advances the mode one step from whatever
        // getSoundMode currently reports.
        mCheckRing.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setRingMode(mToggleHandler.getSoundMode());
        });

        // Matches the 0..255 brightness setting, so progress is passed through unchanged.
        mSeekBarBrightness.setMax(255);
        mSeekBarBrightness.setProgress(getBrightness(mContext));
        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the final value of a drag is saved to system settings.
            public void onStopTrackingTouch(SeekBar seekBar) {
                setBrightness(mContext, seekBar.getProgress(), true, screenLock);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Programmatic progress changes such as the initial setProgress are skipped; user
                // drags only update the lock window.
                if (fromUser) {
                    setBrightness(mContext, seekBar.getProgress(), false, screenLock);
                }
            }
        });

        mCheckFlash.setOnClickListener(view -> {
            if (flashlightController == null) return;
            if (flashlightController.isFlashlightAvailable()) {
                // The new state is the inverse of the controller's current state, and the button's
                // selected state mirrors it.
                boolean torchOn = !flashlightController.getFlashlightStateOn();
                flashlightController.toggleFlashlight(torchOn);
                mCheckFlash.setSelected(torchOn);
            } else {
                permission.setText(R.string.activity_not_found);
                permission.setVisibility(View.VISIBLE);
                permission.postDelayed(() -> permission.setVisibility(View.GONE), 5000);
            }
        });


        ibtnBoost.setOnClickListener(view -> {
            // boost returns true when a boost started. The button is then swapped for the booster
            // view, and the callback swaps them back and shows the result text.
            boolean complete = mBoosterView.boost(doneResult -> {
                mBoosterView.setVisibility(View.INVISIBLE);
                ibtnBoost.setVisibility(View.VISIBLE);
                showResult(doneResult);
            });
            if (complete) {
                ibtnBoost.setVisibility(View.INVISIBLE);
                mBoosterView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Applies theme assets from LockInterface: the seek-bar drawable is loaded on the IO thread
     * and set on the main thread, and the round buttons get themed oval backgrounds.
     */
    public void setTheme(View mMainView, LockInterface lp) {
        mSeekBarBrightness = (SeekBar) mMainView.findViewById(R.id.control_seek_brightness);
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            final Drawable drawable = lp.loadDrawable("seekbar");
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (drawable != null && mSeekBarBrightness != null) {
                    mSeekBarBrightness.setProgressDrawable(drawable);
                }
            });
        });

        mMainView.findViewById(R.id.btn_control_calc).setBackground(getShapeDrawable(lp));
        // Themes whichever of the clock or torch buttons init leaves visible for this API level.
        mMainView.findViewById(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.id.btn_control_clock : R.id.btn_control_torch).setBackground(getShapeDrawable(lp));

        mMainView.findViewById(R.id.fr_control_boost).setBackground(getShapeDrawable(lp));
    }


    /**
     * Each call builds a new oval StateListDrawable, so each view gets its own instance. The
     * second argument to each getColor call is the fallback used by LockInterface.
     */
    public static Drawable getShapeDrawable(LockInterface lp) {

        final int normalColor = lp.getColor("bg_control_cirle_normal", 0xFF0A45A8);
        final int pressColor = lp.getColor("bg_control_cirle_press", 0xB10A45A8);

        ShapeDrawable shapeDrawableNormal = new ShapeDrawable(new OvalShape());
        shapeDrawableNormal.getPaint().setColor(normalColor);

        ShapeDrawable shapeDrawableDown = new ShapeDrawable(new OvalShape());
        shapeDrawableDown.getPaint().setColor(pressColor);

        Drawable layerDrawableNormal = new LayerDrawable(new Drawable[]{shapeDrawableNormal});
        Drawable layerDrawableDown = new LayerDrawable(new Drawable[]{shapeDrawableDown});

        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the selected entry must come before
        // the empty-state default or it would never be chosen.
        sld.addState(new int[]{android.R.attr.state_selected},
                layerDrawableDown);
        sld.addState(new int[]{},
                layerDrawableNormal);
        return sld;
    }


    /**
     * Returns null when ThemeProvider has no calculator intent. From API 31 (S) a mutability flag
     * is required, so FLAG_MUTABLE is combined with FLAG_CANCEL_CURRENT; below that,
     * FLAG_UPDATE_CURRENT reuses an existing intent and updates its extras.
     */
    public static PendingIntent getCalcApp(Context context) {
        Intent intent = ThemeProvider.getIntentByTag(context, "app_calculator");
        if (intent != null) {
            return PendingIntent.getActivity(context, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        } else return null;
    }

    /**
     * Same as getCalcApp for the clock app. It also uses request code 2, so the two PendingIntents
     * stay distinct only because their intents differ.
     */
    public static PendingIntent getCock(Context context) {
        Intent intent = ThemeProvider.getIntentByTag(context, "app_clock");
        if (intent != null) {
            return PendingIntent.getActivity(context, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        } else return null;
    }

    private View boosterResultLayout;

    /**
     * The text is always updated. If the layout is already visible the running animation is left
     * alone. Otherwise it fades in over 1 s, holds for 3 s via the second animator's start delay,
     * fades out over 1 s, and is set GONE at the end, about 5 s in all.
     */
    private void showResult(String result) {
        ((TextView) boosterResultLayout.findViewById(R.id.boost_result)).setText(result);
        if (boosterResultLayout.getVisibility() == View.VISIBLE) return;
        boosterResultLayout.setVisibility(View.VISIBLE);

        AnimatorSet visibleSet = new AnimatorSet();
        Animator animAlpha = ObjectAnimator.ofFloat(boosterResultLayout, View.ALPHA, 0, 1);
        animAlpha.setDuration(1000);
        animAlpha.setInterpolator(new AccelerateDecelerateInterpolator());

        Animator animAlphaEnd = ObjectAnimator.ofFloat(boosterResultLayout, View.ALPHA, 1f, 0f);
        animAlphaEnd.setDuration(1000);
        animAlphaEnd.setStartDelay(3000);
        animAlphaEnd.setInterpolator(new DecelerateInterpolator());
        visibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                boosterResultLayout.setVisibility(View.GONE);
            }
        });
        visibleSet.playSequentially(animAlpha, animAlphaEnd);
        visibleSet.start();
    }

    /**
     * Returns 255, the top of the range, when the setting is missing.
     */
    public static int getBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 255;
    }

    /**
     * Returns false when the mode setting is missing.
     */
    public static boolean isAutoBrightness(Context context) {
        try {
            return (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writing system settings needs the write-settings permission; any exception, such as a
     * SecurityException, is printed and the mode stays as it was.
     */
    public static void setAutoBrightness(Context context, boolean autoBrightness) {
        try {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                            : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lock window brightness is a float from 0 to 1, so progress is divided by 255f: 128 gives
     * about 0.502 and 255 gives 1.0. The system setting is written only when savingChange is true,
     * and a failed write is ignored.
     */
    private void setBrightness(final Context context, final int brightness, boolean savingChange, ScreenLock screenLock) {
        if (savingChange) {
            try {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, brightness);
            } catch (Exception ignore) {}
        }

        // ScreenLockImplAccess is checked before ScreenLockImpl; a ScreenLock of any other type
        // gets no window update.
        if (screenLock instanceof ScreenLockImplAccess) {
            ((ScreenLockImplAccess) screenLock).updateBrightness(brightness / 255f);
        } else if (screenLock instanceof ScreenLockImpl) {
            ScreenLockImpl _screenLock = (ScreenLockImpl) screenLock;
            final WindowManager.LayoutParams lp = _screenLock.getWindowLayoutParams();
            // With no layout params there is nothing to update, so only the saved setting, if any,
            // changes.
            if (lp != null) {
                lp.screenBrightness = (brightness / 255f);
                _screenLock.updateLayoutParam(lp);
            }
        }

    }

    /**
     * Set in init and used by reset, the boost click handler and its completion callback.
     */
    private BoosterViewLock mBoosterView;

}
