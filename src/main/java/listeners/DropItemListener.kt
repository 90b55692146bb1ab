/*
 * Reports a click on an item identified only by its position in the list.
 */
package listeners

interface DropItemListener {
    fun onDropItemClick(position: Int)
}
