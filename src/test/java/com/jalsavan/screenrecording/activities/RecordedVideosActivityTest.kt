/*
 * Drives the recorded-videos screen under Robolectric against real files in the directory that
 * FileUtils.getVideoDirectory gives for a service. Each test fills that directory with makeFiles.
 * It opens the activity through open(), which sets the activity up and calls settle on rlLoading
 * before returning. It then reads rows of recyclerView and acts through a row's popup menu and the
 * latest dialog. Storage is added before every test. AppConstants.outputPath is reset after each
 * one, because that static value picks the file treated as still recording and would otherwise
 * carry into the next test.
 */
package com.jalsavan.screenrecording.activities

import android.app.Service
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.IBinder
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppConstants
import app.dialog.FileUtils
import com.jalsavan.screenrecording.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import refresh.ActivityRefreshManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordedVideosActivityTest {
    /** Any service: recordings are saved in FileUtils.getVideoDirectory(service). */
    class RecorderService : Service() {
        /**
         * Nothing binds to it: the service is only used as the Context for the directory lookup.
         */
        override fun onBind(intent: Intent?): IBinder? = null
    }

    /**
     * Lazy, so the service is first built inside a running test, after the Robolectric runner has
     * set up the application.
     */
    private val dir by lazy { FileUtils.getVideoDirectory(Robolectric.buildService(RecorderService::class.java).get()) }

    /**
     * The tests read item counts right after open(), so they rely on settle with rlLoading having
     * let the file scan fill the list.
     */
    private fun open() = Robolectric.buildActivity(RecordedVideosActivity::class.java).setup().get()
        .apply { settle(R.id.rlLoading) }

    private val RecordedVideosActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Rows have no asserted order, so the tests compare sets of titles or search both positions
     * rather than expect a name at a fixed row.
     */
    private fun RecordedVideosActivity.nameAt(position: Int) =
        list.row(position).findViewById<TextView>(R.id.tvTitle).text.toString()

    @Before
    fun setUp() = addStorage()

    @After
    fun tearDown() {
        AppConstants.outputPath = ""
    }

    @Test
    fun listsRecordingsExceptTheOneBeingRecorded() {
        // notes.txt is not a video and c.mp4 is set as the current output path, so only a.mp4 and
        // b.mp4 may show: two rows.
        makeFiles(dir, "a.mp4", "b.mp4", "c.mp4", "notes.txt")
        AppConstants.outputPath = File(dir, "c.mp4").absolutePath

        val activity = open()

        assertEquals(setOf("a.mp4", "b.mp4"), setOf(activity.nameAt(0), activity.nameAt(1)))
        assertEquals(2, activity.list.adapter!!.itemCount)
    }

    @Test
    fun emptyFolderShowsEmptyViewWithMessage() {
        val activity = open()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(activity.getString(R.string.empty_video_list_msg),
            activity.findViewById<TextView>(R.id.tvEmptyMessage).text.toString())
    }

    @Test
    fun savedRecordingReloadsTheOpenList() {
        makeFiles(dir, "a.mp4")
        val activity = open()

        makeFiles(dir, "b.mp4")
        // The test uses ActivityRefreshManager.reset() as the signal that a recording was saved.
        // The list that is already open must then rescan and count both files.
        ActivityRefreshManager.reset()
        activity.settle(R.id.rlLoading)

        assertEquals(2, activity.list.adapter!!.itemCount)
    }

    @Test
    fun renameRenamesTheFile() {
        makeFiles(dir, "a.mp4", "b.mp4")
        val activity = open()
        val old = activity.nameAt(0)

        // Item 2 of row 0's menu is rename. The dialog's field takes the name without its
        // extension, and ".mp4" is added back, as the clip.mp4 check shows.
        activity.list.pickMenu(0, 2)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtText).setText("clip")
        confirmLatestDialog()
        activity.settle(R.id.rlLoading)

        assertTrue(File(dir, "clip.mp4").exists())
        assertFalse(File(dir, old).exists())
        // The renamed row may land at either position, so both are searched.
        assertTrue((0..1).any { activity.nameAt(it) == "clip.mp4" })
    }

    @Test
    fun aMenuActsOnItsOwnRowAfterAnotherMenuOpened() {
        makeFiles(dir, "a.mp4", "b.mp4")
        val activity = open()
        // Both rows' menus are built before the first one is clicked. The rename dialog must still
        // be filled with row 0's name, not the name of the row whose menu opened last.
        val firstRename = activity.list.menuItem(0, 2)
        activity.list.menuItem(1, 2)

        firstRename.performClick()

        assertEquals(activity.nameAt(0).removeSuffix(".mp4"),
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtText).text.toString())
    }

    @Test
    fun renameToAnExistingNameShowsError() {
        makeFiles(dir, "a.mp4", "b.mp4")
        val activity = open()
        val other = activity.nameAt(1).removeSuffix(".mp4")

        activity.list.pickMenu(0, 2)
        val editText = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtText)
        // Uppercased, so the clash with the other file must be found regardless of case. The error
        // is set on the field, and both files stay as they were.
        editText.setText(other.uppercase())
        confirmLatestDialog()

        assertEquals(activity.getString(R.string.rename_error_msg), editText.error.toString())
        assertTrue(File(dir, "a.mp4").exists() && File(dir, "b.mp4").exists())
    }

    @Test
    fun deleteFromMenuRemovesFileAndRow() {
        makeFiles(dir, "a.mp4", "b.mp4")
        val activity = open()
        val name = activity.nameAt(0)

        // Item 4 is delete. It acts only after the confirmation dialog is accepted, and then the
        // row count drops from two to one.
        activity.list.pickMenu(0, 4)
        confirmLatestDialog()
        activity.settle(R.id.rlLoading)

        assertFalse(File(dir, name).exists())
        assertEquals(1, activity.list.adapter!!.itemCount)
    }

    @Test
    fun detailsShowsVideoDetailsDialog() {
        val file = makeFiles(dir, "a.mp4")[0]
        val activity = open()
        // The metadata is registered under the FileProvider content URI for the file. The shadow
        // retriever returns it only if the details code reads the file through that same URI and
        // authority.
        val source = DataSource.toDataSource(activity,
            FileProvider.getUriForFile(activity, "com.jalsavan.screenrecording.provider", file))
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "5000", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "720",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1280").forEach { (key, value) ->
            ShadowMediaMetadataRetriever.addMetadata(source, key, value)
        }

        activity.list.pickMenu(0, 5)

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("File name: a.mp4", dialog.findViewById<TextView>(R.id.tvFileName).text.toString())
    }

    @Test
    fun trimOpensTrimScreenWithThePath() {
        val file = makeFiles(dir, "a.mp4")[0]
        val activity = open()

        // Item 3 is trim. It starts TrimVideoActivity with the file's absolute path in the
        // videoPath extra.
        activity.list.pickMenu(0, 3)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TrimVideoActivity::class.java.name, started.component!!.className)
        assertEquals(file.absolutePath, started.getStringExtra("videoPath"))
    }
}
