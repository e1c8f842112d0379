/*
 * Settings screen that picks the lock mode (none, passcode or pattern), the passcode length and
 * whether the pattern is hidden, keeping every choice in the LockSetting singleton. When a lock is
 * already set, any mode change first launches the current lock's activity to verify it, and the
 * request code it uses tells onActivityResult which mode was chosen. If the chosen mode has no
 * stored recovery secret, a create activity is launched first, and its result sets the mode. After
 * each change the passcode and pattern rows are shown only for the active mode, and tvSecureType
 * shows the lock_type entry at the mode's index.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.settings.LockSetting;

public class LockHiddenFragment extends BaseSettingFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The verify codes are 16 plus the chosen mode index. onLockType builds them as which + 0x10,
     * so they must stay consecutive and in lock_type order: 16 is none, 17 is passcode, 18 is
     * pattern.
     */
    private static final int REQUEST_VERIFY_NONE = 16;
    private static final int REQUEST_VERIFY_PASS = 17;
    private static final int REQUEST_VERIFY_PATT = 18;

    /**
     * The create and change codes sit outside 16..18. onActivityResult tests the verify codes
     * first and sends every other RESULT_OK to the switch over these four.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CREATE_PASSCODE = 3;
    private static final int REQUEST_CHANGE_PATTERN = 4;
    private static final int REQUEST_CREATE_PATTERN = 5;
    private TextView tvSecureType;
    private TextView tvPasscodeLength;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hiddenlock, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The title is set here as well as in onResume. That way it is correct whichever path
        // makes the page visible. The hint can change before the fragment is attached, so the
        // title is only set when an activity is present.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.setting_title_hiddenlock);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.setting_title_hiddenlock);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvSecureType = (TextView) view.findViewById(R.id.tvsub_lock_security_type);
        tvPasscodeLength = (TextView) view.findViewById(R.id.tvsub_lock_passcode_length);
        // Shows the stored digit count followed by the digit label, for example 4 plus the label.
        tvPasscodeLength.setText(LockSetting.get().getRecoveryPasscodeDigit() + " "
                + getResources().getString(R.string.lock_title_digit));
        view.findViewById(R.id.lin_lock_security_type).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_length).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_hide).setOnClickListener(this);
        // Besides setting the initial state, setCheck installs this fragment as the checkbox
        // listener, and that is how later toggles reach onCheckedChanged.
        setCheck(R.id.cb__lock_pattern_hide, LockSetting.get().isPatternHidden());

        // lock modes: 0 = none, 1 = passcode, 2 = pattern
        int lockModes = LockSetting.get().getLockMode();
        view.findViewById(R.id.lin_lock_passcode).setVisibility((lockModes == 1 ? View.VISIBLE : View.GONE));
        view.findViewById(R.id.lin_lock_pattern).setVisibility((lockModes == 2 ? View.VISIBLE : View.GONE));
        // The mode doubles as the index into lock_type, so that array must list none, passcode and
        // pattern in that order.
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[lockModes]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive when the fragment has no activity or view. Every branch below
        // touches the view, so it returns early.
        if(getActivity() == null || getView() == null){
            return;
        }

        // Verification succeeded for the choice none, so the lock is cleared and both option rows
        // are hidden.
        if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK) {
            LockSetting.get().setLockMode(0);
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);
        } else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK) {
            // After verification, an existing passcode switches the mode at once. Without one,
            // PasscodeActivity is opened to create it, and the REQUEST_CREATE_PASSCODE result sets
            // the mode later.
            if (!LockSetting.get().getRecoveryPasscode().isEmpty()) {
                LockSetting.get().setLockMode(1);
                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
            } else {
                startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), REQUEST_CREATE_PASSCODE);
            }
        } else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK) {
            // Same as the passcode branch: switch at once if a pattern is stored, otherwise create
            // one first.
            if (!LockSetting.get().getRecoveryPattern().isEmpty()) {
                LockSetting.get().setLockMode(2);
                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
            } else {
                startActivityForResult(new Intent(getActivity(), PatternActivity.class), REQUEST_CREATE_PATTERN);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            int passcodeLength = -1;
            switch (requestCode) {
                case REQUEST_CREATE_PASSCODE:
                    // The length extra is present when creation started from the length dialog.
                    // Without it, only the mode and rows change.
                    if(data != null && data.hasExtra("length")){
                        passcodeLength = data.getIntExtra("length", 4);
                        tvPasscodeLength.setText(passcodeLength + " Digit");
                        LockSetting.get().setRecoveryPasscodeDigit(passcodeLength);
                    }
                    // fall through: a created passcode also switches the mode to passcode
                case REQUEST_CHANGE_PASSCODE:
                    LockSetting.get().setLockMode(1);
                    getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                    tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
                    break;
                // Creating and changing a pattern are handled alike, since neither carries a
                // length.
                case REQUEST_CREATE_PATTERN:
                case REQUEST_CHANGE_PATTERN:
                    getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                    getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                    LockSetting.get().setLockMode(2);
                    tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
                    break;
            }
        }
    }

    /**
     * Launches the editor for the current lock, with reqType as the request code, so the result
     * lands in the matching verify branch. It is called only when the mode is above 0, so any mode
     * other than 1 here means pattern.
     */
    private void openVerify(int reqType) {
        if (LockSetting.get().getLockMode() == 1) {
            startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), reqType);
        } else {
            startActivityForResult(new Intent(getActivity(), PatternActivity.class), reqType);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the pattern-hide checkbox is persisted. Its new state goes straight to LockSetting.
        if (buttonView.getId() == R.id.cb__lock_pattern_hide) {
            LockSetting.get().setPatternHidden(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // A row with exactly two children whose second is a CheckBox toggles that box instead of
        // opening anything. The toggle fires onCheckedChanged, which saves the value, and the
        // return skips the id dispatch below.
        if(v instanceof LinearLayout) {
            LinearLayout linear = (LinearLayout) v;
            if (linear.getChildCount() == 2) {
                View child = linear.getChildAt(1);
                if (child instanceof CheckBox) {
                    ((CheckBox) child).toggle();
                    return;
                }
            }
        }

        int id = v.getId();
        if (id == R.id.lin_lock_security_type) {
            onLockType(v);
        } else if (id == R.id.lin_lock_pattern_change) {
            // The change rows open their editor with the verify_n_create extra. Results return as
            // REQUEST_CHANGE_PATTERN or REQUEST_CHANGE_PASSCODE, and both set the matching mode.
            startActivityForResult(new Intent(getActivity(), PatternActivity.class).putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);
        } else if (id == R.id.lin_lock_passcode_change) {
            startActivityForResult(new Intent(getActivity(), PasscodeActivity.class).putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);
        } else if (id == R.id.lin_lock_passcode_length) {
            onPasswordLength(v);
        }
    }

    /**
     * Sets a checkbox state without saving it back. It does nothing when the fragment is detached
     * or the id is not in the view.
     */
    public void setCheck(int resId, boolean isCheck) {
        if(getActivity() == null || getView() == null){
            return;
        }

        CheckBox checkBox = (CheckBox) getView().findViewById(resId);
        if(checkBox == null){
            return;
        }
        // Detaching the listener first stops setChecked from calling onCheckedChanged and writing
        // the same value back to LockSetting.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isCheck);
        checkBox.setOnCheckedChangeListener(this);
    }

    private void onPasswordLength(final View v) {
        // Digit counts 4..6 map to list positions 0..2. For example, 6 digits gives index 2, which
        // preselects the third item.
        int passwordLengthIndex = LockSetting.get().getRecoveryPasscodeDigit() - 4;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        adBuilder.setTitle(R.string.lock_title_passcode_digit);
        // The positive button has a null listener, so it only closes the dialog.
        adBuilder.setPositiveButton(R.string.btn_cancel, null);
        String dgtText = getResources().getString(R.string.lock_title_digit);
        adBuilder.setSingleChoiceItems(new String[]{"4 " + dgtText, "5 " + dgtText, "6 " + dgtText}, passwordLengthIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which 0..2 becomes a length of 4..6. With no passcode stored for that length,
                // PasscodeActivity is opened with the length to create one. Its result then stores
                // the digit count and, by falling through, switches the mode to passcode.
                // Otherwise only the digit count changes.
                int length = which + 4;
                if (LockSetting.get().getRecoveryPasscode(length).isEmpty()) {
                    startActivityForResult(new Intent(getActivity(), PasscodeActivity.class).putExtra("length", length), REQUEST_CREATE_PASSCODE);
                } else {
                    LockSetting.get().setRecoveryPasscodeDigit(length);
                    tvPasscodeLength.setText(length + " " + dgtText);
                }
                dialog.dismiss();
            }
        });
        adBuilder.create().show();
    }

    private void onLockType(View v) {
        // The mode at dialog open time is used only to preselect the current item.
        final int lockModes = LockSetting.get().getLockMode();
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        adBuilder.setTitle(R.string.lock_title_select_style);
        adBuilder.setPositiveButton(R.string.btn_cancel, null);
        adBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.lock_type),
                lockModes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode is read again at click time. While any lock is set, every
                        // choice, even the current one, needs verification. For example, choosing
                        // pattern while a passcode is set calls openVerify(18), which opens
                        // PasscodeActivity with REQUEST_VERIFY_PATT.
                        if(LockSetting.get().getLockMode() > 0){
                            dialog.dismiss();
                            // verify the current lock first; the request code carries the chosen mode
                            openVerify(which + 0x10);
                            return;
                        }

                        // With no lock set, choosing a mode whose secret is missing creates the
                        // secret first, and onActivityResult sets the mode afterwards.
                        if (which == 1) {
                            if (LockSetting.get().getRecoveryPasscode().isEmpty()) {
                                startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), REQUEST_CREATE_PASSCODE);
                                dialog.dismiss();
                                return;
                            }
                        } else if (which == 2) {
                            if (LockSetting.get().getRecoveryPattern().isEmpty()) {
                                startActivityForResult(new Intent(getActivity(), PatternActivity.class), REQUEST_CREATE_PATTERN);
                                dialog.dismiss();
                                return;
                            }
                        }
                        // Reached for none, or for a mode whose secret already exists. The mode is
                        // applied directly, with no verification.
                        LockSetting.get().setLockMode(which);
                        getView().findViewById(R.id.lin_lock_passcode).setVisibility(which == 1 ? View.VISIBLE : View.GONE);
                        getView().findViewById(R.id.lin_lock_pattern).setVisibility(which == 2 ? View.VISIBLE : View.GONE);
                        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[which]);
                        dialog.dismiss();
                    }
                });

        adBuilder.create().show();
    }
}
