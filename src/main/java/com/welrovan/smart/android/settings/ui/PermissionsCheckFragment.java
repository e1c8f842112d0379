/*
 * Lists the app's permissions as rows, each backed by a Permission object that holds its title,
 * icon, description and check key, with an allowed or denied icon. Tapping a row re-checks it,
 * then shows a toast if it is already allowed, or else starts the matching dialog, settings screen
 * or runtime request through PermissionUtils. Runtime requests use 991 plus the row's list
 * position, and activity results map fixed codes to fixed positions, so the order of
 * permissionList ties codes to rows. When a refreshed row turns out allowed, contacts are
 * reloaded, the weather flag is set or toggles are reloaded, depending on the row.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.WeatherActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsCheckFragment extends BaseSettingFragment {

    private LinearLayout mainView;
    /**
     * Positions in this list are part of the protocol. The request code is 991 plus the index, and
     * onActivityResultHandle reads indices 4, 5 and the last one directly.
     */
    private final List<Permission> permissionList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        if(getActivity() != null) {
            getActivity().setTitle(R.string.title_permissions);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions_check, container, false);
        mainView = (LinearLayout) view.findViewById(R.id.lin_main);
        updatePermissions();
        return view;
    }

    /**
     * On M and later the order is phone, location, contacts, storage or post notifications,
     * overlay, write settings, then notification access, which is indices 0 to 6. Below M only
     * notification access is added, at index 0.
     */
    private void updatePermissions(){
        permissionList.clear();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList.add(new Permission(R.string.permission_title_phone,
                    R.drawable.ic_call_black_24dp, R.string.permission_desc_phone,
                    Manifest.permission.READ_PHONE_STATE));

            permissionList.add(new Permission(R.string.permission_title_location,
                    R.drawable.ic_place_black_24dp, R.string.permission_desc_location,
                    Manifest.permission.ACCESS_FINE_LOCATION));

            permissionList.add(new Permission(R.string.permission_title_contact,
                    R.drawable.ic_contacts_black_24dp, R.string.permission_desc_contact,
                    Manifest.permission.READ_CONTACTS));

            // From API 33, POST_NOTIFICATIONS takes slot 3 in place of storage, so the count and
            // later positions stay the same.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionList.add(new Permission(R.string.permission_title_storage,
                        R.drawable.ic_folder_black_24dp, R.string.permission_desc_storage,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE));
            } else {
                permissionList.add(new Permission(R.string.permission_title_post_notification,
                        R.drawable.ic_notifications_active, R.string.permission_desc_post_notification,
                        Manifest.permission.POST_NOTIFICATIONS));
            }


            // Overlay, Write and Access are not manifest permissions but keys that updateState and
            // onClick switch on to use special checks and dialogs.
            permissionList.add(new Permission(R.string.permission_title_overlay,
                    R.drawable.ic_layers_black_24dp, R.string.permission_desc_overlay, "Overlay"));

            permissionList.add(new Permission(R.string.permission_title_writesetting,
                    R.drawable.ic_settings_applications_black_24dp, R.string.permission_desc_writesetting, "Write"));

        }

        permissionList.add(new Permission(R.string.permission_title_read_notification,
                R.drawable.ic_settings_badge, R.string.permission_desc_read_notification, "Access"));

        // The index passed here becomes the row's offset in its runtime request code.
        int idx = 0;
        for (Permission permission : permissionList) {
            initLayout(permission, idx++);
        }
    }

    private void initLayout(Permission perm, int index) {
        View parent = getLayoutInflater().inflate(R.layout.layout_item_permission, mainView, false);
        TextView textTitle = (TextView) parent.findViewById(R.id.title_perm);
        TextView textSubTitle = (TextView) parent.findViewById(R.id.subtitle_perm);
        ImageView imageView = (ImageView) parent.findViewById(R.id.image_check);
        ImageView imageIcon = (ImageView) parent.findViewById(R.id.image_icon);

        mainView.addView(parent);
        // updateView has to run before updateUI, because updateUI does nothing until the status
        // ImageView is attached.
        perm.updateView(imageView);
        boolean allowed = perm.updateState(getActivity());

        textTitle.setText(perm.textId);
        textSubTitle.setText(perm.descId);
        imageIcon.setImageResource(perm.iconId);
        perm.updateUI(allowed);
        // getActivity() is read when the row is tapped, not when it is built.
        parent.findViewById(R.id.lin_click).setOnClickListener(v -> perm.onClick(getActivity(), index));
    }

    public void onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // Codes 993 and 994 refresh positions 4 and 5, which on M and later are the overlay and
        // write-settings rows. A granted write-settings permission also reloads DataHandler's
        // toggles.
        if (requestCode == 993) {
            Permission perm = permissionList.get(4);
            perm.updateUI(perm.updateState(getActivity()));
        } else if (requestCode == 994) {
            Permission perm = permissionList.get(5);
            boolean allowed = perm.updateState(getActivity());
            perm.updateUI(allowed);
            if(allowed){
                DataHandler.reloadAllToggles();
            }
        } else if (requestCode == 998) {
            // Code 998 refreshes the last row, which is always notification access.
            Permission perm = permissionList.get(permissionList.size() - 1);
            perm.updateUI(perm.updateState(getActivity()));
        } else {
            // Any other code re-checks every row from the live system state, ignoring resultCode.
            // Granted contacts reload the contacts, and granted location marks the weather as
            // changed.
            for (Permission permission : permissionList) {
                boolean allowed = permission.updateState(getActivity());
                permission.updateUI(allowed);
                if(allowed && permission.permission.equals(Manifest.permission.READ_CONTACTS)) {
                    DataHandler.reloadAllContacts();
                } else if(allowed && permission.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    WeatherActivity.isWeatherChanged = true;
                }
            }
        }
    }

    public void onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults){
        // runtime requests use 991 + the item's position in the list
        if(requestCode < 991) {
            return;
        }

        // For example, request code 993 gives index 2, the contacts row on M and later. Codes
        // beyond the end of the list are ignored.
        int mReq = requestCode - 991;
        if(mReq >= permissionList.size()){
            return;
        }

        Permission permission = permissionList.get(mReq);
        // The row state is re-read from the system rather than taken from grantResults.
        boolean allowed = permission.updateState(getActivity());
        permission.updateUI(allowed);

        if(allowed && permission.permission.equals(Manifest.permission.READ_CONTACTS)) {
            DataHandler.reloadAllContacts();
        } else if(allowed && permission.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            WeatherActivity.isWeatherChanged = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultHandle(requestCode, resultCode, data);
    }

    /**
     * Row model: the resource ids for text and icon, a check key that is either a manifest
     * permission or a special key, the last checked state, and the status icon to update.
     */
    private static class Permission {
        private boolean check = false;
        public final int textId;
        public final int iconId;
        public final int descId;
        private final String permission;
        private ImageView parent;

        public Permission(int textId, int iconId, int descId, String permission) {
            this.textId = textId;
            this.iconId = iconId;
            this.descId = descId;
            this.permission = permission;
        }

        void updateView(ImageView parent){
            this.parent = parent;
        }

        public void updateUI(boolean allowed){
            if(parent == null)
                return;

            parent.setImageResource(allowed ? R.drawable.ic_settings_allowed : R.drawable.ic_settings_denied_close);
        }

        /**
         * Special keys go to their own PermissionUtils checks, and any other key is treated as a
         * runtime permission name. The result is cached in check and returned.
         */
        boolean updateState(Activity context){
            switch (permission) {
                case "Write":
                    check = PermissionUtils.canWrite(context);
                    break;
                case "Overlay":
                    check = PermissionUtils.canDraw(context);
                    break;
                case "Access":
                    check = PermissionUtils.hasNotification(context);
                    break;
                default:
                    check = PermissionUtils.hasPermission(context, permission);
                    break;
            }
            return check;
        }

        /**
         * State is refreshed first, so the toast reflects the current grant. For runtime
         * permissions in the DISABLE state, a toast and app settings are shown. Otherwise, on M
         * and later, a request with code 991 + index is sent, and it comes back through
         * onRequestPermissionsResultHandle.
         */
        public void onClick(Activity context, int index){
            updateState(context);
            if (check) {
                Toast.makeText(context, "Permission already allowed", Toast.LENGTH_LONG).show();
                return;
            }

            switch (permission) {
                case "Write":
                    PermissionUtils.showAlertForLockScreenWrite(context);
                    break;
                case "Overlay":
                    PermissionUtils.showAlertForLockScreenOverlay(context);
                    break;
                case "Access":
                    PermissionUtils.showNotificationDialog(context, null);
                    break;
                default:
                    if (PermissionUtils.checkPermission(context, permission) == PermissionUtils.PermissionState.DISABLE) {
                        Toast.makeText(context, "Please allow " + context.getString(textId) + " Permission", Toast.LENGTH_LONG).show();
                        PermissionUtils.openSetting(context);
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        context.requestPermissions(new String[]{permission}, 991 + index);
                    }
                    break;
            }
        }
    }
}
