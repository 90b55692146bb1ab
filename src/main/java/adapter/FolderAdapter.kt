/*
 * Lists albums from ImageModel entries with a Glide cover, a name and a count, and colours each
 * row by its isSelected flag. Row 0 shows the maxCount given at construction instead of its own
 * itemCount. Taps go to SelectedListener.onFolderItemSelected. The adapter never changes
 * isSelected itself, so the highlight moves only when the owner of the shared list updates the
 * flags and notifies the adapter.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalsavan.screenrecording.R
import model.ImageModel
import selection.SelectedListener

/**
 * The album list: cover, name and photo count; the first row ("All") shows maxCount. The
 * selected album is highlighted.
 */
class FolderAdapter(
    private val items: ArrayList<ImageModel>,
    private val context: Context,
    private val listener: SelectedListener,
    private val maxCount: Int
) : RecyclerView.Adapter<FolderAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivCover: AppCompatImageView = view.findViewById(R.id.ivCover)
        val tvAlbumName: AppCompatTextView = view.findViewById(R.id.tvAlbumName)
        val tvAlbumCount: AppCompatTextView = view.findViewById(R.id.tvAlbumCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        Glide.with(context).load(item.coverFile).into(holder.ivCover)
        holder.tvAlbumName.text = item.displayName
        // Position 0 ignores the item's itemCount. For example, a maxCount of 120 with a first
        // item counting 0 shows "120".
        holder.tvAlbumCount.text = (if (position == 0) maxCount else item.itemCount).toString()
        // Both branches set a colour, so a recycled row that was highlighted loses its highlight
        // when it is rebound to an unselected album.
        holder.itemView.setBackgroundColor(
            ContextCompat.getColor(context, if (item.isSelected) R.color.colorAccent else R.color.transparent)
        )
        holder.itemView.setOnClickListener {
            // The position is read at tap time, not at bind time, so it still matches after rows
            // shift. The same value is passed twice.
            listener.onFolderItemSelected(holder.adapterPosition, holder.adapterPosition)
        }
    }
}
