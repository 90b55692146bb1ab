/*
 * Checks the file-size and elapsed-time formatters and the screenshot file name. Robolectric
 * supplies the application that AppPref needs before the name test can save an image format.
 */
package app.dialog

import com.common.module.storage.AppPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileAndTimeFormatTest {

    @Test
    fun fileSizesUseBinaryUnits() {
        // 1536 bytes is 1.5 × 1024, so sizes are divided by 1024 at each step and printed with two
        // decimals.
        assertEquals("1.50 KB", FileUtils.formatFileSize(1536))
        assertEquals("5.00 MB", FileUtils.formatFileSize(5L * 1024 * 1024))
        assertEquals("2.00 GB", FileUtils.formatFileSize(2L * 1024 * 1024 * 1024))
        // One terabyte (2^40 bytes) is past the largest unit, and the expected text for it is an
        // empty string.
        assertEquals("", FileUtils.formatFileSize(1L shl 40))
    }

    @Test
    fun screenshotNameFollowsTheSavedFormat() {
        AppPref.initialize(RuntimeEnvironment.getApplication())
        // Each saved format number must change only the extension; the name keeps the same prefix.
        mapOf(3 to ".jpg", 4 to ".png", 5 to ".webp").forEach { (format, extension) ->
            AppPref.getInstance().setValue(AppPref.PREF_IMAGE_FORMAT, format)
            val name = FileUtils.getScreenshotFileName()
            assertTrue(name, name.startsWith("Screenshot") && name.endsWith(extension))
        }
    }

    @Test
    fun elapsedTimeIsMinutesAndSecondsOfTheHour() {
        assertEquals("01:23", DateUtils.formatElapsedTime(83_000))
        // 3,725,000 ms is 1 h 2 min 5 s; the hour is dropped, leaving "02:05".
        assertEquals("02:05", DateUtils.formatElapsedTime(3_725_000))
    }
}
