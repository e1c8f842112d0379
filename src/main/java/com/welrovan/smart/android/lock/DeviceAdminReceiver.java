package com.welrovan.smart.android.lock;

/**
 * The device admin that lets the lock gesture lock the screen below API 28 (policy
 * res/xml/device_admin.xml, "force-lock").
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
