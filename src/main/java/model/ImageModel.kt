/*
 * A plain holder whose identifying fields are fixed at construction, while the selection fields
 * and coverFile can change later.
 */
package model

import java.io.File

/**
 * One gallery entry: a photo, or an album (folder) of photos. For an album, file is one of its
 * photos (its parent is the album's folder) and itemCount the number of photos in it.
 */
class ImageModel(
    val albumName: String,
    val id: Int,
    val displayName: String,
    isMultiSelect: Boolean,
    isSingleSelect: Boolean,
    val file: File,
    val itemCount: Int
) {
    var isSelected = false
    var count = 0
    var order = 0
    /**
     * Starts as file; replacing it changes neither file nor path.
     */
    var coverFile: File = file

    val path: String
        get() = file.path
}
