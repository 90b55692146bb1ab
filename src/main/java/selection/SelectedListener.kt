package selection

/**
 * Callbacks from the selected-photos strip (SelectedAdapter) and the album list (FolderAdapter).
 */
interface SelectedListener {
    fun removeSelectedAt(pos: Int)

    /** position is the row's index in the album list, folderId the album's id. */
    fun onFolderItemSelected(position: Int, folderId: Int)
}
