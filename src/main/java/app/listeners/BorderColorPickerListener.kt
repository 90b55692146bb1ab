/*
 * Delivers a picked border colour together with the chosen border size.
 */
package app.listeners

interface BorderColorPickerListener {
    fun onBorderColorSelected(color: Int, size: Int)
}
