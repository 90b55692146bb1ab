/*
 * Shows VideoModel entries as RecyclerView rows with a Glide thumbnail, name, creation date and
 * size, a selection mark and a menu button. onCreateViewHolder inflates item_recorded_videos, and
 * onBindViewHolder fills a recycled row from the entry at its position. Menu taps, row taps and
 * long presses go to VideoClickListener with the position and entry. The menu tap also passes the
 * ivMenu view.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.VideoModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.item_recorded_videos.view.*
import listeners.VideoClickListener

class VideoAdapter(
    private val context: Context,
    private var videos: List<VideoModel>,
    private val videoClickListener: VideoClickListener
) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val video = videos[position]
        // In selection mode the menu button is hidden, which leaves row taps and long presses as
        // the row's only actions.
        if (video.isInSelectionMode) {
            holder.itemView.ivMenu.visibility = View.GONE
        } else {
            holder.itemView.ivMenu.visibility = View.VISIBLE
        }
        if (video.isSelected) {
            holder.itemView.ivSelected.visibility = View.VISIBLE
        } else {
            holder.itemView.ivSelected.visibility = View.GONE
        }
        holder.itemView.tvTitle.text = video.videoName
        // A new formatter is built on each bind and uses the device's default locale. It gives a
        // two-digit day, a two-digit month and a four-digit year, separated by slashes.
        val dateInString = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(video.videoCreatedDate)
        val sizeInString = video.videoSize
        // videoSize is shown unchanged after five spaces.
        val videoInfo = dateInString + "     " + sizeInString
        holder.itemView.tvInfo.text = videoInfo
        Glide.with(context)
            .load(video.videoPath)
            .into(holder.itemView.ivVideo)

        holder.itemView.ivMenu.setOnClickListener {
            videoClickListener.onMenuClick(position, video, holder.itemView.ivMenu)
        }
        holder.itemView.setOnClickListener {
            videoClickListener.onItemClick(position, video)
        }
        holder.itemView.setOnLongClickListener {
            videoClickListener.onItemLongClick(position, video)
            // As with the screenshot grid, consumed so no click follows the long press.
            true
        }
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recorded_videos, parent, false)
        return VideoViewHolder(view)
    }

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
