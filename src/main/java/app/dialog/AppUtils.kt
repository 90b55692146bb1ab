/*
 * Gathers stateless helpers for the app's screens: building and starting share, store-page,
 * settings and splash intents, enabling views, showing or hiding the soft keyboard, checking
 * connectivity and installer source, posting notifications, and formatting file sizes, durations
 * and the wait until a daily hour. Every wrapper marked with JvmName forwards to the extension
 * function of the same name, so Java and Kotlin callers run one body. shareMedia chooses between
 * createShareIntent and createShareIntentWithFlags, then adds a type, a read grant and a chooser.
 * The object holds no fields, so calls can come in any order.
 */
package app.dialog

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.activities.SplashActivity
import logging.Logger
import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

object AppUtils {


    /**
     * NEW_TASK with CLEAR_TASK removes the existing task so the splash screen becomes its root;
     * NEW_TASK also lets a non-Activity context start this intent.
     */
    fun Context.createSplashIntent(): Intent {
        val launchIntent = Intent(this, SplashActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        launchIntent.putExtra(AppConstants.launchedFromNotifKey, true)
        return launchIntent
    }


    /**
     * Depth-first: each parent is set before its children, and a plain View ends the recursion
     * after its own flag.
     */
    fun setViewEnabledRecursively(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setViewEnabledRecursively(view.getChildAt(i), enabled)
            }
        }
    }

    /**
     * Integer division truncates before formatting, so 1536 bytes gives k = 1 and prints "1.00KB",
     * and 500 bytes prints "500.00B"; only an exact zero length prints "0B".
     */
    fun formatFileSize(filePath: String?): String {
        val df = DecimalFormat("#.00")
        val f = File(filePath)
        val b = f.length()
        val k: Long = b / 1024
        val m: Long = b / (1024 * 1024)
        val g: Long = b / (1024 * 1024 * 1024)
        return when {
            b == 0L -> {
                "0B"
            }
            b < 1024L -> {
                df.format(b) + "B"
            }
            b < 1024 * 1024L -> {
                df.format(k) + "KB"
            }
            b < 1024 * 1024 * 1024L -> {
                df.format(m) + "MB"
            }
            else -> {
                df.format(g) + "GB"
            }
        }
    }


    /**
     * Sets no MIME type and no URI grants; shareMedia adds both when it uses this builder.
     */
    fun createShareIntent(context: Context, uri: Uri?, message: String?): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            message + " https://play.google.com/store/apps/details?id=" + context.packageName
        )
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        return shareIntent
    }

    /**
     * Same text and stream as createShareIntent, plus read and write grants on the URI.
     */
    fun createShareIntentWithFlags(context: Context, uri: Uri?, msg: String): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            msg + " https://play.google.com/store/apps/details?id=" + context.packageName
        )
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return shareIntent
    }

    /**
     * Returns the result of formatFileSize unchanged, so the value is never null despite the
     * nullable type.
     */
    fun formatFileSizeText(filePath: String?): String? {
        return formatFileSize(filePath)
    }

    /**
     * Returns whole minutes until the scheduled hour today or, once that has passed, until twelve
     * hours after it. With an hour of 9 and a clock of 10:30, 9:00 is gone, so the count runs to
     * 21:00: 630 minutes. At 22:00 it runs to 9:00 the next day: 660 minutes.
     */
    fun getMinutesUntilScheduledHour(): Long {
        val currentCal = Calendar.getInstance()
        val todayCal = Calendar.getInstance()
        val tomorrowCal = Calendar.getInstance()


        todayCal.set(Calendar.HOUR_OF_DAY, AppConstants.SCHEDULED_NOTIFICATION_HOUR)
        todayCal.set(Calendar.MINUTE, 0)
        todayCal.set(Calendar.SECOND, 0)

        // Twelve hours after the scheduled hour; once that has passed too, the scheduled hour of
        // the next day.
        tomorrowCal.set(Calendar.HOUR_OF_DAY, AppConstants.SCHEDULED_NOTIFICATION_HOUR + 12)
        tomorrowCal.set(Calendar.MINUTE, 0)
        tomorrowCal.set(Calendar.SECOND, 0)
        if (!tomorrowCal.after(currentCal)) tomorrowCal.add(Calendar.HOUR_OF_DAY, 12)


        val currentTime = currentCal.time
        val nextScheduledTime = todayCal.time
        val timeDiff = nextScheduledTime.time - currentTime.time

        val endTime = tomorrowCal.time
        val timeDiffToEnd = endTime.time - currentTime.time

        // The takeIf and elvis pick the same branch as the inner if: a positive timeDiff gives
        // minutes to today's hour, anything else gives minutes to tomorrowCal; toMinutes
        // truncates, so 90.5 minutes counts as 90.
        return TimeUnit.MILLISECONDS.toMinutes(if (timeDiff <= 0) timeDiffToEnd else timeDiff)
            .takeIf { timeDiff > 0 } ?: TimeUnit.MILLISECONDS.toMinutes(timeDiffToEnd)
    }

    /**
     * An extension function in an object compiles to a JVM method taking the receiver first, so
     * this wrapper and Activity.hideSoftKeyboard would share one signature; JvmName gives the
     * wrapper a separate JVM name.
     */
    @JvmName("hideSoftKeyboardFor")
    fun hideSoftKeyboard(activity: Activity, view: View?) = activity.hideSoftKeyboard(view)

    fun Activity.hideSoftKeyboard(view: View?) {
        // Any failure, including a failed service cast, is logged under "KeyBoardUtil" rather than
        // thrown.
        try {
            val inputMethodManager =
                getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            Logger.log("KeyBoardUtil", e.toString())
        }
    }


    fun hideKeyboardFromFocus(activity: FragmentActivity) {
        try {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = activity.currentFocus;

            // With no focused view there is no window token to pass, so the call does nothing.
            if(view == null) return;
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    @JvmName("isNetworkAvailableFor")
    fun isNetworkAvailable(context: Context) = context.isNetworkAvailable()

    /**
     * Uses activeNetworkInfo, so a network that is still connecting already counts as available;
     * any exception along the way yields false.
     */
    @Suppress("DEPRECATION")
    fun Context.isNetworkAvailable(): Boolean {
        try {
            // Falls back to this context's service when the application context fails
            val connectivityManager: ConnectivityManager? = try {
                applicationContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    null
                }
            }
            if (connectivityManager != null) {
                val networkInfo = connectivityManager.activeNetworkInfo
                return networkInfo != null && networkInfo.isConnectedOrConnecting
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }



    @JvmName("openAppSettingsFor")
    fun openAppSettings(activity: Activity, requestCode: Int) = activity.openAppSettings(requestCode)

    fun Activity.openAppSettings(requestCode: Int) {
        val intent = Intent()
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.data = uri
        // A positive request code routes the result back to the activity's onActivityResult with
        // that code; zero or a negative code starts settings without expecting a result.
        if (requestCode > 0) {
            this.startActivityForResult(intent, requestCode)
        } else {
            this.startActivity(intent)
        }
    }


    /**
     * A failure while sending the broadcast is printed and swallowed.
     */
    fun closeSystemDialogs(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmName("rateAppFor")
    fun rateApp(context: Context) = context.rateApp()

    fun Context.rateApp() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY with NEW_DOCUMENT and MULTIPLE_TASK opens the store page in its own task that
        // does not stay on the back stack.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // Runs when no app handles the market scheme and opens the web store page instead;
            // this start is outside the try, so an exception from it reaches the caller.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    @JvmName("shareTextFor")
    fun shareText(context: Context, shareText: String) = context.shareText(shareText)

    fun Context.shareText(shareText: String) {
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.putExtra(
            Intent.EXTRA_TEXT,
            "$shareText\n" + "\n" + "https://play.google.com/store/apps/details?id=$packageName"
        )
        i.type = "text/plain"
        startActivity(Intent.createChooser(i, "Share"))
    }


    /**
     * A single uri takes precedence over list; with a uri, a null message selects the builder
     * without grants. A one-item list reuses createShareIntent; an empty or longer list becomes
     * SEND_MULTIPLE without text. With both null, intent stays null, the !! throws, and the catch
     * prints it so no chooser appears.
     */
    fun shareMedia(context: Context, uri: Uri?, list: ArrayList<Uri>?, message: String?) {
        try {
            var intent: Intent? = null
            if (uri != null) {
                intent = if (message == null) {
                    createShareIntent(context, uri, message)
                } else {
                    createShareIntentWithFlags(context, uri, message)
                }
            } else if (list != null) {
                if (list.size == 1) {
                    intent = createShareIntent(context, list[0], message)
                } else {
                    intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)
                }
            }

            intent!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The wildcard type lets every app accepting any stream appear in the chooser.
            intent.type = "*/*"
            context.startActivity(Intent.createChooser(intent, ""))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmName("showSoftKeyboardFor")
    fun showSoftKeyboard(activity: Activity, view: View?) = activity.showSoftKeyboard(view)

    /**
     * Unlike hideSoftKeyboard, this has no try, so a failure reaches the caller.
     */
    fun Activity.showSoftKeyboard(view: View?) {
        val inputMethodManager =
            getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmName("showNotificationFor")
    fun showNotification(context: Context, channelId: String, notificationId: Int, title: String, message: String, intent: Intent) =
        context.showNotification(channelId, notificationId, title, message, intent)

    @JvmName("createSplashIntentFor")
    fun createSplashIntent(context: Context) = context.createSplashIntent()

    fun Context.showNotification(
        channelId: String, notificationId: Int, title: String, message: String, intent: Intent
    ) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; FLAG_ONE_SHOT
        // lets the intent be sent at most once.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT.or(PendingIntent.FLAG_IMMUTABLE))
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val color = ContextCompat.getColor(this, com.module.R.color.colorPrimary)

        // Channels exist only from Android 8.0; creating one with an existing id does not change
        // its importance, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name and description come from the same string resource whatever
            // channelId is passed.
            val notificationChannel = NotificationChannel(
                                                    channelId,
                                    getString(R.string.scheduled_notification),
                                    NotificationManager.IMPORTANCE_DEFAULT )

            notificationChannel.description = getString(R.string.scheduled_notification)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            nm.createNotificationChannel(notificationChannel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
        notification.setSmallIcon(R.drawable.ic_notification)
        notification.setContentTitle(title).setContentText(message)

        notification.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        notification.setAutoCancel(true)
        notification.setSound(notificationSound)
        // From Android 8.0 sound, lights and vibration follow the channel; these builder settings
        // apply on older versions.
        notification.setDefaults(NotificationCompat.DEFAULT_ALL)
        notification.setColor(color)
        notification.setContentIntent(pendingIntent)
        nm.notify(notificationId, notification.build())
    }


    /**
     * Splits the milliseconds into hours, minutes and seconds: 3,725,000 ms gives 1, 62 % 60 = 2
     * and 5, printed "01:02:05"; 125,000 ms has no hours and prints "02:05".
     */
    fun formatDuration(durationMillis: Long): String {
        val durationMillisInt = durationMillis.toInt()
        val hours = durationMillisInt / (1000 * 60 * 60)
        val minutes = (durationMillisInt / (1000 * 60)) % 60
        val seconds = (durationMillisInt % (1000 * 60)) / 1000

        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }


    /**
     * Returns true only when an installer is recorded and its package name contains one of the
     * listed entries as a substring, so "vivo" or "xiaomi" match any installer package holding
     * that word; a null installer gives false.
     */
    fun isInstalledFromAppStore(context: Context): Boolean {
        // An installer counts when its package name contains one of these entries
        val trustedStores = listOf(
            "com.android.vending",       // Google Play Store
            "com.google.android.feedback",
            "com.sec.android.app.samsungapps", // Samsung Galaxy Store
            "com.realmestore.app",       // Realme store
            "com.amazon.venezia",        // Amazon App Store
            "vivo",                      // Vivo store
            "xiaomi",                    // Xiaomi store
            "com.heytap.market"          // Heytap Market
        )

        val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)

        return installerPackageName != null && trustedStores.any { installerPackageName.contains(it) }
    }
}
