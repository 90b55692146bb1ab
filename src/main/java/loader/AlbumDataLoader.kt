/*
 * Walks every image row in MediaStore once, newest first, and groups the rows by bucket id. The
 * first row seen for a bucket fixes its name and sample file; later rows only add to its count.
 * The insertion-ordered map keeps the buckets in the order of their newest image.
 */
package loader

import android.content.Context
import android.provider.MediaStore
import model.ImageModel
import java.io.File

/**
 * Reads the albums (folders holding images) from MediaStore.
 */
class AlbumDataLoader(private val context: Context) {

    /**
     * One ImageModel per image bucket, newest image first: its file is the album's newest image
     * and itemCount the number of images in the bucket.
     */
    fun loadAlbums(
        isSingleSelect: Boolean,
        isMultiSelect: Boolean,
        loader: AlbumDataLoader
    ): MutableList<ImageModel> {
        val names = LinkedHashMap<Int, String>()
        val files = HashMap<Int, String>()
        val counts = HashMap<Int, Int>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA
            ),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a file path are skipped, so they are neither counted nor used as an
                // album's file.
                val data = cursor.getString(2) ?: continue
                val bucketId = cursor.getInt(0)
                if (!names.containsKey(bucketId)) {
                    // A missing bucket name falls back to the name of the file's folder, then to
                    // an empty string.
                    names[bucketId] = cursor.getString(1) ?: File(data).parentFile?.name ?: ""
                    files[bucketId] = data
                }
                counts[bucketId] = (counts[bucketId] ?: 0) + 1
            }
        }
        // files and counts hold an entry for every key in names, because all three are filled for
        // a bucket's first row. For example, three images in bucket 7 added at times 30, 20 and 10
        // give one model whose file is the image from time 30, with itemCount 3.
        return names.map { (bucketId, name) ->
            ImageModel(name, bucketId, name, isMultiSelect, isSingleSelect, File(files[bucketId]!!), counts[bucketId]!!)
        }.toMutableList()
    }
}
