/*
 * Settings screen for the floating magic button, stored in AppPref shared preferences under
 * showMagicButton, magicButtonLockPosition and magicButtonOpacity. On creation it sets up the
 * toolbar and attaches and shows the floating button through FloatingButtonHelper. It then copies
 * stored values into the switches and seek bar, and only after that registers listeners, so
 * restoring values does not write them back. Each control writes its preference as soon as it
 * changes, and the design row opens showMagicButtonDialog. The activity is also its own
 * CompletionCallback, and onComplete re-attaches the floating button.
 */
package com.jalsavan.screenrecording.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.billing.BillingBaseActivity
import app.dialog.showMagicButtonDialog
import dialog.FloatingButtonHelper
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import app.interfaces.CompletionCallback

class MagicButtonActivity : BillingBaseActivity(), CompletionCallback {

    override fun getCompletionCallback(): CompletionCallback? = this

    private fun setUpFloatingButton() {
        FloatingButtonHelper.attach(this, findViewById<RelativeLayout>(R.id.conFloating))
        FloatingButtonHelper.show(this)
    }

    /**
     * Flips the stored lock flag and mirrors the new value on switchLock. A missing flag counts as
     * false, so the first toggle stores true.
     */
    private fun toggleLockPosition() {
        val isLocked = AppPref.getInstance().sharedPreferences.getBoolean("magicButtonLockPosition", false)
        if (isLocked) {
            AppPref.getInstance().setValue("magicButtonLockPosition", false)
            findViewById<SwitchCompat>(R.id.switchLock).isChecked = false
        } else {
            AppPref.getInstance().setValue("magicButtonLockPosition", true)
            findViewById<SwitchCompat>(R.id.switchLock).isChecked = true
        }
    }

    private fun init() {
        setUpToolbar()
        setUpFloatingButton()
        loadSettings()
        setUpListeners()
    }

    override fun getLayoutId(): Int? = R.layout.activity_magic_button

    private fun setUpToolbar() {
        hideSystemUi()
        // The toolbar is padded at the top by getStatusBarHeight, so its content starts below that
        // height.
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.magic_button)
        val imageView = findViewById<AppCompatImageView>(R.id.ivBack)
        imageView.setImageResource(R.drawable.ic_back)
        imageView.visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun loadSettings() {
        val sharedPref = AppPref.getInstance().sharedPreferences

        // Opacity is stored as a 0 to 1 fraction, while the seek bar works in 0 to 100. A stored
        // 0.45 shows as progress 45 with the label "45%", and the default 1.0 gives 100%.
        val opacity = sharedPref.getFloat("magicButtonOpacity", 1.0f)
        findViewById<IndicatorSeekBar>(R.id.seekBarOpacity).setProgress(opacity * 100)
        val percent = (opacity * 100).toInt().toString() + "%"
        findViewById<AppCompatTextView>(R.id.tvOpacityValue).text = percent

        val showButton = sharedPref.getBoolean("showMagicButton", false)
        findViewById<SwitchCompat>(R.id.switchShowMagicButton).isChecked = showButton

        val lock = sharedPref.getBoolean("magicButtonLockPosition", false)
        findViewById<SwitchCompat>(R.id.switchLock).isChecked = lock
    }

    private fun setUpListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        // Both branches just store the new checked state. The listener is registered after
        // loadSettings, so setting the switch there does not fire it.
        findViewById<SwitchCompat>(R.id.switchShowMagicButton)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    AppPref.getInstance().setValue("showMagicButton", true)
                } else {
                    AppPref.getInstance().setValue("showMagicButton", false)
                }
            }

        findViewById<LinearLayout>(R.id.conFloatingDesign).setOnClickListener {
            showMagicButtonDialog(this)
        }

        findViewById<RelativeLayout>(R.id.conLock).setOnClickListener {
            toggleLockPosition()
        }

        findViewById<IndicatorSeekBar>(R.id.seekBarOpacity).setOnSeekChangeListener(
            object : OnSeekChangeListener {

                @SuppressLint("SetTextI18n")
                override fun onSeeking(seekParams: SeekParams) {
                    // Converts back to a fraction: progress 70 stores 0.7, and the label becomes
                    // "70" followed by the percent string resource.
                    val opacity = seekParams.progress / 100f
                    AppPref.getInstance().setValue("magicButtonOpacity", opacity)

                    val percent = seekParams.progress.toString() + getString(R.string.percent)
                    findViewById<AppCompatTextView>(R.id.tvOpacityValue).text = percent
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}
                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
            })
    }

    /**
     * Runs the same attach-and-show sequence as on creation.
     */
    override fun onComplete() {
        setUpFloatingButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
