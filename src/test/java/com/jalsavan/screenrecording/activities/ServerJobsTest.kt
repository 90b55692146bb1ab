/*
 * Runs the main screen against a local stub server. StubServer.pointed points a setting at the
 * server while its block runs and returns the block's value. waitFor polls up to 500 times, 20 ms
 * apart, and idles the main looper between tries so that callbacks posted from network threads get
 * to run. It returns the first non-null value, or null after about ten seconds.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.retrofit.RetrofitProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.io.File

/** The main screen's server promotion and store version check, against the local stub server. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @Before
    fun clearPrefs() {
        // commit() clears the prefs synchronously, so no cached state from an earlier test changes
        // what the main screen requests.
        AppPref.getInstance().sharedPreferences.edit().clear().commit()
    }

    private fun <T> waitFor(value: () -> T?): T? {
        repeat(500) {
            value()?.let { return it }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    @Test
    fun promotionFromAdServerIsCachedAndShownByDemo() {
        // RetrofitProvider keeps the Retrofit it builds first (maybe in an earlier test) and after
        // this one: drop it so the setting is read
        val cached = RetrofitProvider::class.java.getDeclaredField("adRetrofit").apply { isAccessible = true }
        // The field is static, so the receiver is null. Setting it to null forces the next
        // Retrofit to be built from the stub server setting.
        cached.set(null, null)
        val main = Robolectric.buildActivity(MainActivity::class.java)
        val next: Intent? = StubServer.pointed("ads.base.url", "/") {
            main.setup()
            waitFor { shadowOf(main.get()).nextStartedActivity?.takeIf { it.component?.className == DemoActivity::class.java.name } }
        }
        // Cleared again so a later test does not reuse the Retrofit that points at the stub
        // server.
        cached.set(null, null)
        assertNotNull(next)
        // Main finishes once it hands over to DemoActivity.
        assertTrue(main.get().isFinishing)

        val demo = Robolectric.buildActivity(DemoActivity::class.java, next).setup().get()
        // The expected texts come from the same JSON file the stub server serves. buttonText is
        // split on "##" into the install label and the skip label.
        val served = JSONObject(File("stubs/server/ads.json").readText()).getJSONObject("changeStatus")
        fun text(id: Int) = demo.findViewById<AppCompatTextView>(id).text.toString()
        assertEquals(served.getString("description"), text(R.id.tv2))
        val (install, skip) = served.getString("buttonText").split("##")
        assertEquals(install, text(R.id.tvButtonTitle))
        assertEquals(skip, text(R.id.tvSkip))
    }

    @Test
    fun newerStoreVersionShowsUpdateDialog() {
        // The store path ends in "?id=", so the stub answers the version lookup. A newer version
        // there must show a dialog that has tvUpdateNow.
        val updateNow = StubServer.pointed("playstore.url", "/store/apps/details?id=") {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvUpdateNow) }
        }
        assertNotNull(updateNow)
    }
}
