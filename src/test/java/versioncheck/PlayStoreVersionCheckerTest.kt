/*
 * Checks that PlayStoreVersionChecker reports the store listing's version and date, with isPublish
 * false, when the installed versionName equals the listing's version. The checker is pointed at
 * the local server through the "playstore.url" property. Expected values are read from the same
 * listing.json, so the data and the assertion stay in step.
 */
package versioncheck

import android.content.pm.PackageInfo
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayStoreVersionCheckerTest {

    @Test
    fun listingNotNewerThanInstalledIsNotPublished() {
        val listing = JSONObject(File("stubs/server/listing.json").readText())
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // The installed version is set equal to the listing's version, which must not count as a
        // newer release.
        info.versionName = listing.getString("version")
        // Stays null until the callback runs, which is how the loop below knows the check has
        // finished.
        var reported: List<Any?>? = null
        StubServer.pointed("playstore.url", "/store/apps/details?id=") {
            PlayStoreVersionChecker(app).checkVersion(info, object : VersionCheckListener {
                override fun onVersionChecked(packageInfo: PackageInfo, updatedVersion: String?, updatedDate: String?, isPublish: Boolean) {
                    reported = listOf(updatedVersion, updatedDate, isPublish)
                }
            })
            // At most 500 rounds of 20 ms, about 10 s; once a result arrives the remaining rounds
            // do nothing.
            repeat(500) {
                if (reported == null) {
                    Thread.sleep(20)
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
        }
        assertEquals(listOf(listing.getString("version"), listing.getString("updated"), false), reported)
    }
}
