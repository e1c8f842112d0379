package com.welrovan.smart.android.lock;

import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.List;

/**
 * Checks or sets the lock pattern for the settings screens, answering RESULT_OK once done.
 * No extra: verify the stored pattern, or draw a new one when none is stored. "verify_n_create":
 * verify, then draw a new one. A new pattern is stored as its SHA-1.
 */
public class PatternActivity extends LocalizationFragmentActivity implements PatternLockLayout.IOnPatternListener {

    private PatternLockLayout mLayout;
    private boolean mCreateAfterVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LockSetting setting = LockSetting.initLock(this);
        mLayout = new PatternLockLayout(this);
        mLayout.setBackgroundColor(0xFF0A45A8);
        setContentView(mLayout);
        mLayout.setIOnPatternListener(null, this);
        mCreateAfterVerify = getIntent().getBooleanExtra("verify_n_create", false);
        // With no stored recovery pattern the screen opens at drawing a new one, so
        // "verify_n_create" has nothing to verify and the first pattern drawn and confirmed is
        // stored.
        mLayout.initView(setting.getRecoveryPattern().isEmpty() ? PatternLockLayout.Stage.Draw : PatternLockLayout.Stage.Unlock);
    }

    @Override
    public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> pattern) {
        // In verify-and-create mode a successful check switches this screen to drawing. The flag
        // is cleared so the switch happens once and the next success finishes.
        if (stage == PatternLockLayout.Stage.Unlock && mCreateAfterVerify) {
            mCreateAfterVerify = false;
            mLayout.initView(PatternLockLayout.Stage.Draw);
            return;
        }
        // Only a confirmed new pattern is written. A plain successful check answers RESULT_OK
        // without storing anything.
        if (stage == PatternLockLayout.Stage.ConfirmCorrect) {
            LockSetting.getLock().setRecoveryPattern(LockPatternUtils.patternToSha1(pattern));
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A wrong pattern leaves the screen open, and no result is set until a success.
     */
    @Override
    public void onPatternWrong(PatternLockLayout.Stage stage) {
    }
}
