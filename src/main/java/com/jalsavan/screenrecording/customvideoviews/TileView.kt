/*
 * setVideo reads the view's size on the calling thread, then takes that many square frames on a
 * new thread and posts them back. onDraw then lays them left to right. It must be called after
 * layout, because with zero height it returns without loading anything.
 */
package com.jalsavan.screenrecording.customvideoviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.view.View

/**
 * Strip of video frames drawn side by side under the range bar. Each tile is as wide as the view
 * is high; the frames are taken evenly over the video's duration on a background thread.
 */
class TileView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var frames: List<Bitmap> = emptyList()

    fun setVideo(uri: Uri) {
        val tile = height
        if (tile == 0) return
        // Ceiling division makes the tiles cover the whole width. A width of 1000 and a height of
        // 120 give 9 tiles, and the last one is cut off at the edge.
        val count = (width + tile - 1) / tile
        Thread {
            val retriever = MediaMetadataRetriever()
            // Frames the retriever cannot return are dropped, so the strip can hold fewer than
            // count tiles.
            val list = try {
                retriever.setDataSource(context, uri)
                // The duration metadata is in milliseconds, but getFrameAtTime takes microseconds,
                // hence × 1000. A missing duration gives 0, so every frame is taken at time 0.
                val durationUs = (retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
                (0 until count).mapNotNull { i ->
                    retriever.getFrameAtTime(durationUs * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?.let { Bitmap.createScaledBitmap(it, tile, tile, true) }
                }
            } catch (e: Exception) {
                // Any failure leaves an empty strip rather than a partial one.
                e.printStackTrace()
                emptyList()
            } finally {
                // The retriever is released on every path, including after an exception.
                retriever.release()
            }
            // Swaps in the frames and redraws on the UI thread, so onDraw never sees the list
            // while it is being built.
            post {
                frames = list
                invalidate()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        frames.forEachIndexed { i, frame -> canvas.drawBitmap(frame, (i * height).toFloat(), 0f, null) }
    }
}
