/*
 * Settings screen for an on-screen text banner that loads saved preferences into two switches,
 * three color swatches and a live preview label, and writes each edit back through AppPref.
 * onCreate calls init, which prepares the toolbar and ads, obtains AppPref, restores the stored
 * values and then wires the click listeners. Taps go through onClick to a toggle or a picker
 * dialog, and each picker callback updates the stored value, its swatch or label, and the preview
 * together. The preview's GradientDrawable is created in restoreSettings and then mutated in place
 * by the background and border pickers, so their edits build on one shared drawable.
 */
package com.jalsavan.screenrecording.activities

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import app.billing.BillingBaseActivity
import app.dialog.AdHelper
import app.dialog.AppUtils
import app.dialog.showBorderColorPickerDialog
import app.dialog.showColorPickerDialog
import app.dialog.showDialogForEditText

import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R

import app.listeners.BorderColorPickerListener
import app.listeners.ColorPickerListener
import app.interfaces.CompletionCallback
import app.listeners.EditTextConfirmListener

/**
 * getCompletionCallback hands this activity out as the CompletionCallback, so whoever invokes
 * onComplete triggers a fresh banner and interstitial load.
 */
class BannerTextActivity : BillingBaseActivity(), View.OnClickListener, CompletionCallback {

    private val tag: String = "BannerTextActivity"
    /**
     * Assigned in init before restoreSettings and before any listener is attached; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appPref: AppPref
    /**
     * Null until restoreSettings runs; the picker callbacks use safe calls, so they change nothing
     * on the drawable while it is still null.
     */
    private var textBackground: GradientDrawable? = null

    /**
     * Each key is read with the same default that the other methods use, so a fresh install shows
     * text size 20, a white text and border color and a #6464D8 background.
     */
    private fun restoreSettings() {
        findViewById<SwitchCompat>(R.id.switchShowText).isChecked =
            appPref.getValue("showText", false)

        findViewById<SwitchCompat>(R.id.switchLockPosition).isChecked =
            appPref.getValue("showTextLockPosition", false)

        // When no text has been saved, the app name is both the preview text and the current-text
        // label.
        val text: String =
            appPref.getValue("overlayText", this.getString(R.string.app_name))

        findViewById<AppCompatTextView>(R.id.tvDemoText).text = text
        findViewById<AppCompatTextView>(R.id.tvCurrentText).text =
            this.getString(R.string.current_text) + text

        // The label truncates the stored size: a saved 20.7 shows as 20 while the preview uses
        // 20.7.
        val textSize: Float =
            appPref.getValue("overlayTextSize", 20.0f)
        findViewById<AppCompatTextView>(R.id.tvDemoText).textSize = textSize
        findViewById<AppCompatTextView>(R.id.tvCurrentTextSize).text =
            this.getString(R.string.current_text_size) + textSize.toInt()

        findViewById<CardView>(R.id.cardTextColor).setCardBackgroundColor(
            appPref.getValue("showTextTextColor", Color.parseColor("#FFFFFF"))
        )
        findViewById<CardView>(R.id.cardBackgroundColor).setCardBackgroundColor(
            appPref.getValue(
                "showTextBackgroundColor",
                Color.parseColor("#6464D8")
            )
        )
        findViewById<CardView>(R.id.cardBorderColor).setCardBackgroundColor(
            appPref.getValue("showTextBorderColor", Color.parseColor("#FFFFFF"))
        )

        // A new drawable is built on every restore; with the defaults it has stroke width 0, so no
        // border is drawn around the 5px rounded corners.
        textBackground = GradientDrawable()
        textBackground!!.setColor(
            appPref.getValue(
                "showTextBackgroundColor",
                Color.parseColor("#6464D8")
            )
        )
        textBackground?.cornerRadius = 5f
        textBackground?.setStroke(
            appPref.getValue("showTextBorderSize", 0),
            appPref.getValue("showTextBorderColor", Color.parseColor("#FFFFFF"))
        )

        // The preview's padding on every side equals the stroke width, so a saved border size of 4
        // insets the text by 4px on all sides.
        findViewById<AppCompatTextView>(R.id.tvDemoText).setPadding(
            appPref.getValue("showTextBorderSize", 0),
            appPref.getValue("showTextBorderSize", 0),
            appPref.getValue("showTextBorderSize", 0),
            appPref.getValue("showTextBorderSize", 0)
        )

        // Attaches the configured drawable so the preview matches the stored background and
        // border.
        findViewById<AppCompatTextView>(R.id.tvDemoText).background = textBackground

        findViewById<AppCompatTextView>(R.id.tvDemoText).setTextColor(
            appPref.getValue("showTextTextColor", Color.parseColor("#FFFFFF"))
        )
    }

    /**
     * Background picker: the chosen color goes to the swatch, the "showTextBackgroundColor" key
     * and the shared drawable's fill, keeping the existing stroke.
     */
    private fun pickBackgroundColor() {
        showColorPickerDialog(
            this,
            1,
            null,
            object : ColorPickerListener {
                override fun onColorSelected(color: Int) {
                    findViewById<CardView>(R.id.cardBackgroundColor).setCardBackgroundColor(color)
                    appPref.setValue("showTextBackgroundColor", color)
                    textBackground?.setColor(color)
                    // Reassigns the mutated drawable as the preview background so the new fill is
                    // shown.
                    findViewById<AppCompatTextView>(R.id.tvDemoText).background = textBackground
                }
            }
        )
    }

