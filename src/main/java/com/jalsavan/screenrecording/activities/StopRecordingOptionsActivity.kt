/*
 * Settings screen with two switches that decide when a recording stops: on screen off and on
 * shake. On creation it reads both stored boolean preferences to set the switches. Each row tap
 * flips the stored value and mirrors it onto its switch. Ads load on creation and again whenever
 * onComplete is invoked.
 */
package com.jalsavan.screenrecording.activities

import android.os.Bundle
import android.view.View
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import app.dialog.AdHelper
import kotlinx.android.synthetic.main.activity_stop_recording_options.*
import app.billing.BillingBaseActivity
import app.interfaces.CompletionCallback

class StopRecordingOptionsActivity : BillingBaseActivity(), CompletionCallback {

    private lateinit var appPref: AppPref

    override fun getLayoutId(): Int? = R.layout.activity_stop_recording_options

    /**
     * Hands this activity to the base class as its CompletionCallback, which is how onComplete
     * below gets reached.
     */
    override fun getCompletionCallback(): CompletionCallback {
        return this
    }

    override fun onComplete() {
        setUpAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        setUpAds()

        // appPref is lateinit, so it must be assigned before loadSwitchStates and any click
        // handler read it.
        appPref = AppPref.getInstance()

        loadSwitchStates()
        setUpClickListeners()
    }

    private fun setUpToolbar() {
        hideSystemUi()
        toolbar.setPadding(0, getStatusBarHeight(this), 0, 0)
        toolbarTitle.text = getString(R.string.stop_recording_options)
        ivToolbar.setImageResource(R.drawable.ic_back)
        ivToolbar.visibility = View.VISIBLE
    }

    private fun loadSwitchStates() {
        // When a key was never stored, screen-off defaults to true and shake to false; the toggle
        // handlers use the same defaults, so both agree.
        stopRecordingOnScreenOff.isChecked =
            appPref.sharedPreferences.getBoolean("stopRecordingOnScreenOff", true)
        stopOnShake.isChecked =
            appPref.sharedPreferences.getBoolean("stopOnShake", false)
    }

    private fun setUpClickListeners() {
        ivToolbar.setOnClickListener { onBackClicked(it) }
        rlStopRecordingOnScreenOff.setOnClickListener { onStopOnScreenOffToggled(it) }
        rlStopOnShake.setOnClickListener { onStopOnShakeToggled(it) }
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * Reads the stored value, not the switch. For example, an unset key reads true, so the first
     * tap stores false and unchecks.
     */
    private fun onStopOnScreenOffToggled(view: View) {
        val status =
            appPref.sharedPreferences.getBoolean("stopRecordingOnScreenOff", true)
        if (status) {
            appPref.setValue("stopRecordingOnScreenOff", false)
            stopRecordingOnScreenOff.isChecked = false
        } else {
            appPref.setValue("stopRecordingOnScreenOff", true)
            stopRecordingOnScreenOff.isChecked = true
        }
    }

    private fun onStopOnShakeToggled(view: View) {
        // An unset key reads false here, so the first tap stores true and checks the switch.
        val status = appPref.sharedPreferences.getBoolean("stopOnShake", false)
        if (status) {
            appPref.setValue("stopOnShake", false)
            stopOnShake.isChecked = false
        } else {
            appPref.setValue("stopOnShake", true)
            stopOnShake.isChecked = true
        }
    }

    private fun setUpAds() {
        // Runs from both init and onComplete, so banner and interstitial can load more than once.
        AdHelper.loadBanner(this, banner_container)
        AdHelper.loadInterstitial(this)
    }
}
