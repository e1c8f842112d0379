/*
 * Shows a settings screen that lists runtime and special-access permissions as rows with an
 * allowed or denied icon, and lets the user grant each one by tapping its row. updatePermissions
 * fills an EnumMap with one Permission per key, and initLayout inflates a row for each entry,
 * binding its icon and click handler. A tap either opens a special-access flow or requests the
 * runtime permission with code ordinal + 991. Results come back through the permission and
 * activity-result callbacks or the public handle methods, which recompute the state and repaint
 * the icon. At most one secure-settings observer, registered in onCreateView and released in
 * onDestroy, refreshes the accessibility or notification row when that system setting changes.
 */
package com.welrovan.smart.android.settings.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.search.utils.DataHandler
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.utils.SettingsObserver
import com.welrovan.smart.android.weather.WeatherActivity
import com.welrovan.smart.android.wizard.DialogUtils

import java.util.EnumMap

class PermissionsCheckNewFragment : BaseSettingFragment() {

    /**
     * Registered only when accessibility is already on but notification access is missing;
     * otherwise it stays null.
     */
    private var mIconBadgingObserver: IconBadgingObserver? = null
    /**
     * Registered only while the accessibility service is off, so a change to that setting
     * refreshes the Accessibility row.
     */
    private var accessibilityServiceObserver: AccessibilityServiceObserver? = null
    /**
     * EnumMap iterates in enum declaration order, so rows are added in PermissionKey order within
     * each container.
     */
    private val permissionMap = EnumMap<PermissionKey, Permission>(PermissionKey::class.java)
    /**
     * Container for rows of ordinary runtime permissions.
     */
    private var mainView: LinearLayout? = null
    /**
     * Container for rows whose Permission has specialAccess set.
     */
    private var specialView: LinearLayout? = null

    /**
     * Ordinals are part of the request-code scheme: onClick sends ordinal + 991 and
     * onActivityResultHandle subtracts 991 to get the key back. Reordering or inserting entries
     * therefore changes which code maps to which row.
     */
    enum class PermissionKey {
        Phone, Location, Contacts, Storage_PNotification, Write, Notification, Battery, Accessibility
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_permissions_check, container, false)

        mainView = view.findViewById(R.id.lin_main)
        specialView = view.findViewById(R.id.lin_special)

        // Rows are built before any observer exists, so an observer callback always finds its map
        // entry.
        updatePermissions()
        // onCreateView can run again for the same fragment instance when its view is recreated.
        // Releasing the previous observers first keeps each one registered at most once.
        accessibilityServiceObserver?.unregister()
        accessibilityServiceObserver = null
        mIconBadgingObserver?.unregister()
        mIconBadgingObserver = null
        activity?.let {

            // The branches exclude each other: accessibility is checked first, and notification
            // access is watched only once accessibility is already enabled.
            if (!AccessibilityUtils.isAccessibilityServiceEnabled(it)) {
                accessibilityServiceObserver = AccessibilityServiceObserver(it, this)
                accessibilityServiceObserver!!.register(ACCESSIBILITY_KEY)
            } else if (!PermissionUtils.hasNotification(it)) {
                mIconBadgingObserver =
                    IconBadgingObserver(it.contentResolver, this).apply {
                        register(
                            NOTIFICATION_ENABLED_LISTENERS
                        )
                    }
            }
        }

