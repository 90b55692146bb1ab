/*
 * Checks the stop-option rows. With prefs cleared, the screen-off switch starts on and the shake
 * switch starts off. One click on each row must flip both its switch and its stored boolean.
 */
package com.jalsavan.screenrecording.activities

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StopRecordingOptionsActivityTest {

    @Test
    fun rowsFlipTheirStopOptionsFromTheirDefaults() {
        val pref = AppPref.getInstance().sharedPreferences
        pref.edit().clear().commit()
        val act = Robolectric.buildActivity(StopRecordingOptionsActivity::class.java).setup().get()
        val screenOff = act.findViewById<SwitchCompat>(R.id.stopRecordingOnScreenOff)
        val shake = act.findViewById<SwitchCompat>(R.id.stopOnShake)
        assertEquals(listOf(true, false), listOf(screenOff.isChecked, shake.isChecked))

        act.findViewById<View>(R.id.rlStopRecordingOnScreenOff).performClick()
        act.findViewById<View>(R.id.rlStopOnShake).performClick()

        // The defaults passed to getBoolean match the starting states. A key that was never
        // written would therefore read as unchanged, and this check would fail.
        assertEquals(listOf(false, true), listOf(pref.getBoolean("stopRecordingOnScreenOff", true), pref.getBoolean("stopOnShake", false)))
        assertEquals(listOf(false, true), listOf(screenOff.isChecked, shake.isChecked))
    }
}
