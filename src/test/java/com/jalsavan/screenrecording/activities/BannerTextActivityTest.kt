/*
 * Checks the banner-text settings screen. Each row opens a dialog, and confirming it both saves a
 * pref and updates the preview. Preferences are wiped before the activity is built, so it starts
 * from its defaults.
 */
package com.jalsavan.screenrecording.activities

import android.graphics.Color
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.skydoves.colorpickerview.ColorPickerView
import com.skydoves.colorpickerview.listeners.ColorListener
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BannerTextActivityTest {

    private val pref get() = AppPref.getInstance()
    private lateinit var act: BannerTextActivity

    @Before
    fun start() {
        // The wipe must come before buildActivity, because the activity reads the prefs while it
        // is created.
        pref.sharedPreferences.edit().clear().commit()
        act = Robolectric.buildActivity(BannerTextActivity::class.java).setup().get()
    }

    private fun text(id: Int) = act.findViewById<AppCompatTextView>(id)

    /**
     * Taps the settings row, types the value into the dialog it opens, and confirms with tvOkay.
     */
    private fun enter(row: Int, value: String) {
        act.findViewById<View>(row).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edtText).setText(value)
        dialog.findViewById<View>(R.id.tvOkay).performClick()
    }

    /**
     * Sets a colour through the picker dialog. When a border is given, it also moves the
     * border-size seek bar before confirming.
     */
    private fun pickColour(row: Int, colour: Int, border: Int? = null) {
        act.findViewById<View>(row).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val picker = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)
        // A no-op listener is attached before the picker is fired.
        picker.setColorListener(ColorListener { _, _ -> })
        // The colour is fired with fromUser true.
        picker.fireColorListener(colour, true)
        border?.let { dialog.findViewById<IndicatorSeekBar>(R.id.sbBorderSize).setProgress(it.toFloat()) }
        dialog.findViewById<View>(R.id.tvOkay).performClick()
    }

    @Test
    fun textAndSizeAreSavedAndPreviewed() {
        enter(R.id.rlOverlayText, "On air")
        // Entered as text "30", saved as the float 30f, and shown back without decimals.
        enter(R.id.rlTextSize, "30")

        assertEquals("On air", pref.getValue("overlayText", ""))
        assertEquals(30f, pref.getValue("overlayTextSize", 0f))
        assertEquals("On air", text(R.id.tvDemoText).text.toString())
        assertEquals("Text: On air", text(R.id.tvCurrentText).text.toString())
        assertEquals("Text size: 30", text(R.id.tvCurrentTextSize).text.toString())
    }

    @Test
    fun coloursAndBorderAreSavedAndPreviewed() {
        pickColour(R.id.rlTextColor, Color.RED)
        pickColour(R.id.rlBackgroundColor, Color.BLUE)
        // The border size is set only in the border-colour dialog, through the border argument.
        pickColour(R.id.rlBorderColor, Color.GREEN, border = 4)

        assertEquals(Color.RED, pref.getValue<Int>("showTextTextColor", 0))
        assertEquals(Color.BLUE, pref.getValue<Int>("showTextBackgroundColor", 0))
        assertEquals(Color.GREEN, pref.getValue<Int>("showTextBorderColor", 0))
        assertEquals(4, pref.getValue<Int>("showTextBorderSize", 0))
        assertEquals(Color.RED, text(R.id.tvDemoText).currentTextColor)
        // A border size of 4 shows up as 4 pixels of padding on the preview text.
        assertEquals(4, text(R.id.tvDemoText).paddingLeft)
        assertEquals(Color.GREEN, act.findViewById<CardView>(R.id.cardBorderColor).cardBackgroundColor.defaultColor)
    }
}
