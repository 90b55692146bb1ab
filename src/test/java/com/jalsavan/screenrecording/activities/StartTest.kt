/*
 * Follows a cold start from the launcher intent through the splash screen to the main screen.
 * start() checks that the launch intent resolves to SplashActivity and sets it up. It then
 * advances the main looper clock by five seconds so the splash countdown ends, and builds
 * MainActivity from the intent the splash started. The other tests check that leaving the splash
 * early starts nothing, and that a start with no active network still reaches the main screen.
 */
package com.jalsavan.screenrecording.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.application.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** AppPref's one instance outlives each test's application: a first start has no saved prefs. */
    @Before
    fun firstStart() {
        AppPref.getInstance().sharedPreferences.edit().clear().commit()
    }

    /** Launches the app as the launcher does, lets the splash countdown run, and opens what it starts. */
    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // The manifest must install BaseApplication as the application class.
        assertTrue(app is BaseApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The version label is the version string resource followed by "1.0.2".
        assertEquals(app.getString(R.string.version) + "1.0.2",
            splash.findViewById<AppCompatTextView>(R.id.versionTxt).text.toString())
        // Five seconds of looper time must be enough for the splash to finish and start the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    @Test
    fun onlineStartEndsOnMain() {
        val main = start()
        assertEquals(main.getString(R.string.app_name),
            main.findViewById<AppCompatTextView>(R.id.tvToolbarAppName).text.toString())
        // After two more seconds on the main screen, the application must report itself in the
        // foreground.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(BaseApplication.isInForeground)
    }

    @Test
    fun leavingTheSplashBeforeTheAdRetryOpensNothing() {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // the interstitial fails to load: the splash waits another 3 s, and the user leaves meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The splash is paused and stopped one second in, before its retry fires. The five later
        // seconds must then start no activity.
        splash.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun offlineStartWithoutPromotionEndsOnMain() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device appear offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        start()
    }
}
