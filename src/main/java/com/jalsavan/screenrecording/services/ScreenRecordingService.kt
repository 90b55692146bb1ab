/*
 * Moves a recording through AppConstants.recordingState: COUNTDOWN, then RECORDING or PAUSED, then
 * back to IDLE. AppConstants.recording is the flag that stopRecording checks first. onStartCommand
 * receives the consent result and builds the MediaProjection. startCountdown then leads to
 * startRecording, which builds a MediaRecorder from the AppPref settings, points a VirtualDisplay
 * at its surface and adds the chosen overlay windows. Stopping can come from the record button,
 * the screen turning off, a shake, a magic-button action or the projection ending; each path runs
 * stopRecording, which tears everything down and scans the finished file. Other components reach
 * the running service through getInstance.
 */
package com.jalsavan.screenrecording.services

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.dialog.AppConstants
import app.dialog.FileUtils
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.activities.AskCapturePermissionActivity
import com.jalsavan.screenrecording.activities.CheckPermissionForScreenRecordingActivity
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import de.hdodenhof.circleimageview.CircleImageView
import refresh.ActivityRefreshManager
import utils.RecordingState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Records the screen: after a countdown of "timerBeforeRecording" seconds, the MediaProjection
 * mirrors the screen into a VirtualDisplay whose surface feeds a MediaRecorder set up from the saved
 * settings. While it records, the overlays the settings switch on are shown. The projection also
 * serves AskCapturePermissionActivity for screenshots.
 */
class ScreenRecordingService : Service(), SensorEventListener {

