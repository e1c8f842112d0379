package com.welrovan.smart.android.search.utils

import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

/**
 * Reads and sets the quick toggles (Wi-Fi, Bluetooth, auto-rotate, ringer mode and the torch)
 * through the system services; used by the search toggles and the lock screen's control panel.
 * A refused change (no permission, no adapter) leaves the state as it was.
 */
class TogglesHandler(context: Context, private val flashlightController: FlashlightController?) {
    /**
     * The application context, so no activity is held by the handler.
     */
    private val context: Context = context.applicationContext
    private val wifiManager: WifiManager? =
        this.context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    private val audioManager: AudioManager? =
        this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    private val bluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun getWifiState(): Boolean = wifiManager?.isWifiEnabled ?: false

    @Suppress("DEPRECATION")
    fun setWifiState(state: Boolean) {
        try {
            // A null manager or a refused change leaves Wi-Fi as it was; the returned result is
            // not checked.
            wifiManager?.setWifiEnabled(state)
        } catch (e: SecurityException) {
        }
    }

    /**
     * Reading the adapter can throw SecurityException without the Bluetooth permission; that reads
     * as off.
     */
    fun getBluetoothState(): Boolean = try {
        bluetoothAdapter?.isEnabled ?: false
    } catch (e: SecurityException) {
        false
    }

    @Suppress("DEPRECATION", "MissingPermission")
    fun setBluetoothState(state: Boolean) {
        try {
            // No Bluetooth service or adapter: returns with nothing changed.
            val adapter = bluetoothAdapter ?: return
            if (state) adapter.enable() else adapter.disable()
        } catch (e: SecurityException) {
        }
    }

    /**
     * A missing setting reads as 0, auto-rotate off.
     */
    fun getAutorotationState(): Boolean =
        Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

    /** Needs the write-settings permission; without it nothing changes. */
    fun setAutorotationState(state: Boolean) {
        try {
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (state) 1 else 0)
        } catch (e: SecurityException) {
        }
    }

    /** One of AudioManager.RINGER_MODE_SILENT, RINGER_MODE_VIBRATE or RINGER_MODE_NORMAL. */
    fun getSoundMode(): Int = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL

    fun setSoundMode(mode: Int) {
        try {
            // Setting the mode can throw SecurityException, e.g. silent without Do Not Disturb
            // access; the mode then stays.
            audioManager?.ringerMode = mode
        } catch (e: SecurityException) {
        }
    }

    fun getTorchState(): Boolean {
        val flash = flashlightController ?: return false
        // No controller reads as off; from API 34 the state comes from torchState34.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) flash.torchState34 else flash.flashlightStateOn
    }

    /** From API 34 the torch is switched by the Launcher, as the control panel does it. */
    fun setTorchState(state: Boolean) {
        val flash = flashlightController ?: return
        // Nothing is switched where no flashlight is available.
        if (!flash.isFlashlightAvailable) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) flash.setTorchStateToggle34(state) else flash.toggleFlashlight(state)
    }
}
