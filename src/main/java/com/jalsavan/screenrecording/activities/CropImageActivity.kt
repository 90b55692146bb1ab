/*
 * Shows the image named by the "imagePath" extra in an oval crop view and saves the cropped result
 * as a JPEG. onCreate sets up the toolbar, ads, the image and the click handlers. Back and Discard
 * both go through a confirmation dialog. Crop writes the file and returns its path as "imagePath"
 * with RESULT_OK. The base class receives this activity as its completion callback, and onComplete
 * loads the ads again.
 */
package com.jalsavan.screenrecording.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.billing.BillingBaseActivity
import app.interfaces.CompletionCallback
import app.dialog.AdHelper
import app.dialog.AppConstants
import app.dialog.showMultiPurposeDialog
import app.dialog.FileUtils
import com.canhub.cropper.CropImageView
import com.jalsavan.screenrecording.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class CropImageActivity : BillingBaseActivity() , CompletionCallback{

    override fun getLayoutId(): Int? {
        return R.layout.activity_crop_image
    }

    /**
     * Returning this makes the base class call onComplete, which runs setUpAds again.
     */
    override fun getCompletionCallback(): CompletionCallback? {
        return this
    }

    override fun onComplete() {
        setUpAds()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }


    private fun init() {
        setUpToolbar()
        setUpAds()
        loadImage()
        setUpClickListeners()
    }

    private fun setUpToolbar() {
        hideSystemUi()
        // Pads the toolbar by the status bar height so its content stays below the status bar once
        // the system UI is hidden.
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.crop)
        findViewById<AppCompatImageView>(R.id.ivBack).apply {
            setImageResource(R.drawable.ic_back)
            visibility = View.VISIBLE
        }
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { onBackClicked(it) }
        findViewById<CardView>(R.id.cvDiscard).setOnClickListener { onDiscardClicked(it) }
        findViewById<CardView>(R.id.cvCrop).setOnClickListener { onCropClicked(it) }
    }

    private fun loadImage() {
        val extras = intent.extras
        // With !!, a missing extras bundle or path throws during onCreate.
        val schemeImgPath = extras?.getString("imagePath")!!
        val imgUri = FileUtils.getFileUri(schemeImgPath, this)

        findViewById<CropImageView>(R.id.cropImageView).apply {
            setImageUriAsync(imgUri)
            // Sets the crop window shape shown to the user to oval.
            cropShape = CropImageView.CropShape.OVAL
        }
    }

    private fun setUpAds() {
        AdHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        // Loads the banner into rlAds and also loads an interstitial ad.
        AdHelper.loadInterstitial(this)
    }

    /**
     * Back only opens a dialog; super.onBackPressed runs only after the user confirms in
     * onBackConfirmed.
     */
    override fun onBackPressed() {
        showMultiPurposeDialog(
            this,
            null,
            getString(R.string.discard_image),
            getString(R.string.discard_image_msg),
            { onBackConfirmed(it) },
            getString(R.string.discard)
        )
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * A confirmed discard finishes without setResult, so the caller gets the default
     * RESULT_CANCELED.
     */
    private fun onDiscardClicked(view: View) {
        showMultiPurposeDialog(
            this,
            null,
            getString(R.string.discard_image),
            getString(R.string.discard_image_msg),
            { onDiscardConfirmed(it) },
            getString(R.string.discard)
        )
    }

    private fun onCropClicked(view: View) {
        cropImage()
    }

    private fun onBackConfirmed(view: View) {
        super.onBackPressed()
    }

    private fun onDiscardConfirmed(view: View) {
        finish()
    }

    private fun cropImage() {
        try {
            val croppedImageBitmap = findViewById<CropImageView>(R.id.cropImageView).croppedImage
            // The name is "Image Logo" followed by a yyyyMMdd_HHmmss timestamp in US locale, with
            // no file extension.
            val fileName = "Image Logo" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())

            // mkdir creates one level only, so the public folder is created first and then its
            // logo subfolder.
            File(AppConstants.publicDirectoryPath).apply { if (!exists()) mkdir() }
            val imgDirectory = File("${AppConstants.publicDirectoryPath}${AppConstants.LOGO_IMAGES_SUBDIR}").apply {
                if (!exists()) mkdir()
            }

            // On API 30 and above the path comes from FileUtils.getLogoImageDirectory; older
            // versions use the folder created above.
            val imgPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "${FileUtils.getLogoImageDirectory(this)}${File.separator}$fileName"
            } else {
                "$imgDirectory${File.separator}$fileName"
            }

            val stream: OutputStream = FileOutputStream(imgPath)
            // The crop is written as JPEG at quality 100, and the ?. call skips writing when the
            // crop is null.
            croppedImageBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()

            // The caller reads the saved path back from the "imagePath" extra.
            setResult(Activity.RESULT_OK, Intent().apply { putExtra("imagePath", imgPath) })
            finish()
        } catch (e: Exception) {
            // On failure a toast is shown and the activity stays open with no result set.
            e.printStackTrace()
            showToast(getString(R.string.crop_not_saved), true)
        }
    }
}
