/*
 * Builds the lock-screen settings screen and keeps its checkboxes, the LockSetting store and
 * system permission state in step. Row clicks toggle a checkbox or open a dialog. Checkbox changes
 * pass through onCheckedChanged into LockSetting and the lock service broadcasts. Lock-type and
 * passcode changes go through PasscodeActivity or PatternActivity, and onActivityResult applies
 * the chosen mode once they succeed. Two settings observers, created in onInit and released in
 * onDestroyView, call back into the fragment when notification-listener or accessibility access
 * changes. Permission results come back through the two handler methods and walk the same ordered
 * chain of permission prompts.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.blur.ProfileCropActivity;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.utils.SettingsObserver;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.io.File;

/**
 * Handles clicks for the setting rows, check changes for the checkboxes, and the permission
 * callbacks that the hosting activity passes on through PermissionUtils.IOnPermissionActivity.
 */
public class LockSettingFragment extends BaseSettingFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PermissionUtils.IOnPermissionActivity {

    /**
     * Passed to IconBadgingObserver.register together with NOTIFICATION_ENABLED_LISTENERS in
     * onInit.
     */
    public final static String NOTIFICATION_BADGING                    = "notification_badging";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The avatar
     * popup menu also uses REQUEST_CHANGE_PASSCODE and REQUEST_CREATE_PASSCODE, but only as its
     * item ids.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CREATE_PASSCODE = 3;
    private static final int REQUEST_CHANGE_PATTERN = 4;
    private static final int REQUEST_CREATE_PATTERN = 5;
    private static final int REQUEST_VERIFY_LOCK   = 7;
    private static final int REQUEST_OPEN_ACCESSIBILITY   = 8;
    private static final int REQUEST_OPEN_NOTIFICATIONSETTINGS = 9;
    private static final int REQUEST_PICK_IMAGE = 21;
    private static final int REQUEST_CROP_IMAGE = 22;

    /**
     * These three must stay consecutive because onLockType builds the code as REQUEST_VERIFY_NONE
     * + which. Choosing index 2 (pattern) gives 16 + 2 = 18, which is REQUEST_VERIFY_PATT.
     */
    private static final int REQUEST_VERIFY_NONE  = 16;
    private static final int REQUEST_VERIFY_PASS  = 17;
    private static final int REQUEST_VERIFY_PATT  = 18;

    /**
     * Both observers are set in onInit and set back to null in onDestroyView. The accessibility
     * one stays null on API levels up to Lollipop.
     */
    private IconBadgingObserver mIconBadgingObserver;
    private AccessibilityServiceObserver accessibilityServiceObserver = null;

    /**
     * Secure settings key passed to the accessibility observer's register call.
     */
    private static final String ACCESSIBILITY_KEY = "enabled_accessibility_services";

    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";
    /**
     * Views looked up in onViewCreated. Later methods assume onViewCreated has already run.
     */
    private TextView tvPasscodeLength,tvSecureType;
    private ImageView imgAvatar;

