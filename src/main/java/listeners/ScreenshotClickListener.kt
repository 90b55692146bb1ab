/*
 * Tap and long-press callbacks for a screenshot item, each passing its position and model.
 */
package listeners

import com.jalsavan.screenrecording.datalayers.models.ScreenshotModel

interface ScreenshotClickListener {
    fun onItemClick(position: Int, screenshotModel: ScreenshotModel)
    fun onItemLongClick(position: Int, screenshotModel: ScreenshotModel)
}
