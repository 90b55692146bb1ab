/*
 * Checks the camera overlay settings screen. The CAMERA permission is granted before the activity
 * starts, and preferences are wiped, so every toggle starts off.
 */
package com.jalsavan.screenrecording.activities

import android.Manifest
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.services.OverlayService
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private val pref get() = AppPref.getInstance()

    @Before
    fun setUp() {
        pref.sharedPreferences.edit().clear().commit()
        // Granted before start, so the screen opens without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun start() = Robolectric.buildActivity(CameraActivity::class.java).setup().get()

    @Test
    fun overlayToggleReachesPrefAndOverlayAndBack() {
        // The service is created before the screen so that both are alive at once. The finally
        // block destroys it so it cannot outlive the test.
        val service = Robolectric.buildService(OverlayService::class.java).create()
        try {
            val act = start()
            val switch = act.findViewById<SwitchCompat>(R.id.cameraSwitch)
            act.findViewById<View>(R.id.overlayToggleLayout).performClick()
            assertEquals(true, pref.getValue("cameraView", false))
            assertEquals(true, switch.isChecked)
            // the overlay's camera button turns it off and the open screen follows
            service.get().setCameraEnabled(false)
            assertEquals(false, switch.isChecked)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun lockToggleSavesThePosition() {
        val act = start()
        act.findViewById<View>(R.id.lockToggleLayout).performClick()
        assertEquals(true, pref.getValue("cameraViewLockPosition", false))
        assertEquals(true, act.findViewById<SwitchCompat>(R.id.lockSwitch).isChecked)
    }

    @Test
    fun doubleTapFlipsOnceAndAThirdTapStartsAfresh() {
        val act = start()
        val camera = act.findViewById<CameraView>(R.id.cameraView)
        val before = camera.facing
        // Three taps count as one double tap, which flips the camera, plus one tap that starts a
        // new sequence. So FRONT ends as BACK, and any other side ends as FRONT.
        repeat(3) { act.findViewById<View>(R.id.facingLayout).performClick() }
        assertEquals(if (before == Facing.FRONT) Facing.BACK else Facing.FRONT, camera.facing)
    }
}
