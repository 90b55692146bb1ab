/*
 * An AsyncTask that runs one MediaStore query on a worker thread and filters the rows by path in
 * code, not in the query. With isAll, a file matches when its path starts with path, so files in
 * subfolders are included. Otherwise a file matches only when its parent equals path exactly.
 * Results reach onLoaded through onPostExecute.
 */
package loader

import android.os.AsyncTask
import android.provider.MediaStore
import com.jalsavan.screenrecording.gallery.activity.GalleryActivity
import model.ImageModel
import java.io.File

/**
 * Reads from MediaStore, off the main thread, the images under path (isAll) or directly in the
 * folder path, newest first, and hands them to onLoaded on the main thread unless cancelled.
 */
class ThumbnailLoader(
    activity: GalleryActivity,
    private val path: String,
    private val isSingleSelect: Boolean,
    private val isMultiSelect: Boolean,
    private val isAll: Boolean,
    unusedFlag: Boolean,
    private val onLoaded: (ArrayList<ImageModel>) -> Unit
) : AsyncTask<Void, Void, ArrayList<ImageModel>>() {
    private val contentResolver = activity.contentResolver

    override fun doInBackground(vararg params: Void?): ArrayList<ImageModel> {
        val items = ArrayList<ImageModel>()
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA
            ),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val file = File(cursor.getString(2) ?: continue)
                // Example with path /sdcard/DCIM: /sdcard/DCIM/A/x.jpg matches only when isAll is
                // set, while /sdcard/DCIM/y.jpg matches either way.
                if (if (isAll) file.path.startsWith(path) else file.parent == path) {
                    // Single photos get itemCount 0, and the MediaStore _ID becomes the model's
                    // id.
                    items.add(
                        ImageModel(
                            cursor.getString(1) ?: "", cursor.getInt(0), file.name,
                            isMultiSelect, isSingleSelect, file, 0
                        )
                    )
                }
            }
        }
        return items
    }

    override fun onPostExecute(result: ArrayList<ImageModel>) {
        onLoaded(result)
    }

    fun cancel() {
        // Once cancel(true) has been called, AsyncTask calls onCancelled instead of onPostExecute,
        // so onLoaded is not reached.
        cancel(true)
    }
}
