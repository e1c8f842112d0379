/*
 * Checks the toggle handler and the flashlight controller against Robolectric's shadowed system
 * services. Wi-Fi, Bluetooth, auto-rotation and ringer mode are set through the handler and read
 * back both from it and from the services. The torch is switched through a camera that addCamera
 * registers with or without a flash before any FlashlightController is built. The two API 34 tests
 * route the torch through the Launcher activity, either while it runs or by starting it.
 */
package com.welrovan.smart.android.search

import android.app.ActivityManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.search.utils.FlashlightController
import com.welrovan.smart.android.search.utils.TogglesHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The quick toggles and the flashlight, as the lock screen's control panel and the search use them. */
@RunWith(RobolectricTestRunner::class)
class TogglesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fetched again on each use; within a test the CameraManager shadow keeps the cameras added
     * earlier.
     */
    private val cameras get() = shadowOf(app.getSystemService(CameraManager::class.java))

    /**
     * Registers camera id "0" as back-facing with the given flash availability; with flash false,
     * isFlashlightAvailable reports false.
     */
    private fun addCamera(flash: Boolean) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        cameras.addCamera("0", characteristics)
    }

    @Test
    fun togglesAreReadAndSetThroughTheSystemServices() {
        // The handler takes a flashlight controller because its torch state goes through it.
        val toggles = TogglesHandler(app, FlashlightController(app))
        toggles.setWifiState(true)
        assertTrue(toggles.getWifiState())
        toggles.setBluetoothState(true)
        assertTrue(toggles.getBluetoothState())
        toggles.setAutorotationState(true)
        // Auto-rotation on is written to Settings.System ACCELEROMETER_ROTATION as 1.
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertTrue(toggles.getAutorotationState())
        toggles.setSoundMode(AudioManager.RINGER_MODE_VIBRATE)
        // The ringer mode is checked at AudioManager as well as through the handler, so VIBRATE
        // must reach the service.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, (app.getSystemService(AudioManager::class.java)).ringerMode)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, toggles.getSoundMode())
        toggles.setWifiState(false)
        // Turning Wi-Fi off after the other toggles checks that the setter works in both
        // directions.
        assertFalse(toggles.getWifiState())
    }

    @Test
    fun flashlightSwitchesTheTorchThroughTheCameraService() {
        addCamera(true)
        val flash = FlashlightController(app)
        assertTrue(flash.isFlashlightAvailable)
        flash.toggleFlashlight(true)
        // Torch mode is read from the camera shadow for id "0", the one addCamera registered.
        assertTrue(cameras.getTorchMode("0"))
        assertTrue(flash.flashlightStateOn)
        flash.toggleFlashlight(false)
        assertFalse(cameras.getTorchMode("0"))
    }

    @Test
    fun noFlashlightWithoutABackCameraWithFlash() {
        addCamera(false)
        val toggles = TogglesHandler(app, FlashlightController(app))
        assertFalse(FlashlightController(app).isFlashlightAvailable)
        // Without a flash unit the torch request has no effect and the state stays off.
        toggles.setTorchState(true)
        assertFalse(toggles.getTorchState())
    }

    /** From API 34 the torch is asked of the Launcher, by broadcast or by the "action" extra. */
    @Test
    fun fromApi34TheLauncherSwitchesTheTorch() {
        addCamera(true)
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup()
        // The request goes to the running Launcher, which lights the torch only once the main
        // looper runs, so the idle comes before the check.
        FlashlightController(app).setTorchStateToggle34(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cameras.getTorchMode("0"))
        // newIntent delivers the action extra to the running activity, and the torch is off right
        // after with no idle needed.
        launcher.newIntent(Intent(app, Launcher::class.java).putExtra("action", FlashlightController.ACTION_FLASH_OFF))
        assertFalse(cameras.getTorchMode("0"))
    }

    /** A torch lit by starting the Launcher (it was not in front) is switched off again on release. */
    @Test
    fun fromApi34ATorchLitByStartingTheLauncherIsReleased() {
        addCamera(true)
        // Reports the app's process at service importance, not foreground, so the controller
        // starts the Launcher instead of reaching a running one.
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null)
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        val flash = FlashlightController(app)
        flash.setTorchStateToggle34(true)
        // The intent the controller started is taken from the shadow app and used to build the
        // Launcher, whose setup lights the torch.
        Robolectric.buildActivity(Launcher::class.java, shadowOf(app).nextStartedActivity).setup()
        assertTrue(cameras.getTorchMode("0"))
        flash.release()
        // The torch is off only after the looper runs what release posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cameras.getTorchMode("0"))
    }
}
