/*
 * Shows the splash screen and decides when and where to leave it. onCreate may start billing, then
 * runs init, either at once or, when online with ads not removed and not yet initialized, later
 * through onComplete. init starts an interstitial load and a countdown whose length loadAdDelay
 * picks. The first of three events runs checkPermissions: the timer finishing, the ad loading, or
 * the delayed retry after a failed load. From there, either startNextScreen runs or a permission
 * request is made, and the permission results lead on to startNextScreen. isDone tells onStop and
 * back presses whether leaving should close the whole task.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.services.OverlayService
import app.billing.BillingBaseActivity
import app.interfaces.CompletionCallback
import dialog.AdConfig
import app.dialog.AppConstants
import app.dialog.AppUtils
import app.dialog.PermissionDialogHelper
import app.dialog.WindowUtils

class SplashActivity : BillingBaseActivity(), CompletionCallback {

    /**
     * Set only by a successful load and read by startNextScreen, which shows it only for store
     * installs.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Countdown length in milliseconds; loadAdDelay must set it before init builds the timer.
     */
    private var delayMillis = 0
    /**
     * Set once navigation has happened or the settings screen is opened; while false, onStop and
     * back call exitApp.
     */
    private var isDone = false
    private var countDownTimer: CountDownTimer? = null
    private var isNavigating = false
    /**
     * Makes the request branch of checkPermissions run at most once; later calls return without
     * navigating, leaving that to the permission result callbacks.
     */
    private var permissionRequested = false

    override fun getLayoutId(): Int? {
        return R.layout.activity_splash
    }

    private fun stopTimer() {
        // Nulling the field after cancel makes a second call do nothing.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun checkPermissions() {
        if (permissionRequested) return
        if (permissions.isNotEmpty()) {
            // With no permissions listed, or all granted, navigation is immediate; otherwise the
            // request is made instead.
            if (PermissionDialogHelper.hasPermissions(this, permissions)) {
                startNextScreen()
            } else {
                permissionRequested = true
                PermissionDialogHelper.dismissPermissionDialog()
                requestAppPermissions()
            }
        } else {
            startNextScreen()
        }
    }

    private fun loadInterstitialAd() {
        // Without initialized ads no load is started, and the countdown alone leads on.
        if (AdConfig.isInitialized()) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@SplashActivity.interstitialAd = interstitialAd
                        // The timer is stopped so its onFinish cannot run checkPermissions again
                        // after this call.
                        stopTimer()
                        checkPermissions()
                        this@SplashActivity.interstitialAd?.let { innerInterstitialAd ->
                            innerInterstitialAd.fullScreenContentCallback =
                                object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        // After dismissal the overlay returns only while
                                        // AppConstants.sessionFlag is false.
                                        if (!AppConstants.sessionFlag) {
                                            OverlayService.getInstance()?.getOverlayView()?.visibility =
                                                View.VISIBLE
                                        }
                                    }

                                    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                                        OverlayService.getInstance()?.getOverlayView()?.visibility =
                                            View.VISIBLE
                                    }

                                    override fun onAdShowedFullScreenContent() {
                                        // The overlay stays hidden while the ad covers the screen.
                                        OverlayService.getInstance()?.getOverlayView()?.visibility =
                                            View.GONE
                                    }
                                }
                        }

                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // This assigns the activity's field, because the load callback object has
                        // no property of that name.
                        interstitialAd = null
                        stopTimer()
                        // After a failed load, navigation still happens, 3000 ms later, instead of
                        // waiting out a possibly 15000 ms timer.
                        Handler(Looper.getMainLooper()).postDelayed({
                            stopTimer()
                            checkPermissions()
                        }, 3000)
                    }
                })
        }
    }

    private fun startNextScreen() {
        // The timer finish, a loaded ad and the delayed retry after a failed load can all reach
        // here, so only the first call navigates, and none after exitApp.
        if (isNavigating) return
        isNavigating = true

        // Offline with the stored isStatusChanged flag set, the demo screen opens instead of
        // MainActivity.
        if (!AppUtils.isNetworkAvailable(this) &&
            AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)
        ) {
            startActivity(Intent(this, DemoActivity::class.java))
            finish()
        } else {
            navigateToDifferentScreen(Intent(this, MainActivity::class.java))
        }

        // A null ad, from a failed or unfinished load, is skipped by the safe call.
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            interstitialAd?.show(this)
        }

        // Marked done before finish, so the onStop that follows does not call exitApp.
        isDone = true
        finish()
    }

    private fun loadAdDelay() {
        // The value stored under REMOVE_ADS_KEY picks 3000 ms when true and 15000 ms when false.
        val adShow = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (adShow) {
            delayMillis = 3000
        } else {
            delayMillis = 15000
        }

        // Either later check can shorten the delay. For example, ads not removed, online, and a
        // store install keep 15000 ms; going offline, or a non-store install, drops it to 3000 ms.
        if (!AppUtils.isNetworkAvailable(this)) {
            delayMillis = 3000
        }

        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            delayMillis = 3000
        }
    }

    private fun continueAfterPermission() {
        startNextScreen()
    }

    private fun showVersion() {
        val versionTxt: AppCompatTextView? = findViewById(R.id.versionTxt)
        if (versionTxt != null) {
            // The version text is the string resource followed by a fixed literal.
            versionTxt.setText(getString(R.string.version) + "1.0.2")
        }
    }

    override fun getCompletionCallback(): CompletionCallback {
            return this
        }

    override fun onComplete() {
        // Completion starts the same init that onCreate skipped while waiting.
        init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setNeedsRefresh(false)
        WindowUtils.applyWindowFlags(this)

        // Billing starts when ads are removed, or when they are not but a purchase is pending.
        if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
                initBillingClient()
            }
        } else {
            initBillingClient()
        }

        // The install source is saved here because loadAdDelay and startNextScreen read it later.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", AppUtils.isInstalledFromAppStore(this))

        if (!AppUtils.isNetworkAvailable(this)) {
            // Offline, no ad can load, so init runs at once.
            init()
        } else {
            // Without removed ads, wait for onComplete until the ads are initialized
            if (!AdConfig.isInitialized()) {
                if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
                    return
                }
            }
            init()
        }
    }

    private fun showPermissionRationale(code: Int, title: String, message: String) {
        PermissionDialogHelper.dismissPermissionDialog()

        PermissionDialogHelper.showPermissionDialog(this, title,
            message, {
                // If the system says no rationale should be shown, the app settings screen opens
                // with the same code. isDone is set so leaving for settings does not close the
                // task; otherwise permissions are requested again.
                if (!PermissionDialogHelper.shouldShowPermissionRationale(
                        this@SplashActivity,
                        permissions
                    )
                ) {
                    AppUtils.openAppSettings(this@SplashActivity, code)
                    isDone = true
                } else {
                    PermissionDialogHelper.requestPermissions(this@SplashActivity, permissions, code)
                }
            }, {
                // Declining in the dialog still moves on to the next screen.
                continueAfterPermission()
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setNeedsRefresh(false)
        // Returning from the settings screen rechecks the grant and either continues or shows the
        // dialog again.
        when (requestCode) {
            permissionRequestCode -> {
                if (PermissionDialogHelper.hasPermissions(this, permissions)) {
                    continueAfterPermission()
                } else {
                    val title = getString(R.string.contact_permission_msg)
                    val message = getString(R.string.allow_read_phone_state_permission_text_2)
                    showPermissionRationale(requestCode, title, message)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionRequestCode -> {
                val granted = ArrayList<String>()
                // Each granted entry is collected. For example, with two results and one granted,
                // 1 differs from 2, so the rationale dialog shows.
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted.add(permissions[i])
                    }
                }
                if (granted.size == grantResults.size) {
                    // An empty result array also gives equal sizes, 0 and 0; it neither continues
                    // nor shows the dialog.
                    if (grantResults.isNotEmpty()) {
                        continueAfterPermission()
                    }
                } else {
                    val title = getString(R.string.contact_permission_msg)
                    val message = getString(R.string.allow_read_phone_state_permission_text_2)
                    showPermissionRationale(requestCode, title, message)
                }
            }
        }
    }

    private fun init() {
        // Nothing starts unless the layout has the version view.
        if (findViewById<AppCompatTextView?>(R.id.versionTxt) != null) {
            showVersion()
            loadInterstitialAd()
            // The delay must be computed before the CountDownTimer below reads delayMillis at
            // construction.
            loadAdDelay()

            countDownTimer = object : CountDownTimer(delayMillis.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    checkPermissions()
                }
            }.start()
        }
    }

    override fun onBackPressed() {
        // Backing out before navigation closes the whole task rather than just this screen.
        if (!isDone) {
            exitApp()
        }
        super.onBackPressed()
    }

    override fun onStop() {
        // Leaving the screen before navigation, as when the app is sent to the background, also
        // exits.
        if (!isDone) {
            exitApp()
        }
        super.onStop()
    }

    /**
     * The timer is stopped and isNavigating set, so that neither onFinish, a late ad load nor the
     * retry after a failed load can navigate or show an ad after the app has exited.
     */
    private fun exitApp() {
        moveTaskToBack(true)
        stopTimer()
        isNavigating = true
        finishAffinity()
    }

}
