/*
 * Reports a dialog list pick with its request code, position and model.
 */
package app.listeners

import com.jalsavan.screenrecording.datalayers.models.DialogListModel

interface DialogItemSelectedListener {
    fun onItemSelected(requestCode: Int, position: Int, dialogListModel: DialogListModel)
}
