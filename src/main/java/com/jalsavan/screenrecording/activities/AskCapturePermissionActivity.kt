/*
 * Takes one screenshot through a media projection owned by ScreenRecordingService. onCreate either
 * asks for capture permission through CapturePermission, or schedules a capture 500 ms later when
 * an "intent_date" extra is present. onActivityResult passes a granted result to the service, and
 * for the delayed request code it also schedules a capture. startCapture picks a save directory,
 * registers the stop callback and builds a virtual display that draws into a one-image
 * ImageReader. ImageSaveListener turns a frame into a bitmap, writes it in the format chosen in
 * AppPref, releases the display and reader, and opens the file in a viewer. display, screenWidth,
 * screenHeight, saveDir and mediaProjection must be set by startCapture and createVirtualDisplay
 * before the listener reads them.
 */
package com.jalsavan.screenrecording.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.services.OverlayService
import com.jalsavan.screenrecording.services.ScreenRecordingService
import app.dialog.AppConstants
import app.dialog.FileUtils
import app.billing.BillingBaseActivity
import permission.CapturePermission
import java.io.File
import java.io.FileOutputStream

class AskCapturePermissionActivity : Activity() {

    companion object {
       /**
        * Request code whose granted result only starts the service and schedules no capture.
        */
       const val ASK_CAPTURE_PERMISSION = 1111
       /**
        * Request code whose granted result also schedules a capture through handleActivityResult.
        */
       const val ASK_CAPTURE_PERMISSION_DELAY = 2222
    }

    private lateinit var display: Display
    private var densityDpi = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private val tag = "ScreenCap"
    private val displayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
    private var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * Never assigned here, so it stays null, and registerCallback and setOnImageAvailableListener
     * then deliver on the calling thread's looper.
     */
    private var handler: Handler? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var saveDir: File? = null
    /**
     * Assigned in onCreate and read with !! by ImageSaveListener, so frames must not arrive before
     * onCreate has run.
     */
    var appPref: AppPref? = null
        private set
    /**
     * Projection data taken from the "intent_date" extra or from a granted permission result.
     */
    private var resultIntent: Intent? = null

    /**
     * Once the projection stops, the display is released and the listener is detached, so no
     * further frames reach ImageSaveListener.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            virtualDisplay?.release()
            imageReader?.setOnImageAvailableListener(null, null)

        }
    }

    /**
     * Creates a virtual display for screen capture
     */
    @SuppressLint("WrongConstant")
    private fun createVirtualDisplay() {
        try {
            val size = Point()
            // display is a lateinit set in startCapture; reaching here without it throws, and the
            // catch below finishes the activity.
            display.getSize(size)
            screenWidth = size.x
            screenHeight = size.y
            // With maxImages 1 the reader holds a single frame, for example one 1080x2400
            // RGBA_8888 image on a 1080x2400 screen.
            imageReader = ImageReader.newInstance(
                screenWidth, screenHeight, PixelFormat.RGBA_8888, 1
            )
            // This throws if mediaProjection or imageReader is null. The catch below logs it and
            // finishes, and no display is created.
            virtualDisplay = mediaProjection!!.createVirtualDisplay(
                tag,
                screenWidth,
                screenHeight,
                densityDpi,
                displayFlags,
                imageReader!!.surface,
                null,
                Handler()
            )
            // The listener is attached only after the display exists; callbacks run on handler's
            // thread, which is the calling looper while handler is null.
            imageReader?.setOnImageAvailableListener(ImageSaveListener(), handler)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    /**
     * Handles the result of screen capture permission request
     * @param resultCode Result code from activity result
     * @param data Intent data containing projection data
     * @param screenshotMode If true, initiates screenshot capture
     */
    private fun handleActivityResult(resultCode: Int, data: Intent?, screenshotMode: Boolean) {
        // Results other than RESULT_OK fall through here without any action.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                finish()
                return
            }
            resultIntent = data
            startScreenshotService(resultCode, data)
            // Only ASK_CAPTURE_PERMISSION_DELAY passes true here.
            if (screenshotMode) {
                scheduleCapture(data)
            }
            finish()
        }
    }

    /**
     * Sets a window flag
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win: Window = activity.window
        val winParams: WindowManager.LayoutParams = win.attributes
        // Setting ORs the bits in and clearing ANDs with their inverse: flags 0b0110 with bits
        // 0b0010 cleared gives 0b0100.
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // Writing the attributes back is what applies the changed flags to the window.
        win.attributes = winParams
    }

    /**
     * Sets up fullscreen mode
     */
    private fun setupFullscreen() {
        // Lays content out under the status bar; together with clearing the translucent flag and a
        // transparent color, the content shows behind it.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
        window.statusBarColor = Color.TRANSPARENT

    }

    /**
     * Schedules screen capture after delay
     */
    private fun scheduleCapture(intent: Intent) {
        // A single 500 ms interval: onTick is empty and onFinish calls startCapture exactly once.
        object : CountDownTimer(500, 500) {
            override fun onTick(p0: Long) {
            }

            override fun onFinish() {
                startCapture(intent)
            }
        }.start()
    }

