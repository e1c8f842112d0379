/*
 * Shows a lock screen over an app. It finishes with RESULT_OK once the user proves identity, or
 * with RESULT_CANCELED on back or cancel. onCreate reads the app-lock mode from LockSetting and
 * shows either the passcode or the pattern layout, each wired to a listener that ends in
 * onSuccess; it may also open a biometric prompt at once. The "forgot" button runs a second
 * identity check, through a biometric prompt or the keyguard credential screen, and a pass
 * switches the visible layout into create or draw mode so a new code can be set. onSuccess may
 * launch the component named in the "cmp" extra before finishing.
 */
package com.welrovan.smart.android.applock

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.R as CoreR
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.blur.BlurKit
import com.welrovan.smart.android.diy.themepack.ThemeFactory
import com.welrovan.smart.android.lock.pattern.LockPatternUtils
import com.welrovan.smart.android.lock.pattern.LockPatternView
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting

class AppLockActivity : LocalizationFragmentActivity() {

    /**
     * Both fields are set in onCreate, but only the one for the active mode, so at most one is
     * non-null. The reset paths use safe calls and do nothing when the mode's layout was never
     * set.
     */
    private var mPasscodeLayout: PasscodeLockLayout? = null
    private var mPatternLayout: PatternLockLayout? = null

    /**
     * Takes a View so it can serve as a click handler. Like the system back key, it ends the
     * screen with RESULT_CANCELED.
     */
    fun onBackPressed(view: View) {
        onCancel()
    }

    override fun onBackPressed() {
        onCancel()
    }

    /**
     * Passes the passcode layout's events to this screen: a short 50 ms buzz for each entered dot,
     * a longer 100 ms buzz on a wrong code, and onSuccess for a correct code in any mode.
     */
    private val mPasscodeListener = object : PasscodeLockLayout.IPasscodeListener {

        override fun onPasscodeWrong(mode: PasscodeLockLayout.MODE) {
            doVibration(100)
        }

        override fun onPasscodeSuccess(mode: PasscodeLockLayout.MODE) {
            if (mode == PasscodeLockLayout.MODE.MODE_CONFIRM) {
                onSuccess()
            }
            else {
                onSuccess()
            }
        }

        override fun onPasscodeCancel() {
            onCancel()
        }

        override fun onPasscodeDot(mode: PasscodeLockLayout.MODE) {
            doVibration(50)
        }
    }

    /**
     * Decides whether the forgot button is shown. It is true when BiometricManager reports that a
     * device credential can authenticate; otherwise it follows KeyguardManager's secure-keyguard
     * flag.
     */
    private fun isSecured(): Boolean {
        val biometricManager = BiometricManager.from(this)
        val canAuthenticateBiometric =
            biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        if (canAuthenticateBiometric == BiometricManager.BIOMETRIC_SUCCESS) {
            return true
        } else {
            val keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguardManager.isKeyguardSecure
        }
    }

