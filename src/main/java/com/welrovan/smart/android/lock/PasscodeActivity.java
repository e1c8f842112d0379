package com.welrovan.smart.android.lock;

import android.content.Intent;
import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * Checks or sets the lock passcode for the settings screens, answering RESULT_OK once done.
 * No extra: verify the stored passcode, or create one when none is stored. "verify_n_create": verify,
 * then create a new one. "length": create one with that many digits, and give the length back.
 */
public class PasscodeActivity extends LocalizationFragmentActivity implements PasscodeLockLayout.IPasscodeListener {

    private PasscodeLockLayout mLayout;
    private boolean mCreateAfterVerify;
    private int mLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LockSetting setting = LockSetting.initLock(this);
        mLayout = new PasscodeLockLayout(this);
        mLayout.setBackgroundColor(0xFF0A45A8);
        setContentView(mLayout);
        mLayout.setListener(this);
        mCreateAfterVerify = getIntent().getBooleanExtra("verify_n_create", false);
        // 0 means no length was given; a positive length forces create mode, so verify_n_create
        // has no effect.
        mLength = getIntent().getIntExtra("length", 0);
        if (mLength > 0) {
            mLayout.init(PasscodeLockLayout.MODE.MODE_CREATE, mLength);
        } else {
            // An empty stored passcode turns the verify into a create.
            mLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY, setting.getRecoveryPasscodeDigit(), setting.getRecoveryPasscode());
        }
    }

    @Override
    public void onPasscodeDot(PasscodeLockLayout.MODE mode) {
    }

    @Override
    public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
        if (mode == PasscodeLockLayout.MODE.MODE_VERIFY && mCreateAfterVerify) {
            // Cleared so that success in the create step that follows finishes the activity.
            mCreateAfterVerify = false;
            mLayout.switchToCreateMode();
            return;
        }
        // PasscodeLockLayout has already saved a confirmed new passcode.
        setResult(RESULT_OK, mLength > 0 ? new Intent().putExtra("length", mLength) : null);
        finish();
    }

    /**
     * A wrong passcode neither answers nor finishes, so the user stays on this screen.
     */
    @Override
    public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
    }

    @Override
    public void onPasscodeCancel() {
        // A cancel returns no data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