    /**
     * Image save listener for capturing screenshots
     */
    private inner class ImageSaveListener : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(imageReader: ImageReader) {
            try {
                val img = imageReader.acquireLatestImage()
                if (img != null) {
                    val planes = img.planes
                    val buffer = planes[0].buffer
                    val pixelStride = planes[0].pixelStride
                    val rowStride = planes[0].rowStride
                    // Rows may be wider than the pixels they hold. With width 1080, pixelStride 4
                    // and rowStride 4352, padding is 4352 - 4320 = 32 bytes, which is 8 pixels, so
                    // the bitmap is 1088 wide.
                    val rowPadding = rowStride - pixelStride * screenWidth

                    val bitmap = Bitmap.createBitmap(
                        screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888
                    )
                    // copyPixelsFromBuffer needs the bitmap's byte size to match the buffer, which
                    // is why the bitmap width includes the padding columns.
                    bitmap.copyPixelsFromBuffer(buffer)
                    // The buffer belongs to the image, so the image is closed only after its
                    // pixels are copied.
                    img.close()
                    val imgName = FileUtils.getScreenshotFileName()
                    val desFilePath = getSaveDir().toString() + File.separator + imgName
                    val fos = FileOutputStream(desFilePath)

                    //now compress the image to a file
                    when (appPref!!.getValue(AppPref.PREF_IMAGE_FORMAT, 0)) {
                        0 -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        1 -> bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                        2 -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                        3 -> bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)

                        4 -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        5 -> bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos)
                    }
                    fos.close()
                    // One frame is all a screenshot needs: the capture display and reader go.
                    virtualDisplay?.release()
                    imageReader.close()


                    // The overlay is shown again only while AppConstants.sessionFlag is false.
                    if (!AppConstants.sessionFlag) {
                        OverlayService.getInstance()?.showOverlay()
                    }
                    unregisterProjectionCallback()
                    // The comparison is strictly greater than TIRAMISU, so only API 34 and above
                    // stop the service here.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                        ScreenRecordingService.getInstance()?.stopSelf()
                    }
                    // The media scan runs before the viewer opens, so other apps can see the new
                    // file.
                    FileUtils.scanMediaFile(this@AskCapturePermissionActivity, desFilePath)
                    val shareUri = FileUtils.getFileUri(desFilePath, this@AskCapturePermissionActivity)

                    shareUri?.let { openImageViewer(it) }
                    finish()
                }
            } catch (e: Exception) {
                // Any failure in the listener detaches the stop callback and finishes the activity
                // without opening a viewer.
                unregisterProjectionCallback()
                finish()
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts service for screenshot
     */
    private fun startScreenshotService(resultCode: Int, data: Intent) {
        // "result_code" and "intent_date" carry the permission result to ScreenRecordingService,
        // using the same keys as CheckPermissionForScreenRecordingActivity.
        val screenShotService: Intent =
            Intent(this, ScreenRecordingService::class.java).putExtra(
                "result_code",
                resultCode
            ).putExtra("intent_date", data)

        screenShotService.action = "ACTION_MEDIA_PROJECTION_FOR_SCREENSHOT"
        startService(screenShotService)
        // The activity finishes as soon as the service is started.
        finish()

    }

    /**
     * Unregisters projection callback
     */
    private fun unregisterProjectionCallback() {
        mediaProjection?.unregisterCallback(projectionCallback)
    }

    /**
     * Opens captured image in system image viewer
     */
    private fun openImageViewer(uri: Uri) {
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI, and NEW_TASK starts
        // the viewer in its own task.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setDataAndType(uri, "image/*")
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no viewer app exists, the error is only logged.
            e.printStackTrace()
        }
    }

    /**
     * Returns the directory where screenshots are saved
     */
    fun getSaveDir(): File? {
        // Stays null until startCapture picks a directory.
        return saveDir
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result resets the shared BillingBaseActivity.isFromBackground flag to false.
        BillingBaseActivity.isFromBackground = false
        when (requestCode) {
            ASK_CAPTURE_PERMISSION -> {
                handleActivityResult(resultCode, data, false)
            }

            ASK_CAPTURE_PERMISSION_DELAY -> {
                handleActivityResult(resultCode, data, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFullscreen()
        appPref = AppPref.getInstance()
        // A boot-completed launch always asks for permission and ignores any extras.
        if (intent.action != null && intent.action.equals("android.intent.action.BOOT_COMPLETED", ignoreCase = true)) {

            CapturePermission.request(this, ASK_CAPTURE_PERMISSION)
        } else {

            if (intent.hasExtra("intent_date")) {
                resultIntent = intent.getParcelableExtra("intent_date")
            }
            // With projection data the capture starts after 500 ms; without it, permission is
            // requested with the code that does not capture.
            resultIntent?.let {
                scheduleCapture(it)
            } ?: CapturePermission.request(this, ASK_CAPTURE_PERMISSION)
        }
    }

    /**
     * Starts screen capture process
     */
    fun startCapture(data: Intent?) {
        if (data == null) return

        // If the service is not running or holds no projection, nothing happens and the activity
        // stays open.
        val service = ScreenRecordingService.getInstance()
        mediaProjection = service?.getMediaProjection()
        if (mediaProjection != null) {
            // On API 30 and above the directory comes from FileUtils without a creation check;
            // older versions create the public path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                saveDir = File(FileUtils.getScreenshotDirectory(this))

            } else {
                if (Environment.getExternalStorageDirectory() != null) {
                    saveDir = File(AppConstants.publicDirectoryPath + AppConstants.SCREENSHOTS_SUBDIR)

                    if (!saveDir!!.exists()) {
                        // If the directory cannot be created the activity finishes with no
                        // capture.
                        val success = saveDir!!.mkdirs()
                        if (!success) {
                            finish()
                            return
                        }
                    }
                } else {
                    finish()
                    return
                }
            }
            // densityDpi and display are read by createVirtualDisplay, so they must be set before
            // it is called.
            densityDpi = resources.displayMetrics.densityDpi
            display = windowManager.defaultDisplay

            // register media projection stop callback
            mediaProjection?.registerCallback(projectionCallback, handler)
            createVirtualDisplay()
        }
    }
}
