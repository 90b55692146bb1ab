/*
 * Shows a list of ImageModel photos as a grid, loading each file with Glide and passing taps to
 * AllPhotosListener.openCropper. The caller swaps the whole list through setItems, which rebinds
 * every row.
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

/**
 * The photo grid; a tap opens the photo in the cropper.
 */
class AllPhotosAdapter(
    private var items: ArrayList<ImageModel>,
    private val context: Context,
    private val listener: AllPhotosListener
) : RecyclerView.Adapter<AllPhotosAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPhoto: AppCompatImageView = view.findViewById(R.id.ivPhoto)
    }

    /**
     * Keeps the caller's list itself rather than a copy, then calls notifyDataSetChanged, so every
     * visible cell is rebound. This suits handing in a whole new list, not editing single items.
     */
    fun setItems(items: ArrayList<ImageModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_all_photos, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(items[position].file).into(holder.ivPhoto)
        holder.itemView.setOnClickListener {
            // The position is read when the tap happens rather than when the row is bound, so it
            // stays right after earlier rows move. Both arguments get the same value.
            listener.openCropper(holder.adapterPosition, holder.adapterPosition)
        }
    }
}
