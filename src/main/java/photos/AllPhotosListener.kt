package photos

/**
 * Callbacks from the photo grid (AllPhotosAdapter).
 */
interface AllPhotosListener {
    fun onItemUnused(position: Int)

    /** path is the photo's index in the grid's list. */
    fun openCropper(path: Int, pos: Int)
}
