/*
 * Both callbacks identify the photo by integer positions only, never by the model itself.
 */
package photos

/**
 * Callbacks from the photo grid (AllPhotosAdapter).
 */
interface AllPhotosListener {
    fun onItemUnused(position: Int)

    /** index is the photo's position in the grid's list. */
    fun openCropper(index: Int, pos: Int)
}
