/*
 * Checks the floating "magic button" settings screen: the preview built from saved prefs, the
 * switch and opacity prefs, and the dialog that assigns an action to each gesture. Preferences are
 * wiped before every test.
 */
package com.jalsavan.screenrecording.activities

import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MagicButtonActivityTest {

    private val pref get() = AppPref.getInstance()

    @Before
    fun clearPrefs() {
        pref.sharedPreferences.edit().clear().commit()
    }

    private fun start() = Robolectric.buildActivity(MagicButtonActivity::class.java).setup().get()

    @Test
    fun previewShowsTheSavedSizeColourAndOpacity() {
        // Saved before start, so the preview is built from them.
        pref.setValue("magicButtonSize", 60)
        pref.setValue("magicButtonOpacity", 0.5f)
        pref.setValue("magicButtonTextColor", 0xFF00FF00.toInt())
        val button = start().findViewById<RelativeLayout>(R.id.conFloating).getChildAt(0)
        // With a saved size of 60, the preview is 150 wide and 60 high.
        assertEquals(listOf(150, 60), listOf(button.layoutParams.width, button.layoutParams.height))
        assertEquals(0.5f, button.alpha)
        val text = (button as android.view.ViewGroup).getChildAt(0) as AppCompatTextView
        assertEquals(0xFF00FF00.toInt(), text.currentTextColor)
    }

    @Test
    fun switchesAndOpacitySaveTheirPrefs() {
        val act = start()
        // Setting isChecked in code still fires the switch's change listener, which saves the
        // pref.
        act.findViewById<SwitchCompat>(R.id.switchShowMagicButton).isChecked = true
        act.findViewById<View>(R.id.conLock).performClick()
        // 40 becomes opacity 0.4 and the label "40%".
        act.findViewById<IndicatorSeekBar>(R.id.seekBarOpacity).setProgress(40f)

        assertEquals(true, pref.getValue("showMagicButton", false))
        assertEquals(true, pref.getValue("magicButtonLockPosition", false))
        assertEquals(true, act.findViewById<SwitchCompat>(R.id.switchLock).isChecked)
        assertEquals(0.4f, pref.getValue("magicButtonOpacity", 1f))
        assertEquals("40%", act.findViewById<AppCompatTextView>(R.id.tvOpacityValue).text.toString())
    }

    @Test
    fun designDialogSavesTheFourActions() {
        start().findViewById<View>(R.id.conFloatingDesign).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioGroup>(R.id.rgSingleTap).check(R.id.rbSingleTapScreenCapture)
        dialog.findViewById<RadioGroup>(R.id.rgDoubleTap).check(R.id.rbDoubleTapPauseResume)
        dialog.findViewById<RadioGroup>(R.id.rgLongPress).check(R.id.rbLongPressDraw)
        dialog.findViewById<RadioGroup>(R.id.rgSwipe).check(R.id.rbSwipeStop)
        dialog.findViewById<View>(R.id.tvOkay).performClick()
        // Each gesture's choice is saved as an int. The -1 default shows that all four were
        // written.
        assertEquals(
            listOf(3, 0, 2, 1),
            listOf("magicButtonSingleTap", "magicButtonDoubleTap", "magicButtonLongPress", "magicButtonSwipe")
                .map { pref.getValue(it, -1) }
        )
    }
}