    /**
     * Set in onCreate before any receiver, callback or command can read it.
     */
    private lateinit var appPref: AppPref
    private var windowManager: WindowManager? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * The consent Intent is kept so the capture activity can be handed the same result again.
     */
    private var projectionData: Intent? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaRecorder: MediaRecorder? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * startRecording sets the size before newRecorder reads it. startNextFile reuses it, so split
     * files keep the same size.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Kept apart from overlays because the camera must be destroyed, not only removed from the
     * window.
     */
    private var cameraView: CameraView? = null
    /**
     * Every window added by addOverlay, so that removeOverlays can take them all down.
     */
    private val overlays = ArrayList<View>()

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The default is true, so turning the screen off stops the recording unless the user
            // switched this off.
            if (appPref.getValue(AppPref.STOP_RECORDING_ON_SCREEN_OFF, true)) stopRecording()
        }
    }

    /** The system (or stop()) ended the projection: nothing more can be recorded. */
    private val projectionCallback = object : MediaProjection.Callback() {
        // This also fires when stopRecording itself stops the projection. The repeat call returns
        // at once, because recording is already false by then.
        override fun onStop() {
            stopRecording()
        }
    }

    override fun onCreate() {
        super.onCreate()
        appPref = AppPref.getInstance()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Enters the foreground before onStartCommand builds a projection. Newer Android versions
        // allow a projection only inside a foreground service of the media-projection type.
        startForegroundNotification()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The extras "result_code" and "intent_date" carry the consent result under these names.
        val resultCode = intent?.getIntExtra("result_code", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        val data: Intent? = intent?.getParcelableExtra("intent_date")
        when (intent?.action) {
            // The record button after the consent: a second press stops the running recording.
            "ACTION_MEDIA_PROJECTION" -> if (AppConstants.recording) {
                stopRecording()
            } else if (createProjection(resultCode, data)) {
                startCountdown()
            }

            // A recording keeps its projection; the screenshot uses it too.
            "ACTION_MEDIA_PROJECTION_FOR_SCREENSHOT" ->
                if (AppConstants.recording || createProjection(resultCode, data)) openCapture()
        }
        // After the system kills the service it is not recreated, so a new recording starts again
        // from the consent activity.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The countdown is cancelled first, so onFinish cannot start a recording on a destroyed
     * service. stopRecording does nothing when no recording is running, so the projection is also
     * stopped here for the countdown and screenshot cases.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        stopRecording()
        mediaProjection?.stop()
        mediaProjection = null
        clearState()
        instance = null
        super.onDestroy()
    }

    /**
     * Null before any consent and after every stop.
     */
    fun getMediaProjection(): MediaProjection? = mediaProjection

    /** Record button: stops a running recording, else starts one, asking for consent when there is no projection. */
    fun onRecordButtonClicked() {
        when {
            RecordingState.isBusy() -> {}
            AppConstants.recording -> stopRecording()
            // A projection kept from a screenshot consent lets the recording start without asking
            // again.
            mediaProjection != null -> startCountdown()
            else -> startActivity(
                Intent(this, CheckPermissionForScreenRecordingActivity::class.java)
                    .putExtra("needMediaProjection", true)
                    .putExtra("isForVideoRecording", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Screenshot button: AskCapturePermissionActivity asks for consent itself when there is no projection. */
    fun startCaptureOverlay() {
        // This reuses the consent already given, whether it came from a recording or from an
        // earlier screenshot.
        if (mediaProjection != null) {
            openCapture()
        } else {
            startActivity(Intent(this, AskCapturePermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun openCapture() {
        // AskCapturePermissionActivity shows the overlay again after the capture.
        OverlayService.getInstance()?.getOverlayView()?.visibility = View.GONE
        startActivity(
            Intent(this, AskCapturePermissionActivity::class.java)
                .putExtra("intent_date", projectionData)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Returns whether a projection was obtained. projectionData is stored even when it was not.
     */
    private fun createProjection(resultCode: Int, data: Intent?): Boolean {
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjection = manager.getMediaProjection(resultCode, data)
        projectionData = data
        // API 34+ refuses a virtual display from a projection without a registered callback.
        mediaProjection?.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
        return mediaProjection != null
    }

    private fun startCountdown() {
        // These flags are set before the timer starts, so other components see the countdown state
        // for its whole length.
        AppConstants.sessionFlag = true
        AppConstants.recordingState = RecordingState.COUNTDOWN
        OverlayService.getInstance()?.getOverlayView()?.visibility = View.GONE
        // The default is 3 seconds. A value of 0 gives a zero-length timer, whose onFinish runs
        // straight away.
        val seconds = appPref.getValue(AppPref.TIME_DELAY_BEFORE_RECORDING, 3)
        countDownTimer = object : CountDownTimer(seconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The remaining time is rounded up, so the toasts show whole seconds: 2999 ms left
                // shows "3".
                Toast.makeText(
                    this@ScreenRecordingService, ((millisUntilFinished + 999) / 1000).toString(), Toast.LENGTH_SHORT
                ).show()
            }

            override fun onFinish() {
                // Brings back the floating overlay that was hidden when the countdown began,
                // before the recorder starts.
                OverlayService.getInstance()?.showOverlay()
                startRecording()
            }
        }.start()
    }

    private fun startRecording() {
        val metrics = resources.displayMetrics
        // "1280x720" → the long and the short side; the orientation says which one is the width.
        val sides = appPref.getValue(AppPref.PREF_VIDEO_RESOLUTION, "1280x720").lowercase()
            .split("x").mapNotNull { it.trim().toIntOrNull() }
        // A setting that cannot be parsed falls back to the display's own sides. A single number
        // such as "720" makes both sides 720.
        val longSide = sides.maxOrNull() ?: maxOf(metrics.widthPixels, metrics.heightPixels)
        val shortSide = sides.minOrNull() ?: minOf(metrics.widthPixels, metrics.heightPixels)
        // 90 means landscape and -1 follows the current display shape; any other value is
        // portrait. So "1280x720" records at 1280 × 720 with 90 and at 720 × 1280 with 0.
        val landscape = when (appPref.getValue(AppPref.VIDEO_ORIENTATION, 0)) {
            90 -> true
            -1 -> metrics.widthPixels > metrics.heightPixels
            else -> false
        }
        videoWidth = if (landscape) longSide else shortSide
        videoHeight = if (landscape) shortSide else longSide

        // The recorder is prepared first, so its surface exists when the virtual display is
        // created to draw into it.
        val recorder = newRecorder()
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenRecording", videoWidth, videoHeight, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
        )
        // The state flags change only after start returns, so a start that throws leaves recording
        // false.
        recorder.start()
        mediaRecorder = recorder
        AppConstants.recording = true
        AppConstants.recordingState = RecordingState.RECORDING

        // The receiver and the shake listener registered here are removed in stopRecording, which
        // runs its teardown only after this point has set recording.
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        if (appPref.getValue(AppPref.STOP_ON_SHAKE, false)) {
            val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL
            )
        }
        showOverlays()
    }

    /** A prepared recorder writing a new file in the Videos directory; its path is AppConstants.outputPath. */
    private fun newRecorder(): MediaRecorder {
        // From Android S on, the constructor that takes a Context is used; older versions have
        // only the no-argument one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        val withAudio = appPref.getValue(AppPref.IS_AUDIO_ENABLE, true)
        // MediaRecorder needs this call order: sources, then output format, then file, size and
        // encoders, then prepare. A call out of order throws IllegalStateException.
        if (withAudio) recorder.setAudioSource(appPref.getValue(AppPref.PREF_AUDIO_SOURCE, MediaRecorder.AudioSource.MIC))
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // The path is kept in a shared field, so stopRecording and startNextFile know which file
        // to scan.
        AppConstants.outputPath = FileUtils.getVideoDirectory(this) + File.separator + "Recording_" +
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".mp4"
        recorder.setOutputFile(AppConstants.outputPath)
        recorder.setVideoSize(videoWidth, videoHeight)
        // The saved values are MediaRecorder's own encoder constants; bitrates are saved in kbps.
        recorder.setVideoEncoder(appPref.getValue(AppPref.PREF_VIDEO_ENCODER, MediaRecorder.VideoEncoder.H264))
        // Kilobits per second times 1000. The default "10000" gives 10,000,000 bps.
        recorder.setVideoEncodingBitRate(appPref.getValue(AppPref.PREF_VIDEO_BITRATE, "10000").toInt() * 1000)
        recorder.setVideoFrameRate(appPref.getValue(AppPref.PREF_VIDEO_FRAMERATE, "30").toInt())
        if (withAudio) {
            recorder.setAudioEncoder(appPref.getValue(AppPref.PREF_AUDIO_ENCODER, MediaRecorder.AudioEncoder.AAC))
            // The default 64 gives 64,000 bps.
            recorder.setAudioEncodingBitRate(appPref.getValue(AppPref.PREF_AUDIO_BITRATE, 64) * 1000)
            recorder.setAudioSamplingRate(appPref.getValue(AppPref.PREF_AUDIO_SAMPLE_RATE, 44100))
            recorder.setAudioChannels(appPref.getValue(AppPref.PREF_AUDIO_CHANNEL, 1))
        }
        if (appPref.getValue(AppPref.IS_MAX_SIZE_FOR_VIDEO_ON, false)) {
            // Megabytes to bytes. The default 100 gives 104,857,600 bytes.
            recorder.setMaxFileSize(appPref.getValue(AppPref.PREF_VIDEO_SIZE, 100L) * 1024 * 1024)
            // Only MAX_FILESIZE_REACHED starts a new file; other info codes are ignored.
            recorder.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) startNextFile()
            }
        }
        // prepare comes after every setting, because the recorder cannot be configured once it is
        // prepared.
        recorder.prepare()
        return recorder
    }

    /** The size limit was reached: the full file is kept and the recording goes on in a new one. */
    private fun startNextFile() {
        // Read before newRecorder replaces AppConstants.outputPath with the next file's path.
        val finishedPath = AppConstants.outputPath
        releaseRecorder()
        FileUtils.scanMediaFile(this, finishedPath)
        val recorder = newRecorder()
        // The same virtual display switches to the new recorder's surface, so the projection and
        // the display stay alive across the split. The recording state flags are left unchanged.
        virtualDisplay?.surface = recorder.surface
        recorder.start()
        mediaRecorder = recorder
    }

    private fun releaseRecorder() {
        try {
            // Whatever stop throws, release and clearing the field still run.
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            // stop() throws when no frame was written (or the size limit already stopped it).
            e.printStackTrace()
        }
        mediaRecorder?.release()
        mediaRecorder = null
    }

    private fun stopRecording() {
        // This check makes repeat calls harmless: shake events, the projection callback, onDestroy
        // and the magic button can all reach this method.
        if (!AppConstants.recording) return
        AppConstants.recording = false
        unregisterReceiver(screenOffReceiver)
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        removeOverlays()
        // Captured before clearState blanks AppConstants.outputPath.
        val path = AppConstants.outputPath
        releaseRecorder()
        virtualDisplay?.release()
        virtualDisplay = null
        // Stopping the projection fires projectionCallback.onStop, which returns at once because
        // recording is already false.
        mediaProjection?.stop()
        mediaProjection = null
        FileUtils.scanMediaFile(this, path)
        clearState()
        ActivityRefreshManager.reset()
    }

    /**
     * Shared by stopRecording and onDestroy. It also brings back the overlay that a cancelled
     * countdown left hidden.
     */
    private fun clearState() {
        AppConstants.outputPath = ""
        AppConstants.sessionFlag = false
        AppConstants.recordingState = RecordingState.IDLE
        OverlayService.getInstance()?.showOverlay()
    }

    /**
     * Decides from AppConstants.recordingState alone: PAUSED resumes, and any other state pauses.
     */
    private fun pauseOrResume() {
        if (AppConstants.recordingState == RecordingState.PAUSED) {
            mediaRecorder?.resume()
            AppConstants.recordingState = RecordingState.RECORDING
        } else {
            mediaRecorder?.pause()
            AppConstants.recordingState = RecordingState.PAUSED
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Divides the acceleration by gravity to get g. At rest this is about 1 g. A jolt of 27
        // m/s² gives about 2.75 g, which is above 2.7 and stops the recording.
        val (x, y, z) = event.values
        if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > SHAKE_THRESHOLD) stopRecording()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** The overlays the settings switch on, each with its saved look, stacked down the left edge. */
    private fun showOverlays() {
        // Overlays start at fractions of the screen height. On a 2400 px screen the step is 480,
        // so the text sits at y 240, the logo at 480, the camera at 960 and the magic button at
        // 1920.
        val step = resources.displayMetrics.heightPixels / 5
        if (appPref.getValue(AppPref.SHOW_TEXT, false)) {
            val border = appPref.getValue(AppPref.SHOW_TEXT_BORDER_SIZE, 0)
            val banner = TextView(this).apply {
                text = appPref.getValue(AppPref.OVERLAY_TEXT, getString(R.string.app_name))
                textSize = appPref.getValue(AppPref.OVERLAY_TEXT_SIZE, 20.0f)
                setTextColor(appPref.getValue(AppPref.SHOW_TEXT_TEXT_COLOR, Color.WHITE))
                // The border size is also used as padding, so the text stays inside the stroke.
                setPadding(border, border, border, border)
                background = GradientDrawable().apply {
                    setColor(appPref.getValue(AppPref.SHOW_TEXT_BACKGROUND_COLOR, Color.parseColor("#6464D8")))
                    cornerRadius = 5f
                    setStroke(border, appPref.getValue(AppPref.SHOW_TEXT_BORDER_COLOR, Color.WHITE))
                }
            }
            addOverlay(banner, WRAP, WRAP, step / 2, appPref.getValue(AppPref.SHOW_TEXT_LOCK_POSITION, false))
        }
        val logoPath = appPref.getValue(AppPref.LOGO_IMAGE_PATH, "")
        // An empty path skips the logo even when the logo is switched on.
        if (appPref.getValue(AppPref.LOGO_IMAGE, false) && logoPath.isNotEmpty()) {
            val size = appPref.getValue(AppPref.LOGO_IMAGE_SIZE, 280)
            val logo = CircleImageView(this).apply {
                // decodeFile gives null for a missing or unreadable file, which leaves the circle
                // blank.
                setImageBitmap(BitmapFactory.decodeFile(logoPath))
                alpha = appPref.getValue(AppPref.LOGO_IMAGE_OPACITY, 1.0f)
                borderWidth = appPref.getValue(AppPref.LOGO_IMAGE_BORDER_SIZE, 0)
                borderColor = appPref.getValue(AppPref.LOGO_IMAGE_BORDER_COLOR, Color.WHITE)
            }
            addOverlay(logo, size, size, step, appPref.getValue(AppPref.LOGO_IMAGE_LOCK_POSITION, false))
        }
        if (appPref.getValue(AppPref.CAMERA_VIEW, false)) {
            val size = appPref.getValue(AppPref.CAMERA_VIEW_SIZE, 310)
            val camera = CameraView(this).apply {
                facing = Facing.FRONT
                background = GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(
                        appPref.getValue(AppPref.CAMERA_VIEW_BORDER_SIZE, 0),
                        appPref.getValue(AppPref.CAMERA_VIEW_BORDER_COLOR, Color.WHITE)
                    )
                }
            }
            // The camera window is 1.5 times as tall as it is wide: 310 gives 310 × 465.
            addOverlay(camera, size, (size * 1.5f).roundToInt(), step * 2, appPref.getValue(AppPref.CAMERA_VIEW_LOCK_POSITION, false))
            // The camera opens only after its window is added. removeOverlays destroys it through
            // cameraView.
            camera.open()
            cameraView = camera
        }
        if (appPref.getValue(AppPref.SHOW_MAGIC_BUTTON, false)) {
            // The design dialog saves 0 for a size or colour left unchosen.
            val size = appPref.getValue(AppPref.MAGIC_BUTTON_SIZE, 0)
            // A saved size of 40 gives a 100 × 40 window. A size of 0 lets the window wrap to the
            // text.
            val button = TextView(this).apply {
                text = getString(R.string.record_magic_button)
                gravity = Gravity.CENTER
                setTextColor(appPref.getValue(AppPref.MAGIC_BUTTON_TEXT_COLOR, 0).takeIf { it != 0 }
                    ?: ContextCompat.getColor(this@ScreenRecordingService, R.color.brightViolet))
                setBackgroundColor(appPref.getValue(AppPref.MAGIC_BUTTON_BACKGROUND_COLOR, 0).takeIf { it != 0 } ?: Color.WHITE)
                alpha = appPref.getValue(AppPref.MAGIC_BUTTON_OPACITY, 1f)
            }
            // Actions: 0 pause/resume, 1 stop, 2 draw, 3 screen capture.
            val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent) = true
                // Defaults when nothing is saved: a single tap pauses or resumes, a double tap and
                // a long press stop, and a fling starts drawing.
                override fun onSingleTapConfirmed(e: MotionEvent) = runAction(AppPref.MAGIC_BUTTON_SINGLE_TAP, 0)
                override fun onDoubleTap(e: MotionEvent) = runAction(AppPref.MAGIC_BUTTON_DOUBLE_TAP, 1)
                override fun onLongPress(e: MotionEvent) {
                    runAction(AppPref.MAGIC_BUTTON_LONG_PRESS, 1)
                }

                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) =
                    runAction(AppPref.MAGIC_BUTTON_SWIPE, 2)
            })
            addOverlay(
                button, if (size != 0) (size * 2.5).toInt() else WRAP, if (size != 0) size else WRAP,
                step * 4, appPref.getValue(AppPref.MAGIC_BUTTON_LOCK_POSITION, false), detector
            )
        }
    }

    /**
     * Always returns true, so every gesture counts as handled. Saved values other than 0 to 3 do
     * nothing.
     */
    private fun runAction(key: String, default: Int): Boolean {
        when (appPref.getValue(key, default)) {
            0 -> pauseOrResume()
            1 -> stopRecording()
            2 -> startDrawing()
            3 -> startCaptureOverlay()
        }
        return true
    }

    /** A full-screen layer the finger draws on in "gestureColor"; the next tap removes it. */
    @SuppressLint("ClickableViewAccessibility")
    private fun startDrawing() {
        // One Path collects every stroke. Each ACTION_DOWN starts a new sub-path with moveTo, so
        // separate strokes are not joined by a line.
        val path = Path()
        val paint = Paint().apply {
            color = appPref.getValue(AppPref.GESTURE_COLOR, Color.WHITE)
            style = Paint.Style.STROKE
            strokeWidth = 8f
            isAntiAlias = true
        }
        val layer = object : View(this) {
            override fun onDraw(canvas: Canvas) {
                canvas.drawPath(path, paint)
            }
        }
        val tap = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // The layer is also dropped from overlays, so removeOverlays never tries to remove
                // it a second time.
                overlays.remove(layer)
                windowManager?.removeView(layer)
                return true
            }
        })
        // Locked with y 0 and MATCH_PARENT, so the layer covers the screen and does not move.
        addOverlay(layer, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, true)
        // This replaces the touch listener that addOverlay installed, so the layer draws instead
        // of running the drag code.
        layer.setOnTouchListener { _, event ->
            if (!tap.onTouchEvent(event)) {
                // The detector reports only a finished single tap as handled. Down and move events
                // therefore fall through to the path, and a tap without movement removes the
                // layer.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
                    MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
                }
                layer.invalidate()
            }
            true
        }
    }

    /** Adds a window at the left edge; unless locked, a drag moves it. Gestures are read in screen coordinates. */
    @SuppressLint("ClickableViewAccessibility")
    private fun addOverlay(view: View, width: Int, height: Int, y: Int, locked: Boolean, detector: GestureDetector? = null) {
        // TYPE_APPLICATION_OVERLAY is used on O and later, TYPE_PHONE before. FLAG_NOT_FOCUSABLE
        // sends key input to the app underneath instead of the overlay.
        val params = WindowManager.LayoutParams(
            width, height,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        ).apply {
            // TOP and START make x and y offsets from the top-left corner, so drag deltas can be
            // added to them directly.
            gravity = Gravity.TOP or Gravity.START
            this.y = y
        }
        // Each overlay's lambda keeps its own drag start values.
        var startX = 0
        var startY = 0
        var downX = 0f
        var downY = 0f
        // The detector gets a copy placed at raw screen coordinates, which stay steady while the
        // window moves under the finger. The copy is recycled right after use.
        view.setOnTouchListener { _, event ->
            val onScreen = MotionEvent.obtain(event).apply { setLocation(event.rawX, event.rawY) }
            detector?.onTouchEvent(onScreen)
            onScreen.recycle()
            if (!locked) when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    downX = event.rawX
                    downY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    // A window at x 0, with the finger going down at raw x 100 and moving to 160,
                    // moves to x 60.
                    params.x = startX + (event.rawX - downX).toInt()
                    params.y = startY + (event.rawY - downY).toInt()
                    windowManager?.updateViewLayout(view, params)
                }
            }
            // Every event is claimed, so the window keeps receiving the whole gesture.
            true
        }
        windowManager?.addView(view, params)
        overlays.add(view)
    }

    private fun removeOverlays() {
        // The camera is destroyed before its window is removed with the other overlays.
        cameraView?.destroy()
        cameraView = null
        // Only windows still in the list are removed. A drawing layer that was tapped away has
        // already taken itself out.
        overlays.forEach { windowManager?.removeView(it) }
        overlays.clear()
    }

    private fun startForegroundNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is needed on O and later. IMPORTANCE_LOW posts the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.record_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.colorAccent))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.record_notification_text))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Refused without the user's capture consent (declined): the service stops, as
            // OverlayService does.
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } catch (e: Exception) {
                stopSelf()
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "screen_recording"
        private const val NOTIFICATION_ID = 1235
        private const val WRAP = WindowManager.LayoutParams.WRAP_CONTENT

        /** Acceleration, in g, that counts as a shake. */
        private const val SHAKE_THRESHOLD = 2.7f

        /** Set in onCreate and cleared in onDestroy. */
        @SuppressLint("StaticFieldLeak")
        private var instance: ScreenRecordingService? = null

        /**
         * Returns null when the service is not running.
         */
        fun getInstance(): ScreenRecordingService? = instance
    }
}
