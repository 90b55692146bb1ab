/*
 * Runs a foreground service that draws a draggable floating button over other apps and, on a tap,
 * expands a left or right panel of recording, screenshot, mic, camera and settings controls.
 * onCreate posts the foreground notification and publishes the instance through the companion
 * object, and onStartCommand adds the overlay window once. Every control reports to one onTouch
 * handler that dispatches by view id. The button and cancel icons go to handleTouch for dragging,
 * edge snapping and expand/collapse. The other controls start activities, call
 * ScreenRecordingService, or flip the "isAudioEnable" and "cameraView" preferences. onRightSide
 * and the touch-down fields are state shared between the DOWN, MOVE and UP events and snapToSide.
 */
package com.jalsavan.screenrecording.services

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.activities.CheckPermissionForScreenRecordingActivity
import com.jalsavan.screenrecording.activities.ScreenRecorderSettings
import com.jalsavan.screenrecording.activities.SplashActivity

import listeners.AudioChangeListener
import listeners.CameraButtonListener

/**
 * Serves as the touch listener for every overlay control, so the view id alone decides the
 * behaviour. onBind returns null, so other components reach the service through getInstance
 * instead of binding.
 */
class OverlayService : Service(), View.OnTouchListener {

    /**
     * Stays null until createOverlayView runs, so the safe call in onDestroy skips removeView when
     * no window was ever added.
     */
    private var windowManager: WindowManager? = null
    private var overlayView: RelativeLayout? = null
    /**
     * handleTouch and snapToSide keep at most one of the two panels and the floating button
     * visible at a time.
     */
    private var rightSideFullView: RelativeLayout? = null
    private var leftSideFullView: RelativeLayout? = null
    private var overlayButton: ImageView? = null
    private var cancelRight: ImageView? = null
    private var cancelLeft: ImageView? = null
    private var screenRecordControllerRight: ImageView? = null
    private var screenRecordControllerLeft: ImageView? = null
    private var screenShotRight: ImageView? = null
    private var screenShotLeft: ImageView? = null
    private var micRight: ImageView? = null
    private var micLeft: ImageView? = null
    private var cameraRight: ImageView? = null
    private var cameraLeft: ImageView? = null
    private var settingRight: ImageView? = null
    private var settingLeft: ImageView? = null

    /**
     * Set on every ACTION_UP from the button or a cancel icon and in snapToSide. It decides which
     * panel the next tap opens, and its initial false matches the starting x of 0.
     */
    private var onRightSide = false

    /**
     * Written on ACTION_DOWN and read by the MOVE and UP that follow. The button and both cancel
     * icons share these fields, so a press on a cancel icon also resets them.
     */
    private var touchDownTime = 0L
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * Window position at touch-down; each MOVE adds the total finger offset to it, so the position
     * is absolute and per-event deltas don't accumulate.
     */
    private var initialParamX = 0
    private var initialParamY = 0
    private var touchDownRawX = 0
    private var touchDownRawY = 0

    // Listener notified when the camera toggle changes
    private var cameraButtonListener: CameraButtonListener? = null

    /** Callback when user toggles audio from overlay */
    private var audioToggleListener: AudioChangeListener? = null

    override fun onCreate() {
        super.onCreate()
        // startForeground is reached from onCreate, before any start command is handled, and the
        // instance is published only after that.
        startForegroundNotification()
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the overlay window so it doesn't outlive the service, and clearing instance
        // makes getInstance return null afterwards.
        windowManager?.removeView(overlayView)
        instance = null
    }

    /**
     * The first start command inflates the view and adds it to the window manager; later ones keep
     * it. With START_STICKY the system may restart the service with a null intent, which is fine
     * here because the intent is never read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (overlayView == null) createOverlayView()
        return START_STICKY
    }

    /** Overlay layout creation */
    @SuppressLint("ClickableViewAccessibility")
    private fun createOverlayView() {
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, so the window size and position come only from the params
        // passed to addView.
        overlayView =
            inflater.inflate(R.layout.layout_overlay_floating_button, null) as RelativeLayout

        // API 26 and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows, and older
        // releases use TYPE_PHONE. Either way, addView needs the draw-over-other-apps permission.
        val layoutFlag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        }

