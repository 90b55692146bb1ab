/*
 * Hosts a live camera preview and the settings for a camera overlay, storing each choice in
 * AppPref and passing the enable toggle on to OverlayService. On create, init sets up the toolbar
 * and ads, reads the saved values into the switches, seekbar, preview size and border, then wires
 * the listeners. Later edits write to the preferences and update the on-screen preview at once.
 * The preview opens in onResume and closes in onStop, or when a "CloseCamera" broadcast arrives
 * while the activity is resumed. OverlayService calls back through onCameraButtonChanged so the
 * switch follows overlay changes made elsewhere.
 */
package com.jalsavan.screenrecording.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.services.OverlayService
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import app.dialog.AdHelper
import app.dialog.AppConstants
import app.dialog.showBorderColorPickerDialog
import app.billing.BillingBaseActivity
import listeners.CameraButtonListener
import app.listeners.BorderColorPickerListener
import app.interfaces.CompletionCallback
import kotlin.math.roundToInt

/**
 * Serves as its own CompletionCallback and CameraButtonListener, so the base activity and the
 * overlay service call straight back into it.
 */
class CameraActivity : BillingBaseActivity(), CompletionCallback, CameraButtonListener {

    /**
     * Assigned in init before loadSettings and setUpListeners run; both read it, and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appPref: AppPref
    /**
     * One drawable is shared by loadSettings and the border picker, so a picked border replaces
     * the stroke on the same background object.
     */
    private var borderDrawable: GradientDrawable? = null

    // Double-tap detection variables
    private var lastTapTime: Long = 0
    private val doubleTapInterval: Long = 300 // milliseconds

    /**
     * Closes the preview when a "CloseCamera" broadcast arrives; it is only registered between
     * onResume and onPause.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            findViewById<CameraView>(R.id.cameraView)?.close()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_camera
    }


    /**
     * Called by OverlayService after the overlay's camera state changes, so the switch is re-read
     * from the shared "cameraView" preference.
     */
    override fun onCameraButtonChanged() {
        val cameraSwitch: SwitchCompat = findViewById<SwitchCompat>(R.id.cameraSwitch)
        // A missing key reads as unchecked.
        cameraSwitch.isChecked = appPref.sharedPreferences.getBoolean("cameraView", false)
    }

    /**
     * Reloads the banner and interstitial whenever the completion callback fires.
     */
    override fun onComplete() {
        loadBannerAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Paired with the registration in onResume. unregisterReceiver throws if the receiver
            // is not registered. The catch keeps onPause from failing in that case.
            unregisterReceiver(closeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is registered as not exported, so only broadcasts from
            // this app reach it.
            registerReceiver(closeReceiver, IntentFilter("CloseCamera"), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, IntentFilter("CloseCamera"))
        }
        // The preview opens after the receiver is registered, so a close broadcast sent while
        // resumed can reach an open camera.
        findViewById<CameraView>(R.id.cameraView).open()
    }

    override fun onStop() {
        super.onStop()
        val cameraView = findViewById<CameraView>(R.id.cameraView)
        // The isOpened check skips close when the preview is already shut, for example after a
        // close broadcast.
        if (cameraView.isOpened) {
            cameraView.close()
        }
    }

    /**
     * Hands this activity to the base class as its completion callback, which leads to onComplete.
     */
    override fun getCompletionCallback(): CompletionCallback {
        return this
    }

    private fun init() {
        setUpToolbar()
        loadBannerAd()
        appPref = AppPref.getInstance()
        loadSettings()
        setUpListeners()
        // The safe call skips registration when no OverlayService instance exists, and the switch
        // is then only synced at load time.
        OverlayService.getInstance()?.setCameraButtonListener(this)
    }

