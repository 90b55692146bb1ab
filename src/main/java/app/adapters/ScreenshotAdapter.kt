/*
 * Shows ScreenshotModel entries as RecyclerView items, loading each image from its path with Glide
 * and showing a mark on selected entries. onCreateViewHolder inflates item_screenshot, and
 * onBindViewHolder fills a recycled item from the entry at its position. Taps and long presses go
 * to ScreenshotClickListener with that position and entry.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.ScreenshotModel
import kotlinx.android.synthetic.main.item_screenshot.view.*
import listeners.ScreenshotClickListener

class ScreenshotAdapter(
    private val context: Context,
    private var screenshots: List<ScreenshotModel>,
    private val screenshotClickListener: ScreenshotClickListener
) : RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder>() {

    override fun onBindViewHolder(holder: ScreenshotViewHolder, position: Int) {
        val screenshot = screenshots[position]

        // Visibility is set in both cases because a recycled item may still show the mark from an
        // earlier entry.
        if (screenshot.isSelected) {
            holder.itemView.ivSelected.visibility = View.VISIBLE
        } else {
            holder.itemView.ivSelected.visibility = View.GONE
        }

        // Glide loads the file asynchronously and puts the image into ivScreenshot when it is
        // ready, so binding does not wait for the image.
        Glide.with(context)
            .load(screenshot.screenshotPath)
            .into(holder.itemView.ivScreenshot)

        holder.itemView.setOnClickListener {
            screenshotClickListener.onItemClick(position, screenshot)
        }
        holder.itemView.setOnLongClickListener {
            screenshotClickListener.onItemLongClick(position, screenshot)
            // Consumed, so no click follows the long press and undoes the selection it made.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_screenshot, parent, false)
        return ScreenshotViewHolder(view)
    }

    override fun getItemCount(): Int {
        return screenshots.size
    }

    class ScreenshotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
