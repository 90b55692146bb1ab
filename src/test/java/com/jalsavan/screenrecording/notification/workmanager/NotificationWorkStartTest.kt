package com.jalsavan.screenrecording.notification.workmanager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationWorkStartTest {

    @Test
    fun workerPostsNotificationThatOpensSplash() {
        val app = RuntimeEnvironment.getApplication()
        val request = OneTimeWorkRequest.from(NotificationWorkStart::class.java)
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true) break
            Thread.sleep(25)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.scheduled_notification_message),
            notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(SplashActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
