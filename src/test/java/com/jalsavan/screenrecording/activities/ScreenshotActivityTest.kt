/*
 * Exercises the screenshot gallery over real files written to the screenshot directory before the
 * activity is set up. openWith builds the controller first so its activity can serve as the
 * Context for the directory lookup. It then writes the files, sets the activity up and calls
 * settle on the loading view. The files field keeps the written files for later existence checks.
 * Selection mode starts with a long click on a row, after which selectAll makes every file part of
 * the share or the delete.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.dialog.FileUtils
import com.jalsavan.screenrecording.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenshotActivityTest {

    private lateinit var files: List<File>

    private fun openWith(vararg names: String): ScreenshotActivity {
        val controller = Robolectric.buildActivity(ScreenshotActivity::class.java)
        // The files are written before setup(), so the screen's first scan already sees them.
        files = makeFiles(FileUtils.getScreenshotDirectory(controller.get()), *names)
        return controller.setup().get().apply { settle(R.id.loading) }
    }

    private val ScreenshotActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    @Before
    fun setUp() = addStorage()

    @Test
    fun listsScreenshotsFolder() {
        val activity = openWith("Screenshot1.jpg", "Screenshot2.png", "Screenshot3.webp")

        // Three files with different image extensions, jpg, png and webp, must all be listed.
        assertEquals(3, activity.list.adapter!!.itemCount)
    }

    @Test
    fun shareSendsTheSelectedScreenshotsToImageApps() {
        val activity = openWith("Screenshot1.jpg", "Screenshot2.jpg")

        activity.list.row(0).performLongClick()
        activity.findViewById<View>(R.id.selectAll).performClick()
        activity.findViewById<View>(R.id.share).performClick()

        // The started activity is a chooser, and the actual send intent travels inside it under
        // EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // Both selected files must be attached as stream Uris.
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // an app that takes images must be offered the share
        assertTrue(IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addDataType("image/*") }.matchData(send.type, null, null) > 0)
    }

    @Test
    fun batchDeleteRemovesSelectedFilesAndRows() {
        val activity = openWith("Screenshot1.jpg", "Screenshot2.jpg")

        activity.list.row(0).performLongClick()
        activity.findViewById<View>(R.id.selectAll).performClick()
        activity.findViewById<View>(R.id.delete).performClick()
        // Deletion happens only after the confirmation dialog is accepted.
        confirmLatestDialog()

        assertFalse(files.any { it.exists() })
        assertEquals(0, activity.list.adapter!!.itemCount)
    }
}
