package app.listeners

import com.jalsavan.screenrecording.datalayers.models.DialogListModel

interface DialogItemSelectedListener {
    fun onItemSelected(type: Int, position: Int, dialogListModel: DialogListModel)
}
