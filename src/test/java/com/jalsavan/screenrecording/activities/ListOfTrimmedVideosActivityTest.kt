/*
 * Checks the trimmed-video list: rows sorted by name and batch delete. The video files are written
 * before the activity is set up, and the test waits for its loader to hide.
 */
package com.jalsavan.screenrecording.activities

import android.view.View
import android.widget.TextView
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
class ListOfTrimmedVideosActivityTest {

    private lateinit var files: List<File>

    /**
     * get() before setup() gives a Context for the directory, so the files already exist when
     * onCreate starts loading. The created files are kept for the delete check.
     */
    private fun openWith(vararg names: String): ListOfTrimmedVideosActivity {
        val controller = Robolectric.buildActivity(ListOfTrimmedVideosActivity::class.java)
        files = makeFiles(FileUtils.getTrimVideoDirectory(controller.get()), *names)
        return controller.setup().get().apply { settle(R.id.rlLoader) }
    }

    private val ListOfTrimmedVideosActivity.list get() = findViewById<RecyclerView>(R.id.rvVideos)

    @Before
    fun setUp() = addStorage()

    @Test
    fun listsTrimmedVideosByName() {
        // Created out of order, so a sorted list proves the screen sorts by name.
        val activity = openWith("b.mp4", "c.mp4", "a.mp4")

        val names = (0..2).map { activity.list.row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), names)
    }

    @Test
    fun batchDeleteRemovesFilesAndRows() {
        val activity = openWith("a.mp4", "b.mp4")

        // A long press starts selection mode, which the select-all and delete buttons work in.
        activity.list.row(0).performLongClick()
        activity.findViewById<View>(R.id.ivSelectAll).performClick()
        activity.findViewById<View>(R.id.ivDelete).performClick()
        confirmLatestDialog()

        // The files must be gone from disk, not only from the list.
        assertFalse(files.any { it.exists() })
        assertEquals(0, activity.list.adapter!!.itemCount)
    }
}
