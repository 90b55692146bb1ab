/*
 * Gives tests a MediaStore for images. install writes small real PNG files under external storage
 * and keeps them in a list shared through the companion object. It then registers this provider
 * under the "media" authority, so queries from the code under test reach query, which builds one
 * row per file for whatever columns are asked. install must run before the code under test
 * queries, and each call replaces the previous set of files.
 */
package com.jalsavan.screenrecording.gallery.activity

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Images.Media
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** MediaStore's images for tests: real image files on external storage, listed by a "media" provider. */
class TestMediaStore : ContentProvider() {
    companion object {
        /**
         * Companion state, so the provider instance Robolectric creates reads the same list that
         * install fills.
         */
        private val files = ArrayList<File>()

        fun install(vararg paths: String): List<File> {
            files.clear()
            paths.forEach { path ->
                val file = File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs() }
                // A 40x30 PNG at quality 100 makes each entry a decodable image, not an empty
                // file.
                file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                files.add(file)
            }
            Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
            return files
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            files.forEachIndexed { i, f ->
                addRow(projection!!.map {
                    // Any column not named here, such as the file data column, gets the file's
                    // path.
                    when (it) {
                        // IDs are 1-based positions in the list, so the first installed file is 1.
                        Media._ID -> i + 1
                        // Files in the same folder share a bucket ID because it is derived from
                        // their common parent path, so both Pictures/Logos files land in one
                        // album.
                        Media.BUCKET_ID -> f.parent!!.lowercase().hashCode()
                        Media.BUCKET_DISPLAY_NAME -> f.parentFile!!.name
                        else -> f.path
                    }
                })
            }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not supported: insert gives null, and delete and update report 0 rows changed.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Runs the main looper, letting background loaders finish, until done() holds; fails after 30 s. */
fun waitUntil(done: () -> Boolean) {
    // The deadline is 30 s after the first call; check throws IllegalStateException with "timed
    // out" once it passes.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs the main-looper tasks already posted, which is where background loaders
        // deliver results. The 10 ms sleep gives their threads time to progress between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
