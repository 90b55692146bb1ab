package com.jalsavan.screenrecording.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.dialog.FileUtils
import com.jalsavan.screenrecording.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenshotActivityTest {

    private lateinit var files: List<File>

    private fun openWith(vararg names: String): ScreenshotActivity {
        val controller = Robolectric.buildActivity(ScreenshotActivity::class.java)
        files = makeFiles(FileUtils.getScreenshotDirectory(controller.get()), *names)
        return controller.setup().get().apply { settle(R.id.loading) }
    }

    private val ScreenshotActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    @Before
    fun setUp() = addStorage()

    @Test
    fun listsScreenshotsFolder() {
        val activity = openWith("Screenshot1.jpg", "Screenshot2.png", "Screenshot3.webp")

        assertEquals(3, activity.list.adapter!!.itemCount)
    }

    @Test
    fun batchDeleteRemovesSelectedFilesAndRows() {
        val activity = openWith("Screenshot1.jpg", "Screenshot2.jpg")

        activity.list.row(0).performLongClick()
        activity.findViewById<View>(R.id.selectAll).performClick()
        activity.findViewById<View>(R.id.delete).performClick()
        confirmLatestDialog()

        assertFalse(files.any { it.exists() })
        assertEquals(0, activity.list.adapter!!.itemCount)
    }
}
