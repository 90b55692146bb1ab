/*
 * Checks the recorder settings screen: every row backed by a list dialog, the record-audio row,
 * the camera row, and the end button when the screen is opened from the overlay. Preferences are
 * wiped before each test through the AppPref singleton, so the screen starts from its defaults.
 * pick() opens a row's list dialog, lays out its RecyclerView by hand and clicks one entry. The
 * test then checks both the stored preference and the summary text that the screen shows.
 */
package com.jalsavan.screenrecording.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.services.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreenRecorderSettingsTest {

    /**
     * A getter, so each use fetches the current singleton instance.
     */
    private val pref get() = AppPref.getInstance()

    @Before
    fun clearPrefs() {
        // commit() writes synchronously, so the cleared state is in place before any activity
        // reads it.
        pref.sharedPreferences.edit().clear().commit()
    }

    private fun ScreenRecorderSettings.pick(row: Int, position: Int) {
        findViewById<View>(row).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvList)
        // The list is measured and laid out at an exact 1000 by 4000 pixels so that
        // findViewHolderForAdapterPosition has a holder for every position picked here. A position
        // without a holder would fail at the !! below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun ScreenRecorderSettings.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun everyListDialogSavesItsChoiceAndShowsIt() {
        val act = Robolectric.buildActivity(ScreenRecorderSettings::class.java).setup().get()
        // row, item, saved value, summary view, summary text
        val cases = listOf(
            listOf(R.id.llTimeDelayForRecording, 0, "timerBeforeRecording" to 0, R.id.tvTimeDelay, "Countdown: Off"),
            listOf(R.id.llResolution, 1, "videoResolution" to "1920x1080", R.id.tvResolution, "1920x1080"),
            listOf(R.id.llOrientation, 2, "videoOrientation" to 90, R.id.tvOrientation, "Landscape"),
            listOf(R.id.llBitrate, 3, "videoBitrate" to "4000", R.id.tvBitrate, "4 Mbps"),
            listOf(R.id.llFrameRate, 4, "videoFramerate" to "60", R.id.tvFrameRate, "60 FPS"),
            listOf(R.id.llVideoEncoder, 1, "videoEncoder" to 5, R.id.tvVideoEncoder, "HEVC (H.265)"),
            listOf(R.id.llAudioBitrate, 3, "audioBitrate" to 128, R.id.tvAudioBitrate, "128 kbps"),
            listOf(R.id.llAudioSource, 1, "audioChannel" to 2, R.id.tvAudioChannel, "Stereo"),
            listOf(R.id.llAudioEncoder, 2, "audioEncoder" to 5, R.id.tvAudioEncoder, "AAC-ELD"),
            listOf(R.id.rlAutoCreateNewFile, 3, "videoSize" to 500L, R.id.tvFileSize, "Auto create new file after 500 MB"),
            listOf(R.id.llScreenshotQuality, 4, "imageFormat" to 4, R.id.tvScreenshotQuality, "PNG"),
        )
        // Each case also checks the stored type, because assertEquals compares boxed values. Timer
        // 0 must be saved as an Int, the file size 500L as a Long, and the bitrate "4000" as a
        // String, so the right number saved with another type fails.
        for (c in cases) {
            act.pick(c[0] as Int, c[1] as Int)
            val (key, value) = c[2] as Pair<*, *>
            // The key is passed as the failure message, which shows which row failed.
            assertEquals(key.toString(), value, pref.sharedPreferences.all[key])
            assertEquals(c[4], act.text(c[3] as Int))
        }
        // the saved values come back as summaries when the screen opens again
        val again = Robolectric.buildActivity(ScreenRecorderSettings::class.java).setup().get()
        // A freshly built screen must rebuild every summary from the saved preferences alone.
        for (c in cases) assertEquals(c[4], again.text(c[3] as Int))
    }

    @Test
    fun recordAudioRowAndOverlayMicStayInStep() {
        // The overlay service is created before the screen and destroyed in finally, so it never
        // outlives the test, even when an assertion fails.
        val service = Robolectric.buildService(OverlayService::class.java).create()
        try {
            val act = Robolectric.buildActivity(ScreenRecorderSettings::class.java).setup().get()
            val switch = act.findViewById<SwitchCompat>(R.id.swRecordAudio)
            act.findViewById<View>(R.id.rlRecordAudio).performClick()
            // Audio defaults to on, so a single click on the row must store false.
            assertFalse(pref.getValue("isAudioEnable", true))
            assertFalse(switch.isChecked)
            // the overlay's mic button reaches the open settings screen
            service.get().setAudioEnabled(true)
            assertEquals(true, switch.isChecked)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun cameraRowAsksForThePermissionThenOpensTheCameraScreen() {
        val act = Robolectric.buildActivity(ScreenRecorderSettings::class.java).setup().get()
        act.findViewById<View>(R.id.rlCamera).performClick()
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted on the application first. The result is then delivered by hand
        // with request code 1005, since Robolectric does not answer permission requests itself.
        act.onRequestPermissionsResult(1005, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CameraActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }

    @Test
    fun backFromTheOverlaysSettingsButtonOpensMainScreen() {
        // With this extra set, the end button must lead to MainActivity.
        val intent = Intent().putExtra("fromOverlayToSetting", true)
        val act = Robolectric.buildActivity(ScreenRecorderSettings::class.java, intent).setup().get()
        act.findViewById<View>(R.id.ivEnd).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }
}