    /**
     * Border picker: color and size arrive together and are stored under two keys, and the stroke
     * and padding are set just as restoreSettings sets them, so the preview looks the same after a
     * restart.
     */
    private fun pickBorderColor() {
        showBorderColorPickerDialog(
            this,
            0,
            object : BorderColorPickerListener {
                override fun onBorderColorSelected(color: Int, size: Int) {
                    findViewById<CardView>(R.id.cardBorderColor).setCardBackgroundColor(color)
                    appPref.setValue("showTextBorderColor", color)
                    appPref.setValue("showTextBorderSize", size)
                    textBackground?.setStroke(size, color)
                    findViewById<AppCompatTextView>(R.id.tvDemoText).background = textBackground
                    findViewById<AppCompatTextView>(R.id.tvDemoText).setPadding(
                        size,
                        size,
                        size,
                        size
                    )
                }
            }
        )
    }

    /**
     * Overlay text dialog: the confirmed string is saved as typed and shown in both the
     * current-text label and the preview.
     */
    private fun pickOverlayText() {
        val title: String = getString(R.string.text)
        showDialogForEditText(
            0,
            title,
            object : EditTextConfirmListener {
                override fun onTextConfirmed(text: String) {
                    // Hides the soft keyboard before the labels are updated.
                    AppUtils.hideKeyboardFromFocus(this@BannerTextActivity)
                    appPref.setValue("overlayText", text)
                    findViewById<AppCompatTextView>(R.id.tvCurrentText).text =
                        getString(R.string.current_text) + text
                    findViewById<AppCompatTextView>(R.id.tvDemoText).text = text
                }
            },
            null
        )
    }

    /**
     * Text color picker: only the swatch, the "showTextTextColor" key and the preview's text color
     * change; the shared drawable is left alone.
     */
    private fun pickTextColor() {
        showColorPickerDialog(
            this,
            0,
            null,
            object : ColorPickerListener {
                override fun onColorSelected(color: Int) {
                    findViewById<CardView>(R.id.cardTextColor).setCardBackgroundColor(color)
                    appPref.setValue("showTextTextColor", color)
                    findViewById<AppCompatTextView>(R.id.tvDemoText).setTextColor(color)
                }
            }
        )
    }

    /**
     * Text size dialog: the entry is stored as a Float, the label shows its integer part and the
     * preview gets the float value, which TextView treats as sp.
     */
    private fun pickTextSize() {
        val title: String = getString(R.string.text_size)
        showDialogForEditText(
            1,
            title,
            object : EditTextConfirmListener {
                override fun onTextConfirmed(text: String) {
                    AppUtils.hideKeyboardFromFocus(this@BannerTextActivity)
                    appPref.setValue("overlayTextSize", text.toFloat())
                    findViewById<AppCompatTextView>(R.id.tvCurrentTextSize).text =
                        getString(R.string.current_text_size) + text.toInt()
                    findViewById<AppCompatTextView>(R.id.tvDemoText).textSize = text.toFloat()
                }
            },
            null
        )
    }

    /**
     * Order matters: appPref must be set before restoreSettings reads it, and listeners are
     * attached last, so no tap can reach a handler before the views hold the stored state.
     */
    private fun init() {
        setUpToolbar()
        loadBannerAd()
        appPref = AppPref.getInstance()
        restoreSettings()
        setClickListeners()
    }

    private fun setUpToolbar() {
        hideSystemUi()
        // Pads the toolbar's top by the status bar height so its content sits below the status bar
        // after hideSystemUi.
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.tvTitle).text = getString(R.string.settings)
        val ivEnd = findViewById<AppCompatImageView>(R.id.ivEnd)
        ivEnd.setImageResource(R.drawable.ic_back)
        ivEnd.visibility = View.VISIBLE
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlShowText).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlLockPosition).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlOverlayText).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTextSize).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTextColor).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlBackgroundColor).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlBorderColor).setOnClickListener(this)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_banner_text
    }

    /**
     * A null view or an id not listed here matches no branch and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.rlShowText -> toggleShowText()
            R.id.rlLockPosition -> toggleLockPosition()
            R.id.rlOverlayText -> pickOverlayText()
            R.id.rlTextSize -> pickTextSize()
            R.id.rlTextColor -> pickTextColor()
            R.id.rlBackgroundColor -> pickBackgroundColor()
            R.id.rlBorderColor -> pickBorderColor()
        }
    }

    /**
     * Loads the banner into adContainer and also loads an interstitial; onComplete reruns both.
     */
    private fun loadBannerAd() {
        AdHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.adContainer))
        AdHelper.loadInterstitial(this)
    }

    override fun onComplete() {
        loadBannerAd()
    }

    /**
     * Reads the stored flag, not the switch, writes its inverse and sets the switch to match, so
     * the preference decides the switch state.
     */
    private fun toggleLockPosition() {
        val value = appPref.getValue("showTextLockPosition", false)
        when (value) {
            true -> {
                appPref.setValue("showTextLockPosition", false)
                findViewById<SwitchCompat>(R.id.switchLockPosition).isChecked = false
            }

            false -> {
                appPref.setValue("showTextLockPosition", true)
                findViewById<SwitchCompat>(R.id.switchLockPosition).isChecked = true
            }
        }
    }

    /**
     * Same pattern as toggleLockPosition, applied to the "showText" key and its switch.
     */
    private fun toggleShowText() {
        val value = appPref.getValue("showText", false)
        when (value) {
            true -> {
                appPref.setValue("showText", false)
                findViewById<SwitchCompat>(R.id.switchShowText).isChecked = false
            }

            false -> {
                appPref.setValue("showText", true)
                findViewById<SwitchCompat>(R.id.switchShowText).isChecked = true
            }
        }
    }

    /**
     * init's findViewById lookups assume the content view is in place once super.onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getCompletionCallback(): CompletionCallback {
        return this
    }
}
