/*
 * Robolectric tests of the floating overlay that OverlayService puts in the window manager on its
 * first start command. One test taps the mic and camera buttons and checks the AppPref values, the
 * listener calls and the camera icon. Another sends two start commands and counts overlay windows.
 * The last drags the floating button past mid-screen, checks that it snaps to the right edge with
 * the right-side icon, then taps it and checks that only the right panel opens.
 */
package com.jalsavan.screenrecording.services

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import listeners.AudioChangeListener
import listeners.CameraButtonListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {

    /**
     * A tap here is a single ACTION_UP at 0,0 with time 0, sent through dispatchTouchEvent with no
     * ACTION_DOWN before it.
     */
    private fun tap(view: View) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    @Test
    fun micAndCameraTogglesSaveTheSettingAndTellTheListeners() {
        val pref = AppPref.getInstance()
        // Preferences are wiped, so the getValue defaults apply: audio on (true) and camera off
        // (false).
        pref.sharedPreferences.edit().clear().commit()
        // The overlay view exists only after a start command; the arguments are flags 0 and start
        // ID 1.
        val service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1).get()
        var audioChanges = 0
        var cameraChanges = 0
        service.setAudioToggleListener(object : AudioChangeListener {
            override fun onAudioChanged() { audioChanges++ }
        })
        service.setCameraButtonListener(object : CameraButtonListener {
            override fun onCameraButtonChanged() { cameraChanges++ }
        })
        val camera = service.getOverlayView()!!.findViewById<ImageView>(R.id.ivCameraLeft)
        // Nothing saved yet: the camera is off, as the icon says.
        assertEquals(R.drawable.ic_camera_off, shadowOf(camera.drawable).createdFromResId)

        // Each tap flips one setting: audio goes from its default true to false, and camera from
        // false to true. Each listener must then have been called exactly once.
        tap(service.getOverlayView()!!.findViewById(R.id.ivMicRight))
        tap(camera)

        assertFalse(pref.getValue(AppPref.IS_AUDIO_ENABLE, true))
        assertTrue(pref.getValue(AppPref.CAMERA_VIEW, false))
        assertEquals(1, audioChanges)
        assertEquals(1, cameraChanges)
        // The icon is read back through the drawable's resource ID, so it must now be the
        // camera-on image.
        assertEquals(R.drawable.ic_camera, shadowOf(camera.drawable).createdFromResId)
    }

    @Test
    fun anotherStartKeepsTheOneOverlay() {
        // A second command (start ID 2) on the same service must reuse the existing overlay
        // instead of adding another window.
        Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(
            RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)).views
        // Windows are counted by whether they contain the floating button; exactly one such window
        // may exist.
        assertEquals(1, windows.count { it.findViewById<View>(R.id.ivOverlayButton) != null })
    }

    @Test
    fun draggedButtonSnapsToThatSideAndOpensThatSidesPanel() {
        val service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1).get()
        val overlay = service.getOverlayView()!!
        val button = overlay.findViewById<ImageView>(R.id.ivOverlayButton)
        val width = service.resources.displayMetrics.widthPixels
        // y is fixed at 100, so only the horizontal position matters for the snap.
        fun touch(action: Int, x: Float) = button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))

        touch(MotionEvent.ACTION_DOWN, 10f)
        // The move ends at 80% of the screen width, past the middle, so the button belongs to the
        // right side.
        touch(MotionEvent.ACTION_MOVE, width * 0.8f)
        touch(MotionEvent.ACTION_UP, width * 0.8f)
        // After release the window x equals the full display width, meaning it has snapped to the
        // right edge.
        assertEquals(width, (overlay.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(R.drawable.ic_right_floating_button, shadowOf(button.drawable).createdFromResId)

        // A down and up at the same point with no move counts as a tap; since the button sits on
        // the right, the right panel must show and the left stay gone.
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_UP, 0f)
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.rlRightSideFullView).visibility)
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.rlLeftSideFullView).visibility)
    }
}