    private fun setUpToolbar() {
        hideSystemUi()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        toolbar.setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.titleText).text = getString(R.string.camera)
        findViewById<AppCompatImageView>(R.id.backButton).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(R.id.backButton).visibility = View.VISIBLE
    }

    private fun loadBannerAd() {
        AdHelper.loadBanner(this, findViewById(R.id.adContainer))
        AdHelper.loadInterstitial(this)
    }

    private fun loadSettings() {
        borderDrawable = GradientDrawable()
        // A set sessionFlag hides the not-recording layout and shows the session text instead;
        // otherwise the reverse.
        if (AppConstants.sessionFlag) {
            findViewById<RelativeLayout>(R.id.notRecordingLayout).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.sessionText).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.notRecordingLayout).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.sessionText).visibility = View.GONE
        }

        findViewById<SwitchCompat>(R.id.cameraSwitch).isChecked = appPref.sharedPreferences.getBoolean("cameraView", false)
        findViewById<SwitchCompat>(R.id.lockSwitch).isChecked = appPref.sharedPreferences.getBoolean("cameraViewLockPosition", false)

        // Falls back to 310 when the key is absent.
        val cameraSize: Int = appPref.sharedPreferences.getInt("cameraViewSize", 310)
        // Height is 1.5 times width. With the default 310 the container is 310 wide and 465 high.
        findViewById<RelativeLayout>(R.id.cameraContainer).layoutParams.width = cameraSize
        findViewById<RelativeLayout>(R.id.cameraContainer).layoutParams.height =
            (cameraSize * 1.5f).roundToInt()
        findViewById<RelativeLayout>(R.id.cameraContainer).requestLayout()

        // The seekbar and label use the size minus 110. For 310 they show 200 and "200dp";
        // onSeeking adds the 110 back.
        findViewById<IndicatorSeekBar>(R.id.sizeSeekBar).setProgress((cameraSize - 110).toFloat())
        findViewById<AppCompatTextView>(R.id.sizeText).text = (cameraSize - 110).toString() + "dp"

        findViewById<CardView>(R.id.borderCard).setCardBackgroundColor(appPref.sharedPreferences.getInt("cameraViewBorderColor", Color.parseColor("#FFFFFF")))
        // A transparent fill leaves only the stroke visible around the preview.
        borderDrawable?.setColor(ContextCompat.getColor(this, R.color.transparent))

        // With no saved border size the stroke width is 0, so no border shows until one is picked;
        // the color defaults to white.
        borderDrawable?.setStroke(
            appPref.sharedPreferences.getInt("cameraViewBorderSize", 0),
            appPref.sharedPreferences.getInt("cameraViewBorderColor", Color.parseColor("#FFFFFF"))
        )

        findViewById<CameraView>(R.id.cameraView).setBackground(borderDrawable)
    }

    private fun setUpListeners() {
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Toggle camera facing (front / back) on double tap
        findViewById<RelativeLayout>(R.id.facingLayout).setOnClickListener {
            // For example, a tap at 1000 ms stores 1000, and a tap at 1200 ms is 200 ms later,
            // under 300, so facing flips. The first tap always only records a time, because
            // lastTapTime starts at 0.
            val currentTime = System.currentTimeMillis()

            if (currentTime - lastTapTime < doubleTapInterval) {
                val cameraView = findViewById<CameraView>(R.id.cameraView)
                val currentFacing = cameraView.facing
                if (currentFacing == Facing.FRONT) {
                    cameraView.facing = Facing.BACK
                } else {
                    cameraView.facing = Facing.FRONT
                }
                // Resetting to 0 means a third quick tap starts a new pair instead of flipping the
                // camera back.
                lastTapTime = 0 // reset after second tap
                return@setOnClickListener
            }

            lastTapTime = currentTime
        }

        findViewById<RelativeLayout>(R.id.overlayToggleLayout).setOnClickListener {
            // Flips the stored flag, the switch and the overlay together. If no service instance
            // exists, only the preference and switch change.
            if (appPref.sharedPreferences.getBoolean("cameraView", false)) {
                appPref.setValue("cameraView", false)
                findViewById<SwitchCompat>(R.id.cameraSwitch).isChecked = false
                OverlayService.getInstance()?.setCameraEnabled(false)
            } else {
                appPref.setValue("cameraView", true)
                findViewById<SwitchCompat>(R.id.cameraSwitch).isChecked = true
                OverlayService.getInstance()?.setCameraEnabled(true)
            }
        }

        // Only the preference and the switch change here.
        findViewById<RelativeLayout>(R.id.lockToggleLayout).setOnClickListener {
            if (appPref.sharedPreferences.getBoolean("cameraViewLockPosition", false)) {
                appPref.setValue("cameraViewLockPosition", false)
                findViewById<SwitchCompat>(R.id.lockSwitch).isChecked = false
            } else {
                appPref.setValue("cameraViewLockPosition", true)
                findViewById<SwitchCompat>(R.id.lockSwitch).isChecked = true
            }
        }

        findViewById<RelativeLayout>(R.id.borderColorLayout).setOnClickListener {
            // The picker returns both color and stroke size. Both are saved, and the stroke is
            // reapplied to the shared drawable at once.
            showBorderColorPickerDialog(this, 2, object : BorderColorPickerListener {
                override fun onBorderColorSelected(color: Int, size: Int) {
                    findViewById<CardView>(R.id.borderCard).setCardBackgroundColor(color)
                    appPref.setValue("cameraViewBorderColor", color)
                    appPref.setValue("cameraViewBorderSize", size)
                    borderDrawable?.setStroke(size, color)
                    findViewById<CameraView>(R.id.cameraView).setBackground(borderDrawable)
                }
            })
        }

        findViewById<IndicatorSeekBar>(R.id.sizeSeekBar).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {
                // Adds 110 back to the progress, so progress 90 gives a 200 by 300 container. The
                // preference is written on every seek update, not just on release.
                val size = seekParams!!.progress + 110
                appPref.setValue("cameraViewSize", size)
                findViewById<RelativeLayout>(R.id.cameraContainer).layoutParams.width = size
                findViewById<RelativeLayout>(R.id.cameraContainer).layoutParams.height =
                    (size * 1.5f).roundToInt()
                findViewById<RelativeLayout>(R.id.cameraContainer).requestLayout()
                findViewById<AppCompatTextView>(R.id.sizeText).text = seekParams.progress.toString() + "dp"
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                // No-op
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                // No-op
            }
        })
    }
}