    /**
     * Shows the saved avatar from the app files directory, or the default drawable if there is
     * none. Skipping the memory cache and disabling the disk cache makes Glide read the file again
     * each time, so a newly cropped image stored under the same path is not hidden by an older
     * cached bitmap.
     */
    private void initUserImeage(){
        File file = new File(getActivity().getFilesDir(),"_avatar.png");
        if(file.exists()){
            Glide.with(getActivity()).asBitmap().load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgAvatar);
        }
        else{
            imgAvatar.setImageResource(R.drawable.lock_profile_avatar);
        }
    }

    /**
     * With an avatar present, it offers a change/remove popup. With no avatar, it goes straight to
     * the image picker.
     */
    public void onProfileClick(View v){
        Context context = v.getContext();
        File file = new File(context.getFilesDir(),"_avatar.png");
        PopupMenu pop = new PopupMenu(getActivity(),v);
        if(file.exists()){
            pop.getMenu().add(Menu.NONE, REQUEST_CHANGE_PASSCODE, 2, "Change Photo");
            pop.getMenu().add(Menu.NONE, REQUEST_CREATE_PASSCODE, 3, "Remove Photo");
            pop.setOnMenuItemClickListener(item -> {
                if(item.getItemId() == REQUEST_CHANGE_PASSCODE) pickImage();
                else if(item.getItemId() == REQUEST_CREATE_PASSCODE){
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    }catch (Exception e){}
                    initUserImeage();
                }
                // Returning false leaves the menu item unconsumed. The action has already run by
                // then.
                return false;
            });
            pop.show();
        }else pickImage();
    }

    /**
     * Starts the pick step of a two-step flow. The REQUEST_PICK_IMAGE result starts
     * ProfileCropActivity, and its REQUEST_CROP_IMAGE result refreshes the avatar. Any exception
     * from starting the chooser is swallowed, so nothing happens in that case.
     */
    private void pickImage(){
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
        }catch (Exception e){}
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screenlock,container, false);
    }


    /**
     * Resets the activity title when the fragment becomes visible, so the title is right when
     * another settings page shared the same activity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getActivity() != null){
            getActivity().setTitle(R.string.setting_title_locker);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null){
            getActivity().setTitle(R.string.setting_title_locker);
        }
    }

    /**
     * Reads every stored lock setting into the checkboxes through setCheck, which also attaches
     * this fragment as their listener. Only the checkboxes named here ever get that listener.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = getActivity();

        tvSecureType = view.findViewById(R.id.tvsub_lock_security_type);
        tvPasscodeLength = view.findViewById(R.id.tvsub_lock_passcode_length);
        tvPasscodeLength.setText(LockSetting.get().getRecoveryPasscodeDigit() + " "
                + getResources().getString(R.string.lock_title_digit));
        imgAvatar = view.findViewById(R.id.im_avatar);

        view.findViewById(R.id.lin_lock_enable).setOnClickListener(this);

        view.findViewById(R.id.lin_avatar).setOnClickListener(this);

        view.findViewById(R.id.lin_lock_vibration).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_security_type).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_notification).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_notification_hide).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_random).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_length).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_hide).setOnClickListener(this);


        setCheck(R.id.cb__lock_enable,LockSetting.get().isLockScreenEnable());
        setCheck(R.id.cb__lock_vibration,LockSetting.get().isVibrationEnabled());
        setCheck(R.id.cb__lock_passcode_random,LockSetting.get().isRandomKeyboardEnabled());
        setCheck(R.id.cb__lock_pattern_hide,LockSetting.get().isPatternHidden());
        // The notification box counts as on only if the stored flag is set and listener access is
        // also granted. Access revoked outside the app therefore shows the box unchecked.
        setCheck(R.id.cb__lock_notification,LockSetting.get().isNotificationEnabled() && INotificationController.isEnabled(activity));
        setCheck(R.id.cb__lock_notification_hide,LockSetting.get().isNotificationHideEnabled());

        // The AMOLED and music-only rows start hidden and are shown only on API 26 (Android O) and
        // above. Their checkboxes get no listener on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null){
            view.findViewById(R.id.lin_lock_amoled).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_lock_amoled).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_lock_amoled).setOnClickListener(this);
            setCheck(R.id.cb__lock_amoled,LockSetting.get().isLockAmoledEnabled());

            view.findViewById(R.id.lin_lock_notification_music).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_lock_notification_music).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_lock_notification_music).setOnClickListener(this);
            // Music-only shows checked whenever listener access exists and either music-only or
            // full notifications are on. It stays clickable only while full notifications are off.
            setCheck(R.id.cb__lock_notification_music,INotificationController.isEnabled(activity) && (LockSetting.get().isNotificationMusicOnlyEnabled() || LockSetting.get().isNotificationEnabled()));
            setDependency(R.id.lin_lock_notification_music,R.id.cb__lock_notification_music,!LockSetting.get().isNotificationEnabled() && INotificationController.isEnabled(activity));
        }

        // Lock mode 0 is none, 1 is passcode and 2 is pattern. This follows from openVerify and
        // the verify codes, and the value is also used as an index into the lock_type array.
        final int mode = LockSetting.get().getLockMode();
        view.findViewById(R.id.lin_lock_passcode).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_lock_pattern).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_set_avatar).setVisibility(mode == 0 ? View.GONE : View.VISIBLE);

        // The observers created here are released in onDestroyView.
        onInit(activity);

        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[mode]);
        initUserImeage();
    }

    /**
     * Handles results in a fixed order: avatar pick and crop, then verification for a lock-type
     * change, then lock-disable verification, notification settings, accessibility, and finally
     * passcode or pattern create or change. Each branch returns, so only one applies. A pick
     * result that is not OK, and any code not listed, falls through to the end with no effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive after the view is gone. The branches below all touch getView or the
        // activity.
        if(getActivity() == null || getView() == null) return;

        if(requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK){
            if(data == null) return;
            final Intent intent = new Intent(getActivity(), ProfileCropActivity.class);
            intent.setData(data.getData());
            startActivityForResult(intent, REQUEST_CROP_IMAGE);
        }else if(requestCode == REQUEST_CROP_IMAGE && resultCode == Activity.RESULT_OK){
            initUserImeage();
            // The broadcast is limited to this app's package and tells the lock screen to reload,
            // so it shows the new avatar.
            getActivity().getApplicationContext().sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK").setPackage(getActivity().getPackageName()));
            return;
        }

        // The user verified the current lock before switching to None, so the mode is cleared and
        // the passcode, pattern and avatar rows are hidden.
        if(REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK){
            LockSetting.get().setLockMode(0);
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(View.GONE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);
            return;
        }else if(REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK){
            // When no recovery passcode is stored yet, the switch is deferred. PasscodeActivity
            // creates one, and the REQUEST_CREATE_PASSCODE result sets mode 1 later.
            String passcode = LockSetting.get().getRecoveryPasscode();
            if(passcode.isEmpty()){
                final Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                startActivityForResult(intent,REQUEST_CREATE_PASSCODE);
                return;
            }
            LockSetting.get().setLockMode(1);
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
            return;
        }else if(REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK){
            // Same deferral as for passcode. A missing recovery pattern is created first, and the
            // REQUEST_CREATE_PATTERN result sets mode 2.
            String pattern = LockSetting.get().getRecoveryPattern();
            if(pattern.isEmpty()){
                final Intent intent = new Intent(getActivity(), PatternActivity.class);
                startActivityForResult(intent,REQUEST_CREATE_PATTERN);
                return;
            }
            LockSetting.get().setLockMode(2);
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
            return;
        }

        // Reached after the user tried to uncheck the lock. A successful verify (RESULT_OK) turns
        // the lock off. A cancel puts the check back and keeps the lock on, because the value
        // passed is resultCode != RESULT_OK.
        if(REQUEST_VERIFY_LOCK == requestCode){
            setCheck(R.id.cb__lock_enable,resultCode != Activity.RESULT_OK);
            handleLock(resultCode != Activity.RESULT_OK);
            return;
        }
        // The user may or may not have granted listener access in system settings, so the real
        // state is read back and stored rather than assumed.
        if(requestCode == REQUEST_OPEN_NOTIFICATIONSETTINGS){
            final boolean notification = INotificationController.isEnabled(getActivity());
            LockSetting.get().setNotificationEnabled(notification);
            setCheck(R.id.cb__lock_notification,notification);
            return;
        }
        // The accessibility result is ignored here. AccessibilityServiceObserver reports the
        // change instead.
        if(requestCode == REQUEST_OPEN_ACCESSIBILITY) {
            return;
        }
        if(resultCode == Activity.RESULT_OK) switch (requestCode){
            case REQUEST_CHANGE_PASSCODE:
            case REQUEST_CREATE_PASSCODE:
                // Only a create result carrying a length extra changes the stored digit count, for
                // example the 5 chosen in onPasswordLength. A change result keeps the current
                // length.
                if(requestCode == REQUEST_CREATE_PASSCODE && data != null && data.hasExtra("length")){
                    int lenght = data.getIntExtra("length",4);
                    tvPasscodeLength.setText(lenght + " Digit");
                    LockSetting.get().setRecoveryPasscodeDigit(lenght);
                }
                LockSetting.get().setLockMode(1);
                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
                return;
            case REQUEST_CHANGE_PATTERN: case REQUEST_CREATE_PATTERN:
                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);
                LockSetting.get().setLockMode(2);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
                return;
        }
    }

    /**
     * Stores the enabled flag and tells the lock service about it through a package-limited
     * broadcast. Turning the lock on also starts ScreenRecieverService first, so the ENABLE
     * broadcast has a running receiver.
     */
    private void handleLock(final boolean turnedOn) {
        Activity parent = getActivity();
        if(parent == null) return;
        LockSetting.get().setLockScreenEnable(turnedOn);
        if(turnedOn){
            ScreenRecieverService.startService(parent.getApplicationContext());
            Intent broadUpdateLockEnable = new Intent("com.welrovan.smart.android.ScreenRecieverService.ENABLE").setPackage(parent.getPackageName());
            parent.sendBroadcast(broadUpdateLockEnable);
        } else {
            Intent broadUpdateLockEnable = new Intent("com.welrovan.smart.android.ScreenRecieverService.DISABLE").setPackage(parent.getPackageName());
            parent.sendBroadcast(broadUpdateLockEnable);
        }
    }


    /**
     * Shows the prompt only when listener access is missing. Allow opens the system access screen,
     * and the result is checked under REQUEST_OPEN_NOTIFICATIONSETTINGS.
     */
    private void handlerNotificationAlert() {
        if(!INotificationController.isEnabled(getActivity())){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_notification_enable)
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.dialog_message_notification_enable, getString(R.string.application_title)))
                    .setPositiveButton(R.string.btn_allow, (dialog, which) -> {
                        try {
                            Intent accessibilityIntent = PermissionUtils.getIntentForNotificationAccess(getActivity());
                            startActivityForResult(accessibilityIntent, REQUEST_OPEN_NOTIFICATIONSETTINGS);
                        } catch (Exception e) {
                        }
                    })
                    .setNegativeButton(R.string.btn_later, (dialog, which) -> {
                        final boolean notification = INotificationController.isEnabled(getActivity());
                        LockSetting.get().setNotificationEnabled(notification);
                        setCheck(R.id.cb__lock_notification,notification);
                    }).create().show();
        }
    }

    /**
     * Opens the screen for the current lock so the user must prove it before a protected change.
     * Mode 1 uses PasscodeActivity and any other mode uses PatternActivity, so callers invoke this
     * only when the mode is above 0.
     */
    private void openVerify(int requestCode) {
        if(getActivity() == null) return;
        if(LockSetting.get().getLockMode() == 1){
            Intent intent = new Intent(getActivity(), PasscodeActivity.class);
            startActivityForResult(intent,requestCode);
        }else{
            Intent intent = new Intent(getActivity(), PatternActivity.class);
            startActivityForResult(intent,requestCode);
        }
    }

    /**
     * Runs for user taps, for row toggles from onClick, and for direct setChecked calls. setCheck
     * detaches the listener, so its updates never reach here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        if (id == R.id.cb__lock_enable) {
            // Turning off an active lock that has a passcode or pattern is not applied yet. The
            // box stays unchecked while verification runs, and the REQUEST_VERIFY_LOCK result
            // decides the final state.
            if (!isChecked && LockSetting.get().isLockScreenEnable() && LockSetting.get().getLockMode() > 0) {
                openVerify(REQUEST_VERIFY_LOCK);
                return;
            }
            // Without the needed permissions, the box is reset and the permission chain starts.
            // setChecked(false) calls this method again with false. The lock is enabled later
            // through enableLock once every permission is granted.
            if(isChecked && !hasPermissions()){
                buttonView.setChecked(false);
                requestPermission();
                return;
            }
            LockSetting.get().setLockScreenEnable(isChecked);
            handleLock(isChecked);
        } else if (id == R.id.cb__lock_vibration) {
            LockSetting.get().setVibrationEnabled(isChecked);
        } else if (id == R.id.cb__lock_passcode_random) {
            LockSetting.get().setRandomKeyboardEnabled(isChecked);
        } else if (id == R.id.cb__lock_pattern_hide) {
            LockSetting.get().setPatternHidden(isChecked);
        } else if (id == R.id.cb__lock_notification_hide) {
            LockSetting.get().setNotificationHideEnabled(isChecked);
        } else if (id == R.id.cb__lock_amoled) {
            LockSetting.get().setLockAmoledEnabled(isChecked);
        } else if (id == R.id.cb__lock_notification_music) {
            final FragmentActivity activity = getActivity();
            if(activity == null) return;
            // Music-only is stored as on only when notification access is already present.
            // Otherwise the box shows checked, but the stored flag is unchanged.
            if(isChecked){
                if(PermissionUtils.hasNotification(activity)) {
                    LockSetting.get().setNotificationMusicOnlyEnabled(true);
                }
            }else{
                LockSetting.get().setNotificationMusicOnlyEnabled(false);
            }
        } else if (id == R.id.cb__lock_notification) {
            final FragmentActivity activity = getActivity();
            if(activity == null) return;
            // Checking without notification access shows the access dialog and stores nothing. Its
            // buttons or the settings result then sync the box.
            if(isChecked){
                if(!PermissionUtils.hasNotification(activity)){
                    handlerNotificationAlert();
                    return;
                }
            }
            LockSetting.get().setNotificationEnabled(isChecked);
            // Full notifications make music-only redundant, so its row is disabled while they are
            // on. Its check then follows full notifications or its own stored flag.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setDependency(R.id.lin_lock_notification_music,R.id.cb__lock_notification_music,!isChecked && PermissionUtils.hasNotification(activity));
                setCheck(R.id.cb__lock_notification_music,PermissionUtils.hasNotification(activity) && (isChecked || LockSetting.get().isNotificationMusicOnlyEnabled()));
            }
        }
    }

    /**
     * A row that is a LinearLayout with exactly two children, the second a CheckBox, toggles that
     * box. The toggle reaches onCheckedChanged through the listener. Any other view is dispatched
     * by id.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof LinearLayout){
            LinearLayout layout = (LinearLayout) v;
            if(layout.getChildCount() == 2){
                final View view = layout.getChildAt(1);
                if(view instanceof CheckBox){
                    ((CheckBox) view).toggle();
                    return;
                }
            }
        }
        final int id = v.getId();
        if (id == R.id.lin_lock_security_type) {
            onLockType(v);
        } else if (id == R.id.lin_avatar) {
            onProfileClick(v);
        } else if (id == R.id.lin_lock_passcode_change) {
            // The verify_n_create extra asks the passcode screen to check the old code before a
            // new one is made. The result comes back as REQUEST_CHANGE_PASSCODE.
            final Intent intent = new Intent(getActivity(),PasscodeActivity.class)
                    .putExtra("verify_n_create",true);
            startActivityForResult(intent,REQUEST_CHANGE_PASSCODE);
        } else if (id == R.id.lin_lock_passcode_length) {
            onPasswordLength(v);
        } else if (id == R.id.lin_lock_pattern_change) {
            final Intent intent = new Intent(getActivity(),PatternActivity.class).putExtra("verify_n_create",true);
            startActivityForResult(intent,REQUEST_CHANGE_PATTERN);
        }
    }

    /**
     * Updates a checkbox without firing onCheckedChanged by detaching the listener around
     * setChecked. Reattaching this fragment afterwards is also how each checkbox first gets its
     * listener. It does nothing without an attached activity and view, and errors such as a wrong
     * view type are ignored.
     */
    public void setCheck(int id,boolean value){
        if(getActivity() == null || getView() == null) return;
        try {
            CheckBox checkBox = (CheckBox) getView().findViewById(id);
            if (checkBox == null) return;
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(value);
            checkBox.setOnCheckedChangeListener(this);
        }catch (Exception e){}
    }

    /**
     * Enables or disables a row and its checkbox together. A missing view throws inside the try
     * and is ignored.
     */
    public void setDependency(int idLayout,int idCheck,boolean firstDependencyM){
        if(getView() == null) return;
        try {
            getView().findViewById(idLayout).setEnabled(firstDependencyM);
            getView().findViewById(idCheck).setEnabled(firstDependencyM);
        }catch (Exception e){

        }
    }

    /**
     * Offers 4, 5 or 6 digits, with the current length mapped to a list index. For example, 6
     * stored digits gives 6 - 4 = 2, so the third item is preselected.
     */
    private void onPasswordLength(View v){
        final int selector = LockSetting.get().getRecoveryPasscodeDigit() - 4;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.lock_title_passcode_digit);
        dialog.setPositiveButton(R.string.btn_cancel,null);
        final String dLabel = getResources().getString(R.string.lock_title_digit);
        dialog.setSingleChoiceItems(new String[]{
                "4 " + dLabel,
                "5 " + dLabel,
                "6 " + dLabel
        }, selector, (dialog1, which) -> {
            final int value = which + 4;
            // A recovery passcode is looked up for the chosen length. If none exists yet, one is
            // created with that length, and the REQUEST_CREATE_PASSCODE result stores the new
            // digit count. Otherwise the length switches at once.
            String passcode = LockSetting.get().getRecoveryPasscode(value);
            if(passcode.isEmpty()){
                final Intent intent = new Intent(getActivity(), PasscodeActivity.class)
                        .putExtra("length",value);
                startActivityForResult(intent,REQUEST_CREATE_PASSCODE);
            }else{
                LockSetting.get().setRecoveryPasscodeDigit(value);
                tvPasscodeLength.setText(value + " " + dLabel);
            }
            dialog1.dismiss();
        });
        dialog.create().show();
    }

    /**
     * Lists the lock types with the current mode preselected. Leaving an active passcode or
     * pattern, even by choosing the same type again, first requires verification of the current
     * lock.
     */
    private void onLockType(View v){
        final int index = LockSetting.get().getLockMode();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.lock_title_select_style);
        dialog.setPositiveButton(R.string.btn_cancel,null);
        dialog.setSingleChoiceItems(getResources().getStringArray(R.array.lock_type), index, (dialog1, which) -> {
            if(LockSetting.get().getLockMode() > 0){
                dialog1.dismiss();
                openVerify(REQUEST_VERIFY_NONE + which);
                return;
            }
            // Coming from None, passcode or pattern is applied only if a recovery code already
            // exists. If not, the create screen opens and its result sets the mode.
            if(which == 1){
                String passcode = LockSetting.get().getRecoveryPasscode();
                if(passcode.isEmpty()){
                    final Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                    startActivityForResult(intent,REQUEST_CREATE_PASSCODE);
                    dialog1.dismiss();
                    return;
                }
            }else if(which == 2){
                String pattern = LockSetting.get().getRecoveryPattern();
                if(pattern.isEmpty()){
                    final Intent intent = new Intent(getActivity(), PatternActivity.class);
                    startActivityForResult(intent,REQUEST_CREATE_PATTERN);
                    dialog1.dismiss();
                    return;
                }
            }

            // The mode is stored before the view check, so it persists even when the view is
            // already gone.
            LockSetting.get().setLockMode(which);

            if(getView() == null){
                dialog1.dismiss();
                return;
            }

            getView().findViewById(R.id.lin_lock_passcode).setVisibility(which == 1 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(which == 2 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(which == 0 ? View.GONE : View.VISIBLE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[which]);
            dialog1.dismiss();
        });
        dialog.create().show();
    }

    /**
     * Prompts for the first missing permission in a fixed order: base locker permission, overlay,
     * write settings, accessibility, notification listener, then the rest checked by
     * hasPermissions. Only one prompt is shown per call. The result handlers below walk the chain
     * again.
     */
    public void requestPermission() {
        final FragmentActivity activity = getActivity();
        if(activity == null) return;
        if (PermissionUtils.hasLockerPermission(activity)) {
            if(!PermissionUtils.canDraw(activity)){
                PermissionUtils.showAlertForLockScreenOverlay(activity);
            }else if (!PermissionUtils.canWrite(activity)) {
                PermissionUtils.showAlertForLockScreenWrite(activity);
            }  else if (!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) {
                DialogUtils.showLockAccessibilityDialog(activity, 996);
            } else if (!INotificationController.isEnabled(activity)) {
                // Request notification access perm.
                PermissionUtils.showNotificationDialog(activity, null);
            } else if (!hasPermissions()) {
                // Request for other perm.
                PermissionUtils.showAlertForLockScreenOther(activity);
            }
        } else {
            PermissionUtils.showAlertForLockScreen(activity);
        }
    }

    /**
     * Counts as ready only when PermissionUtils.canDrawLock reports yes. This is the check the
     * enable checkbox and the chain's last step rely on.
     */
    public boolean hasPermissions() {
        final FragmentActivity activity = getActivity();
        return PermissionUtils.canDrawLock(activity);
    }

    /**
     * For request 989 it re-runs the same prompt chain and enables the lock once nothing is
     * missing. It always returns false, including when it handled the request.
     */
    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        final FragmentActivity activity = getActivity();
        if(activity == null) return false;
        if (requestCode == 989) {
            if (PermissionUtils.hasLockerPermission(activity)) {
                if(!PermissionUtils.canDraw(activity)){
                    PermissionUtils.showAlertForLockScreenOverlay(activity);
                }else if (!PermissionUtils.canWrite(activity)) {
                    PermissionUtils.showAlertForLockScreenWrite(activity);
                }  else if (!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) {
                    DialogUtils.showLockAccessibilityDialog(activity, 996);
                } else if (!INotificationController.isEnabled(activity)) {
                    // Request notification access perm.
                    PermissionUtils.showNotificationDialog(activity, null);
                } else if (!hasPermissions()) {
                    // Request for other perm.
                    PermissionUtils.showAlertForLockScreenOther(activity);
                } else {
                    enableLock();
                }
            }
        }
        return false;
    }

    /**
     * Checking the box triggers onCheckedChanged, which stores the flag and calls
     * handleLock(true). A null view throws inside the try and is ignored.
     */
    private void enableLock(){
        try {
            CheckBox checkBox = (CheckBox)getView().findViewById(R.id.cb__lock_enable);
            checkBox.setChecked(true);
        }catch (Exception e){}
    }

    /**
     * Continues the permission chain after returning from a prompt. Each step after overlay is
     * skipped when the returning code is at or past that step's threshold, so a prompt the user
     * just left is not shown again. For example, a return with 996 skips write and accessibility
     * but can still show the notification prompt (996 < 998) or the other-permissions prompt (996
     * < 997). It returns true for the five listed codes and false for any other.
     */
    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        final FragmentActivity activity = getActivity();
        if(activity == null) return false;
        if(requestCode != 993 &&
                requestCode != 994 &&
                requestCode != 997 &&
                requestCode != 996 &&
                requestCode != 998)
            return false;
        if (PermissionUtils.hasLockerPermission(activity)) {
            if(!PermissionUtils.canDraw(activity)){
                PermissionUtils.showAlertForLockScreenOverlay(activity);
            } else if (!PermissionUtils.canWrite(activity) && requestCode < 994) {
                PermissionUtils.showAlertForLockScreenWrite(activity);
            }  else if (!AccessibilityUtils.isAccessibilityServiceEnabled(activity) && requestCode < 996) {
                DialogUtils.showLockAccessibilityDialog(activity, 996);
            } else if (!INotificationController.isEnabled(activity) && requestCode < 998) {
                // Request notification access perm.
                PermissionUtils.showNotificationDialog(activity, null);
            } else if (!hasPermissions() && requestCode < 997) {
                // Request for other perm.
                PermissionUtils.showAlertForLockScreenOther(activity);
            } else if(hasPermissions()){
                enableLock();
            }
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Both observers hold this fragment and are registered with its view, so they are
        // unregistered here.
        if (mIconBadgingObserver != null) {
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }
        if(accessibilityServiceObserver != null){
            accessibilityServiceObserver.unregister();
            accessibilityServiceObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * setChecked here goes through the listener attached by setCheck, so a real change of state
     * also runs onCheckedChanged.
     */
    public void onAccessibilitySettingChanged(boolean isAppAccessEnabled) {
        if(getView() == null) return;
        CheckBox checkBox = getView().findViewById(R.id.cb__lock_enable);
        if(checkBox == null) return;
        // Called when accessibility access changes. The lock flag and the service broadcast are
        // updated only when no permission is missing or access was turned off.
        if(isAppAccessEnabled && !hasPermissions()){
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(isAppAccessEnabled);

            LockSetting.get().setLockScreenEnable(isAppAccessEnabled);
            if(getActivity() != null) {
                Intent broadUpdateLockEnable = new Intent(isAppAccessEnabled ? "com.welrovan.smart.android.ScreenRecieverService.ENABLE" : "com.welrovan.smart.android.ScreenRecieverService.DISABLE").setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(broadUpdateLockEnable);
            }
        }
    }

    /**
     * Called by IconBadgingObserver. setCheck keeps this from re-entering onCheckedChanged, so no
     * access dialog appears, and the new state is stored directly.
     */
    public void onNotificationSettingChanged(final boolean newSetting) {
        if(getActivity() == null) return;
        setCheck(R.id.cb__lock_notification,newSetting);
        LockSetting.get().setNotificationEnabled(newSetting);
    }

    /**
     * The IconBadgingObserver reads listener state in its constructor, so the activity must
     * already be attached when this runs. The accessibility observer is created only above API 21
     * (Lollipop).
     */
    protected void onInit(Activity activity) {

        mIconBadgingObserver = new IconBadgingObserver(
                activity.getContentResolver(), this);
        mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            accessibilityServiceObserver = new AccessibilityServiceObserver(activity.getContentResolver(),this);
            accessibilityServiceObserver.register(ACCESSIBILITY_KEY);
        }
    }

    /**
     * Reports notification-listener access changes to the fragment. It holds a fragment reference,
     * which is why onDestroyView unregisters it.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {

        final LockSettingFragment fragment;

        /**
         * The listener-access state read at construction. Callbacks compare the current state
         * against it.
         */
        private boolean serviceEnabled;

        public IconBadgingObserver(ContentResolver resolver,
                                   LockSettingFragment fragment) {
            super(resolver);
            this.fragment = fragment;
            if(fragment.getActivity() != null) serviceEnabled = INotificationController.isEnabled(fragment.getActivity());
        }

        /**
         * Acts only when the callback argument is true and the fragment is attached. It then
         * re-reads access and forwards it when it differs from serviceEnabled.
         */
        @Override
        public void onSettingChanged(boolean isNotificationServiceEnabled) {
            if (isNotificationServiceEnabled && fragment.getActivity() != null) {
                boolean isServiceEnabled = INotificationController.isEnabled(fragment.getActivity());
                if (isServiceEnabled != serviceEnabled) {
                    fragment.onNotificationSettingChanged(isServiceEnabled);
                }
            }
        }
    }

    /**
     * Reports accessibility-service changes to the fragment. oldValue starts from the state at
     * construction.
     */
    private static class AccessibilityServiceObserver extends SettingsObserver.Secure {

        final LockSettingFragment fragment;

        private boolean oldValue;

        AccessibilityServiceObserver(ContentResolver resolver,
                                     LockSettingFragment fragment) {
            super(resolver);
            this.fragment = fragment;
            oldValue = AccessibilityUtils.isAccessibilityServiceEnabled(fragment.getActivity());
        }

        /**
         * Forwards only real changes and records each forwarded value. Repeated callbacks with the
         * same state therefore reach onAccessibilitySettingChanged once.
         */
        @Override
        public void onSettingChanged(boolean enabled) {
            Log.e("AA","onSettingChanged: " + enabled);
            if(fragment != null && fragment.getActivity() != null){
                boolean newValue = AccessibilityUtils.isAccessibilityServiceEnabled(fragment.getActivity());
                if(newValue != oldValue) {
                    fragment.onAccessibilitySettingChanged(newValue);
                    oldValue = newValue;
                }
            }
        }
    }
}
