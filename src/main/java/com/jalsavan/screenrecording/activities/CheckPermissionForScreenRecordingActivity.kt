/*
 * Asks the user for screen capture permission and passes the answer to ScreenRecordingService.
 * init acts only when the "needMediaProjection" extra is true; "isForVideoRecording" chooses
 * between the recording action and the screenshot action. onActivityResult starts the service with
 * the result code and data, whatever the user chose, and then finishes.
 */
package com.jalsavan.screenrecording.activities

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import app.billing.BillingBaseActivity
import app.interfaces.CompletionCallback
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.services.ScreenRecordingService

class CheckPermissionForScreenRecordingActivity : BillingBaseActivity() {
    private var isVideoRecording: Boolean = false

    override fun getLayoutId(): Int? {
        return R.layout.activity_check_permission_for_screen_recording
    }

    override fun getCompletionCallback(): CompletionCallback? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }


    private fun init() {
        // Without this extra the activity does nothing and stays open on its layout.
        if (intent.hasExtra("needMediaProjection")) {

            if (intent.hasExtra("isForVideoRecording")){
                // A missing "isForVideoRecording" extra means a screenshot request.
                isVideoRecording = intent.getBooleanExtra("isForVideoRecording", false)
            } else {
                isVideoRecording = false
            }

            val needMediaProjection = intent.getBooleanExtra("needMediaProjection", false)
            if (needMediaProjection) {
                requestScreenCapture()
            } else {
                finish()
            }
        }
    }

    private fun requestScreenCapture() {
        val mediaProjectionManager =
            getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // Note: intent opens the system dialog asking to capture the screen content.
        val captureIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On API 34 and above the prompt requests capture of the whole default display.
                mediaProjectionManager.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay()
                )
            } else {
                mediaProjectionManager.createScreenCaptureIntent()
            }
        // 403 is the request code matched in onActivityResult.
        startActivityForResult(captureIntent, 403)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BillingBaseActivity.isFromBackground = false
        when (requestCode) {
            403 -> {
                // The result code and data are forwarded even when the user declined, and data may
                // then be null.
                val serviceIntent = Intent(applicationContext, ScreenRecordingService::class.java)
                serviceIntent.putExtra("result_code", resultCode)
                serviceIntent.putExtra("intent_date", data)

                // The action string tells the service whether this result is for video recording
                // or for a screenshot.
                if (isVideoRecording){
                    serviceIntent.action = "ACTION_MEDIA_PROJECTION"
                } else {
                    serviceIntent.action = "ACTION_MEDIA_PROJECTION_FOR_SCREENSHOT"
                }
                startService(serviceIntent)
                finish()
            }
        }
    }
}
