/*
 * Two Robolectric tests of the scheduled reminder. The first enqueues NotificationWorkStart
 * through WorkManager and pumps the main looper until the work reaches a finished state. It then
 * checks the posted notification's text and that its tap intent opens SplashActivity. The second
 * moves the JVM default time zone so that local time is 22:xx, checks that
 * AppUtils.getMinutesUntilScheduledHour lands ten to eleven hours ahead, and always restores the
 * zone.
 */
package com.jalsavan.screenrecording.notification.workmanager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.dialog.AppUtils
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NotificationWorkStartTest {

    @Test
    fun workerPostsNotificationThatOpensSplash() {
        val app = RuntimeEnvironment.getApplication()
        val request = OneTimeWorkRequest.from(NotificationWorkStart::class.java)
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // At most 200 rounds of 25 ms, about 5 s, before the state is asserted regardless.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true) break
            Thread.sleep(25)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.scheduled_notification_message),
            notification.extras.getString(Notification.EXTRA_TEXT))
        // The shadow exposes the Intent saved inside the PendingIntent, whose component names the
        // activity a tap would open.
        assertEquals(SplashActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun lateInTheEveningTheReminderWaitsForTheNextMorning() {
        val zone = TimeZone.getDefault()
        // a zone where it is now 22:xx: the next scheduled time is 9:00 tomorrow
        val offset = (22 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12
        // %+03d always writes a sign and two digits, for example GMT-05:00 or GMT+07:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)))
        try {
            // Confirms the zone arithmetic gave 22 before the real assertion relies on it.
            assertEquals(22, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
            // From any time between 22:00 and 22:59 to 9:00 next day is 600 to 660 minutes; for
            // example, 22:30 gives 630.
            assertTrue(AppUtils.getMinutesUntilScheduledHour() in 600L..660L)
        } finally {
            // The default zone is JVM-wide, so it is put back even when an assertion fails, to
            // spare later tests.
            TimeZone.setDefault(zone)
        }
    }
}