    /**
     * Runs the identity check for the given request code: CODE_AUTHENTICATION_UNLOCK ends in
     * onSuccess, and CODE_AUTHENTICATION_VERIFICATION ends in a reset of the lock. The same code
     * picks the prompt callback and texts here, and it is the request code that onActivityResult
     * routes on.
     */
    private fun initLock(conmand: Int) {
        val biometricManager = BiometricManager.from(this)
        // The prompt allows biometrics only, so without them the keyguard checks the credential.
        val canAuthenticateBiometric =
            biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        if (canAuthenticateBiometric == BiometricManager.BIOMETRIC_SUCCESS) {
            val executor = ContextCompat.getMainExecutor(this)
            val biometricPrompt = BiometricPrompt(
                this, executor,
                if (conmand == CODE_AUTHENTICATION_UNLOCK) authenticationCallback else authenticationResetCallback
            )

            val biometricPromptInfo = buildBiometricPrompt(conmand)
            biometricPrompt.authenticate(biometricPromptInfo)
        } else {
            // Below Lollipop, or when the keyguard is not secure, nothing is started and the
            // screen stays as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val mKeyguardManager =
                    getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                if (mKeyguardManager.isKeyguardSecure) {
                    val intent =
                        mKeyguardManager.createConfirmDeviceCredentialIntent(getString(CoreR.string.reset_lock_title_passcode),
                                getString(CoreR.string.reset_lock_msg_passcode));
                    startActivityForResult(intent, conmand);
                }
            }
        }

    }

    /**
     * The texts depend on the request code: the unlock strings for CODE_AUTHENTICATION_UNLOCK and
     * the reset strings for any other code. BiometricPrompt requires the negative button text
     * because device credentials are not among the allowed authenticators.
     */
    private fun buildBiometricPrompt(conmand: Int): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(if (conmand == CODE_AUTHENTICATION_UNLOCK) CoreR.string.fp_applock_title_unlock else CoreR.string.reset_lock_title_passcode))
                .setDescription(getString(if (conmand == CODE_AUTHENTICATION_UNLOCK) CoreR.string.fp_applock_msg_unlock else CoreR.string.reset_lock_msg_passcode))
                .setConfirmationRequired(true)
                .setNegativeButtonText(getString(CoreR.string.btn_cancel))
                .build()
    }

    /**
     * This is a getter, so each read builds a new callback. Only success is handled: it moves the
     * visible layout into the create (passcode) or draw (pattern) stage, just as the keyguard path
     * does in onActivityResult. Errors and a cancelled prompt leave the verify screen showing.
     */
    private val authenticationResetCallback: BiometricPrompt.AuthenticationCallback
        get() = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val mode = LockSetting.get().appLockMode
                when(mode) {
                    // passcode
                    1 -> {
                        mPasscodeLayout?.setNewMode(PasscodeLockLayout.MODE.MODE_CREATE)
                    }
                    // pattern
                    2 -> {
                        mPatternLayout?.initView(PatternLockLayout.Stage.Draw)
                    }
                }
            }
        }

    /**
     * Also rebuilt on each read; a passed biometric check unlocks directly through onSuccess.
     */
    private val authenticationCallback: BiometricPrompt.AuthenticationCallback
        get() = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }
        }

    override fun onStart() {
        super.onStart()
        // Passing 0, 0 turns off the enter and exit animations, here and in finish.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Does nothing when app-lock vibration is off in LockSetting or the device has no vibrator.
     * From Android O it uses a one-shot VibrationEffect at default amplitude; older versions take
     * the plain duration.
     */
    fun doVibration(millis: Long) {
        if (!LockSetting.get().isVibrationAppLockEnabled) {
            return
        }
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(millis)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applock)

        // Mode 1 shows the passcode layout and mode 2 the pattern layout. Any other value reports
        // RESULT_OK and finishes before any of the view setup below.
        val mode: Int = LockSetting.get().getAppLockMode()

        var btn = findViewById<Button>(R.id.btn_forgot)
        var isSecured = this.isSecured()

        // The button is shown only when isSecured finds a device credential or a secure keyguard.
        btn.visibility = if (isSecured) View.VISIBLE else View.GONE

        when (mode) {
            // passcode
            1 -> {
                findViewById<PasscodeLockLayout>(R.id.passlock_layout).apply {
                    visibility = View.VISIBLE
                    setForHidden(true)
                    setListener(mPasscodeListener)
                    // The layout starts in verify mode, and reloadLock receives the
                    // random-keyboard setting.
                    init(PasscodeLockLayout.MODE.MODE_VERIFY)
                    reloadLock(LockSetting.get().isRandomKeyboardAppLockEnabled)
                    mPasscodeLayout = this
                }
                btn.setText(CoreR.string.menu_reset_passcode)

            }
            // pattern
            2 -> {
                findViewById<PatternLockLayout>(R.id.pattern_layout).apply {
                    visibility = View.VISIBLE
                    // Without an app-lock pattern of its own, the screen-lock pattern opens it.
                    setIOnPatternListener(AppSettings.get().getAppRecoveryPattern().ifEmpty { null }, mPatternListener)
                    setForHidden(true)
                    // Starts in the Unlock stage, so a correct pattern reaches mPatternListener
                    // with Stage.Unlock.
                    initView(PatternLockLayout.Stage.Unlock)
                    loadTheme()
                    mPatternLayout = this
                }
                btn.setText(CoreR.string.menu_reset_pattern)
            }
            else -> {
                setResult(RESULT_OK)
                finish()
                return
            }
        }
        val mTextView_lock_title: TextView = findViewById(R.id.tv_app_name)
        val mAvatarView: ImageView = findViewById(R.id.image_avatar)

        // The forgot button asks for verification; on success the current lock is replaced rather
        // than the app unlocked.
        btn.setOnClickListener {
            initLock(CODE_AUTHENTICATION_VERIFICATION)
        }

        val bgLayout = findViewById<View>(R.id.main_bg)
        // The theme and wallpaper are read and blurred off the main thread. If ThemeFactory has no
        // lock, or there is no theme or wallpaper, the background and title colour keep their
        // layout defaults.
        AppExecutors.executeOnIoThread {
            val theme = ThemeFactory.get(applicationContext).getTheme()
            val lock = ThemeFactory.get(applicationContext).getLock() ?: return@executeOnIoThread

            if (theme != null) {
                val bg = theme.getWallpaperForLockScreen()
                if (bg != null) {
                    val blurDrawable = BlurKit.toBlurDrawable(applicationContext, bg, 20)
                    val textColor = lock.getColor("passcode_title", Color.WHITE)
                    AppExecutors.executeOnMainThread {
                        // The activity may have finished, for example after a quick unlock, while
                        // the IO work ran, so views are touched only while it is still alive.
                        if (!isFinishing && !isDestroyed) {
                            mTextView_lock_title.setTextColor(textColor)
                            blurDrawable?.let {
                                bgLayout?.background = it
                            }
                        }
                    }
                }

            }
        }


        val extras: Bundle? = intent.extras
        val hasCmp = extras?.containsKey("cmp") == true

        // When a biometric is available and fingerprint unlock is enabled, the prompt opens at
        // once over the passcode or pattern screen, and either path can unlock.
        if (hasFingerMode(this) && LockSetting.get().isFingerprintEnabled) {
            initLock(CODE_AUTHENTICATION_UNLOCK)
        }
    }

    /**
     * In the Unlock stage a successful pattern unlocks directly. In the ConfirmCorrect stage, the
     * pattern passed in is first saved, through LockPatternUtils.patternToSha1, as the app
     * recovery pattern that onCreate hands to the layout, and then the app unlocks. Wrong patterns
     * and other stages are ignored.
     */
    private val mPatternListener = object : PatternLockLayout.IOnPatternListener {

        override fun onPatternWrong(stage: PatternLockLayout.Stage) {
        }

        override fun onPatternSuccess(stage: PatternLockLayout.Stage, pattern: List<LockPatternView.Cell>) {
            if (stage == PatternLockLayout.Stage.Unlock) {
                onSuccess()
            }
            else if (stage == PatternLockLayout.Stage.ConfirmCorrect) {
                val sha1Pattern = LockPatternUtils.patternToSha1(pattern)
                AppSettings.get().setAppRecoveryPattern(sha1Pattern)
                onSuccess()
            }
        }

    }

    /**
     * With "cmp" (a flattened component name), the unlocked app is started.
     */
    fun onSuccess() {
        // An unparsable "cmp" value makes unflattenFromString return null, so nothing is launched,
        // and a failing startActivity is swallowed. Either way the result is RESULT_OK and the
        // activity finishes.
        val extras: Bundle? = intent.extras
        val hasCmp = extras?.containsKey("cmp") == true
        if (hasCmp) {
            ComponentName.unflattenFromString(extras?.getString("cmp") ?: "")?.let {
                try {
                    startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                }
            }
        }
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Shared by both back paths and the passcode layout's cancel event.
     */
    fun onCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Only RESULT_OK acts. For CODE_AUTHENTICATION_UNLOCK the app is unlocked; for
     * CODE_AUTHENTICATION_VERIFICATION the lock is reset exactly as authenticationResetCallback
     * does. Any other outcome leaves the lock screen showing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (CODE_AUTHENTICATION_UNLOCK == requestCode) {
            if (resultCode == RESULT_OK) {
                onSuccess()
            }
        } else if (CODE_AUTHENTICATION_VERIFICATION == requestCode) {
            if (RESULT_OK == resultCode) {
                val mode = LockSetting.get().appLockMode
                when(mode) {
                    // passcode
                    1 -> {
                        mPasscodeLayout?.setNewMode(PasscodeLockLayout.MODE.MODE_CREATE)
                    }
                    // pattern
                    2 -> {
                        mPatternLayout?.initView(PatternLockLayout.Stage.Draw)
                    }
                }

            }
        }
    }

    companion object {

        /**
         * These request codes are shared by initLock, the prompt callbacks and onActivityResult;
         * they only need to differ from each other.
         */
        private const val CODE_AUTHENTICATION_VERIFICATION = 241
        private const val CODE_AUTHENTICATION_UNLOCK = 242

        /**
         * True when BiometricManager.canAuthenticate() reports BIOMETRIC_SUCCESS; onCreate
         * combines it with the user's fingerprint setting.
         */
        fun hasFingerMode(context: Context): Boolean {
            val biometricManager = BiometricManager.from(context)
            return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }
    }
}
