/*
 * Shows DialogListModel entries as RecyclerView rows, each with a selected or unselected icon and
 * its text, and sends taps back through DialogListItemListener. onCreateViewHolder inflates
 * item_dialog_list. onBindViewHolder fills a recycled row from the entry at its position, and
 * getItemCount limits positions to the list size.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.DialogListModel
import kotlinx.android.synthetic.main.item_dialog_list.view.*
import listeners.DialogListItemListener

class DialogListAdapter(
    private val context: Context,
    private var dialogs: List<DialogListModel>,
    private val dialogListListener: DialogListItemListener
) : RecyclerView.Adapter<DialogListAdapter.DialogViewHolder>() {

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        val dialog = dialogs[position]

        // Both branches set the icon because a recycled row still shows the image of the entry it
        // held before.
        if (dialog.isSelected) {
            holder.itemView.ivSelected.setImageResource(R.drawable.ic_selected)
        } else {
            holder.itemView.ivSelected.setImageResource(R.drawable.ic_unselected)
        }

        holder.itemView.tvText.text = dialog.text

        // The lambda captures this bind's position and dialog, and the listener receives those
        // values.
        holder.itemView.setOnClickListener {
            dialogListListener.onItemClick(position, dialog)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_list, parent, false)
        return DialogViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dialogs.size
    }

    class DialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