        // WRAP_CONTENT sizes the window to whichever of the button or panels is visible.
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the window to other windows.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|START gravity, x and y are pixel offsets from the top-left corner, so x = 0
            // is the left edge that handleTouch snaps to.
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = 100
        }

        // When an id is absent from the layout, the cast to a nullable type yields null, and every
        // later safe call on that control is simply skipped.
        overlayButton = overlayView?.findViewById(R.id.ivOverlayButton) as ImageView?
        rightSideFullView = overlayView?.findViewById(R.id.rlRightSideFullView) as RelativeLayout?
        cancelRight = overlayView?.findViewById(R.id.ivCancelRight) as ImageView?

        leftSideFullView = overlayView?.findViewById(R.id.rlLeftSideFullView) as RelativeLayout?
        cancelLeft = overlayView?.findViewById(R.id.ivCancelLeft) as ImageView?

        screenRecordControllerLeft =
            overlayView?.findViewById(R.id.ivScreenRecordControllerLeft) as ImageView?
        screenRecordControllerRight =
            overlayView?.findViewById(R.id.ivScreenRecordControllerRight) as ImageView?

        screenShotLeft = overlayView?.findViewById(R.id.ivScreenShotLeft) as ImageView?
        screenShotRight = overlayView?.findViewById(R.id.ivScreenShotRight) as ImageView?

        micLeft = overlayView?.findViewById(R.id.ivMicLeft) as ImageView?
        micRight = overlayView?.findViewById(R.id.ivMicRight) as ImageView?

        cameraLeft = overlayView?.findViewById(R.id.ivCameraLeft) as ImageView?
        cameraRight = overlayView?.findViewById(R.id.ivCameraRight) as ImageView?

        settingLeft = overlayView?.findViewById(R.id.ivSettingLeft) as ImageView?
        settingRight = overlayView?.findViewById(R.id.ivSettingRight) as ImageView?

        // Initial mic icon check
        val isAudioEnable = AppPref.instance.sharedPreferences.getBoolean("isAudioEnable", true)
        // A missing "isAudioEnable" key counts as on, the same default the mic toggle in onTouch
        // reads.
        if (isAudioEnable) {
            micLeft?.setImageResource(R.drawable.ic_mic_on)
            micRight?.setImageResource(R.drawable.ic_mic_on)
        } else {
            micLeft?.setImageResource(R.drawable.ic_mic_off)
            micRight?.setImageResource(R.drawable.ic_mic_off)
        }

        // Initial camera icon check
        val isCameraOn = AppPref.instance.sharedPreferences.getBoolean("cameraView", false)
        // A missing "cameraView" key counts as off, the same default the camera toggle in onTouch
        // reads.
        if (isCameraOn) {
            cameraLeft?.setImageResource(R.drawable.ic_camera)
            cameraRight?.setImageResource(R.drawable.ic_camera)
        } else {
            cameraLeft?.setImageResource(R.drawable.ic_camera_off)
            cameraRight?.setImageResource(R.drawable.ic_camera_off)
        }

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager?.addView(overlayView, params)

        // Listeners attach after addView. For the action controls, onTouch returns false, so the
        // view's own onTouchEvent decides whether the rest of the gesture is delivered. The action
        // therefore runs on at least ACTION_DOWN.
        overlayButton?.setOnTouchListener(this)
        cancelRight?.setOnTouchListener(this)
        cancelLeft?.setOnTouchListener(this)
        screenRecordControllerLeft?.setOnTouchListener(this)
        screenRecordControllerRight?.setOnTouchListener(this)
        screenShotLeft?.setOnTouchListener(this)
        screenShotRight?.setOnTouchListener(this)
        micLeft?.setOnTouchListener(this)
        micRight?.setOnTouchListener(this)
        cameraLeft?.setOnTouchListener(this)
        cameraRight?.setOnTouchListener(this)
        settingLeft?.setOnTouchListener(this)
        settingRight?.setOnTouchListener(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /** Check if a service is running */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        // On API 26+ getRunningServices reports only the caller's own services, which covers
        // ScreenRecordingService because it belongs to the same app. Any entry with a matching
        // class name counts as running.
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Integer.MAX_VALUE)
            .any { serviceClass.name == it.service.className }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A null view falls through to the else branch and returns false.
        return when (v?.id) {
            // Only the floating button passes true, which lets ACTION_MOVE drag the window. Cancel
            // icons still snap and toggle the panel on release but never move it.
            R.id.ivOverlayButton -> handleTouch(event, true)
            R.id.ivCancelRight, R.id.ivCancelLeft -> handleTouch(event, false)
            R.id.ivScreenRecordControllerLeft, R.id.ivScreenRecordControllerRight -> {
                // The "CloseCamera" broadcast goes out on every path of this branch, before
                // recording is started or toggled.
                sendBroadcast(Intent("CloseCamera"))
                // Only API levels strictly above TIRAMISU (34 and up) use the permission activity,
                // with isForVideoRecording set to true. NEW_TASK is needed to start an activity
                // from a service context, and CLEAR_TASK replaces any existing task stack.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    Intent(
                        baseContext, CheckPermissionForScreenRecordingActivity::class.java
                    ).apply {
                        putExtra("needMediaProjection", true)
                        putExtra("isForVideoRecording", true)
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    }.run { startActivity(this) }
                } else if (!isServiceRunning(ScreenRecordingService::class.java)) {
                    startScreenRecordingService()
                    Handler(Looper.getMainLooper()).postDelayed(
                        { toggleScreenRecording() },
                        100
                    )
                } else {
                    toggleScreenRecording()
                }
                // Every action control returns false, unlike the drag path, which consumes its
                // events.
                false
            }

            R.id.ivScreenShotRight, R.id.ivScreenShotLeft -> {
                // Uses the same version split as recording, but sends isForVideoRecording false
                // and sends no "CloseCamera" broadcast.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    Intent(
                        baseContext, CheckPermissionForScreenRecordingActivity::class.java
                    ).apply {
                        putExtra("needMediaProjection", true)
                        putExtra("isForVideoRecording", false)
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    }.run { startActivity(this) }
                } else if (!isServiceRunning(ScreenRecordingService::class.java)) {
                    startScreenRecordingService()
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            takeScreenshot()
                        },
                        100
                    )
                } else {
                    takeScreenshot()
                }
                false
            }

            R.id.ivMicLeft, R.id.ivMicRight -> {
                // Writes the opposite of the stored value. For example, an unset key reads as
                // true, so setAudioEnabled(false) stores false and shows the mic-off icons.
                val isAudioEnable = AppPref.instance.sharedPreferences.getBoolean("isAudioEnable", true)
                if (isAudioEnable) {
                    setAudioEnabled(false)
                } else {
                    setAudioEnabled(true)
                }
                false
            }

            R.id.ivCameraLeft, R.id.ivCameraRight -> {
                // An unset key reads as false, so the first tap calls setCameraEnabled(true).
                val isCameraView = AppPref.instance.sharedPreferences.getBoolean("cameraView", false)
                if (isCameraView) {
                    setCameraEnabled(false)
                } else {
                    setCameraEnabled(true)
                }
                false
            }

            R.id.ivSettingLeft, R.id.ivSettingRight -> {
                // The settings screen opens as a fresh task that replaces any existing one, and
                // "fromOverlayToSetting" tells it where it was launched from.
                Intent(this, ScreenRecorderSettings::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra("fromOverlayToSetting", true)
                }.run { startActivity(this) }
                false
            }

            else -> {
                false
            }
        }
    }

    // Unified touch handler
    private fun handleTouch(event: MotionEvent?, isOverlayButton: Boolean): Boolean {
        // The non-null cast holds because only children of overlayView route here. The view's own
        // params object is mutated in place and pushed back through updateViewLayout.
        val params = overlayView?.layoutParams as WindowManager.LayoutParams
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownTime = System.currentTimeMillis()
                touchDownRawX = event.rawX.toInt()
                touchDownRawY = event.rawY.toInt()
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                initialParamX = params.x
                initialParamY = params.y
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Example: a press at raw (300, 500) with params (0, 100), then a move to (350,
                // 520), sets params to (50, 120). The round drawable marks the dragging state
                // until release.
                if (isOverlayButton) {
                    val newX = initialParamX + (event.rawX.toInt() - touchDownRawX)
                    val newY = initialParamY + (event.rawY.toInt() - touchDownRawY)
                    overlayButton?.setImageResource(R.drawable.ic_round_floating_button)
                    params.x = newX
                    params.y = newY
                    windowManager?.updateViewLayout(overlayView, params)
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                // Half the display width is the snap threshold; for example, 1080 px gives 540.
                val width = resources.displayMetrics.widthPixels / 2
                val duration = System.currentTimeMillis() - touchDownTime
                val dx = (event.rawX - initialTouchX).toInt()
                val dy = (event.rawY - initialTouchY).toInt()

                // Click detection (< 400ms and small movement)
                if (duration < 400 && dx < 5 && dx > -5 && dy < 5 && dy > -5) {
                    // Uses the side from the previous release, before the re-snap below. A hidden
                    // panel on that side is shown in place of the button, and an open one
                    // collapses back to the button.
                    if (onRightSide) {
                        if (rightSideFullView?.visibility == View.GONE) {
                            leftSideFullView?.visibility = View.GONE
                            overlayButton?.visibility = View.GONE
                            rightSideFullView?.visibility = View.VISIBLE
                        } else {
                            leftSideFullView?.visibility = View.GONE
                            rightSideFullView?.visibility = View.GONE
                            overlayButton?.visibility = View.VISIBLE
                        }
                    } else {
                        if (leftSideFullView?.visibility == View.GONE) {
                            rightSideFullView?.visibility = View.GONE
                            overlayButton?.visibility = View.GONE
                            leftSideFullView?.visibility = View.VISIBLE
                        } else {
                            leftSideFullView?.visibility = View.GONE
                            rightSideFullView?.visibility = View.GONE
                            overlayButton?.visibility = View.VISIBLE
                        }
                    }

                    // Example on a 1080 px screen: x = 700 exceeds 540, so x becomes 1080 and
                    // onRightSide becomes true, and the next tap opens the right panel. x = 540 is
                    // not greater, so it snaps left.
                    if (params.x > width) {
                        overlayButton?.setImageResource(R.drawable.ic_right_floating_button)
                        params.x = resources.displayMetrics.widthPixels
                        onRightSide = true
                    } else {
                        overlayButton?.setImageResource(R.drawable.ic_left_floating_button)
                        params.x = 0
                        onRightSide = false
                    }
                    windowManager?.updateViewLayout(overlayView, params)
                    return true
                }

                // Drag on release: snap to left/right
                if (params.x > width) {
                    params.x = resources.displayMetrics.widthPixels
                    onRightSide = true
                } else {
                    params.x = 0
                    onRightSide = false
                }

                rightSideFullView?.visibility = View.GONE
                leftSideFullView?.visibility = View.GONE
                overlayButton?.visibility = View.VISIBLE
                windowManager?.updateViewLayout(overlayView, params)

                // Replaces the round drag drawable with the icon for the side it snapped to.
                if (onRightSide) overlayButton?.setImageResource(R.drawable.ic_right_floating_button)
                else overlayButton?.setImageResource(R.drawable.ic_left_floating_button)
                return true
            }
        }
        // Any other action returns false without moving or snapping the window.
        return false
    }

    // Screen recording toggle
    private fun toggleScreenRecording() {
        // Does nothing when ScreenRecordingService has no published instance.
        ScreenRecordingService.getInstance()?.onRecordButtonClicked()
    }

    // Screenshot
    private fun takeScreenshot() {
        // Like toggleScreenRecording, this does nothing when ScreenRecordingService has no
        // published instance.
        ScreenRecordingService.getInstance()?.startCaptureOverlay()
    }

    // Start foreground with a notification (channel on Android 8+)
    private fun startForegroundNotification() {
        // The channel id is the package name and is used for both the channel and the builder.
        val CHANNEL_ID = packageName
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only on API 26+. This one is low importance, silent, vibration-free,
        // badge-free and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Overlay Service", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.scheduled_notification)
                enableLights(true)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
                lightColor = Color.BLUE
                enableVibration(false)
                vibrationPattern = longArrayOf(0)
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Tapping the notification opens SplashActivity. API 31+ requires an explicit mutability
        // flag on a PendingIntent, hence FLAG_IMMUTABLE.
        val intent = Intent(this, SplashActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_notification)
            setVibrate(longArrayOf(0))
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            color = ContextCompat.getColor(this@OverlayService, R.color.colorAccent)
            setVisibility(NotificationCompat.VISIBILITY_SECRET)
            setStyle(NotificationCompat.BigTextStyle())
            setWhen(0L)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setContentIntent(pendingIntent)
        }

        // Posted with the same id, 1234, that startForeground uses below, so the foreground call
        // takes over this notification rather than adding a second one.
        notificationManager.notify(1234, notificationBuilder.build())

        // API 34+ requires a foreground service type here, and this service declares
        // MEDIA_PROJECTION. If startForeground throws, the service stops itself instead of
        // crashing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(
                    1234,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            } catch (e: Exception) {
                stopSelf()
            }
        } else {
            startForeground(1234, notificationBuilder.build())
        }
    }

    private fun startScreenRecordingService() {
        val serviceIntent = Intent(this, ScreenRecordingService::class.java)
        // ContextCompat calls startForegroundService on API 26+ and startService on older
        // releases.
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    /** Listener for audio changes */
    fun setAudioToggleListener(listener: AudioChangeListener?) {
        // Holds one listener at a time; passing null clears it, and a new one replaces the
        // previous.
        audioToggleListener = listener
    }

    /** Listener for camera changes */
    fun setCameraButtonListener(listener: CameraButtonListener) {
        cameraButtonListener = listener
    }

    /** Stores the audio setting, updates the mic icons and notifies the listener */
    fun setAudioEnabled(enabled: Boolean) {
        // In both branches the preference is written before the listener is called, so
        // onAudioChanged can read the new value from AppPref.
        if (enabled) {
            AppPref.instance.setValue("isAudioEnable", true)
            micLeft?.setImageResource(R.drawable.ic_mic_on)
            micRight?.setImageResource(R.drawable.ic_mic_on)
            audioToggleListener?.onAudioChanged()
        } else {
            AppPref.instance.setValue("isAudioEnable", false)
            micLeft?.setImageResource(R.drawable.ic_mic_off)
            micRight?.setImageResource(R.drawable.ic_mic_off)
            audioToggleListener?.onAudioChanged()
        }
    }

    /** Stores the camera setting, updates the camera icons and notifies the listener */
    fun setCameraEnabled(enabled: Boolean) {
        // As with audio, the preference is stored before onCameraButtonChanged runs, so the
        // listener sees the updated value.
        if (enabled) {
            AppPref.instance.setValue("cameraView", true)
            cameraLeft?.setImageResource(R.drawable.ic_camera)
            cameraRight?.setImageResource(R.drawable.ic_camera)
            cameraButtonListener?.onCameraButtonChanged()
        } else {
            AppPref.instance.setValue("cameraView", false)
            cameraLeft?.setImageResource(R.drawable.ic_camera_off)
            cameraRight?.setImageResource(R.drawable.ic_camera_off)
            cameraButtonListener?.onCameraButtonChanged()
        }
    }

    /** Provide the overlay view */
    fun getOverlayView(): RelativeLayout? = overlayView

    /** Snaps the button to the nearest side, then hides the overlay */
    fun snapToSide() {
        // Repeats the tap branch of handleTouch without a touch. If the current side's panel is
        // hidden, it is shown in place of the button; otherwise everything collapses to the
        // button. The window then snaps to the nearer edge.
        val params = overlayView?.layoutParams as WindowManager.LayoutParams
        // This holds half the display width, the same threshold handleTouch uses.
        val screenWidth = resources.displayMetrics.widthPixels / 2
        if (onRightSide) {
            if (rightSideFullView?.visibility == View.GONE) {
                leftSideFullView?.visibility = View.GONE
                overlayButton?.visibility = View.GONE
                rightSideFullView?.visibility = View.VISIBLE
            } else {
                leftSideFullView?.visibility = View.GONE
                rightSideFullView?.visibility = View.GONE
                overlayButton?.visibility = View.VISIBLE
            }
        } else {
            if (leftSideFullView?.visibility == View.GONE) {
                rightSideFullView?.visibility = View.GONE
                overlayButton?.visibility = View.GONE
                leftSideFullView?.visibility = View.VISIBLE
            } else {
                rightSideFullView?.visibility = View.GONE
                leftSideFullView?.visibility = View.GONE
                overlayButton?.visibility = View.VISIBLE
            }
        }

        if (params.x > screenWidth) {
            overlayButton?.setImageResource(R.drawable.ic_right_floating_button)
            params.x = resources.displayMetrics.widthPixels
            onRightSide = true
        } else {
            overlayButton?.setImageResource(R.drawable.ic_left_floating_button)
            params.x = 0
            onRightSide = false
        }
        windowManager?.updateViewLayout(overlayView, params)
        // The whole overlay is hidden after its layout update while its window stays attached.
        // showOverlay reverses only this, so the panel state left here reappears as it was.
        overlayView?.visibility = View.GONE
    }


    /** Show hidden overlay */
    fun showOverlay() {
        // Changes only visibility; the window position and panel state are kept from before the
        // overlay was hidden.
        overlayView?.let {
            it.visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation
         * and after destruction.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: OverlayService? = null

        fun getInstance(): OverlayService? {
            return instance
        }
    }

}
