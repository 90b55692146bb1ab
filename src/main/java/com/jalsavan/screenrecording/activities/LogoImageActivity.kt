/*
 * Settings screen for a logo image overlay: it loads saved preferences into switches, seek bars
 * and a circular preview, then writes each change back to the same AppPref keys while updating the
 * preview at once. onCreate calls init, which fetches the AppPref instance before loadSettings and
 * setupListeners, because both use the lateinit field. Choosing an image opens GalleryActivity
 * through an activity-result launcher, and handleResult loads the returned path into the preview
 * and saves it under logoImagePath. Status bar padding and window flags are applied in init and
 * again from onComplete, through the callback this activity hands back from getCompletionCallback.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.gallery.activity.GalleryActivity
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import app.dialog.WindowUtils
import app.dialog.showBorderColorPickerDialog
import app.billing.BillingBaseActivity
import de.hdodenhof.circleimageview.CircleImageView
import app.listeners.BorderColorPickerListener
import app.interfaces.CompletionCallback

class LogoImageActivity : BillingBaseActivity(), CompletionCallback {
    // Receives the image path picked in the gallery
    private val pickImageLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            handleResult(
                result
            )
        }
    /**
     * Assigned only in init; any listener or loadSettings call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appPref: AppPref
    override fun getLayoutId(): Int? {
        return R.layout.activity_logo_image
    }

    /**
     * Returning this lets the base class reach onComplete, which reapplies the status bar setup
     * after its own work.
     */
    override fun getCompletionCallback(): CompletionCallback? {
        return this
    }

    override fun onComplete() {
        setupStatusBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setupListeners() {


        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        findViewById<CardView>(R.id.cvSelectImage).setOnClickListener { this.openGallery() }
        findViewById<RelativeLayout>(R.id.rlLogoImage).setOnClickListener { this.toggleLogoImage() }
        findViewById<RelativeLayout>(R.id.rlLockPosition).setOnClickListener { toggleLockPosition() }
        findViewById<RelativeLayout>(R.id.rlBorder)
            .setOnClickListener {
                pickBorderColor()
            }
        findViewById<IndicatorSeekBar>(R.id.sbLogoSize).setOnSeekChangeListener(
            object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {
                    // The raw progress value is saved and also used as-is for both width and
                    // height, so the preview stays square; the same key feeds loadSettings on the
                    // next visit.
                    appPref.setValue("logoImageSize", seekParams.progress)
                    val imageWaterMark = findViewById<CircleImageView>(R.id.ivLogo)
                    imageWaterMark.layoutParams.height = seekParams.progress
                    imageWaterMark.layoutParams.width = seekParams.progress
                    findViewById<AppCompatTextView>(R.id.tvLogoSize).text =
                        seekParams.progress.toString() + "dp"
                    // Changing layoutParams fields in place does not trigger a new layout pass by
                    // itself, so requestLayout is needed for the preview to resize while dragging.
                    imageWaterMark.requestLayout()
                }

                override fun onStartTrackingTouch(indicatorSeekBar: IndicatorSeekBar?) {
                }

                override fun onStopTrackingTouch(indicatorSeekBar: IndicatorSeekBar?) {
                }
            })

        findViewById<IndicatorSeekBar>(R.id.sbOpacity).setOnSeekChangeListener(
            object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {
                    // Progress is scaled to an alpha fraction, e.g. a progress of 45 becomes
                    // 0.45f, which is stored as a float to match the getFloat read in
                    // loadSettings.
                    val opacity = seekParams.progress / 100.0f
                    appPref.setValue("logoImageOpacity", opacity)
                    findViewById<CircleImageView>(R.id.ivLogo).alpha = opacity
                    findViewById<AppCompatTextView>(R.id.tvOpacity).text =
                        seekParams.progress.toString() + "%"
                }

                override fun onStartTrackingTouch(indicatorSeekBar: IndicatorSeekBar?) {
                }

                override fun onStopTrackingTouch(indicatorSeekBar: IndicatorSeekBar?) {
                }
            })
    }

    private fun setupStatusBar() {
        WindowUtils.applyStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rlMain))
        WindowUtils.applyWindowFlags(this)
    }

    private fun openGallery() {
        val i = Intent(this, GalleryActivity::class.java)
        pickImageLauncher.launch(i)
    }

    private fun toggleLogoImage() {
        // The stored flag, not the switch state, decides the new value, so the switch always
        // mirrors the preference; with no saved value the default false makes the first tap turn
        // the logo on.
        val isOverlayVisible = appPref.sharedPreferences.getBoolean("logoImage", false)
        if (isOverlayVisible) {
            appPref.setValue("logoImage", false)
            findViewById<SwitchCompat>(R.id.swLogoImage).isChecked = false
        } else {
            appPref.setValue("logoImage", true)
            findViewById<SwitchCompat>(R.id.swLogoImage).isChecked = true
        }
    }

    private fun toggleLockPosition() {
        // Same toggle pattern as the logo switch, on its own key with a default of false.
        val isLockPosition = appPref.sharedPreferences.getBoolean("logoImageLockPosition", false)
        if (isLockPosition) {
            appPref.setValue("logoImageLockPosition", false)
            findViewById<SwitchCompat>(R.id.swLockPosition).isChecked = false
        } else {
            appPref.setValue("logoImageLockPosition", true)
            findViewById<SwitchCompat>(R.id.swLockPosition).isChecked = true
        }
    }

    private fun loadSettings() {
        findViewById<SwitchCompat>(R.id.swLogoImage).isChecked =
            appPref.sharedPreferences.getBoolean("logoImage", false)
        findViewById<SwitchCompat>(R.id.swLockPosition).isChecked =
            appPref.sharedPreferences.getBoolean("logoImageLockPosition", false)
        // With nothing saved the preview starts at 280 and the label reads "280dp"; the seek bar
        // is set to the same number so both agree.
        val logoSize = appPref.sharedPreferences.getInt("logoImageSize", 280)
        val logoImage = findViewById<CircleImageView>(R.id.ivLogo)
        logoImage.layoutParams.height = logoSize
        logoImage.layoutParams.width = logoSize
        logoImage.requestLayout()
        findViewById<IndicatorSeekBar>(R.id.sbLogoSize).setProgress(logoSize.toFloat())
        findViewById<AppCompatTextView>(R.id.tvLogoSize).text = "${logoSize}dp"
        findViewById<CardView>(R.id.cvBorderColor).setCardBackgroundColor(
            appPref.sharedPreferences.getInt(
                "logoImageBorderColor",
                Color.parseColor("#FFFFFF")
            )
        )
        // Border width defaults to 0, so no border is drawn until a color and width have been
        // picked.
        findViewById<CircleImageView>(R.id.ivLogo).borderWidth =
            appPref.sharedPreferences.getInt("logoImageBorderSize", 0)
        findViewById<CircleImageView>(R.id.ivLogo).borderColor =
            appPref.sharedPreferences.getInt(
                "logoImageBorderColor",
                Color.parseColor("#FFFFFF")
            )
        val opacity = appPref.sharedPreferences.getFloat("logoImageOpacity", 1.0f)
        logoImage.alpha = opacity
        // Opacity is turned back into a percentage for the label and slider, e.g. a saved 0.5f
        // shows "50%" and sets progress 50; the default 1.0f gives 100%.
        findViewById<AppCompatTextView>(R.id.tvOpacity).text = "${(100 * opacity).toInt()}%"
        findViewById<IndicatorSeekBar>(R.id.sbOpacity).setProgress(opacity*100)
        // An empty path means no image has been picked yet, so Glide is skipped and the preview
        // keeps what the layout gives it.
        val logoPath = appPref.sharedPreferences.getString("logoImagePath", "")!!
        if (logoPath != "") {
            Glide.with(this)
                .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_logo))
                .load(logoPath).into(logoImage)
        }
    }

    private fun pickBorderColor() {
        // The listener saves color and width together and applies both to the preview and to the
        // color swatch card.
        showBorderColorPickerDialog(
            this,
            1,
            object : BorderColorPickerListener {
                override fun onBorderColorSelected(color: Int, width: Int) {
                    findViewById<CardView>(R.id.cvBorderColor).setCardBackgroundColor(color)
                    appPref.setValue("logoImageBorderColor", color)
                    appPref.setValue("logoImageBorderSize", width)
                    findViewById<CircleImageView>(R.id.ivLogo).borderWidth = width
                    findViewById<CircleImageView>(R.id.ivLogo).borderColor = color
                }
            })

    }

    private fun handleResult(result: ActivityResult) {
        // Runs only when the gallery returned RESULT_OK with an Intent; a cancelled pick leaves
        // the preview and stored path unchanged.
        if (result.resultCode == RESULT_OK && result.data != null) {
            try {
                val imagePath = result.data?.getStringExtra("imagePath")
                // The preview is loaded before the path is saved, so if anything in the try block
                // throws, the exception is dropped and logoImagePath keeps its old value.
                Glide.with(this)
                    .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_logo))
                    .load(imagePath).into(findViewById<CircleImageView>(R.id.ivLogo))
                appPref.setValue("logoImagePath", imagePath)
            } catch (ignored: Exception) {
            }
        }
    }


    /**
     * Order matters: appPref must be set before loadSettings reads it, and listeners are attached
     * after the saved progress is applied to the seek bars.
     */
    private fun init() {
        setUpToolbar()
        setupStatusBar()
        appPref = AppPref.getInstance()
        loadSettings()
        setupListeners()
    }

    private fun setUpToolbar() {
        hideSystemUi()
        // The toolbar gets top padding equal to the status bar height so its content sits below
        // the status bar area.
        findViewById<Toolbar>(R.id.toolbar).setPadding(
            0,
            getStatusBarHeight(this),
            0,
            0
        )
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.logo_image)
        findViewById<AppCompatImageView>(R.id.ivBack).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
    }
}
