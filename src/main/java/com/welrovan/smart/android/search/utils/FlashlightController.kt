package com.welrovan.smart.android.search.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.Launcher

class FlashlightController(val context: Context) {

    private var legacyCamera: Camera? = null
    private var surfaceTexture: SurfaceTexture? = null

    // Which camera should we use?
    private var cameraId: String? = null
    /**
     * Tracks the CameraManager and legacy paths; on Android 14+ torchState34 is used instead.
     */
    private var torchState = false  // Is the light currently on/off?

    var torchState34 = false  // Is the light currently on/off?

    // Camera service, only available on Android 6.0+
    private val cameraManager: CameraManager? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        } else {
            null
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Get all cameras and find the right ID ...
                val cameraIdList = cameraManager?.getCameraIdList() ?: arrayOf()
                for (thisId in cameraIdList) {
                    try {
                        val s = cameraManager?.getCameraCharacteristics(thisId)
                        // Pick a back-facing camera that has a flash
                        val flashAvailable = s?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                        val lensDirectionCamera = s?.get(CameraCharacteristics.LENS_FACING)
                        val cameraDirectionBack = lensDirectionCamera != null && lensDirectionCamera == CameraCharacteristics.LENS_FACING_BACK
                        if (flashAvailable && cameraDirectionBack) {
                            // The first back-facing camera with a flash wins; if none qualifies
                            // and the list is not empty, cameraId stays null and
                            // isFlashlightAvailable reports false.
                            cameraId = thisId!!
                            break
                        }
                    } catch (e: NoSuchMethodError) {
                        // Stops the search at the first camera that throws, so later cameras are
                        // never checked.
                        fallbackToLegacy()
                        break
                    }
                }

                // We found no camera at all
                if (cameraIdList.size == 0) {
                    fallbackToLegacy()
                }

            } catch (err: Exception) {
                fallbackToLegacy()
            }
        } else {
            fallbackToLegacy()
        }

    }

    fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (torchState34) {
                setTorchStateToggle34(false)
            }
        } else {
            // Below Android 14 this always switches the light off, even when it was never turned
            // on.
            toggleFlashlight(false)
        }
    }


    private fun fallbackToLegacy() {
        // Fall back to camera "0"
        cameraId = "0"
    }

    fun toggleFlashlight(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Modern approach using CameraManager (Android 6.0+)
            try {
                val camId = cameraId
                if (camId != null) {
                    // torchState below is set even when cameraId is null and nothing was switched.
                    cameraManager?.setTorchMode(camId, on)
                }
                torchState = on
            } catch (e: Exception) {
            }
        } else {
            // Deprecated approach via Camera API for Android < 6.0
            if (on) {
                turnOnLegacyFlash()
            } else {
                turnOffLegacyFlash()
            }
        }
    }

    private fun turnOnLegacyFlash() {
        try {
            if (legacyCamera == null) {
                // Opening and the preview texture happen once; a second turn-on reuses the held
                // camera.
                legacyCamera = Camera.open(0)
                surfaceTexture = SurfaceTexture(0)
                legacyCamera?.setPreviewTexture(surfaceTexture)
            }

            legacyCamera?.let { camera ->
                val params = camera.parameters
                params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera.parameters = params
                // The legacy torch only lights while a preview runs, hence the dummy texture
                // above.
                camera.startPreview()
            }

            torchState = true
        } catch (e: Exception) {
            torchState = false
        }
    }

    private fun turnOffLegacyFlash() {
        try {
            legacyCamera?.let { camera ->
                val params = camera.parameters
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera.parameters = params
                camera.stopPreview()
                camera.release()
            }

            surfaceTexture?.release()
        } catch (e: Exception) {
            // Do nothing
        } finally {
            // Cleared in finally so a failed shutdown does not leave a stale camera that blocks
            // the next open.
            legacyCamera = null
            surfaceTexture = null
            torchState = false
        }
    }

    val isFlashlightAvailable: Boolean
        get() {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    // Legacy approach using the Camera API for Android < 6.0
                    val camera = Camera.open()
                    val supportedFlashModes = camera.parameters.supportedFlashModes
                    camera.release()

                    supportedFlashModes != null && supportedFlashModes.any { it == Camera.Parameters.FLASH_MODE_TORCH }
                } catch (e: Exception) {
                    false
                }
            } else {
                // For Android 6.0 and newer, cameraId being non-null implies that a flashlight is available.
                this.cameraId != null
            }
        }

    // Return the current torch state.
    val flashlightStateOn: Boolean
        get() {
            return torchState
        }


    /**
     * Returns true only when this package's process is already foreground; otherwise it starts
     * Launcher with the action extra and still returns false.
     */
    private fun checkAndStartLauncher(action: String): Boolean {
        try {
            // Check if the app is running in the foreground
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (runningProcess in manager.getRunningAppProcesses()) {
                if (runningProcess.processName == context.getPackageName()) { // Launcher p-name
                    if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        // It's there!
                        return true
                    }
                }
            }

            context.startActivity(Intent(context, Launcher::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("action", action).setPackage(context.getPackageName()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // It's not there / we could not start it
        return false
    }

    // To set the torch
    fun setTorchStateToggle34(state: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val action = if (state) {
                    ACTION_FLASH_ON
                } else {
                    ACTION_FLASH_OFF
                }

                // The broadcast is sent first; if Launcher is not running it misses it and
                // receives the action through the start intent instead.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent(action).setPackage(context.getPackageName())
                )

                // Check and start Launcher if not running
                checkAndStartLauncher(action)
                // torchState34 follows the requested state whether Launcher was already foreground
                // or has just been started with the action.
                torchState34 = state
            } // Android U
        } catch (e: Exception) {
            // Any failure resets the tracked state to off regardless of the requested state.
            torchState34 = false
        }
    }

    companion object {
        /** Broadcast action: turn on the flash.  */
        const val ACTION_FLASH_ON = "com.welrovan.smart.android.action.START_FLASHLIGHT"

        /** Broadcast action: turn off the flash.  */
        const val ACTION_FLASH_OFF = "com.welrovan.smart.android.action.STOP_FLASHLIGHT"
    }
}
