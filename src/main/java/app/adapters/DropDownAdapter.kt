package app.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.DropDownModel
import listeners.DropItemListener

class DropDownAdapter(
    private val context: Context,
    private val dropItems: List<DropDownModel>,
    private val dropListener: DropItemListener
) : BaseAdapter() {

    override fun getCount(): Int {
        return dropItems.size
    }

    override fun getItem(position: Int): Any {
        return dropItems[position]
    }

    override fun getItemId(position: Int): Long {
        // Every item reports id 0.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The shared listener becomes the one of the adapter that built the latest view
        activeDropListener = dropListener
        val dropItem = dropItems[position]

        // Context must be an Activity, or this cast throws ClassCastException.
        val inflater = (context as Activity).layoutInflater

        // A new row is inflated on every call and convertView is never reused.
        val dropView = inflater.inflate(R.layout.item_dropdown_view, parent, false)

        val tvDropText = dropView.findViewById<AppCompatTextView>(R.id.tvDropText)
        val ivDropImage = dropView.findViewById<AppCompatImageView>(R.id.ivDropImage)
        val llDropItem = dropView.findViewById<LinearLayout>(R.id.llDropItem)

        ivDropImage.setImageResource(dropItem.image)
        tvDropText.text = dropItem.text

        llDropItem.setOnClickListener {
            // The click goes to this adapter's own listener, whichever adapter built a view last.
            activeDropListener = dropListener
            onDropItemClick(position)
        }

        return dropView
    }

    /**
     * Companion state is shared by every DropDownAdapter instance, not held per adapter.
     */
    companion object DropDownCompanion {

        private var activeDropListener: DropItemListener? = null

        /**
         * Only the position reaches the listener, so the click first makes the tapped adapter's
         * listener the active one.
         */
        private fun onDropItemClick(position: Int) {
            activeDropListener?.onDropItemClick(position)
        }
    }
}
