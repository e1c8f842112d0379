/*
 * Drives the launcher's first-run onboarding as four steps on one activity: agreement and consent,
 * permission requests, optional smart-folder setup, and wallpaper/icon-pack choice. The steps are
 * shown by switching the visibility of pre-laid-out sections and by inflating two ViewStubs once.
 * `currentStep` records the visible step, and `starting`, `skipAll` and `isLoadingReferrerPackage`
 * gate transitions and the back button. Permission results come back through `onResume`,
 * `onRequestPermissionsResult` and `onActivityResult`, and each of these can re-enter
 * `animateToStep3`. Every exit path ends either in `ApplyThemeActivity`, when a theme package
 * other than this app's was queued, or in `open()`, which starts this app's home screen and
 * finishes.
 */
package com.welrovan.smart.android

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.blur.ImageUtils
import com.welrovan.smart.android.diy.Tool
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.dytheme.utils.ProUtils
import com.welrovan.smart.android.ob.FoldersAdapter
import com.welrovan.smart.android.ob.OBUtils
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.utils.AnimateBitmap
import com.welrovan.smart.android.utils.ConsentHelper
import com.welrovan.smart.android.utils.Executors
import com.welrovan.smart.android.utils.LooperExecutor
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.utils.SplashThemeUtils
import com.welrovan.smart.android.utils.TaskWorker

class OnBoardingActivity : LocalizationFragmentActivity(), PermissionUtils.IOnPermissionActivity {
    companion object {
        /**
         * Preference key read by `shouldShowIntroScreen` from the `LauncherAppState` preferences,
         * defaulting to false; this class only reads it.
         */
        private const val INTRO_SCREEN_DISMISSED = "launcher.intro_screen_dismissed"
    }

    /**
     * While true, `animateToStep3` defers its work and back presses are ignored;
     * `onSuccessLoadingPackage` clears it.
     */
    var isLoadingReferrerPackage = false
    /**
     * Set when `animateToStep3` was deferred by a pending referrer load, so that
     * `onSuccessLoadingPackage` re-runs it once loading ends.
     */
    private var awaitingLoadingPackageToAnimate = false
    /**
     * When non-empty and different from this app's package name, every exit path goes to
     * `ApplyThemeActivity` with this value as the "package" extra instead of finishing onboarding
     * here.
     */
    protected var themePackage: String? = null
    /**
     * Raised when the storage dialog hands off to `PermissionUtils.onWallpaperPermission`; the
     * next `onResume` consumes it in `handlePostStorage`.
     */
    private var permissionRequested = false
    /**
     * False until the first permission pass; it is then passed to the `PermissionUtils` checks and
     * decides whether a skip callback is attached on later requests.
     */
    private var requested = false
    /**
     * If true, `onLaunch` skips the consent form; nothing in this class sets it.
     */
    private var hasConsentDone = false

    // Views
    private val welcomeContainer: FrameLayout by lazy { findViewById(R.id.linear_welcome) }
    private val imageLogo: ImageView by lazy { findViewById(R.id.splash_image) }
    private val header1: LinearLayout by lazy { findViewById(R.id.header_1) }
    private val header2: LinearLayout by lazy { findViewById(R.id.header_2) }
    private val centerPage1: LinearLayout by lazy { findViewById(R.id.center_page1) }
    private val centerPage2: LinearLayout by lazy { findViewById(R.id.center_page2) }
    private val footerPage1: LinearLayout by lazy { findViewById(R.id.lin_footer_page1) }
    private val footerPage2: LinearLayout by lazy { findViewById(R.id.lin_footer_page2) }

    private val page3: LinearLayout by lazy { findViewById(R.id.page_3) }
    private val page4: View by lazy { findViewById(R.id.page_4) }
    private val back: View by lazy { findViewById(R.id.back_step) }
    private val skipFinish: View by lazy { findViewById(R.id.btn_finish_all) }

    private val btnStart: Button by lazy { findViewById(R.id.btn_start) }
    private val btnAllow: Button by lazy { findViewById(R.id.btn_allow) }
    private val btnSkipPermission: Button by lazy { findViewById(R.id.btn_skip_permission) }
    private val cbAgreement: CheckBox by lazy { findViewById(R.id.cb_agr) }

    private val cbFolder: CheckBox by lazy { findViewById(R.id.cb_folder) }
    private val cbLockScreen: CheckBox by lazy { findViewById(R.id.cb_lock_screen) }
    private val loader: View by lazy { findViewById(R.id.loading_progress_bar) }

    private val linFolderContent: View by lazy { findViewById(R.id.lin_folder_content) }

    // Animation
    private val animateBitmap: AnimateBitmap by lazy { AnimateBitmap(this, imageLogo, 67, 35) }

    // State
    private var currentStep = 1
    /**
     * Guards the logo reverse animation: while true, `animateToStep3` and `skipAll` return early
     * so a second tap cannot start it again.
     */
    private var starting = false
    /**
     * True while `skipAll` is running. Back presses are ignored during this time, and the flag is
     * reset before `openApplyActivity` is called.
     */
    private var skipAll = false
    /**
     * Remembers that the storage dialog was opened from the top-right skip button, so a later
     * grant in `handlePostStorage` calls `skipAll` rather than going to step 3. Cancelling the
     * dialog or a denial clears it.
     */
    private var requestedSkipAll = false

