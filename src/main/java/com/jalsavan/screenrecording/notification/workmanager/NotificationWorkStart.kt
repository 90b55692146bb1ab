/*
 * A Worker that posts one reminder notification through AppUtils, titled with the app name, whose
 * tap opens the splash screen. It then reports success, so it never asks for a retry.
 */
package com.jalsavan.screenrecording.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dialog.AppUtils
import com.jalsavan.screenrecording.R

/**
 * Enqueued by MainActivity to run at the scheduled hour; posts the reminder notification, whose
 * tap opens the app at the splash screen.
 */
class NotificationWorkStart(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        AppUtils.showNotification(
            applicationContext, "scheduled_notification", 4321,
            applicationContext.getString(R.string.app_name),
            applicationContext.getString(R.string.scheduled_notification_message),
            AppUtils.createSplashIntent(applicationContext)
        )
        return Result.success()
    }
}
