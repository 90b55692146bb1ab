/*
 * Runs the app's home screen: it turns card and button taps into permission checks, then starts or
 * stops the overlay service or the screen recording service. It also picks between the normal and
 * ad-free layouts from stored preferences and runs startup work such as billing, ads, the version
 * check and notification scheduling. Turning the overlay on goes through checkAndStartOverlay,
 * which checks camera and audio permission, then the overlay permission, notification permission
 * and the app-ops check, in that order. Any missing step launches a request whose answer returns
 * through onRequestPermissionsResult or onActivityResult, and both call checkAndStartOverlay
 * again, so the chain restarts from the top until it reaches toggleScreenRecording. The two
 * overlay switches, ivScreenOverlay and ivScreenOverlayAdFree, are the state that decides between
 * on and off. The permission arrays must be filled by init before any handler uses them.
 */
package com.jalsavan.screenrecording.activities

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.billing.BillingBaseActivity
import com.bumptech.glide.Glide
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.google.android.material.navigation.NavigationView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.serverad.OnAdLoaded
import com.jalsavan.screenrecording.notification.workmanager.NotificationWorkStart
import com.jalsavan.screenrecording.services.OverlayService
import com.jalsavan.screenrecording.services.ScreenRecordingService
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import app.interfaces.CompletionCallback
import app.listeners.MiuiPermissionListener
import logging.Logger
import permissions.PermissionUtils
import app.dialog.AdHelper
import app.dialog.AppUtils
import app.dialog.PermissionDialogHelper
import app.dialog.WindowUtils
import app.dialog.showAppUpdateAvailableDialog
import app.dialog.showBuyAdFreeDialog
import app.dialog.showDialogForCheckUpdate
import app.dialog.showExternalPermissionDialog
import app.dialog.showInternetConnectionDialog
import app.dialog.showMiuiInstructionDialog
import app.dialog.showMultiPurposeDialog
import utils.RecordingState
import versioncheck.PlayStoreVersionChecker
import versioncheck.VersionCheckListener
import java.util.concurrent.TimeUnit

/**
 * The activity is its own listener for view clicks, drawer menu items, the base class completion
 * callback, ad loading and the MIUI permission prompt, so all of those callbacks land on the
 * methods below.
 */
class MainActivity : BillingBaseActivity(), CompletionCallback, OnAdLoaded, View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener, MiuiPermissionListener {

    /**
     * Epoch-millisecond time of the last accepted record-button tap. It starts at 0, so the first
     * tap always passes the 800 ms check in onClick.
     */
    private var lastClickTime = 0L
    /**
     * Set in init from the "comeFromDemo" intent extra. While true, adLoad skips its redirect to
     * DemoActivity.
     */
    private var cameFromDemo = false
    /**
     * Stays null until initPermissionLists runs in init. Callers dereference it with !!, so it may
     * only be read after onCreate.
     */
    private var cameraPermissions: Array<String>? = null
    private var storagePermissions: Array<String>? = null
    /**
     * Below Android 13 the list is empty, because the runtime notification permission only exists
     * from API 33.
     */
    private val notificationPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        else
            arrayOf()

