/*
 * Video list item callbacks. The menu click also passes the icon view that was tapped, in addition
 * to the position and the model.
 */
package listeners

import androidx.appcompat.widget.AppCompatImageView
import com.jalsavan.screenrecording.datalayers.models.VideoModel

interface VideoClickListener {
    fun onMenuClick(position: Int, videoModel: VideoModel, ivMenu: AppCompatImageView)
    fun onItemClick(position: Int, videoModel: VideoModel)
    fun onItemLongClick(position: Int, videoModel: VideoModel)
}
