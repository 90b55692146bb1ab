/*
 * Shared by two adapters: one removes a selected photo by index, and the other reports which album
 * row was picked.
 */
package selection

/**
 * Callbacks from the selected-photos strip (SelectedAdapter) and the album list (FolderAdapter).
 */
interface SelectedListener {
    fun removeSelectedAt(pos: Int)

    /** position and folderId are both the row's index in the album list. */
    fun onFolderItemSelected(position: Int, folderId: Int)
}
