/*
 * Reports a drop-down choice together with the VideoModel it applies to.
 */
package app.interfaces

import com.jalsavan.screenrecording.datalayers.models.VideoModel

interface DropDownSelectedValueListener {
    fun onValueSelected(which: Int, position: Int, videoModel: VideoModel)
}