    /**
     * Passed as the "type" extra to `ApplyThemeActivity`; `onSuccessLoadingPackage` replaces it
     * only when a package is delivered.
     */
    private var themeType: String = "package"
    /**
     * Shows the storage rationale dialog. Continue either starts the wallpaper permission flow, or
     * goes straight to step 3 when `onWallpaperPermission` returns false. Cancel only clears the
     * skip-all intent.
     */
    fun alertStoragePermission() {
        // Below Android M there is no runtime permission, so no dialog is shown and nothing
        // advances from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        AlertDialog.Builder(
            ContextThemeWrapper(
                this@OnBoardingActivity,
                R.style.ConsentDialogTheme
            )
        )
            .setTitle((getString(R.string.permission_dialog_title) + " " + getString(R.string.permission_title_storage)))
            .setMessage(R.string.permission_desc_storage)
            .setPositiveButton(
                R.string.btn_continue
            ) { dialog: DialogInterface?, which: Int ->
                if (PermissionUtils.onWallpaperPermission(this@OnBoardingActivity)) {
                    // The result arrives after the user returns, so `handlePostStorage` picks it
                    // up from `onResume`. The lock screen box is unchecked so that later checks
                    // use the no-lock permission set.
                    permissionRequested = true
                    cbLockScreen.isChecked = false
                } else {
                    //Safe to do skip
                    animateToStep3()
                }
            }.setNegativeButton(R.string.btn_cancel) { _, _ -> requestedSkipAll = false }.create().show()
    }

    override fun onResume() {
        super.onResume()
        handlePostStorage()
    }

    /**
     * Runs at most once per storage request because the flag is cleared first. On a grant it
     * either finishes skip-all or moves to step 3; on a denial it drops any skip-all intent and
     * stays on the current step.
     */
    private fun handlePostStorage() {
        if (permissionRequested) {
            permissionRequested = false
            // Marks that a permission pass has happened, so `hasPermissions` and
            // `requestPermission` pass true to `PermissionUtils` from now on.
            requested = true
            if ((PackageManager.PERMISSION_GRANTED == (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )))
            ) {
                if (requestedSkipAll) {
                    requestedSkipAll = false
                    skipAll()
                    return
                }
                //Can go next to page 3
                animateToStep3()
            } else requestedSkipAll = false
        }
    }

    /**
     * Stores whether the current configuration is in night mode under "dark" in the "_theme"
     * preferences. Any exception is swallowed so onboarding still starts.
     */
    private fun initDark() {
        try {
            val darkMode: Boolean = (resources.configuration.uiMode
                    and Configuration.UI_MODE_NIGHT_MASK
                    == Configuration.UI_MODE_NIGHT_YES)

            val pref =
                applicationContext.getSharedPreferences("_theme", MODE_PRIVATE)
            val editor = pref.edit()
            editor.putBoolean("dark", darkMode)
            // `commit` writes synchronously, so the value is on disk before `onCreate` continues
            // to `setTheme`.
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * The order matters here: the dark flag and splash theme are set before `super.onCreate` so
     * the window uses that theme, and `AppSettings` is initialised before any `AppSettings.get()`
     * call in this class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initDark()
        setTheme(R.style.SplashTheme)

        super.onCreate(savedInstanceState)
        AppSettings.initInstance(applicationContext)
        setContentView(R.layout.activity_onboarding)

        // The callback stores the queued package in `themePackage`; later step transitions read it
        // to decide whether to hand off to `ApplyThemeActivity`.
        ProUtils.getQueuePackage(this@OnBoardingActivity) { pack ->
            themePackage = pack
            if (pack != null && pack.isNotEmpty()) {
                AppSettings.get().iconPack = packageName
            }
        }
        TaskWorker.scheduleFirstRun(applicationContext)
        setupViews()
        setupListeners()
        showStep1()
    }

    private fun setupViews() {
        // Make TextView clickable
        findViewById<TextView>(R.id.textview_agreement).movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Wires every button. The logo animation is started here, and its end listener is replaced
     * later by `animateToStep3` and `skipAll` when they reverse it.
     */
    private fun setupListeners() {
        // Logo animation listener
        animateBitmap.setOnAnimationEndListener(object : AnimateBitmap.OnAnimationEndListener {
            override fun onAnimationEnd() {
                // Leaves the logo on its last frame once the forward animation ends.
                imageLogo.setImageResource(R.drawable.animation_logo_67)
            }
        })

        // Start logo animation
        animateBitmap.start()

        // Opens the "read more" permission dialog, with a callback object that holds this
        // activity.
        findViewById<android.view.View>(R.id.btn_permission_read).setOnClickListener {
            PermissionUtils.showReadMoreDialog(
                this,
                PermissionReadMoreCallback(this@OnBoardingActivity)
            )
        }
        // Back button
        back.setOnClickListener {
            onBackPressed()
        }

        // Start button
        btnStart.setOnClickListener {
            onLaunch()
        }

        // Allow button (permissions)
        btnAllow.setOnClickListener {
            if (hasPermissions()) {
                animateToStep3()
            } else {
                requestPermission()
            }
        }

        // Skip all button (top right)
        skipFinish.setOnClickListener {
            // Unchecking lock screen here means that `hasPermissions` and `requestPermission` use
            // the no-lock permission set from now on.
            if (cbLockScreen.isChecked) {
                cbLockScreen.toggle()
            }
            // Check if storage permission is needed BEFORE going to apply launcher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    && (!PermissionUtils.hasPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ))
            ) {
                // Request storage permission first
                requestedSkipAll = true
                // `skipAll` is called later from `handlePostStorage`, once the storage permission
                // is granted.
                alertStoragePermission()
            } else {
                // No permission needed, go to apply launcher
                skipAll()
            }
        }

        // Skip permission button
        btnSkipPermission.setOnClickListener {
            // The storage check below uses `<= S_V2`, which is the same API range (23 to 32) as
            // the `< TIRAMISU` check on the skip-all button.
            if (cbLockScreen.isChecked) {
                cbLockScreen.toggle()
            }
            // Check if storage permission is actually needed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                // Check if we already have permission
                if (!PermissionUtils.hasPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    // Request permission first, then continue (handled by onResume)
                    alertStoragePermission()
                    // Returning here keeps the user on step 2 until `handlePostStorage` sees the
                    // grant on resume.
                    return@setOnClickListener
                }
            }
            // Skip to step 3 if permission already granted or not needed
            animateToStep3()
        }
    }

    /**
     * Requires the agreement box to be checked; otherwise it shows a toast and nothing else
     * happens. It then initialises `SplashThemeUtils` (released in `onDestroy`) and continues in
     * `postConsent`, either at once or from the consent form's callback.
     */
    private fun onLaunch() {
        if (!cbAgreement.isChecked) {
            Toast.makeText(
                this@OnBoardingActivity, R.string.ob_toast_agreement, Toast.LENGTH_SHORT
            ).show()
            return
        }

        SplashThemeUtils.onInit(this)
        if (hasConsentDone) {
            postConsent()
        } else {
            ConsentHelper.initConsentForm(this) { postConsent() }
        }
    }

    /**
     * If all needed permissions are already held, this goes straight to step 3. On step 2 it asks
     * for the missing permissions; from step 1 it first shows step 2.
     */
    private fun postConsent() {
        if (hasPermissions()) {
            animateToStep3()
        } else if (currentStep == 2) {
            requestPermission()
        } else showStep2()
    }

    /**
     * The lock screen box decides which permission set counts: the full set including lock
     * permissions, or the set without them.
     */
    private fun hasPermissions(): Boolean {
        return if (cbLockScreen.isChecked) {
            PermissionUtils.hasAllPermission(this, requested)
        } else PermissionUtils.hasAllPermissionNoLock(this, requested)
    }


    /**
     * With lock screen checked, it asks for the normal permissions if they are not all enabled,
     * and otherwise shows the alert for the remaining special permissions. Without lock it uses
     * the no-lock request. In both cases `requested` is set true afterwards.
     */
    fun requestPermission() {
        if (cbLockScreen.isChecked) {
            if (!PermissionUtils.hasAllPermissionEnabled(this, requested)) {
                PermissionUtils.requestAllNormalPermissions(
                    this, requested,
                    if (requested) Runnable { btnSkipPermission.performClick() } else null
                )
            } else {
                PermissionUtils.openOtherPermissionAlert(this) { btnSkipPermission.performClick() }
            }
        } else {
            // The skip callback is withheld while storage is still disabled on API 23 to 32, so
            // storage is granted before the flow moves on.
            PermissionUtils.onApplyAllPermissionRequestNoLock(
                this, requested,
                if (needStorage()) null
                else Runnable { btnSkipPermission.performClick() }
            )
        }
        requested = true
    }


    /**
     * Shows only the welcome header, center and footer for page 1; the back and skip controls are
     * hidden because there is no earlier step.
     */
    private fun showStep1() {
        currentStep = 1
        skipFinish.visibility = View.GONE
        back.visibility = View.GONE
        welcomeContainer.visibility = View.VISIBLE
        header1.visibility = View.VISIBLE
        header2.visibility = View.GONE
        centerPage1.visibility = View.VISIBLE
        centerPage2.visibility = View.GONE
        footerPage1.visibility = View.VISIBLE
        footerPage2.visibility = View.GONE

        page3.visibility = View.GONE
        page4.visibility = View.GONE
    }

    private fun showStep2() {
        currentStep = 2

        back.visibility = View.VISIBLE
        skipFinish.visibility = View.VISIBLE
        welcomeContainer.visibility = View.VISIBLE
        header1.visibility = View.GONE
        header2.visibility = View.VISIBLE
        centerPage1.visibility = View.GONE
        centerPage2.visibility = View.VISIBLE
        footerPage1.visibility = View.GONE
        footerPage2.visibility = View.VISIBLE
        // Restores the footer's alpha because `animateToStep3` fades it to 0 on the way to step 3,
        // and back navigation returns here.
        footerPage2.alpha = 1f
        page3.visibility = View.GONE
        page4.visibility = View.GONE
    }

    /**
     * Returns true only when this call inflated the stub. After inflation the stub is detached
     * from its parent, so later lookups get null or a parentless stub and return false. Callers
     * use this to run one-time setup only once.
     */
    private fun inflateViewStub(value: ViewStub?): Boolean {
        // A ViewStub may only be inflated once, so if you need to show it more than once,
        // then you need to check whether it has already been inflated.
        val inflated: Boolean
        if (value != null && value.parent != null) {
            // The inflate() method requires that the ViewStub has a parent.
            Log.d("ViewStub", "Inflated the ViewStub")
            // This is where you inflate() the ViewStub, and the result is the ViewStub’s inflated layout View.
            value.inflate()
            inflated = true
        } else {
            Log.d("ViewStub", "ViewStub is already inflated.")
            inflated = false
        }
        return inflated
    }

    /**
     * On the first inflation of page 3, this sets up the folder toggle and the app grid, then
     * loads data off the main thread. Later calls do nothing.
     */
    private fun preStep3() {
        val containPage3 = inflateViewStub(findViewById(R.id.vs_page3))
        if (containPage3) {
            linFolderContent.visibility = View.VISIBLE
            // Checking the box shows both the folder row and its content. Unchecking makes both
            // INVISIBLE rather than GONE, so the layout keeps their space.
            cbFolder.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                if (isChecked) {
                    if (linFolderContent.visibility != View.VISIBLE) {
                        linFolderContent.visibility = View.VISIBLE
                    }
                    findViewById<View>(R.id.lin_folder).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.lin_folder).visibility = View.INVISIBLE
                    linFolderContent.visibility = View.INVISIBLE
                }
            }
            val folderList: RecyclerView = findViewById(R.id.folderList)
            val adapterFolders = FoldersAdapter()
            // Starts with 4 columns; this is corrected below once the device's desktop column
            // count is known.
            val manager = GridLayoutManager(this@OnBoardingActivity, 4)
            folderList.setLayoutManager(manager)
            folderList.setAdapter(adapterFolders)

            // Column count and app list are read on the IO thread. The UI update is posted back to
            // the main thread and skipped if the activity is finishing or destroyed.
            AppExecutors.executeOnIoThread {
                val grid = DeviceProfile.getDesktopColumns(this@OnBoardingActivity)
                val all = OBUtils.getAllApps(this@OnBoardingActivity)
                AppExecutors.executeOnMainThread {
                    if (!isFinishing && !isDestroyed) {
                        loader.visibility = View.GONE
                        if (grid != 4) {
                            manager.spanCount = grid
                            manager.requestLayout()
                        }
                        // The adapter gets three rows' worth of apps, for example 5 columns gives
                        // 15.
                        adapterFolders.setApps(all, grid * 3)
                    }
                }
            }
        }
    }

    /**
     * Step 3: Folder creation
     */
    private fun showStep3() {
        // Hides the whole welcome container and shows page 3. The logo is set to its last frame,
        // because the reverse animation leaves it on the first frame.
        currentStep = 3
        welcomeContainer.visibility = View.GONE
        page3.visibility = View.VISIBLE
        page4.visibility = View.GONE
        skipFinish.visibility = View.VISIBLE
        loader.visibility = View.GONE
        imageLogo.setImageResource(R.drawable.animation_logo_67)

        // Button add apps
        findViewById<View>(R.id.btn_add_apps).setOnClickListener {
            afterStep3()
        }
    }

    /**
     * Saves "folder_loaded_5" as the inverse of the folder box, so a checked box stores false. It
     * then hands off to a queued theme, shows the wallpaper step, or finishes onboarding.
     */
    private fun afterStep3() {
        val prefs = getSharedPreferences("smart_folder", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("folder_loaded_5", !cbFolder.isChecked)
        editor.apply()

        // The same queued-theme test as in `animateToStep3` and `openApplyActivity`: the package
        // must be non-null, non-empty and different from this app's own package.
        if ((themePackage != null && themePackage!!.isNotEmpty()) && themePackage != packageName) {
            startActivity(
                Intent(this@OnBoardingActivity, ApplyThemeActivity::class.java)
                    .putExtra("package", themePackage)
                    .putExtra("type", themeType)
            )
            finish()
        } else if (shouldShowIntroScreen() && CustomIconUtils.isWallpaperAllowed(this)) {
            showStep4()
        } else open()
    }

    /**
     * Step 4: Theme selection
     */
    private fun showStep4() {
        // Page 4 is made visible before the stub is inflated. Skip is hidden because the only way
        // out of this step is the done button.
        page4.visibility = View.VISIBLE
        page3.visibility = View.GONE
        skipFinish.visibility = View.GONE

        val containPage4 = inflateViewStub(findViewById(R.id.vs_page4))
        loader.visibility = View.GONE
        currentStep = 4
        // The done listener and theme options are set up only on the first inflation. Returning to
        // step 4 keeps the existing listeners and the current switch values.
        if (containPage4) {
            val done: View = findViewById(R.id.btn_finish_wallpaper)
            done.setOnClickListener { v: View? ->
                loader.visibility = View.VISIBLE
                // With the wallpaper switch off, only the selected icon pack is applied. With it
                // on, the bundled wallpaper is set first and the pack is applied from its
                // callback.
                if (!updateWallpaper) {
                    AppExecutors.executeOnIoThread { apply(selectedIconPack) }
                } else {
                    AppExecutors.executeOnIoThread { updateWallpaper { apply(selectedIconPack) } }
                }
            }
            setupThemeOptions()
        }
    }

    /**
     * Back presses are ignored completely while a referrer load, a transition animation or
     * skip-all is in progress. On step 1, the default back handling runs.
     */
    override fun onBackPressed() {
        if (!isLoadingReferrerPackage && !starting && !skipAll) {
            when (currentStep) {
                2 -> showStep1()
                3 -> showStep2()
                4 -> showStep3()
                else -> super.onBackPressed()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Stops here when `PermissionUtils` returns false for this result.
        if (!PermissionUtils.onRequestPermissionsResult(
                this,
                requestCode,
                permissions,
                grantResults
            )
        ) {
            return
        }
        // Request code 986 is handled as the storage request: only a grant goes on to
        // `handlePostStorage`, and a denial leaves the screen as it is.
        if (986 == requestCode) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                handlePostStorage()
            }
            return
        }
        // For other requests, a lock-screen flow asks again for the normal permissions (skip runs
        // after the grant) or opens the special-permission alert. A no-lock flow re-requests while
        // anything is missing, and otherwise moves to step 3.
        requested = true
        if (cbLockScreen.isChecked) {
            if (!PermissionUtils.hasAllPermissionEnabled(this, true)) {
                PermissionUtils.requestAllNormalPermissions(
                    this,
                    true
                ) { btnSkipPermission.performClick() }
            } else {
                PermissionUtils.openOtherPermissionAlert(this) {}
            }
            return
        }
        val mime = !PermissionUtils.hasAllPermissionNoLock(this, true)
        if (mime) {
            requested = true
            PermissionUtils.onApplyAllPermissionRequestNoLock(
                this, true,
                if (needStorage()) null
                else Runnable { btnSkipPermission.performClick() }
            )
            return
        }

        animateToStep3()
    }

    /**
     * Set by the icon-pack switch: this app's package keeps the built-in pack, and "system_theme"
     * is chosen when the switch is turned off.
     */
    private var selectedIconPack = "com.welrovan.smart.android"
    /**
     * Mirrors the change-wallpaper switch; its true default matches the preview drawn first in
     * `setupThemeOptions`.
     */
    private var updateWallpaper = true
    /**
     * Re-entry is blocked by the `skipAll` flag. On step 2 it plays the logo in reverse before
     * `openApplyActivity`; on any other step it opens directly. The flag is reset before opening
     * in both cases.
     */
    private fun skipAll() {
        if (skipAll) {
            return
        }
        skipAll = true

        // Animate skip button out
        if (currentStep == 2) {
            // A step-3 transition is already running its animation, so this skip is dropped and
            // the flag reset.
            if (starting) {
                skipAll = false
                return
            }
            //Prevent double invoke
            starting = true
            skipFinish.animate().alpha(0f).setDuration(300).start()

            // Play reverse animation
            animateBitmap.setReversing(true)

            // Replaces the current end listener so that the finished reverse animation opens the
            // apply path instead of showing step 3. The skip button's alpha is restored because it
            // was faded to 0 above.
            animateBitmap.setOnAnimationEndListener(object : AnimateBitmap.OnAnimationEndListener {
                override fun onAnimationEnd() {
                    imageLogo.setImageResource(R.drawable.animation_logo_1)
                    starting = false
                    skipAll = false
                    skipFinish.setAlpha(1f)
                    skipFinish.visibility = View.INVISIBLE
                    openApplyActivity()
                }
            })
            animateBitmap.start()
        } else {
            skipAll = false
            openApplyActivity()
        }
    }

    private fun animateToStep3() {
        // Waits for a pending referrer load: the loader is shown only on the first deferred call,
        // and `onSuccessLoadingPackage` calls this method again. These println calls resolve to
        // the private no-op member below.
        if (isLoadingReferrerPackage) {
            //Referral package detected but loading the package
            println("Waiting referral package")
            if (!awaitingLoadingPackageToAnimate) {
                println(" loading started")
                loader.visibility = View.VISIBLE
            }
            println("already loading started")

            awaitingLoadingPackageToAnimate = true
            return
        } else if ((themePackage != null && themePackage!!.isNotEmpty()) && themePackage != packageName) {
            // A queued theme package takes priority over folder setup, so onboarding ends here.
            startActivity(
                Intent(this@OnBoardingActivity, ApplyThemeActivity::class.java)
                    .putExtra("package", themePackage)
                    .putExtra("type", themeType)
            )
            finish()
            return
        }

        // On step 3 only the page is refreshed; the logo animation is not replayed.
        if (currentStep == 3) {
            showStep3()
            return
        }
        // Guards against a second tap while the reverse animation is still running.
        if (starting) {
            return
        }
        //Prevent double invoke
        starting = true
        // Animate footer out
        footerPage2.animate().alpha(0f).setDuration(300).start()
        // Page 3 is inflated and starts loading apps while the animation plays, so the grid can be
        // filled by the time `showStep3` runs.
        preStep3()
        skipFinish.visibility = View.INVISIBLE
        // Play reverse animation
        animateBitmap.setReversing(true)
        // Lock screen is turned on only when the user asked for it and
        // `PermissionUtils.canDrawLock` returns true.
        if (cbLockScreen.isChecked && PermissionUtils.canDrawLock(this)) {
            LockSetting.init(applicationContext)
            LockSetting.get().setLockScreenEnable(true)
        }
        animateBitmap.setOnAnimationEndListener(object : AnimateBitmap.OnAnimationEndListener {
            override fun onAnimationEnd() {
                imageLogo.setImageResource(R.drawable.animation_logo_1)
                starting = false
                showStep3()
            }
        })
        animateBitmap.start()
    }

    /**
     * Public entry point that runs the same path as tapping the skip-permission button.
     */
    fun start() {
        btnSkipPermission.performClick()
    }

    /**
     * True only on API 23 to 32 when the read-storage permission is reported as DISABLE; Android
     * 13 and later never need it here.
     */
    private fun needStorage(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && (PermissionUtils.checkPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
                == PermissionUtils.PermissionState.DISABLE)
    }

    /**
     * With lock screen checked and permissions still missing, this walks a fixed chain: overlay,
     * write settings, accessibility, then notifications. Each check applies only below its
     * request-code bound. For example, a result with code 993 skips the overlay check even if
     * overlay is missing and tries write settings next. Otherwise it asks for storage or moves to
     * step 3.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (cbLockScreen.isChecked && !PermissionUtils.hasAllPermission(this, true)) {
            if (!PermissionUtils.canDraw(this) && requestCode < 993) {
                PermissionUtils.startOverdraw(this@OnBoardingActivity)
            } else if (!PermissionUtils.canWrite(this) && requestCode < 994) {
                PermissionUtils.startWrite(this@OnBoardingActivity)
            } else if (!AccessibilityUtils.isAccessibilityServiceEnabled(this) && requestCode < 996) {
                PermissionUtils.showAccessibilityDialog(
                    this@OnBoardingActivity
                ) {}
            } else if (!PermissionUtils.hasNotification(this) && requestCode < 998) {
                PermissionUtils.showNotificationDialog(
                    this@OnBoardingActivity
                ) {}
            }
            // Returns even when no branch matched, so a result that passes every bound leaves the
            // user on the current step.
            return
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            && (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))
        ) {
            alertStoragePermission()
        } else {
            animateToStep3()
        }
    }

    /**
     * A null package keeps the earlier theme package and type. In both cases the loading flag is
     * cleared and a deferred step-3 transition is resumed once.
     */
    fun onSuccessLoadingPackage(pack: String?, type: String) {
        if (pack != null) {
            Log.d("Splash", "Theme Loaded:=>$pack")
            themePackage = pack
            themeType = type
        }
        isLoadingReferrerPackage = false
        if (awaitingLoadingPackageToAnimate) {
            println("Referral package loading done")
            //Referral package loading has done
            awaitingLoadingPackageToAnimate = false
            animateToStep3()
        }
    }

    // Debug trace hook, intentionally silent
    private fun println(message: String) {}

    /**
     * Returns false for every request, taking no action here; results are handled in the overrides
     * above.
     */
    override fun onActivityResultHandle(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        return false
    }

    override fun onRequestPermissionsResultHandle(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        return false
    }

    /**
     * The loader stays visible until the activity finishes. A queued theme goes to
     * `ApplyThemeActivity`; otherwise the selected icon pack is applied on the IO thread, ending
     * in `open`.
     */
    private fun openApplyActivity() {
        loader.visibility = View.VISIBLE
        if ((themePackage != null && themePackage!!.isNotEmpty()) && themePackage != packageName) {
            startActivity(
                Intent(this@OnBoardingActivity, ApplyThemeActivity::class.java)
                    .putExtra("package", themePackage)
                    .putExtra("type", themeType)
            )
            finish()
        } else AppExecutors.executeOnIoThread { apply(selectedIconPack) }
    }

    /**
     * Records the pack in `AppSettings`. On the first launch only, it also sets it as the current
     * pack in `CustomIconUtils` and applies it on a new looper thread, then calls `open` back on
     * the UI thread. Callers in this class start it from a task passed to `executeOnIoThread`.
     */
    private fun apply(themePackName: String) {
        val firstLaunch = AppSettings.get(this).isAppFirstLaunch
        AppSettings.get().iconPack = themePackName
        if (firstLaunch) {
            LauncherAppState.getInstance(applicationContext)
            CustomIconUtils.setCurrentPack(applicationContext, themePackName, "package")

            LooperExecutor(Executors.createAndStartNewLooper("launcher-loader")).execute {
                CustomIconUtils.applyIconPack(applicationContext) {
                    runOnUiThread { open() }
                }
            }
        } else {
            // On later launches nothing needs applying, so `open` is posted to the main thread
            // because `apply` is started off it.
            AppExecutors.executeOnMainThread { open() }
        }
    }

    /**
     * The intro (wallpaper step) is shown only while the default pack is active and the dismissed
     * flag has not been stored.
     */
    private fun shouldShowIntroScreen(): Boolean {
        return isDefaultTheme() && !getSharedPreferences(
            LauncherAppState.getSharedPreferencesKey(), MODE_PRIVATE
        )
            .getBoolean(INTRO_SCREEN_DISMISSED, false)
    }

    /**
     * Null, empty or this app's own package name all count as the default pack.
     */
    private fun isDefaultTheme(): Boolean {
        val pack = AppSettings.get().iconPack
        return pack == null || pack.isEmpty() || pack == packageName
    }

    /**
     * Marks the first launch as done, then starts this app's HOME activity as a fresh task. If
     * that throws, it retries with the explicit `Launcher` component. The activity finishes in
     * every case, even when both attempts fail.
     */
    private fun open() {
        AppSettings.get().isAppFirstLaunch = false

        val intent = Intent("android.intent.action.MAIN")
        intent.addCategory("android.intent.category.HOME")
        // `CLEAR_TASK` combined with `NEW_TASK` clears the target task, so back from the home
        // screen does not return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            intent.setPackage(packageName)
            if (!this.isFinishing) {
                startActivity(intent)
            }
        } catch (ignored: java.lang.Exception) {
            try {
                intent.setComponent(ComponentName(applicationContext, Launcher::class.java))
                if (!this.isFinishing) {
                    startActivity(intent)
                }
            } catch (ignored2: java.lang.Exception) {
            }
        } finally {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SplashThemeUtils.destroy() // start: the referrer connection opened by onInit
    }


    /**
     * Sets the bundled wallpaper, suggests the default wallpaper size, passes the bitmap to the
     * lock-color setting and the wallpaper-id store, and runs `callback` from the store's
     * completion.
     */
    private fun updateWallpaper(callback: () -> Unit) {
        // Becomes true just before `callback` runs, so a failure thrown after that point does not
        // call it a second time.
        var callbackStarted = false
        try {
            val defaultSize = WallpapersActivity.getDefaultWallpaperSize(resources, windowManager)
            val drawableId = R.drawable.single_wallpaper
            // The blur-in-progress flag is raised before the wallpaper is replaced. It is never
            // cleared here. If any step throws, the exception is printed and the callback still
            // runs once, so the icon pack is applied.
            ImageUtils.isWallpaperBlurInProgress = true
            val wallpaperManager = WallpaperManager.getInstance(this)
            val bitmap = BitmapFactory.decodeResource(resources, drawableId)
            wallpaperManager.setBitmap(bitmap)
            wallpaperManager.suggestDesiredDimensions(defaultSize.x, defaultSize.y)
            CustomIconUtils.setLockColor(bitmap)
            ImageUtils.setWallpaperId(this, bitmap) { callbackStarted = true; callback() }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!callbackStarted) callback()
        }
    }


    /**
     * Posted so that it runs after layout, when the container has a measured height. It sizes the
     * preview and builds all cover drawables once. The two switches then redraw the preview from
     * `updateWallpaper` and `selectedIconPack`.
     */
    private fun setupThemeOptions() {
        val wallpaperView1 = findViewById<ImageView>(R.id.wallpaper_1)
        val container = findViewById<ViewGroup>(R.id.theme_container)

        container.post {

            // Example: a 1200px container at density 2.625 leaves 1200 − 152.25 = 1047.75px,
            // giving a 1047px tall and 608px wide preview.
            val density = resources.displayMetrics.density
            // 58dp
            val buttonAreaPx = 58 * density

            // container height minus the button area
            var availableHeight = container.height - buttonAreaPx
            // fallback if layout is smaller than expected
            if (availableHeight <= 0) {
                // Falls back to 65% of the screen height when the container is too short.
                availableHeight = resources.displayMetrics.heightPixels * 0.65f
            }
            val cornerRadius = 8 * density
            val imageHeight = availableHeight.toInt()
            val imageWidth = (availableHeight / 1.7222222f).toInt()
            val target = Point(imageWidth, imageHeight)
            // The transparent and system covers keep their own aspect ratios at the preview width.
            // With width 608 they are 982px and 983px tall.
            val targetTrans = Point(imageWidth, (imageWidth * 1164f / 720f).toInt())
            val targetSysTrans = Point(imageWidth, (imageWidth * 815f / 504f).toInt())
            wallpaperView1.layoutParams = wallpaperView1.layoutParams.apply {
                width = imageWidth
                height = imageHeight
            }
            wallpaperView1.requestLayout()
            // Can be null, for example when reading the wallpaper throws; `hasSystemWallpaper`
            // then selects the opaque cover variants.
            val systemWallpaper = getSystemWallpaper(this)
            val systemTheme = systemWallpaper?.let {
                getWallpaperByBitmap(it, targetTrans, cornerRadius)
            }
            val single_wallpaper = getWallpaperByResId(R.drawable.single_wallpaper, target, cornerRadius)
            val default_cover1 = getWallpaperByResId(R.drawable.default_cover1, target, cornerRadius)
            val default_cover_transparent = getWallpaperByResId(R.drawable.default_cover_transparent, targetTrans, cornerRadius)
            val system_cover_wall = getWallpaperByResId(R.drawable.system_cover_wall, targetSysTrans, cornerRadius)
            val system_cover_transparent = getWallpaperByResId(R.drawable.system_cover_transparent, targetTrans, cornerRadius)

            // The initial preview matches the defaults: wallpaper switch on and the built-in icon
            // pack selected.
            val hasSystemWallpaper = systemTheme != null
            //default
            wallpaperView1.background = single_wallpaper
            wallpaperView1.setImageDrawable(default_cover_transparent)
            // Wallpaper on shows the bundled wallpaper behind the cover. Wallpaper off shows the
            // device wallpaper, or no background when none could be read. The cover follows the
            // current icon-pack choice.
            findViewById<SwitchCompat>(R.id.cb_change_wallpaper).setOnCheckedChangeListener { _, isChecked ->
                updateWallpaper = isChecked
                val theme1Selected = selectedIconPack == "system_theme"
                if (hasSystemWallpaper) {
                    wallpaperView1.background = if (!updateWallpaper) systemTheme else single_wallpaper
                    wallpaperView1.setImageDrawable(if (!theme1Selected) default_cover_transparent else system_cover_transparent)
                } else {
                    wallpaperView1.background = if (!updateWallpaper) null else single_wallpaper
                    wallpaperView1.setImageDrawable(if (!theme1Selected) default_cover1 else system_cover_wall)
                }
            }
            // The same redraw as the wallpaper switch, but keyed on this switch's new value. It
            // also stores the choice used by the done button.
            findViewById<SwitchCompat>(R.id.cb_change_iconpack).setOnCheckedChangeListener { _, isChecked ->
                selectedIconPack = if (!isChecked) "system_theme" else "com.welrovan.smart.android"
                if (hasSystemWallpaper) {
                    wallpaperView1.background = if (!updateWallpaper) systemTheme else single_wallpaper
                    wallpaperView1.setImageDrawable(if (isChecked) default_cover_transparent else system_cover_transparent)
                } else {
                    wallpaperView1.background = if (!updateWallpaper) null else single_wallpaper
                    wallpaperView1.setImageDrawable(if (isChecked) default_cover1 else system_cover_wall)
                }

            }
        }
    }
    /**
     * Decodes the resource, then uses `extractThumbnail` to scale and center-crop it to exactly
     * `target`, and rounds its corners.
     */
    private fun getWallpaperByResId(drawableId: Int, target: Point,cornerRadius: Float): Drawable {
        val decoded = BitmapFactory.decodeResource(resources, drawableId)
        val resized = ThumbnailUtils.extractThumbnail(
            decoded,
            target.x,
            target.y
        )
        val rounded = RoundedBitmapDrawableFactory
            .create(resources, resized)
            .apply { this.cornerRadius = cornerRadius }
        return rounded
    }
    /**
     * The same crop and rounding as `getWallpaperByResId`, applied to a bitmap that is already
     * decoded.
     */
    private fun getWallpaperByBitmap(bitmap: Bitmap, target: Point,cornerRadius: Float): Drawable {
        val decoded = bitmap
        val resized = ThumbnailUtils.extractThumbnail(
            decoded,
            target.x,
            target.y
        )
        val rounded = RoundedBitmapDrawableFactory
            .create(resources, resized)
            .apply { this.cornerRadius = cornerRadius }
        return rounded
    }
    /**
     * Get the current wallpaper from the system, or the built-in one
     * when the current wallpaper can't be read
     */
    private fun getSystemWallpaper(context: Context): Bitmap? {
        try {
            val wallpaperManager = WallpaperManager.getInstance(context)
            // On Android 13 and later, and on API 23 to 32 without read-storage permission, the
            // built-in wallpaper is read instead of the current one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                val drawable = wallpaperManager.builtInDrawable ?: return null
                return Tool.drawableToBitmap(drawable)
            } else {
                val drawable = wallpaperManager.drawable ?: return null
                return Tool.drawableToBitmap(drawable)
            }
        } catch (e: Exception) {
            // Any failure, including a null drawable, yields null, and the preview uses its
            // no-system-wallpaper variants.
            return null
        }
    }
}
