/*
 * All four events share one signature: the bar that raised the event, which thumb moved, and where
 * that thumb sits. A single listener can therefore serve several bars by checking the first
 * argument.
 */
package listeners

import com.jalsavan.screenrecording.customvideoviews.CustomRangeSeekBar

/**
 * Thumb events of a CustomRangeSeekBar: id 0 is the left (start) thumb, id 1 the right (end)
 * thumb; percent runs from 0 to 100.
 */
interface RangeChangeListener {
    fun onRangeCreated(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float)
    fun onRangeStart(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float)
    fun onRangeEnd(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float)
    fun onRangeChanged(rangeSeekBar: CustomRangeSeekBar, id: Int, percent: Float)
}
