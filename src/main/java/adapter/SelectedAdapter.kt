/*
 * Shows the chosen photos as a strip of Glide thumbnails. Each row's remove button reports the
 * row's current position to SelectedListener.removeSelectedAt. The caller replaces the whole list
 * through setItems.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalsavan.screenrecording.R
import model.ImageModel
import photos.AllPhotosListener
import selection.SelectedListener

/**
 * The strip of selected photos; each has a remove button.
 */
class SelectedAdapter(
    private val context: Context,
    private var items: ArrayList<ImageModel>,
    photosListener: AllPhotosListener,
    private val listener: SelectedListener
) : RecyclerView.Adapter<SelectedAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPhoto: AppCompatImageView = view.findViewById(R.id.ivPhoto)
        val ivRemove: AppCompatImageView = view.findViewById(R.id.ivRemove)
    }

    /**
     * Stores the given list itself and redraws every row, so the caller owns the list and must
     * hand in a new one after changes.
     */
    fun setItems(items: ArrayList<ImageModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_selected_photo, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(items[position].file).into(holder.ivPhoto)
        // The position is evaluated on each click rather than captured at bind time, so after
        // earlier entries are removed it still names this row's current index.
        holder.ivRemove.setOnClickListener { listener.removeSelectedAt(holder.adapterPosition) }
    }
}
