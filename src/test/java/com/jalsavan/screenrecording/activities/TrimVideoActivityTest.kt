/*
 * Runs the trim screen against real clips made with the ffmpeg command line and measured with
 * ffprobe, so both tools must be on the path. open() sets the activity up with the path in the
 * videoPath extra and feeds the duration to the VideoView's prepared listener. drag() moves a
 * thumb of the range bar with a touch down, move and up. waitUntil polls for work that finishes
 * off the main thread. The cancel test feeds the clip through a named pipe so that ffmpeg is still
 * running when the back dialog stops it.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import app.dialog.FileUtils
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.customvideoviews.CustomRangeSeekBar
import com.jalsavan.screenrecording.gallery.activity.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TrimVideoActivityTest {

    @get:Rule val tmp = TemporaryFolder()

    private fun run(vararg cmd: String): String =
        ProcessBuilder(*cmd).redirectErrorStream(true).start().let { it.inputStream.bufferedReader().readText().also { _ -> it.waitFor() } }

    /** A 10 s test clip made by ffmpeg, index first so that it can also be read from a pipe. */
    private fun makeVideo(): File = File(tmp.root, "in.mp4").also {
        // A 160x120 test pattern at 10 frames per second for 10 seconds. "+faststart" moves the
        // index to the front of the file.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=10:size=160x120:rate=10",
            "-pix_fmt", "yuv420p", "-movflags", "+faststart", it.path)
    }

    /** Opens the screen and hands it the duration, as VideoView's prepared callback does. */
    private fun open(path: String, duration: Int = 10_000): TrimVideoActivity {
        addStorage()
        val intent = Intent(RuntimeEnvironment.getApplication(), TrimVideoActivity::class.java)
        val activity = Robolectric.buildActivity(TrimVideoActivity::class.java, intent.putExtra("videoPath", path)).setup().get()
        val videoView = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        videoView.setDuration(duration)
        // The MediaPlayer subclass reports the same duration, so the screen gets a consistent
        // length from both the view and the player.
        videoView.onPreparedListener.onPrepared(object : MediaPlayer() { override fun getDuration() = duration })
        return activity
    }

    /** Drags the thumb at fromX to the given percent of the track. */
    private fun drag(bar: CustomRangeSeekBar, fromX: Float, percent: Float) {
        // The track is inset by a 12 dp thumb on each side. For a 1000 px bar at density 1 and 20
        // percent: 12 + (1000 - 24) * 0.2 = 207.2.
        val thumb = 12 * bar.resources.displayMetrics.density
        val toX = thumb + (bar.width - 2 * thumb) * percent / 100
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            // All three events share one timestamp and y = 1, so they form a single tap-and-drag
            // gesture.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 1f, 0))
        }
    }

    @Test
    fun trimsChosenRangeAndOpensTrimmedList() {
        val activity = open(makeVideo().path)
        val bar = activity.findViewById<CustomRangeSeekBar>(R.id.rangeSeekBar)
        // The left thumb goes from 0 to 20 percent and the right thumb from the end to 90 percent.
        // That selects 2 s to 9 s of the 10 s clip, a 7 s result, checked within 0.5 s.
        drag(bar, 0f, 20f)
        drag(bar, bar.width.toFloat(), 90f)
        activity.findViewById<View>(R.id.tvSave).performClick()

        var next: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(ListOfTrimmedVideosActivity::class.java.name, next!!.component!!.className)
        val output = next!!.getStringExtra("videoPath")!!
        val seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", output).trim().toDouble()
        assertEquals(7.0, seconds, 0.5)
        // The progress label ends in " %". It must reach at least 90 once the trim completes.
        val percent = activity.findViewById<TextView>(R.id.tvProgressPercent).text.toString().removeSuffix(" %").toInt()
        assertTrue(percent in 90..100)
    }

    @Test
    fun failedTrimDoesNotOpenTrimmedList() {
        // A text file with an mp4 name, so the trim runs and fails.
        val broken = File(tmp.root, "broken.mp4").apply { writeText("not a video") }
        val activity = open(broken.path)
        activity.findViewById<View>(R.id.tvSave).performClick()

        waitUntil { activity.findViewById<View>(R.id.rlLoading).visibility == View.GONE }
        assertNull(shadowOf(activity).nextStartedActivity)
        // the screen works again, and back offers to discard, not to stop a trim
        assertTrue(activity.findViewById<View>(R.id.rangeSeekBar).isEnabled)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.discard),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvOkay).text.toString())
    }

    @Test
    fun videoWithoutADurationOpensWithAnEmptyRange() {
        // A duration of 0 leaves an empty range, so saving is refused with the invalid-length
        // toast.
        val activity = open(makeVideo().path, 0)
        activity.findViewById<View>(R.id.tvSave).performClick()
        assertEquals(activity.getString(R.string.video_lenght_invalid_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusesRangeUnderSixSeconds() {
        val activity = open(makeVideo().path)
        val bar = activity.findViewById<CustomRangeSeekBar>(R.id.rangeSeekBar)
        // Moving the right thumb to 50 percent selects 0 to 5 s, which is under six seconds. The
        // save is refused and the loading view is never shown.
        drag(bar, bar.width.toFloat(), 50f)
        activity.findViewById<View>(R.id.tvSave).performClick()

        assertEquals(activity.getString(R.string.video_lenght_invalid_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlLoading).visibility)
    }

    @Test
    fun cancelStopsFfmpegAndRemovesPartialFile() {
        // The clip comes through a pipe that delivers half of it, so ffmpeg is still running.
        val video = makeVideo()
        // mkfifo makes a named pipe. The writer thread sends half the clip and then blocks on the
        // latch, which keeps the pipe open so ffmpeg waits for data instead of reaching end of
        // file.
        val pipe = File(tmp.root, "pipe.mp4").also { run("mkfifo", it.path) }
        val release = CountDownLatch(1)
        thread(isDaemon = true) {
            FileOutputStream(pipe).use { it.write(video.readBytes().let { b -> b.copyOf(b.size / 2) }); release.await() }
        }
        val activity = open(pipe.path)
        activity.findViewById<View>(R.id.tvSave).performClick()
        val trimDir = File(FileUtils.getTrimVideoDirectory(activity))
        // The output file appearing in the trim directory shows that ffmpeg has started writing.
        waitUntil { trimDir.list()!!.isNotEmpty() }
        // Finds the ffmpeg child of this test process, so its exit can be awaited after the
        // cancel.
        val ffmpeg = ProcessHandle.current().children().filter { it.info().command().orElse("").endsWith("ffmpeg") }.findFirst().get()

        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOkay).performClick()
        // Waits for the process to end, then idles the looper so the screen's cancel callbacks
        // run.
        waitUntil { !ffmpeg.isAlive }
        shadowOf(Looper.getMainLooper()).idle()
        // Releases the writer thread so it can close the pipe and end.
        release.countDown()

        assertEquals(0, trimDir.list()!!.size)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlLoading).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