    /**
     * Reads this app's own PackageInfo and passes it to PlayStoreVersionChecker. When the listener
     * reports isPublish as true, it shows the update dialog. That dialog's action calls
     * AppUtils.rateApp and then finishes this activity.
     */
    private fun checkPlayStoreVersion() {
        val playStoreService = PlayStoreVersionChecker(this)
        val info: PackageInfo? = try {
            packageManager.getPackageInfo(this.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        playStoreService.checkVersion(info!!, object : VersionCheckListener {
            override fun onVersionChecked(packageInfo: PackageInfo, updatedVersion: String?, updatedDate: String?, isPublish: Boolean) {
                Logger.log("playStoreVersion", updatedVersion!!)
                Logger.log("playStoreDate", updatedDate!!)
                Logger.log("isPublish", "$isPublish")
                if (isPublish)
                    this@MainActivity.showAppUpdateAvailableDialog(updatedVersion) { _ ->
                        AppUtils.rateApp(this@MainActivity)
                        this@MainActivity.finish()
                    }
            }
        })
    }

    // Reflective AppOps check of op 10021 for this package
    private fun isMediaProjectionAllowed(): Boolean {
        // Any failure of the reflective lookup, the invoke or the Int cast is caught and reported
        // as not allowed. That includes the method being absent on this platform.
        return try {
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.java, Int::class.java, String::class.java
            ).invoke(
                appOps,
                10021,
                Process.myUid(),
                packageName
            ) as Int
            // Only MODE_ALLOWED counts. Every other mode, such as ignored, errored or default,
            // returns false.
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * These arrays are filled only inside initDefaultPreferences, and only on the run that writes
     * the defaults. Reading one before then throws UninitializedPropertyAccessException.
     */
    private lateinit var orientations: Array<String>
    private lateinit var videoBitRates: Array<String>
    private lateinit var videoResolutions: Array<String>
    private lateinit var audioChannels: Array<String>
    private lateinit var videoFrameRates: Array<String>

    /**
     * The launcher is registered in a field initializer, so registration happens while the
     * activity is being built, which the Activity Result API requires. The result code is ignored;
     * the callback re-reads the app-ops state instead.
     */
    private val overlayPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                BillingBaseActivity.isFromBackground = false
                // This branch is the same as the app-ops branch in checkAndStartOverlay. When
                // PermissionUtils reports the app-ops case, the reflective check must pass too;
                // otherwise only the instruction dialog is shown.
                if (PermissionUtils.hasAppOpsPermission(this)) {
                    if (isMediaProjectionAllowed()) {
                        toggleScreenRecording()
                    } else {
                        showMiuiInstructionDialog(this)
                    }
                } else {
                    toggleScreenRecording()
                }
        }

    /**
     * Brings both layouts' switches in line with whether OverlayService is running, so the visible
     * switch shows the real state when the screen opens.
     */
    private fun updateOverlaySwitches() {
        if (isServiceRunning(OverlayService::class.java)) {
            findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked = true
            findViewById<SwitchCompat>(R.id.ivScreenOverlayAdFree).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked = false
            findViewById<SwitchCompat>(R.id.ivScreenOverlayAdFree).isChecked = false
        }
    }

    /**
     * Returns true at once below API 23, where no runtime overlay grant exists. Otherwise it shows
     * a dialog whose Allow button opens the system overlay settings and returns false, so the
     * caller stops for now. The return from settings arrives in onActivityResult under
     * requestCode, which calls checkAndStartOverlay again.
     */
    private fun checkOverlayPermission(requestCode: Int): Boolean {
        val ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
        if (!ok) {
            showMultiPurposeDialog(
                this, R.drawable.ic_overlay_icon,
                getString(R.string.overlay_permission),
                getString(R.string.ask_for_overlay_permission),
                { requestOverlayPermission(this, requestCode, it) },
                getString(R.string.allow)
            )
        }
        return ok
    }

    private fun requestOverlayPermission(
        activity: MainActivity,
        requestCode: Int,
        view: View
    ) {
        // The "package:" data URI opens the overlay settings screen at this app's own entry.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.packageName)
        )
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Works as an ordered gate, with each missing grant ending the call after a request. Example
     * on API 34 with nothing granted: the first call requests camera and audio under 1001. After
     * the grant, onRequestPermissionsResult calls this again, which shows the overlay dialog. The
     * return under 89 calls it again, which requests notifications under 1007. After that grant,
     * the next call reaches toggleScreenRecording.
     */
    private fun checkAndStartOverlay() {
        if (PermissionDialogHelper.hasPermissions(this, cameraPermissions!!)) {
            if (checkOverlayPermission(ToggleRequestCode)) {
                if (PermissionDialogHelper.hasPermissions(this, notificationPermissions))
                    // When PermissionUtils.hasAppOpsPermission is true, the reflective
                    // isMediaProjectionAllowed check must also pass. If it fails, the MIUI
                    // instruction dialog is shown and recording is not toggled.
                    if (PermissionUtils.hasAppOpsPermission(this)) {
                        if (isMediaProjectionAllowed()) {
                            toggleScreenRecording()
                        } else {
                            showMiuiInstructionDialog(this)
                        }
                    } else {
                        toggleScreenRecording()
                    }
                else {
                    PermissionDialogHelper.requestPermissions(
                        this@MainActivity,
                        notificationPermissions,
                        NotificationsRequestCode
                    )
                }
            }
        } else {
            PermissionDialogHelper.requestPermissions(this@MainActivity, cameraPermissions!!, CameraRequestCode)
        }
    }

    /**
     * Request code passed to checkOverlayPermission; its settings result is routed back to
     * checkAndStartOverlay.
     */
    private val ToggleRequestCode = 89

    /**
     * The overlay switch's checked state decides between turning off and turning on. On API 34 and
     * above, turning on first asks for screen-capture consent, and the switches only flip in
     * onActivityResult after RESULT_OK. Below API 34, toggleOverlay flips them at once.
     */
    private fun toggleScreenRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            if (findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked)
                stopAllServices()
            else
                requestScreenCapture()
        else
            this@MainActivity.toggleOverlay()
    }

    private fun openLicenseDetails() {
        navigateToDifferentScreen(Intent(this, LicenseDetailActivity::class.java))
    }

    /**
     * Callers check for a network connection before opening this page.
     */
    private fun openPrivacyPolicy() {
        val pIntent = Intent(this, PrivacyPolicyActivity::class.java)
        pIntent.putExtra("url", "http://privacy.example:8081/consent/policy/APP")
        startActivity(pIntent)
    }

    /**
     * If the grant is missing, the request goes out under StorageRequestCode.
     * onRequestPermissionsResult calls openVideos again once every result is granted.
     */
    private fun openVideos() {
        if (PermissionDialogHelper.hasPermissions(this, storagePermissions!!)) {
            intent = Intent(this, RecordedVideosActivity::class.java)
            navigateToDifferentScreen(intent)
        } else
            PermissionDialogHelper.requestPermissions(this, storagePermissions!!, StorageRequestCode)
    }

    /**
     * Works like openVideos, but the request code is ScreenshotRequestCode, so the grant leads
     * back to openScreenshots.
     */
    private fun openScreenshots() {
        if (PermissionDialogHelper.hasPermissions(this, storagePermissions!!)) {
            intent = Intent(this, ScreenshotActivity::class.java)
            navigateToDifferentScreen(intent)
        } else
            PermissionDialogHelper.requestPermissions(this, storagePermissions!!, ScreenshotRequestCode)
    }

    private fun openSettings() {
        navigateToDifferentScreen(Intent(this, ScreenRecorderSettings::class.java))
    }

    /**
     * Works like openVideos, but TrimVideoRequestCode routes the grant back here.
     */
    private fun openTrimVideos() {
        if (PermissionDialogHelper.hasPermissions(this, storagePermissions!!)) {
            intent = Intent(this, ListOfTrimmedVideosActivity::class.java)
            navigateToDifferentScreen(intent)
        } else
            PermissionDialogHelper.requestPermissions(this, storagePermissions!!, TrimVideoRequestCode)
    }

    /**
     * These codes, together with 89, 189, 1006 and 1122, must stay distinct. onActivityResult and
     * onRequestPermissionsResult route by code alone.
     */
    private val CameraRequestCode = 1001
    private val StorageRequestCode = 1002
    private val ScreenshotRequestCode = 1003
    private val TrimVideoRequestCode = 1004
    private val NotificationsRequestCode = 1007

    /**
     * Called once server ads have loaded; the status argument is ignored. When the stored
     * "isStatusChanged" flag is true and the user did not arrive from the demo, DemoActivity
     * replaces this screen.
     */
    override fun adLoad(status: Boolean) {
        if (!cameFromDemo) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
            }
        }
    }

    /**
     * ScreenRecordingService.getInstance() can still be null if the service has not been created
     * yet. In that case the forwarded tap is dropped.
     */
    private fun forwardRecordButtonClick() {
        val instance = ScreenRecordingService.getInstance()
        instance?.onRecordButtonClicked()
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_main
    }

    /**
     * Supplies this activity as the CompletionCallback the base class asks for, so completion
     * arrives in onComplete.
     */
    override fun getCompletionCallback(): CompletionCallback = this

    /**
     * Opens the settings screen PermissionUtils gives for this package through
     * overlayPermissionLauncher. Its callback then re-runs the app-ops check before toggling.
     */
    override fun onAllow() {
        val intent = Intent(PermissionUtils.getOverlaySettingsIntent(this, this.packageName))
        overlayPermissionLauncher.launch(intent)
    }

    /**
     * Declining the prompt leaves the overlay switch unchecked.
     */
    override fun onSkip() {
        findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked = false
    }

    /**
     * The purchase needs a network connection. Confirming the dialog starts the product query in
     * the billing base class; with no network, only the connection dialog is shown.
     */
    private fun showBuyAdFreeDialog() {
        if (AppUtils.isNetworkAvailable(this)) {
            showDialogBuyAdFree { _ ->
                queryProductDetails()
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun showRateDialog() {
        showRateAppDialog { _ ->
            AppUtils.rateApp(this)
        }
    }

    /**
     * The consent form is only loaded for users who still see ads. When REMOVE_ADS_KEY is true,
     * nothing happens even with a network connection.
     */
    private fun openUserConsent() {
        if (AppUtils.isNetworkAvailable(this)) {
            val isAdRemoved = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isAdRemoved) {
                loadConsentForm()
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * Each lookup uses ?. because a given id may be missing from the inflated layout; missing
     * views are skipped instead of crashing. The normal and AdFree variants both get listeners,
     * since either layout may be the visible one, and onClick treats each pair the same.
     */
    private fun setClickListeners() {
        // top icons
        findViewById<AppCompatImageView?>(R.id.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(R.id.ivInApp)?.setOnClickListener(this)

        // cards (overlay, videos, screenshots, settings, etc.)
        findViewById<CardView?>(R.id.cvOverlaySwitch)?.setOnClickListener(this)
        findViewById<CardView?>(R.id.cvOverlaySwitchAdFree)?.setOnClickListener(this)

        findViewById<CardView?>(R.id.cvVideos)?.setOnClickListener(this)
        findViewById<CardView?>(R.id.cvVideosAdFree)?.setOnClickListener(this)

        findViewById<CardView?>(R.id.cvScreenshots)?.setOnClickListener(this)
        findViewById<CardView?>(R.id.cvScreenshotsAdFree)?.setOnClickListener(this)

        findViewById<CardView?>(R.id.cvTrimVideos)?.setOnClickListener(this)
        findViewById<CardView?>(R.id.cvTrimVideosAdFree)?.setOnClickListener(this)

        findViewById<CardView?>(R.id.cvSettings)?.setOnClickListener(this)
        findViewById<CardView?>(R.id.cvSettingsAdFree)?.setOnClickListener(this)

        // record buttons
        findViewById<AppCompatImageView?>(R.id.ivScreenRecorder)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(R.id.ivScreenRecorderAdFree)?.setOnClickListener(this)
    }

    /**
     * Returns from settings and permission screens under the overlay-related codes all restart
     * checkAndStartOverlay, whatever the resultCode. The gate re-reads the real permission state
     * itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BillingBaseActivity.isFromBackground = false
        when (requestCode) {
            ToggleRequestCode, DrawOverApp, 1006, NotificationsRequestCode, CameraRequestCode ->
                checkAndStartOverlay()
            // Only RESULT_OK acts. A cancelled capture-consent dialog leaves both switches and
            // services unchanged.
            CaptureRequestCode -> {
                if (resultCode == RESULT_OK) {
                    // If the switch is ON, user is toggling OFF
                    if (findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked) {
                        stopAllServices()
                    } else {
                        // Any running overlay service is stopped before it is started again, and
                        // both switches are set so both layouts agree.
                        if (isServiceRunning(OverlayService::class.java)) {
                            stopService(Intent(this, OverlayService::class.java))
                        }
                        findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked = true
                        findViewById<SwitchCompat>(R.id.ivScreenOverlayAdFree).isChecked = true
                        startService(Intent(this, OverlayService::class.java))
                    }
                }
            }
            // The storage-related codes reopen their screens, which check the permission again. A
            // return from app settings therefore either opens the screen or asks again.
            StorageRequestCode -> openVideos()
            ScreenshotRequestCode -> openScreenshots()
            TrimVideoRequestCode -> openTrimVideos()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Back closes an open drawer first. Otherwise it opens ExitActivity instead of letting the
     * activity finish.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            navigateToDifferentScreen(Intent(this, ExitActivity::class.java))
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivInApp -> showBuyAdFreeDialog()

            R.id.ivRateHome -> showRateDialog()

            R.id.ivEnd -> toggleDrawer()

            // ---- Screen Overlay (both layouts) -> check permissions & start ----
            R.id.cvOverlaySwitch, R.id.cvOverlaySwitchAdFree -> checkAndStartOverlay()

            // ---- Videos (both layouts) -> requires storage perms ----
            R.id.cvVideos, R.id.cvVideosAdFree -> openVideos()

            // ---- Screenshots (both layouts) -> requires storage perms ----
            R.id.cvScreenshots, R.id.cvScreenshotsAdFree -> openScreenshots()

            // ---- Trim Videos (both layouts) -> requires storage perms ----
            R.id.cvTrimVideos, R.id.cvTrimVideosAdFree -> openTrimVideos()

            // ---- Settings (both layouts) ----
            R.id.cvSettings, R.id.cvSettingsAdFree -> openSettings()

            // The record button only acts when the overlay switch is on and RecordingState is not
            // busy.
            R.id.ivScreenRecorder, R.id.ivScreenRecorderAdFree -> {
                if (findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked && !RecordingState.isBusy()) {
                    // Ignore repeated taps within 800 ms
                    if (System.currentTimeMillis() - lastClickTime < 800) return
                    lastClickTime = System.currentTimeMillis()
                    // On API 34 and above, every press goes through
                    // CheckPermissionForScreenRecordingActivity with media projection requested.
                    // NEW_TASK combined with CLEAR_TASK makes the system clear the target task
                    // before starting that activity.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                        startActivity(Intent(baseContext, CheckPermissionForScreenRecordingActivity::class.java).apply {
                            this.putExtra("needMediaProjection", true)
                            this.putExtra("isForVideoRecording", true)
                            this.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                            )
                        })
                    } else if (!isServiceRunning(
                            ScreenRecordingService::class.java
                        )
                    ) {
                        // The service instance is not available as soon as startForegroundService
                        // returns. The tap is therefore forwarded 100 ms later on the main thread.
                        ContextCompat.startForegroundService(
                            this,
                            Intent(this, ScreenRecordingService::class.java)
                        )
                        Handler(Looper.getMainLooper()).postDelayed({
                            forwardRecordButtonClick()
                        }, 100)
                    } else {
                        // When the service is already running, the tap goes straight to the
                        // existing instance.
                        val instance = ScreenRecordingService.getInstance()
                        instance?.onRecordButtonClicked()
                    }
                }
            }
        }
    }

    /**
     * Chooses between the banner and the ad-free layout, then between the normal and ad-free card
     * layouts based on REMOVE_ADS_KEY. It ends with checkPurchasePending, which may show the buy
     * dialog.
     */
    override fun onComplete() {
        if (AdHelper.isAdsEnabled()) {
            AdHelper.loadBanner(
                this@MainActivity, findViewById<RelativeLayout>(R.id.fl_banner_container)
            )
            findViewById<RelativeLayout>(R.id.layoutAdFree).visibility = View.GONE
        } else
            findViewById<RelativeLayout>(R.id.fl_banner_container).visibility = View.GONE

        val isAdRemoved = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isAdRemoved) {
            findViewById<AppCompatImageView?>(R.id.ivInApp)?.visibility = View.GONE
            hideMenuItem(R.id.addFreeVersion)

            findViewById<RelativeLayout>(R.id.layoutAdFree).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutNormal).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.layoutNormal).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutAdFree).visibility = View.GONE
        }
        // Update purchase status
        checkPurchasePending()
    }

    /**
     * The drawer closes after any item, including ids not matched above. Returning true marks the
     * selection as handled.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.addFreeVersion -> showBuyAdFreeDialog()

            R.id.navCheckUpdate -> showDialogForCheckUpdate()

            R.id.navRateApp -> {
                showRateAppDialog { _ ->
                    AppUtils.rateApp(this)
                }
            }

            R.id.navShareApp -> {
                AppUtils.shareText(
                    this,
                    getString(R.string.share_app_message)
                )
            }

            R.id.navLicenceAndCredits -> openLicenseDetails()

            R.id.navPrivacyPolicy ->
                if (AppUtils.isNetworkAvailable(this)) {
                    openPrivacyPolicy()
                } else {
                    showInternetConnectionDialog()
                }

            R.id.navUserConsent -> openUserConsent()
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Each branch counts the granted entries. When every result is granted and the array is not
     * empty, the blocked action is retried; any denial shows the rationale dialog. Example: camera
     * and audio come back as [GRANTED, DENIED], so 1 != 2 and the camera rationale is shown. An
     * empty grantResults from an interrupted request does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Passing false as the first argument makes showPermissionRationale re-ask for
            // cameraPermissions. The title and message come from getPermissionMessage, so they
            // match the API-dependent list.
            CameraRequestCode, 1006 -> {
                val hasPermission = mutableListOf<String>()
                for (i in grantResults.indices)
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission.add(permissions[i])
                    }

                if (hasPermission.size == grantResults.size) {
                    if (grantResults.isNotEmpty())
                        checkAndStartOverlay()
                } else
                    showPermissionRationale(
                        false,
                        requestCode,
                        getPermissionMessage(true),
                        getPermissionMessage(false),
                        false
                    )
            }

            // Passing true makes the rationale re-ask for storagePermissions under the same code.
            // The successful path reopens videos or screenshots depending on which code came back.
            StorageRequestCode, ScreenshotRequestCode -> {
                val hasPermission = mutableListOf<String>()
                for (i in grantResults.indices)
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission.add(permissions[i])
                    }

                if (hasPermission.size == grantResults.size) {
                    if (grantResults.isNotEmpty())
                        if (requestCode == StorageRequestCode)
                            openVideos()
                        else
                            openScreenshots()
                } else
                    showPermissionRationale(
                        true,
                        requestCode,
                        getString(R.string.storage_access),
                        getString(R.string.storage_permission_msg),
                        false
                    )
            }

            TrimVideoRequestCode -> {
                val hasPermission = mutableListOf<String>()
                for (i in grantResults.indices)
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission.add(permissions[i])
                    }

                if (hasPermission.size == grantResults.size) {
                    if (grantResults.isNotEmpty())
                        openTrimVideos()
                } else
                    showPermissionRationale(
                        true,
                        requestCode,
                        getString(R.string.storage_access),
                        getString(R.string.storage_permission_trim_msg),
                        false
                    )
            }

            // The final true argument sends the rationale down the notification branch. That
            // branch checks notificationPermissions instead of the camera or storage list.
            NotificationsRequestCode -> {
                val hasPermission = mutableListOf<String>()
                for (i in grantResults.indices)
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission.add(permissions[i])
                    }

                if (hasPermission.size == grantResults.size) {
                    if (grantResults.isNotEmpty())
                        checkAndStartOverlay()
                } else
                    showPermissionRationale(
                        false,
                        requestCode,
                        getString(R.string.post_notification),
                        getString(R.string.we_require_this_permission_to_manage_video_operations_from_notification),
                        true
                    )
            }
        }
    }

    /**
     * Layout and menu visibility are worked out again on every resume, because purchase state and
     * stored flags may have changed while the screen was away. Non-EEA users lose the consent
     * item. Installs without IS_FROM_PLAY_STORE lose both purchase entry points. super.onResume
     * runs last.
     */
    override fun onResume() {
        if (AdHelper.isAdsEnabled())
            AdHelper.loadBanner(
                this@MainActivity, findViewById<RelativeLayout>(R.id.fl_banner_container)
            )
        else
            findViewById<RelativeLayout>(R.id.fl_banner_container).visibility = View.GONE

        val isAdRemoved = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isAdRemoved) {
            findViewById<AppCompatImageView?>(R.id.ivInApp)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layoutAdFree).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutNormal).visibility = View.GONE
            hideMenuItem(R.id.navUserConsent)
            hideMenuItem(R.id.addFreeVersion)
        } else {
            findViewById<RelativeLayout>(R.id.layoutNormal).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutAdFree).visibility = View.GONE
        }

        if (!AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false))
            hideMenuItem(R.id.navUserConsent)

        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE",
                false
            )
        ) {
            hideMenuItem(R.id.addFreeVersion)
            findViewById<AppCompatImageView?>(R.id.ivInApp)?.visibility = View.GONE
        }

        super.onResume()
    }

    /**
     * API levels above Q drop the storage permissions from cameraPermissions in
     * initPermissionLists. The texts follow the same split, so the dialog only names what was
     * requested.
     */
    private fun getPermissionMessage(isTitle: Boolean): String {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (isTitle)
                getString(R.string.camera_and_audio_access)
            else
                getString(R.string.camera_and_audio_permission_msg)
        } else {
            if (isTitle)
                getString(R.string.storage_camera_and_audio_access)
            else
                getString(R.string.storage_and_audio_permission_msg)
        }
    }

    /**
     * Opens the start-side drawer when it is closed and closes it when it is open. The ivEnd
     * toolbar icon uses this.
     */
    private fun toggleDrawer() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            drawer.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Hiding only changes visibility, so the item stays in the menu and onNavigationItemSelected
     * still has a branch for it.
     */
    private fun hideMenuItem(itemId: Int) {
        val navigationView = findViewById<NavigationView>(R.id.navView)
        val item = navigationView.menu.findItem(itemId)
        item.isVisible = false
    }

    /**
     * The toolbar's top padding is set to the status bar height from getStatusBarHeight, right
     * after WindowUtils applies the window flags.
     */
    private fun setUpToolbar() {
        WindowUtils.applyWindowFlags(this)
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView?>(R.id.ivInApp)?.visibility = View.VISIBLE
        val tvAppName = findViewById<AppCompatTextView?>(R.id.tvToolbarAppName)
        tvAppName?.text = getString(R.string.app_name)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_menu_drawer)
        findViewById<AppCompatImageView?>(R.id.ivRateHome)?.visibility = View.VISIBLE
    }

    /**
     * syncState makes the toggle indicator match whether the drawer is open right now.
     */
    private fun setupNavigationDrawer() {
        val toggle = ActionBarDrawerToggle(
            this, findViewById<DrawerLayout>(R.id.drawer_layout),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener(this)

        val isEEAUser = AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false)
        if (!isEEAUser)
            hideMenuItem(R.id.navUserConsent)

    }

    /**
     * The stored IS_PURCHASE_PENDING flag decides whether the buy-ad-free dialog is shown. It is
     * called from init and again from onComplete.
     */
    private fun checkPurchasePending() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreeDialog(this)
        }
    }

    /**
     * initPermissionLists runs first so the permission arrays are set before any handler
     * dereferences them with !!. updateOverlaySwitches and loadBackgroundImage work on views found
     * by id.
     */
    private fun init() {
        cameFromDemo = intent.hasExtra("comeFromDemo")

        initPermissionLists()

        setClickListeners()

        setUpToolbar()

        setupNavigationDrawer()

        scheduleNotificationWork()

        checkPlayStoreVersion()

        fetchServerAds(this)

        startBillingSetup()

        checkPurchasePending()

        updateOverlaySwitches()

        initDefaultPreferences()

        loadBackgroundImage()
    }

    private fun startBillingSetup() {
        initBilling()
    }

    private fun initBilling() {
        initBillingClient()
    }

    /**
     * For API 30 and above, camera and audio are enough. Lower levels also need external-storage
     * read and write in the same request.
     */
    private fun initPermissionLists() {
        cameraPermissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
            )
        }

        // Empty from API 30, where no storage runtime permission is requested here.
        storagePermissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            arrayOf()
        else
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

    }

    /**
     * The delay is in minutes, from AppUtils.getMinutesUntilScheduledHour. For example, 90 runs
     * NotificationWorkStart about an hour and a half after enqueueing. The request is one-time,
     * not periodic.
     */
    private fun scheduleNotificationWork() {
        val initialDelay = AppUtils.getMinutesUntilScheduledHour()
        val request = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(initialDelay, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext).enqueue(request)
    }

    /**
     * Used below API 34, where no capture consent is needed before the overlay starts. The switch
     * state chooses between stopping everything and restarting OverlayService with both switches
     * checked.
     */
    private fun toggleOverlay() {
        if (findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked) {
            stopAllServices()
        } else {
            if (isServiceRunning(OverlayService::class.java)) {
                stopService(Intent(this, OverlayService::class.java))
            }
            findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked = true
            findViewById<SwitchCompat>(R.id.ivScreenOverlayAdFree).isChecked = true
            startService(Intent(this, OverlayService::class.java))
        }
    }

    /**
     * Defaults are written only while "videoFramerate" still reads as the fallback "0". After the
     * first run it holds videoFrameRates[0], so later launches return early. The indexed reads
     * need at least nine bit-rate entries and three resolution entries in the resource arrays.
     */
    private fun initDefaultPreferences() {
        val appPref = AppPref.getInstance()
        val sharedPref = appPref.sharedPreferences

        if (sharedPref.getString("videoFramerate", "0") != "0") return

        // Initialize arrays from resources
        videoResolutions = resources.getStringArray(R.array.video_resolutions)
        videoFrameRates = resources.getStringArray(R.array.video_framerates)
        videoBitRates = resources.getStringArray(R.array.video_bitrates)
        orientations = resources.getStringArray(R.array.orientations)
        audioChannels = resources.getStringArray(R.array.audio_channels)

        // Set Default Values
        appPref.setValue("audioChannel", 1)
        appPref.setValue("videoOrientation", 0)
        appPref.setValue("timerBeforeRecording", 3)
        appPref.setValue("audioSource", 1)
        appPref.setValue("audioEncoder", 3)
        appPref.setValue("videoEncoder", 2)
        // videoSize is written as a Long literal, unlike the Int values around it. Readers must
        // fetch it with the matching type.
        appPref.setValue("videoSize", 100L)
        appPref.setValue("audioBitrate", 64)
        appPref.setValue("audioSampleRate", 44100)

        appPref.setValue("videoFramerate", videoFrameRates[0])
        appPref.setValue("videoBitrate", videoBitRates[8])
        appPref.setValue("isLandscape", false)
        appPref.setValue("videoProfileLevel", "Default")
        appPref.setValue("videoResolution", videoResolutions[2])
        appPref.setValue("isAudioEnable", true)

        appPref.setValue("audioChannelCount", audioChannels[0])
    }

    /**
     * Glide.with(this) ties the asynchronous load into ivBanner to this activity's lifecycle.
     */
    private fun loadBackgroundImage() {
        Glide.with(this)
            .asDrawable()
            .load(R.drawable.ic_background_view)
            .into(findViewById<AppCompatImageView>(R.id.ivBanner))
    }

    /**
     * Both switches are cleared so either layout shows off. stopService on a service that is not
     * running just returns false.
     */
    private fun stopAllServices() {
        findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked = false
        findViewById<SwitchCompat>(R.id.ivScreenOverlayAdFree).isChecked = false
        stopService(Intent(this, ScreenRecordingService::class.java))
        stopService(Intent(this, OverlayService::class.java))
    }

    /**
     * On API 34 and above, the config for the default display limits the consent dialog to
     * capturing the whole default display. The user's answer arrives in onActivityResult under
     * CaptureRequestCode.
     */
    private fun requestScreenCapture() {
        val mediaProjectionManager =
            this.applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mediaProjectionManager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay()
            )
        } else {
            mediaProjectionManager.createScreenCaptureIntent()
        }
        startActivityForResult(intent, CaptureRequestCode)
    }

    /**
     * Routed to checkAndStartOverlay in onActivityResult, together with the other settings-return
     * codes.
     */
    private val DrawOverApp = 189
    private val CaptureRequestCode = 1122

    /**
     * Any open permission dialog is dismissed first, so two dialogs never stack. Once the user
     * confirms, the permission-rationale check decides the next step. If it returns false, the
     * system will not prompt again, so app settings open under requestCode and the return is
     * handled in onActivityResult. If it returns true, the same permissions are requested again.
     */
    private fun showPermissionRationale(
        requestPermissions: Boolean,
        requestCode: Int,
        title: String,
        msg: String,
        isNotificationPermission: Boolean
    ) {
        PermissionDialogHelper.dismissPermissionDialog()
        // Either sends the user to app settings or asks for the permissions again
        showExternalPermissionDialog(this@MainActivity, title, msg) {
            if (isNotificationPermission) {
                if (!PermissionDialogHelper.shouldShowPermissionRationale(this@MainActivity, notificationPermissions)) {
                    AppUtils.openAppSettings(this@MainActivity, requestCode)
                } else
                    PermissionDialogHelper.requestPermissions(
                        this@MainActivity,
                        notificationPermissions,
                        requestCode
                    )
            } else {
                // The first parameter chooses the list: true means storagePermissions, false means
                // cameraPermissions.
                val rationalePermissions = if (requestPermissions) storagePermissions!! else cameraPermissions!!
                if (!PermissionDialogHelper.shouldShowPermissionRationale(this@MainActivity, rationalePermissions)) {
                    AppUtils.openAppSettings(
                        this@MainActivity,
                        requestCode
                    )
                } else
                    PermissionDialogHelper.requestPermissions(this@MainActivity, rationalePermissions, requestCode)
            }
        }
    }
}
