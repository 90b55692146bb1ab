/*
 * Reports a click on a dialog list row with its position and its DialogListModel.
 */
package listeners

import com.jalsavan.screenrecording.datalayers.models.DialogListModel

interface DialogListItemListener {
    fun onItemClick(position: Int, dialog: DialogListModel)
}
