/*
 * Checks the gallery screen end to end against images served by TestMediaStore. It seeds three
 * images in two folders and waits for the photo grid and folder list to fill. It then opens the
 * folder list, picks an album, and checks that the grid narrows, the header is renamed and the
 * list closes. Last, it checks that the back arrow finishes the activity.
 */
package com.jalsavan.screenrecording.gallery.activity

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.jalsavan.screenrecording.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {

    @Test
    fun listsAlbumsAndShowsTheChosenAlbumsPhotos() {
        // Two files share Pictures/Logos and one is in DCIM/Camera, so the folder list is All (3),
        // Camera (1), Logos (2), and position 2 is Logos.
        TestMediaStore.install("Pictures/Logos/a.png", "DCIM/Camera/b.png", "Pictures/Logos/c.png")
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val photos = gallery.findViewById<CustomRecyclerView>(R.id.rvAllPhotos)
        val folders = gallery.findViewById<CustomRecyclerView>(R.id.rvFolders)
        // Photos load in the background, so the count is only checked once waitUntil has pumped
        // the main looper enough for the adapter to hold all three.
        waitUntil { photos.adapter?.itemCount == 3 }
        assertEquals(3, photos.adapter!!.itemCount)
        // "All" first, then the albums by name
        assertEquals(3, folders.adapter!!.itemCount)

        // Tapping the header opens the folder list; rows only get view holders once laid out,
        // hence the wait before clicking one.
        gallery.findViewById<View>(R.id.tvFolderName).performClick()
        waitUntil { folders.findViewHolderForAdapterPosition(2) != null }
        folders.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Choosing Logos reloads the grid asynchronously; 2 is the number of files seeded under
        // Pictures/Logos.
        waitUntil { photos.adapter?.itemCount == 2 }
        assertEquals(2, photos.adapter!!.itemCount)
        assertEquals("Logos", gallery.findViewById<AppCompatTextView>(R.id.tvFolderName).text.toString())
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.llFolderList).visibility)

        gallery.findViewById<View>(R.id.ivBackArrow).performClick()
        assertTrue(gallery.isFinishing)
    }
}
