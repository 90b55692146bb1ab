/*
 * Robolectric tests that drive ScreenRecordingService the way the app does: consent comes back
 * with a granted projection and the service records with MediaRecorder. FakeProjection supplies
 * the projection binder, and RedFrameImage gives reader images real pixels. reset clears AppPref
 * and the shared static AppConstants before each test, because the service reads and writes them.
 * The helpers start the service with an action plus consent, read its private recorder by
 * reflection, and list overlay texts. The tests cover the saved settings reaching the recorder,
 * the stop on a second press, the countdown, the size-limit rollover, shake and screen-off stops,
 * and screenshot saving.
 */
package com.jalsavan.screenrecording.services

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.Image
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.dialog.AppConstants
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.activities.AskCapturePermissionActivity
import com.jalsavan.screenrecording.activities.addStorage
import com.jalsavan.screenrecording.activities.CheckPermissionForScreenRecordingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import utils.RecordingState
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/** The system side of a granted consent: a projection that accepts every call. */
class FakeProjection : IMediaProjection.Stub() {
    override fun start(callback: IMediaProjectionCallback?) {}
    override fun stop() {}
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    /**
     * Flags come back unchanged, so the virtual display is created with exactly the flags the
     * service asked for.
     */
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback?) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
    override fun getLaunchCookie() = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    /**
     * Always reports valid, so the projection never looks revoked during a test.
     */
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}

