/*
 * Delivers the single colour the user picked from a colour picker.
 */
package app.listeners

interface ColorPickerListener {
    fun onColorSelected(selectedColor: Int)
}