        return view
    }

    private fun updatePermissions() {
        // Below API 23 only the three special entries (Notification, Battery, Accessibility) are
        // added, so mainView gets no rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMap[PermissionKey.Phone] = Permission(
                R.string.permission_title_phone,
                R.drawable.ic_call_black_24dp,
                R.string.permission_desc_phone,
                Manifest.permission.READ_PHONE_STATE
            )
            permissionMap[PermissionKey.Location] = Permission(
                R.string.permission_title_location,
                R.drawable.ic_place_black_24dp,
                R.string.permission_desc_location,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            permissionMap[PermissionKey.Contacts] = Permission(
                R.string.permission_title_contact,
                R.drawable.ic_contacts_black_24dp,
                R.string.permission_desc_contact,
                Manifest.permission.READ_CONTACTS
            )

            // On API 33 and above the fourth slot holds POST_NOTIFICATIONS instead of storage
            // access. The same key serves both, which keeps the ordinal and request code
            // unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_storage,
                    R.drawable.ic_folder_black_24dp,
                    R.string.permission_desc_storage,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            } else {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_post_notification,
                    R.drawable.ic_notifications_active,
                    R.string.permission_desc_post_notification,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }


            // The permission string here is a tag that Permission.updateState and onClick switch
            // on, not a manifest permission.
            permissionMap[PermissionKey.Write] = Permission(
                R.string.permission_title_writesetting,
                R.drawable.ic_settings_applications_black_24dp,
                R.string.permission_desc_writesetting,
                "Write",
                true
            )
        }

        permissionMap[PermissionKey.Notification] = Permission(
            R.string.permission_title_read_notification,
            R.drawable.ic_settings_badge,
            R.string.permission_desc_read_notification,
            "Access",
            true
        )
        permissionMap[PermissionKey.Battery] = Permission(
            R.string.permission_title_nokill,
            R.drawable.icon_battery_optimal,
            R.string.permission_desc_nokill,
            "BatteryOpt",
            true
        )
        permissionMap[PermissionKey.Accessibility] = Permission(
            R.string.permission_title_accessibility,
            R.drawable.ic_accessibility,
            R.string.permission_desc_accessibility,
            "Accessibility",
            true
        )


        // Rows are added to the containers on every call, so this loop expects empty containers,
        // as a freshly inflated view has.
        for (key in permissionMap.keys) {
            val permission = permissionMap[key] ?: continue
            initLayout(permission, key.ordinal)
        }

    }

    /**
     * i is the key ordinal. The click handler passes it to Permission.onClick, which adds 991 to
     * make the request code.
     */
    private fun initLayout(permission: Permission, i: Int) {
        // Special-access rows go to specialView and runtime permissions to mainView. If the chosen
        // container is missing from the layout, the row is skipped.
        val parentLin = if (permission.specialAccess) specialView else mainView
        if (parentLin == null) return

        val view =
            layoutInflater.inflate(R.layout.layout_item_permission, parentLin, false)

        val txtTitle = view.findViewById<TextView>(R.id.title_perm)
        val txtDesc = view.findViewById<TextView>(R.id.subtitle_perm)
        val imgCheck = view.findViewById<ImageView>(R.id.image_check)
        val imgIcon = view.findViewById<ImageView>(R.id.image_icon)

        parentLin.addView(view)
        // The check icon is bound before the state is computed, so the updateUI call below can
        // paint it.
        permission.updateView(imgCheck)

        val activity = activity ?: return
        val state = permission.updateState(activity)

        txtTitle.setText(permission.textId)
        txtDesc.setText(permission.descId)
        imgIcon.setImageResource(permission.iconId)

        permission.updateUI(state)
        view.findViewById<View>(R.id.lin_click).setOnClickListener {
            permission.onClick(this, i)
        }
    }


    /**
     * Matches each result by permission string rather than by request code, so every non-special
     * row whose permission appears in the result is refreshed.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return

        for (key in permissionMap.keys) {
            val permission = permissionMap[key] ?: return

            if (!permission.specialAccess && permission.permission in permissions) {
                println("PermissionsResult $key ${permission.permission}")
                val state = permission.updateState(activity)
                permission.updateUI(state)
                // A newly granted contacts permission reloads contact data. A newly granted
                // location permission marks the weather as changed.
                if (state && key == PermissionKey.Contacts) {
                    DataHandler.reloadAllContacts()
                }else if (state && key == PermissionKey.Location){
                    WeatherActivity.isWeatherChanged = true
                }
            }
        }
    }

    /**
     * Fixed codes refresh a single special-access row. 996 is the code that onClick passes to the
     * accessibility dialog. Any other code is treated as ordinal + 991 from a runtime request.
     */
    fun onActivityResultHandle(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = activity ?: return
        when (requestCode) {
            113 -> {
                val permission = permissionMap[PermissionKey.Battery] ?: return
                permission.updateUI(permission.updateState(activity))
            }
            994 -> {
                val permission = permissionMap[PermissionKey.Write] ?: return
                permission.updateUI(permission.updateState(activity))
            }
            996 -> {
                val permission = permissionMap[PermissionKey.Accessibility] ?: return
                permission.updateUI(permission.updateState(activity))
            }
            998 -> {
                val permission = permissionMap[PermissionKey.Notification] ?: return
                permission.updateUI(permission.updateState(activity))
            }
            else -> {

                // For example, request code 992 gives index 1, which is Location. Codes below 991
                // give a negative index, which throws inside the try below and is swallowed.
                val index = requestCode - 991

                print("ActivityResult index")

                // Upper-bound guard: an index past the last enum entry returns without touching
                // any row.
                if (index >= PermissionKey.values().size) return

                try {
                    val key = PermissionKey.values()[index]
                    print("\t " + key + " ")
                    val permission = permissionMap[key] ?: return

                    print("\t " + permission.permission)
                    val state = permission.updateState(activity)
                    println("\t " + state)
                    permission.updateUI(state)
                    if (state && key == PermissionKey.Contacts) {
                        DataHandler.reloadAllContacts()
                    }else if (state && key == PermissionKey.Location){
                        WeatherActivity.isWeatherChanged = true
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Forwards to the public handler so results delivered to the fragment and results routed by
     * the host share one path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultHandle(requestCode, resultCode, data)
    }

    /**
     * Routing entry point that takes a request code. Code 997 refreshes every row and runs the
     * contacts and weather side effects for any row now granted. The other codes refresh one
     * special-access row each.
     */
    fun onRequestPermissionsResultHandle(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val activity = activity ?: return

        when (requestCode) {
            998 -> {
                val permission = permissionMap[PermissionKey.Notification] ?: return
                permission.updateUI(permission.updateState(activity))
            }

            997 -> {


                for (key in permissionMap.keys) {

                    print("\t " + key + " ")
                    val permission = permissionMap[key] ?: return

                    print("\t " + permission.permission)

                    val state = permission.updateState(activity)
                    println("\t " + state)
                    permission.updateUI(state)
                    if (state && key == PermissionKey.Contacts) {
                        DataHandler.reloadAllContacts()
                    }else if (state && key == PermissionKey.Location){
                        WeatherActivity.isWeatherChanged = true
                    }
                }
            }

            113 -> {
                val permission = permissionMap[PermissionKey.Battery] ?: return
                permission.updateUI(permission.updateState(activity))
            }
            994 -> {
                val permission = permissionMap[PermissionKey.Write] ?: return
                permission.updateUI(permission.updateState(activity))
            }
            996 -> {
                val permission = permissionMap[PermissionKey.Accessibility] ?: return
                permission.updateUI(permission.updateState(activity))
            }
        }
    }


    /**
     * Observers are released here as well as in onCreateView, so none keeps a reference to the
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        accessibilityServiceObserver?.unregister()
        accessibilityServiceObserver = null
        mIconBadgingObserver?.unregister()
        mIconBadgingObserver = null
        super.onDestroy()
    }

    /**
     * Refreshes the Notification row by querying PermissionUtils.hasNotification again through
     * updateState.
     */
    fun onNotificationSettingChanged(serviceEnabled: Boolean) {
        val activity = activity ?: return
        val permission = permissionMap[PermissionKey.Notification] ?: return
        permission.updateUI(permission.updateState(activity))

    }

    /**
     * Called by AccessibilityServiceObserver whenever the watched accessibility setting changes.
     */
    private fun updateAdvanced() {

        val activity = activity ?: return
        val permission = permissionMap[PermissionKey.Accessibility] ?: return
        permission.updateUI(permission.updateState(activity))

    }

    /**
     * Forwards every change of the watched secure setting to updateAdvanced, whatever the value of
     * the flag.
     */
    class AccessibilityServiceObserver(
        context: Context, private val fragment: PermissionsCheckNewFragment
    ) :
        SettingsObserver.Secure(context.contentResolver) {

        override fun onSettingChanged(keySettingEnabled: Boolean) {
            fragment.updateAdvanced()
        }
    }

    /**
     * Watches the notification-listener setting and works out whether this app's NLService is
     * among the enabled listeners.
     */
    private class IconBadgingObserver(
        private val mResolver: ContentResolver,
        val fragment: PermissionsCheckNewFragment
    ) :
        SettingsObserver.Secure(mResolver) {
        /**
         * Initial value comes from INotificationController. Construction happens inside
         * activity?.let, so requireActivity has an activity to return.
         */
        private var serviceEnabled: Boolean =
            INotificationController.isEnabled(fragment.requireActivity())

        /**
         * When the setting is reported as enabled, the stored listener list is searched for
         * NLService in either flattened component form (full or short class name). When it is
         * reported as disabled, the value is false without a lookup.
         */
        override fun onSettingChanged(enabled: Boolean) {
            val context: Activity = fragment.activity ?: return
            serviceEnabled = if (enabled) {
                val settingValue = Settings.Secure.getString(mResolver, NOTIFICATION_ENABLED_LISTENERS)
                val myListener = ComponentName(context, NLService::class.java)
                settingValue != null && (settingValue.contains(myListener.flattenToString()) ||
                        settingValue.contains(myListener.flattenToShortString()))
            } else {
                false
            }
            fragment.onNotificationSettingChanged(serviceEnabled)
        }


    }


    /**
     * Both names are Settings.Secure keys. Each is passed to an observer's register call in
     * onCreateView.
     */
    companion object {
        const val NOTIFICATION_ENABLED_LISTENERS: String =
            "enabled_notification_listeners"
        const val ACCESSIBILITY_KEY: String =
            "enabled_accessibility_services"
    }

    /**
     * Holds one row's resources and permission identifier and caches its last computed state. When
     * specialAccess is true, permission is a tag rather than a manifest permission.
     */
    inner class Permission @JvmOverloads constructor(
        val textId: Int,
        val iconId: Int,
        val descId: Int,
        val permission: String,
        val specialAccess: Boolean = false
    ) {
        /*
        *
        *check = true then permission allowed else not allow
        * */
        private var check: Boolean = false

        /*
        *
        * img View parent to change state icon allowed or not
        * */
        private var parent: ImageView? = null

        /**
         * Stores the row's check icon. Until this is called, updateUI has nothing to draw on.
         */
        fun updateView(parent: ImageView) {
            this.parent = parent
        }

        /**
         * Does nothing when no icon has been bound through updateView.
         */
        fun updateUI(check: Boolean) {
            parent?.setImageResource(
                if (check) R.drawable.ic_settings_allowed else R.drawable.ic_settings_denied_close
            )
        }

        /**
         * Runtime permissions are checked directly. Special-access rows dispatch on their tag, and
         * an unknown tag falls back to a runtime permission check. The result is cached in check
         * for onClick.
         */
        fun updateState(activity: Activity): Boolean {
            check =
                if (!specialAccess)
                    PermissionUtils.hasPermission(activity, permission)
                else when (permission) {
                    "BatteryOpt" -> PermissionUtils.isBatteryOptimizationDisabled(activity)
                    "Accessibility" -> AccessibilityUtils.isAccessibilityServiceEnabled(activity)
                    "Access" -> PermissionUtils.hasNotification(activity)
                    "Write" -> PermissionUtils.canWrite(activity)
                    else -> PermissionUtils.hasPermission(activity, permission)
                }

            return check
        }

        /**
         * The state is refreshed before deciding, so a permission granted outside this screen
         * shows the toast instead of a new request.
         */
        fun onClick(fragment: Fragment, req: Int) {
            val activity = fragment.activity ?: return
            updateState(activity)

            if (check) {
                Toast.makeText(
                    activity,
                    "Permission already allowed",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // Each special-access tag opens its own flow and returns early. Only runtime
            // permissions continue past this point.
            when (permission) {
                "BatteryOpt" -> {
                    return PermissionUtils.openBatteryOptimization(activity)
                }
                "Write" -> {
                    return PermissionUtils.showAlertForLockScreenWrite(activity)
                }
                "Accessibility" -> {
                    return DialogUtils.showLockAccessibilityDialog(activity, 996)
                }
                "Access" -> {
                    return PermissionUtils.showNotificationDialog(activity, null)
                }
            }

            // When PermissionUtils reports the permission as DISABLE, a toast names the permission
            // and PermissionUtils.openSetting is called instead of the system request dialog.
            if (PermissionUtils.checkPermission(
                    activity,
                    permission
                ) == PermissionUtils.PermissionState.DISABLE
            ) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.msg_toast_permission, activity.getString(textId)),
                    Toast.LENGTH_LONG
                ).show()
                PermissionUtils.openSetting(activity)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request code is the key ordinal plus 991. For example, Contacts (ordinal 2)
                // requests with 993, and onActivityResultHandle maps 993 back to Contacts.
                fragment.requestPermissions(arrayOf(permission), req + 991)
            }
        }
    }

}