/** Robolectric's reader images have no pixel planes: this one hands out a red RGBA frame. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class RedFrameImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        // Four bytes per pixel; for example, a 2x2 image needs 16 bytes.
        val buffer = ByteBuffer.allocate(width * height * 4)
        // The same four bytes are written per pixel until the buffer is full; put advances the
        // position, so the loop ends after exactly width*height pixels.
        while (buffer.hasRemaining()) buffer.put(byteArrayOf(-1, 0, 0, -1))
        // Rewinding puts the position back at 0; without it a reader would start at the limit and
        // see no pixels.
        buffer.rewind()
        return arrayOf(object : Image.Plane() {
            // The row stride is exactly width*4, with no padding, consistent with a pixel stride
            // of 4.
            override fun getRowStride() = width * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenRecordingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use calls AppPref.getInstance() again.
     */
    private val pref get() = AppPref.getInstance()

    @Before
    fun reset() {
        addStorage()
        // Preferences and AppConstants are shared across tests, so each test starts from cleared
        // settings, an idle state and an empty output path.
        pref.sharedPreferences.edit().clear().commit()
        // A zero delay makes recording start within the start command itself; the countdown test
        // sets its own value.
        pref.setValue(AppPref.TIME_DELAY_BEFORE_RECORDING, 0)
        AppConstants.recording = false
        AppConstants.sessionFlag = false
        AppConstants.recordingState = RecordingState.IDLE
        AppConstants.outputPath = ""
    }

    /**
     * The projection binder is put under the system's media projection extra key, as a granted
     * consent result would carry it.
     */
    private fun consent() =
        Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", FakeProjection())

    /**
     * The consent intent goes under "intent_date" with RESULT_OK, and the service runs create plus
     * one start command with start ID 1.
     */
    private fun start(action: String) = Robolectric.buildService(
        ScreenRecordingService::class.java,
        Intent(app, ScreenRecordingService::class.java).setAction(action)
            .putExtra("result_code", Activity.RESULT_OK).putExtra("intent_date", consent())
    ).create().startCommand(0, 1).get()

    /**
     * The field is read on every call, so after the service swaps recorders the new one is
     * returned.
     */
    private fun recorder(service: ScreenRecordingService) =
        ScreenRecordingService::class.java.getDeclaredField("mediaRecorder")
            .apply { isAccessible = true }.get(service) as MediaRecorder

    /**
     * Collects the text of every TextView window, which is how the overlay text shows up.
     */
    private fun overlayTexts() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun consentStartsARecordingWithTheSavedSettingsAndTheNextPressStopsIt() {
        pref.setValue(AppPref.PREF_VIDEO_RESOLUTION, "1920x1080")
        pref.setValue(AppPref.VIDEO_ORIENTATION, 0)
        pref.setValue(AppPref.PREF_VIDEO_BITRATE, "8000")
        pref.setValue(AppPref.PREF_VIDEO_FRAMERATE, "24")
        pref.setValue(AppPref.PREF_VIDEO_ENCODER, MediaRecorder.VideoEncoder.HEVC)
        pref.setValue(AppPref.PREF_AUDIO_BITRATE, 128)
        pref.setValue(AppPref.PREF_AUDIO_CHANNEL, 2)
        pref.setValue(AppPref.SHOW_TEXT, true)
        pref.setValue(AppPref.OVERLAY_TEXT, "On air")

        val check = Robolectric.buildActivity(
            CheckPermissionForScreenRecordingActivity::class.java,
            Intent(app, CheckPermissionForScreenRecordingActivity::class.java)
                .putExtra("needMediaProjection", true).putExtra("isForVideoRecording", true)
        ).setup().get()
        val request = shadowOf(check).nextStartedActivityForResult
        // 403 is the request code the permission activity must use for the consent request.
        assertEquals(403, request.requestCode)
        // Returning RESULT_OK with consent makes the activity finish and forward a start command
        // to the service; that command is captured next.
        shadowOf(check).receiveResult(request.intent, Activity.RESULT_OK, consent())
        assertTrue(check.isFinishing)
        val command = shadowOf(app).nextStartedService
        assertEquals("ACTION_MEDIA_PROJECTION", command.action)

        val service = Robolectric.buildService(ScreenRecordingService::class.java, command).create().startCommand(0, 1).get()
        val recorder = shadowOf(recorder(service))
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        // Worked values: resolution "1920x1080" with orientation 0 gives width 1080 and height
        // 1920. Bitrate "8000" becomes 8,000,000 (times 1000), and audio bitrate 128 becomes
        // 128,000.
        assertEquals(
            listOf(1080, 1920, 24, 8_000_000, MediaRecorder.VideoEncoder.HEVC, MediaRecorder.AudioSource.MIC, 128_000, 2),
            with(recorder) { listOf(videoWidth, videoHeight, videoFrameRate, videoEncodingBitRate, videoEncoder, audioSource, audioEncodingBitRate, audioChannels) }
        )
        // Videos go to a Videos folder under the first external media directory, and the same path
        // is published in AppConstants.outputPath.
        assertEquals(File(app.externalMediaDirs[0], "Videos").path, File(recorder.outputPath).parent)
        assertEquals(recorder.outputPath, AppConstants.outputPath)
        assertTrue(AppConstants.recording && AppConstants.sessionFlag)
        assertTrue("On air" in overlayTexts())

        // On API 34+ the second press comes back through the consent screen with the same action.
        service.onStartCommand(command, 0, 2)
        // The same action arriving while recording counts as a stop: the recorder is released, the
        // flags and path are cleared, and the overlay text is removed.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertFalse(AppConstants.recording || AppConstants.sessionFlag)
        assertEquals("", AppConstants.outputPath)
        assertEquals(RecordingState.IDLE, AppConstants.recordingState)
        assertFalse("On air" in overlayTexts())
    }

    @Test
    fun countdownKeepsTheButtonBusyAndTheOverlayHidden() {
        // A 3-second delay makes the service count down before recording.
        pref.setValue(AppPref.TIME_DELAY_BEFORE_RECORDING, 3)
        val overlay = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1).get()

        start("ACTION_MEDIA_PROJECTION")
        assertTrue(RecordingState.isBusy())
        assertFalse(AppConstants.recording)
        // The first countdown toast shows 3, while the state is busy and the overlay is hidden.
        assertEquals("3", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, overlay.getOverlayView()!!.visibility)

        // Running the main looper 3 s ahead lets the countdown finish, so recording starts and the
        // overlay comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(RecordingState.isBusy())
        assertTrue(AppConstants.recording)
        assertEquals(View.VISIBLE, overlay.getOverlayView()!!.visibility)
    }

    @Test
    fun reachingTheSizeLimitGoesOnInANewFile() {
        pref.setValue(AppPref.IS_MAX_SIZE_FOR_VIDEO_ON, true)
        // 50 means megabytes: 50 * 1024 * 1024 = 52,428,800 bytes become the recorder's max file
        // size.
        pref.setValue(AppPref.PREF_VIDEO_SIZE, 50L)
        val service = start("ACTION_MEDIA_PROJECTION")
        val full = recorder(service)
        assertEquals(50L * 1024 * 1024, shadowOf(full).maxFileSize)

        Thread.sleep(1000) // file names carry the second they start in
        // Reports the size limit as the recorder would; the service must release this recorder and
        // start a new one on another file.
        shadowOf(full).infoListener.onInfo(full, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0)
        val next = shadowOf(recorder(service))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(full).state)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, next.state)
        // Different paths rely on the 1 s sleep above, since names carry the start second.
        assertNotEquals(shadowOf(full).outputPath, next.outputPath)
        assertEquals(next.outputPath, AppConstants.outputPath)
    }

    @Test
    fun stopOptionsEndTheRecordingOnAShakeOrScreenOff() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The accelerometer must be registered before the service starts, so it can find one to
        // listen to.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        // Values are given in g and multiplied by GRAVITY_EARTH to give the m/s² the sensor
        // reports.
        fun move(vararg g: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, g.map { it * SensorManager.GRAVITY_EARTH }.toFloatArray()).build())
        fun screenOff() {
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            shadowOf(Looper.getMainLooper()).idle()
        }

        pref.setValue(AppPref.STOP_ON_SHAKE, true)
        pref.setValue(AppPref.STOP_RECORDING_ON_SCREEN_OFF, false)
        start("ACTION_MEDIA_PROJECTION")
        // About 1.22 g overall; this gentle move must not count as a shake.
        move(0.5f, 1f, 0.5f)
        // With the screen-off option false, turning the screen off must not stop the recording.
        screenOff()
        assertTrue(AppConstants.recording)
        // About 3.08 g overall; this move must stop the recording.
        move(2.5f, 1.5f, 1f)
        assertFalse(AppConstants.recording)

        // The second half starts a fresh recording with the screen-off option on, so now screen
        // off alone must stop it.
        pref.setValue(AppPref.STOP_RECORDING_ON_SCREEN_OFF, true)
        start("ACTION_MEDIA_PROJECTION")
        assertTrue(AppConstants.recording)
        screenOff()
        assertFalse(AppConstants.recording)
    }

    @Test
    @Config(shadows = [RedFrameImage::class])
    fun screenshotIsSavedInTheChosenFormatAndOpened() {
        pref.setValue(AppPref.PREF_IMAGE_FORMAT, 4) // PNG
        // The screenshot action must hand over to AskCapturePermissionActivity instead of starting
        // a recording.
        start("ACTION_MEDIA_PROJECTION_FOR_SCREENSHOT")
        val capture = shadowOf(app).nextStartedActivity
        assertEquals(AskCapturePermissionActivity::class.java.name, capture.component?.className)

        val activity = Robolectric.buildActivity(AskCapturePermissionActivity::class.java, capture).setup().get()
        // Runs the main-looper tasks due within the next 500 ms, after which the activity's image
        // reader exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val reader = AskCapturePermissionActivity::class.java.getDeclaredField("imageReader")
            .apply { isAccessible = true }.get(activity) as ImageReader
        // Drawing one frame onto the reader's surface produces an image; with RedFrameImage its
        // planes hold pixels for the save.
        reader.surface.run { unlockCanvasAndPost(lockCanvas(null).apply { drawColor(Color.RED) }) }
        shadowOf(Looper.getMainLooper()).idle()

        // single() also asserts that exactly one screenshot file was written.
        val saved = File(app.externalMediaDirs[0], "Screenshots").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        // The first four bytes of every PNG file are 0x89 followed by PNG, so the file really is
        // PNG and not just named so.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), saved.readBytes().copyOf(4))
        val viewer = shadowOf(app).nextStartedActivity
        // After saving, a view intent for an image is started to open the file.
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("image/*", viewer.type)
        // one frame is taken: the capture display is let go
        assertEquals(1, app.getSystemService(DisplayManager::class.java).displays.size)
    }
}
