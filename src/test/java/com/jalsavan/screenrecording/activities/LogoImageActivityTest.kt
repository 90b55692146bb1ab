/*
 * Follows a logo from gallery pick through oval crop to the saved pref and preview, and checks the
 * toggles, border, size and opacity on the logo screen. Each for-result hop is captured from the
 * starting activity and answered by hand in reverse order: crop to gallery, then gallery to logo.
 * Image loads are asynchronous, so the test waits with waitUntil instead of asserting straight
 * away.
 */
package com.jalsavan.screenrecording.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.canhub.cropper.BitmapUtils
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogoImageActivityTest {

    @Test
    fun logoPickedFromGalleryIsCroppedAndSaved() {
        addStorage()
        // A picture of four coloured quadrants: red, green / blue, yellow
        val picture = TestMediaStore.install("Pictures/Logos/a.png")[0]
        val quadrants = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // The quadrant index is x/100 + 2·(y/100). For example, (150, 50) gives 1 + 0, green, and
        // (50, 150) gives 0 + 2, blue.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, quadrants[x / 100 + 2 * (y / 100)])
        // PNG at quality 100 is lossless, so the quadrant colours stay exact.
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cropper asks the GPU (EGL, absent here) for its largest texture: answer a phone's 2048
        BitmapUtils::class.java.getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 2048)

        val logo = Robolectric.buildActivity(LogoImageActivity::class.java).setup().get()
        logo.findViewById<View>(R.id.cvSelectImage).performClick()
        // The logo screen opens the gallery for a result; the intent is kept so the result can be
        // returned later.
        val galleryIntent = shadowOf(logo).nextStartedActivityForResult.intent
        assertEquals(GalleryActivity::class.java.name, galleryIntent.component!!.className)

        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, galleryIntent).setup().get()
        val photos = gallery.findViewById<CustomRecyclerView>(R.id.rvAllPhotos)
        waitUntil { photos.findViewHolderForAdapterPosition(0) != null }
        photos.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking the photo starts the crop screen for a result.
        val cropIntent = shadowOf(gallery).nextStartedActivityForResult.intent

        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        val cropView = crop.findViewById<CropImageView>(R.id.cropImageView)
        // Waits until the whole 200-pixel image is loaded and a crop frame exists before the frame
        // is changed.
        waitUntil { cropView.wholeImageRect?.width() == 200 && cropView.cropRect?.isEmpty == false }
        assertEquals(CropImageView.CropShape.OVAL, cropView.cropShape)
        // No banner fills: the buttons stay at the bottom, the crop view above them
        val buttons = crop.findViewById<View>(R.id.llButtons)
        assertEquals(View.GONE, crop.findViewById<View>(R.id.rlAds).visibility)
        // The buttons' bottom equals the parent's height, which means they sit flush at the
        // bottom.
        assertEquals((buttons.parent as View).height, buttons.bottom)
        assertTrue(cropView.height > 0 && cropView.bottom <= buttons.top)

        // The frame on the green quadrant
        cropView.cropRect = Rect(110, 10, 190, 90)
        // Read back, because the view may adjust the frame it is given; the saved size is compared
        // with this value.
        val frame = cropView.cropRect!!
        crop.findViewById<View>(R.id.cvCrop).performClick()
        assertTrue(crop.isFinishing)
        val cropped = shadowOf(crop).resultIntent
        val path = cropped.getStringExtra("imagePath")!!
        // A JPEG file: it starts with the SOI marker FF D8 FF
        assertEquals(listOf(0xFF, 0xD8, 0xFF), File(path).readBytes().take(3).map { it.toInt() and 0xFF })
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(frame.width(), saved.width)
        assertEquals(frame.height(), saved.height)
        // Samples near one corner, the centre, and near the opposite corner. JPEG is lossy, so the
        // test uses thresholds instead of exact colours.
        for (p in listOf(saved.getPixel(2, 2), saved.getPixel(saved.width / 2, saved.height / 2), saved.getPixel(saved.width - 3, saved.height - 3))) {
            assertTrue(Color.green(p) > 200 && Color.red(p) < 50 && Color.blue(p) < 50)
        }

        shadowOf(gallery).receiveResult(cropIntent, shadowOf(crop).resultCode, cropped)
        assertTrue(gallery.isFinishing)
        shadowOf(logo).receiveResult(galleryIntent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        // The logo screen saves the cropped file's path as is.
        assertEquals(path, AppPref.getInstance().getValue("logoImagePath", ""))
        val ivLogo = logo.findViewById<CircleImageView>(R.id.ivLogo)
        // The preview is loaded asynchronously, so the test waits until its centre pixel is green.
        waitUntil { (ivLogo.drawable as? BitmapDrawable)?.bitmap?.run { Color.green(getPixel(width / 2, height / 2)) > 200 } == true }
    }

    @Test
    fun switchesBorderSizeAndOpacityAreSaved() {
        val logo = Robolectric.buildActivity(LogoImageActivity::class.java).setup().get()
        val pref = AppPref.getInstance()
        val ivLogo = logo.findViewById<CircleImageView>(R.id.ivLogo)
        // Turns on the logo overlay, then the position lock; each tap flips its switch and pref.
        logo.findViewById<View>(R.id.rlLogoImage).performClick()
        logo.findViewById<View>(R.id.rlLockPosition).performClick()
        assertTrue(pref.getValue("logoImage", false) && logo.findViewById<SwitchCompat>(R.id.swLogoImage).isChecked)
        assertTrue(pref.getValue("logoImageLockPosition", false))

        logo.findViewById<View>(R.id.rlBorder).performClick()
        // Confirms the border dialog without changing it. Whatever colour it saves must match the
        // view's border.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOkay).performClick()
        assertEquals(pref.getValue<Int>("logoImageBorderColor", 0), ivLogo.borderColor)

        // The progress value is used directly as the size in pixels: 150 gives a width of 150.
        logo.findViewById<IndicatorSeekBar>(R.id.sbLogoSize).setProgress(150f)
        // Opacity is progress / 100, so 45 gives alpha 0.45.
        logo.findViewById<IndicatorSeekBar>(R.id.sbOpacity).setProgress(45f)
        assertEquals(150, pref.getValue<Int>("logoImageSize", 0))
        assertEquals(150, ivLogo.layoutParams.width)
        assertEquals(0.45f, pref.getValue("logoImageOpacity", 1f), 0.001f)
        assertEquals(0.45f, ivLogo.alpha, 0.001f)
    }
}
