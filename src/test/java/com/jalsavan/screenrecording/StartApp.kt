/*
 * Runs the real start sequence under Robolectric and fails unless the activity started after the
 * splash countdown is MainActivity.
 */
package com.jalsavan.screenrecording

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalsavan.screenrecording.activities.MainActivity
import com.jalsavan.screenrecording.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Starts the app here (README: mvn -q test -Dtest=StartApp): BaseApplication, then the launcher
 * screen as the launcher intent opens it, its countdown, then the screen it opens. Prints each
 * screen and its texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Walks the view tree depth first. A view that is not VISIBLE drops out together with its
     * whole subtree, and blank texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) =
        println("Showing ${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}")

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The launch intent comes from the manifest's launcher entry; the !! fails the run if none
        // is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        show(splash)
        // Five seconds of main-looper time lets the splash countdown run out without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        // Builds whatever class the splash screen actually started, with the same intent and
        // extras. The assertion below then checks that class.
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        show(main)
        assertEquals(MainActivity::class.java, main.javaClass)
    }
}
