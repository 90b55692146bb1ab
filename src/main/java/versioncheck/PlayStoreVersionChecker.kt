/*
 * Each checkVersion call starts its own thread, downloads the whole page, extracts two values with
 * one regex and compares the versions as numbers. The listener is called at most once per call,
 * and never after a failure.
 */
package versioncheck

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import java.net.URL

/**
 * Reads the app's store listing on a background thread and reports, on the main thread, its
 * version and update date, with isPublish when that version is newer than the installed one.
 * The listing is read at the system property "playstore.url" (default the Play Store's details
 * page) followed by the package name; the version and date are the texts of the elements marked
 * itemprop="softwareVersion" and itemprop="datePublished". A listing that can't be read or holds
 * neither is not reported.
 */
class PlayStoreVersionChecker(private val context: Context) {

    fun checkVersion(packageInfo: PackageInfo, listener: VersionCheckListener) {
        // The package name is appended to whichever prefix is used, so a property value must end
        // where the id belongs.
        val url = System.getProperty("playstore.url", "https://play.google.com/store/apps/details?id=") +
                context.packageName
        Thread {
            val page = try {
                val connection = URL(url).openConnection()
                // Each stalled connect or read gives up after 30 seconds, and the exception then
                // ends the thread through the catch.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.getInputStream().bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                e.printStackTrace()
                return@Thread
            }
            val version = itemProp(page, "softwareVersion") ?: return@Thread
            val date = itemProp(page, "datePublished") ?: return@Thread
            // A missing installed versionName becomes "", which parses as [0], so any listed
            // version with a non-zero part counts as newer.
            val isPublish = isNewer(version, packageInfo.versionName ?: "")
            Handler(Looper.getMainLooper()).post {
                listener.onVersionChecked(packageInfo, version, date, isPublish)
            }
        }.start()
    }

    /**
     * Captures the text between the tag's closing bracket and the next tag, with surrounding
     * whitespace trimmed. For example, itemprop="softwareVersion"> 2.3.1 </div> gives 2.3.1. An
     * empty capture counts as missing.
     */
    private fun itemProp(page: String, name: String): String? =
        Regex("itemprop=\"$name\"[^>]*>\\s*([^<]*?)\\s*<").find(page)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }

    /** Compares dotted numbers part by part ("1.0.10" is newer than "1.0.9"). */
    private fun isNewer(listed: String, installed: String): Boolean {
        // Parts that are not numbers, such as "1b", become 0, and missing trailing parts also
        // count as 0. So "1.2" equals "1.2.0", and equal versions are not newer.
        val a = listed.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
