package com.jalsavan.screenrecording.activities

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.canhub.cropper.CropImageView
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.gallery.activity.GalleryActivity
import com.jalsavan.screenrecording.gallery.activity.TestMediaStore
import com.jalsavan.screenrecording.gallery.activity.waitUntil
import com.warkiz.widget.IndicatorSeekBar
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogoImageActivityTest {

    @Test
    fun logoPickedFromGalleryIsCroppedAndSaved() {
        addStorage()
        TestMediaStore.install("Pictures/Logos/a.png")
        val logo = Robolectric.buildActivity(LogoImageActivity::class.java).setup().get()
        logo.findViewById<View>(R.id.cvSelectImage).performClick()
        val galleryIntent = shadowOf(logo).nextStartedActivityForResult.intent
        assertEquals(GalleryActivity::class.java.name, galleryIntent.component!!.className)

        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, galleryIntent).setup().get()
        val photos = gallery.findViewById<CustomRecyclerView>(R.id.rvAllPhotos)
        waitUntil { photos.findViewHolderForAdapterPosition(0) != null }
        photos.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val cropIntent = shadowOf(gallery).nextStartedActivityForResult.intent

        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        val cropView = crop.findViewById<CropImageView>(R.id.cropImageView)
        waitUntil { cropView.imageUri != null }
        assertEquals(CropImageView.CropShape.OVAL, cropView.cropShape)
        crop.findViewById<View>(R.id.cvCrop).performClick()
        assertTrue(crop.isFinishing)
        val cropped = shadowOf(crop).resultIntent
        val path = cropped.getStringExtra("imagePath")!!
        assertNotNull(BitmapFactory.decodeFile(path))

        shadowOf(gallery).receiveResult(cropIntent, shadowOf(crop).resultCode, cropped)
        assertTrue(gallery.isFinishing)
        shadowOf(logo).receiveResult(galleryIntent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        assertEquals(path, AppPref.getInstance().getValue("logoImagePath", ""))
    }

    @Test
    fun switchesBorderSizeAndOpacityAreSaved() {
        val logo = Robolectric.buildActivity(LogoImageActivity::class.java).setup().get()
        val pref = AppPref.getInstance()
        val ivLogo = logo.findViewById<CircleImageView>(R.id.ivLogo)
        logo.findViewById<View>(R.id.rlLogoImage).performClick()
        logo.findViewById<View>(R.id.rlLockPosition).performClick()
        assertTrue(pref.getValue("logoImage", false) && logo.findViewById<SwitchCompat>(R.id.swLogoImage).isChecked)
        assertTrue(pref.getValue("logoImageLockPosition", false))

        logo.findViewById<View>(R.id.rlBorder).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOkay).performClick()
        assertEquals(pref.getValue<Int>("logoImageBorderColor", 0), ivLogo.borderColor)

        logo.findViewById<IndicatorSeekBar>(R.id.sbLogoSize).setProgress(150f)
        logo.findViewById<IndicatorSeekBar>(R.id.sbOpacity).setProgress(45f)
        assertEquals(150, pref.getValue<Int>("logoImageSize", 0))
        assertEquals(150, ivLogo.layoutParams.width)
        assertEquals(0.45f, pref.getValue("logoImageOpacity", 1f), 0.001f)
        assertEquals(0.45f, ivLogo.alpha, 0.001f)
    }
}
