/*
 * Shows the app's recording settings, reads and writes each one in AppPref, and shows each stored
 * value as a summary text. onCreate runs init, which loads the option arrays, fills every summary
 * and then wires the click listeners. A tap on a row goes through onClick to either a show*Dialog
 * method or another screen. Each dialog lists one array's entries, marks the stored value and
 * passes a request code; the chosen position returns through onItemSelected, which indexes the
 * same array, stores the value and rewrites that one summary. The audio switch is shared with
 * OverlayService through the "isAudioEnable" preference and the onAudioChanged callback, and the
 * camera row goes through request 1005.
 */
package com.jalsavan.screenrecording.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import app.billing.BillingBaseActivity
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.DialogListModel
import com.jalsavan.screenrecording.services.OverlayService
import app.dialog.AdHelper
import app.dialog.AppUtils
import app.dialog.WindowUtils
import app.dialog.showExternalPermissionDialog
import app.dialog.showListDialog
import app.dialog.showShowTouchesDialog
import app.dialog.PermissionDialogHelper
import kotlinx.android.synthetic.main.activity_screen_recorder_settings.*
import listeners.AudioChangeListener
import app.interfaces.CompletionCallback
import app.listeners.DialogItemSelectedListener

class ScreenRecorderSettings : BillingBaseActivity(), CompletionCallback, View.OnClickListener,
    DialogItemSelectedListener, AudioChangeListener {
    /**
     * Read from the "fromOverlayToSetting" extra; onBackPressed uses it to choose between opening
     * MainActivity and a normal back.
     */
    private var fromOverlay: Boolean = false
    private lateinit var appPref: AppPref
    /**
     * Each option list is filled once by loadOptionLists. Its dialog builds rows in the same
     * order, so a dialog position is a direct index into the same list in onItemSelected.
     */
    private lateinit var lstDelayText: List<String>
    private lateinit var lstResolution: List<String>
    private lateinit var lstOrientation: List<String>
    private lateinit var lstVideoBitrate: List<String>
    private lateinit var lstFrameRate: List<String>
    private lateinit var lstVideoEncoder: List<String>
    private lateinit var lstAudioBitrate: List<String>
    private lateinit var lstAudioChannel: List<String>
    private lateinit var lstAudioEncoder: List<String>
    private lateinit var lstVideoSize: List<String>
    private lateinit var lstFormatAndQuality: List<String>
    /**
     * The same array is used for the permission check, the request and the rationale check, so all
     * three cover the same permission.
     */
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)

    /**
     * The synthetic view properties imported above come from this same layout.
     */
    override fun getLayoutId(): Int? = R.layout.activity_screen_recorder_settings


    /**
     * getBoolean gives false when the key is absent, and with no extras at all fromOverlay keeps
     * its false default.
     */
    private fun readIntentExtras() {
        intent.extras?.let { bundle ->
            fromOverlay = bundle.getBoolean("fromOverlayToSetting")
        }
    }

    private fun openBannerTextActivity() {
        // The new Intent is stored in the activity's own intent property before
        // navigateToDifferentScreen receives it; the other open* methods and onBackPressed do the
        // same.
        intent = Intent(this@ScreenRecorderSettings, BannerTextActivity::class.java)
        navigateToDifferentScreen(intent)
    }

    private fun openCameraActivity() {
        // When the camera permission is already held, the camera screen opens at once. Otherwise
        // request 1005 is made, and both onRequestPermissionsResult and onActivityResult come back
        // here, so the permission is checked again each time.
        if (PermissionDialogHelper.hasPermissions(this, cameraPermissions)) {
            intent = Intent(this@ScreenRecorderSettings, CameraActivity::class.java)
            navigateToDifferentScreen(intent)
        } else {
            PermissionDialogHelper.requestPermissions(
                this,
                cameraPermissions,
                1005
            )
        }
    }

    private fun openLogoImageActivity() {
        intent = Intent(this@ScreenRecorderSettings, LogoImageActivity::class.java)
        navigateToDifferentScreen(intent)
    }

    private fun openMagicButtonActivity() {
        intent = Intent(this@ScreenRecorderSettings, MagicButtonActivity::class.java)
        navigateToDifferentScreen(intent)
    }

    private fun openStopRecordingOptionsActivity() {
        intent = Intent(this@ScreenRecorderSettings, StopRecordingOptionsActivity::class.java)
        navigateToDifferentScreen(intent)
    }

    /**
     * Positions in these arrays are what the dialogs and onItemSelected share, so reordering an
     * array changes which value each row stores. Numeric arrays are parsed with toInt or toLong
     * later and must hold plain numbers.
     */
    private fun loadOptionLists() {
        lstDelayText = resources.getStringArray(R.array.delay_time).toList()
        lstResolution = resources.getStringArray(R.array.video_resolutions).toList()
        lstOrientation = resources.getStringArray(R.array.orientations).toList()
        lstVideoBitrate = resources.getStringArray(R.array.video_bitrates).toList()
        lstFrameRate = resources.getStringArray(R.array.video_framerates).toList()
        lstVideoEncoder = resources.getStringArray(R.array.video_encoder).toList()
        lstAudioBitrate = resources.getStringArray(R.array.audio_bitrate).toList()
        lstAudioChannel = resources.getStringArray(R.array.audio_channels).toList()
        lstAudioEncoder = resources.getStringArray(R.array.audio_encoder).toList()
        lstVideoSize = resources.getStringArray(R.array.video_size).toList()
        lstFormatAndQuality = resources.getStringArray(R.array.screen_format_quality).toList()
    }


    /**
     * Flips the stored flag and keeps the switch and the overlay in step. The default is true, so
     * with nothing stored the first tap turns audio off. When getInstance returns null only the
     * preference and the switch change.
     */
    private fun toggleAudioEnabled() {
        val isAudioEnabled = appPref.getValue("isAudioEnable", true)
        if (isAudioEnabled) {
            appPref.setValue("isAudioEnable", false)
            swRecordAudio.isChecked = false
            OverlayService.getInstance()?.setAudioEnabled(false)
        } else {
            appPref.setValue("isAudioEnable", true)
            OverlayService.getInstance()?.setAudioEnabled(true)
            swRecordAudio.isChecked = true
        }
    }

    /**
     * Rebuilds every summary from the stored preferences and is called once from init. Each
     * onItemSelected branch later updates just its own summary with the same formatting.
     */
    private fun refreshSummaries() {
        // Delay
        val seconds = appPref.getValue("timerBeforeRecording", 3)
        // With the default of 3 the text is the delay label, "3" and the seconds suffix. A stored
        // 0 shows the "off" string instead of a number.
        tvTimeDelay.text = if (seconds == 0) {
            getString(R.string.delay_time_text) + getString(R.string.off)
        } else {
            getString(R.string.delay_time_text) + seconds + getString(R.string.s)
        }
        // Resolution
        val res = appPref.getValue("videoResolution", "0")
        tvResolution.text = res

        // Orientation
        when (appPref.getValue("videoOrientation", 0)) {
            -1 -> tvOrientation.text = getString(R.string.auto)
            0 -> tvOrientation.text = getString(R.string.portrait)
            90 -> tvOrientation.text = getString(R.string.landscape)
            else -> tvOrientation.text = getString(R.string.portrait)
        }

        // Bitrate
        val bitrate = appPref.getValue("videoBitrate", "0").toInt() / 1000
        tvBitrate.text = "$bitrate" + getString(R.string.mbps)

        // Frame rate
        val fps = appPref.getValue("videoFramerate", "0")
        tvFrameRate.text = "$fps" + getString(R.string.fps)

        // Video encoder
        when (appPref.getValue("videoEncoder", MediaRecorder.VideoEncoder.H264)) {
            MediaRecorder.VideoEncoder.H264 -> tvVideoEncoder.text = getString(R.string.h264)
            MediaRecorder.VideoEncoder.HEVC -> tvVideoEncoder.text = getString(R.string.hevc)
            else -> tvVideoEncoder.text = ""
        }

        // Audio enable
        swRecordAudio.isChecked = appPref.getValue("isAudioEnable", true)

        // Audio bitrate
        val abr = appPref.getValue("audioBitrate", 64)
        tvAudioBitrate.text = "$abr" + getString(R.string.kbps)

        // Audio channel
        val ch = appPref.getValue("audioChannel", 1)
        tvAudioChannel.text = if (ch == 1) getString(R.string.mono) else getString(R.string.stereo)

        // Audio encoder
        when (appPref.getValue("audioEncoder", MediaRecorder.AudioEncoder.AAC)) {
            MediaRecorder.AudioEncoder.AAC -> tvAudioEncoder.text = getString(R.string.aac)
            MediaRecorder.AudioEncoder.HE_AAC -> tvAudioEncoder.text = getString(R.string.he_aac)
            MediaRecorder.AudioEncoder.AAC_ELD -> tvAudioEncoder.text = getString(R.string.aac_eld)
            else -> tvAudioEncoder.text = ""
        }

        // Max size
        swAutoCreateNewFile.isChecked = appPref.getValue("isMaxSizeForVideoOn", false)
        // Stored as a Long. With the 100 default the text reads "... after 100" followed by the MB
        // suffix.
        val size = appPref.getValue("videoSize", 100L)
        tvFileSize.text = getString(R.string.auto_create_new_file) + " after " + "$size" + getString(R.string.mb)

        // Format & quality
        val fqIndex = appPref.getValue(AppPref.PREF_IMAGE_FORMAT, 0)
        tvScreenshotQuality.text = lstFormatAndQuality[fqIndex]
    }


    /**
     * Each entry is parsed with toInt and compared with the stored Int audio bitrate to mark the
     * current row; 64 is used when nothing is stored. Request code 117 routes the selection to the
     * matching onItemSelected branch.
     */
    private fun showAudioBitrateDialog() {
        val items = ArrayList<DialogListModel>()
        for (abrStr in lstAudioBitrate) {
            val curAbr = appPref.getValue("audioBitrate", 64)
            val selected = (curAbr == abrStr.toInt())
            items.add(DialogListModel(abrStr + getString(R.string.kbps), selected))
        }
        // This activity is passed as the DialogItemSelectedListener, so the chosen row comes back
        // to onItemSelected together with the request code.
        showListDialog(
            this,
            117,
            getString(R.string.audio_bitrate),
            items,
            this
        )
    }

    /**
     * Entries are parsed as ints; 1 is labeled mono and every other value stereo, matching
     * refreshSummaries.
     */
    private fun showAudioChannelDialog() {
        val items = ArrayList<DialogListModel>()
        for (chStr in lstAudioChannel) {
            val isMono = (chStr.toInt() == 1)
            val label = if (isMono) getString(R.string.mono) else getString(R.string.stereo)
            val curCh = appPref.getValue("audioChannel", 1)
            val selected = (curCh == chStr.toInt())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            118,
            getString(R.string.audio_channel),
            items,
            this
        )
    }

    /**
     * An entry that matches none of the three encoders still gets a row, with an empty label, so
     * the row positions stay in line with lstAudioEncoder.
     */
    private fun showAudioEncoderDialog() {
        val items = ArrayList<DialogListModel>()
        for (encStr in lstAudioEncoder) {
            val label = when (encStr.toInt()) {
                MediaRecorder.AudioEncoder.AAC -> getString(R.string.aac)
                MediaRecorder.AudioEncoder.HE_AAC -> getString(R.string.he_aac)
                MediaRecorder.AudioEncoder.AAC_ELD -> getString(R.string.aac_eld)
                else -> ""
            }
            val curEnc = appPref.getValue("audioEncoder", MediaRecorder.AudioEncoder.AAC)
            val selected = (curEnc == encStr.toInt())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            119,
            getString(R.string.audio_encoder),
            items,
            this
        )
    }

    /**
     * The label uses whole Mbps from integer division, so 1000 and 1500 would both read "1", while
     * the selection check compares the full values. The stored String is parsed with toInt.
     */
    private fun showVideoBitrateDialog() {
        val items = ArrayList<DialogListModel>()
        for (brStr in lstVideoBitrate) {
            val curBr = appPref.getValue("videoBitrate", "0").toInt()
            val mb = brStr.toInt() / 1000
            val label = "$mb" + getString(R.string.mbps)
            val selected = (curBr == brStr.toInt())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            114,
            getString(R.string.bitrate),
            items,
            this
        )
    }

    /**
     * Sizes are compared as Long values, the same type used when onItemSelected stores them.
     */
    private fun showVideoSizeDialog() {
        val items = ArrayList<DialogListModel>()
        for (szStr in lstVideoSize) {
            val curSize = appPref.getValue("videoSize", 100L)
            val label = szStr + getString(R.string.mb)
            val selected = (curSize == szStr.toLong())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            120,
            getString(R.string.video_size),
            items,
            this
        )
    }

    /**
     * The entry is trimmed before parsing, so a padded entry such as " 5" still parses; the label
     * uses the untrimmed text. An entry of 0 is labeled "off".
     */
    private fun showDelayDialog() {
        val items = ArrayList<DialogListModel>()
        for (delStr in lstDelayText) {
            val curDelay = appPref.getValue("timerBeforeRecording", 3)
            val secs = delStr.trim().toInt()
            val label = if (secs == 0) getString(R.string.off) else delStr + getString(R.string.s)
            val selected = (curDelay == secs)
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            111,
            getString(R.string.time_delay_in_seconds),
            items,
            this
        )
    }

    /**
     * Stored and entry frame rates are both parsed to ints before comparing, although the value is
     * stored as a String.
     */
    private fun showFrameRateDialog() {
        val items = ArrayList<DialogListModel>()
        for (frStr in lstFrameRate) {
            val curFr = appPref.getValue("videoFramerate", "0")
            val label = frStr + getString(R.string.fps)
            val selected = (curFr.toInt() == frStr.toInt())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            115,
            getString(R.string.frame_rate),
            items,
            this
        )
    }

    /**
     * Labels follow the same mapping as refreshSummaries: -1 auto, 0 portrait, 90 landscape,
     * anything else portrait.
     */
    private fun showOrientationDialog() {
        val items = ArrayList<DialogListModel>()
        for (oriStr in lstOrientation) {
            val label = when (oriStr.toInt()) {
                -1 -> getString(R.string.auto)
                0 -> getString(R.string.portrait)
                90 -> getString(R.string.landscape)
                else -> getString(R.string.portrait)
            }
            val curOri = appPref.getValue("videoOrientation", 0)
            val selected = (curOri == oriStr.toInt())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            113,
            getString(R.string.orientation),
            items,
            this
        )
    }

    /**
     * Resolutions are compared as text, ignoring case, and the exact entry text is what
     * onItemSelected stores.
     */
    private fun showResolutionDialog() {
        val items = ArrayList<DialogListModel>()
        for (resStr in lstResolution) {
            val curRes = appPref.getValue("videoResolution", "0")
            val selected = curRes.equals(resStr, ignoreCase = true)
            items.add(DialogListModel(resStr, selected))
        }
        showListDialog(
            this,
            112,
            getString(R.string.resolution),
            items,
            this
        )
    }

    /**
     * Rows are built by index because the stored preference is the index itself.
     */
    private fun showFormatAndQualityDialog() {
        val items = ArrayList<DialogListModel>()
        for (i in 0..<lstFormatAndQuality.size) {
            val curIndex = appPref.getValue(AppPref.PREF_IMAGE_FORMAT, 0)
            val selected = (curIndex == i)
            items.add(DialogListModel(lstFormatAndQuality[i], selected))
        }
        showListDialog(
            this,
            121,
            getString(R.string.format_and_quality),
            items,
            this
        )
    }

    /**
     * Unknown encoder entries get an empty label but keep their row, so positions still match
     * lstVideoEncoder.
     */
    private fun showVideoEncoderDialog() {
        val items = ArrayList<DialogListModel>()
        for (encStr in lstVideoEncoder) {
            val label = when (encStr.toInt()) {
                MediaRecorder.VideoEncoder.H264 -> getString(R.string.h264)
                MediaRecorder.VideoEncoder.HEVC -> getString(R.string.hevc)
                else -> ""
            }
            val curEnc = appPref.getValue("videoEncoder", MediaRecorder.VideoEncoder.H264)
            val selected = (curEnc == encStr.toInt())
            items.add(DialogListModel(label, selected))
        }
        showListDialog(
            this,
            116,
            getString(R.string.video_encoder),
            items,
            this
        )
    }

    //Show permission dialogs and request permissions
    private fun showPermissionRationale(requestCode: Int, title: String, msg: String) {
        // Any permission dialog already on screen is dismissed first, so only this one is shown.
        PermissionDialogHelper.dismissPermissionDialog()
        showExternalPermissionDialog(
            this@ScreenRecorderSettings,
            title, msg
        ) {
            // Runs when the user confirms the dialog. shouldShowPermissionRationale is false once
            // the system will no longer show the permission prompt.
            val cameraRationale = this@ScreenRecorderSettings.let { activity ->
                PermissionDialogHelper.shouldShowPermissionRationale(
                    activity,
                    this@ScreenRecorderSettings.cameraPermissions
                )
            }
            // In that case app settings open with the same request code. When the user returns,
            // onActivityResult with 1005 calls openCameraActivity, which checks the permission
            // again.
            if (cameraRationale.not()) {
                AppUtils.openAppSettings(this, requestCode)
            } else {
                PermissionDialogHelper.requestPermissions(
                    this@ScreenRecorderSettings,
                    this@ScreenRecorderSettings.cameraPermissions,
                    requestCode,
                )
            }
        }
    }

    /**
     * Confirming the show-touches dialog opens the system developer settings with request 345. If
     * starting that screen throws, a long toast asks the user to enable developer options instead.
     */
    private fun showDeveloperOptionsPrompt() {
        showShowTouchesDialog(this) {
            try {
                startActivityForResult(
                    Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
                    345
                )
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    getString(R.string.enable_developer_options),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The order matters: appPref and the option lists must exist before refreshSummaries reads
     * them, and click listeners are attached last, so no dialog or switch callback can run before
     * that state is ready.
     */
    private fun init() {
        setUpToolbar()
        setUpAds()
        readIntentExtras()
        appPref = AppPref.getInstance()
        loadOptionLists()
        refreshSummaries()
        setClickListeners()
        // Lets the overlay report audio changes through onAudioChanged. If getInstance returns
        // null, no listener is registered.
        OverlayService.getInstance()?.setAudioToggleListener(this)
    }

    private fun setUpToolbar() {
        WindowUtils.applyWindowFlags(this)
        // The top padding equals the status bar height, so the toolbar's content is pushed below
        // it.
        toolbar.setPadding(0, getStatusBarHeight(this), 0, 0)
        tvToolbarTitle.text = getString(R.string.settings)
        // ivEnd is used as the back button; onClick routes it to onBackPressed.
        ivEnd.setImageResource(R.drawable.ic_back)
        ivEnd.visibility = View.VISIBLE
    }

    private fun setClickListeners() {
        // The ?. calls skip any of these views that is null; every listener is this activity, and
        // onClick dispatches by view id.
        ivEnd?.setOnClickListener(this)
        llTimeDelayForRecording?.setOnClickListener(this)
        llMagicButton?.setOnClickListener(this)
        llStopRecordingOption?.setOnClickListener(this)
        llResolution?.setOnClickListener(this)
        llOrientation?.setOnClickListener(this)
        llBitrate?.setOnClickListener(this)
        llFrameRate?.setOnClickListener(this)
        llVideoEncoder?.setOnClickListener(this)
        rlRecordAudio?.setOnClickListener(this)
        llAudioBitrate?.setOnClickListener(this)
        llAudioSource?.setOnClickListener(this)
        llAudioEncoder?.setOnClickListener(this)
        rlShowTouches?.setOnClickListener(this)
        rlAutoCreateNewFile?.setOnClickListener(this)
        llBannerText?.setOnClickListener(this)
        llLogoImage?.setOnClickListener(this)
        rlCamera?.setOnClickListener(this)
        llScreenshotQuality?.setOnClickListener(this)

        // This switch writes its preference directly, while a tap on its row opens the size
        // dialog. It is attached after refreshSummaries set the initial state, so that first
        // setting does not cause a write.
        swAutoCreateNewFile.setOnCheckedChangeListener { _, isChecked ->
            appPref.setValue("isMaxSizeForVideoOn", isChecked)
        }
    }


    /**
     * Loads the banner into rlAds and loads an interstitial; onComplete calls this again.
     */
    private fun setUpAds() {
        AdHelper.loadBanner(this, rlAds)
        AdHelper.loadInterstitial(this)
    }

    /**
     * Returns this activity as the CompletionCallback, so its onComplete below is the one called.
     */
    override fun getCompletionCallback(): CompletionCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        // The overlay outlives this screen: it must not keep calling back into it.
        OverlayService.getInstance()?.setAudioToggleListener(null)
        super.onDestroy()
    }

    override fun onComplete() {
        // Each completion reloads both the banner and the interstitial.
        setUpAds()
    }

    /**
     * Reads the stored flag rather than taking a value, so the switch shows whatever the overlay
     * last saved.
     */
    override fun onAudioChanged() {
        swRecordAudio.isChecked = appPref.getValue("isAudioEnable", true)
    }

    /**
     * requestCode names the dialog (111 to 121) and position indexes the list that dialog was
     * built from; dialogListModel is not read. Each branch stores the value, reads it back and
     * formats it as refreshSummaries does.
     */
    override fun onItemSelected(
        requestCode: Int,
        position: Int,
        dialogListModel: DialogListModel
    ) {
        when (requestCode) {
            111 -> {
                val delStr = lstDelayText[position]
                // The entry is trimmed before parsing: " 10" stores 10 and shows the delay label,
                // "10" and the seconds suffix.
                appPref.setValue("timerBeforeRecording", delStr.trim().toInt())
                val seconds = appPref.getValue("timerBeforeRecording", 3)
                tvTimeDelay.text = if (seconds == 0)
                    getString(R.string.delay_time_text) + getString(R.string.off)
                else
                    getString(R.string.delay_time_text) + seconds + getString(R.string.s)
            }

            112 -> {
                val resStr = lstResolution[position]
                // The entry text is stored and shown as is.
                appPref.setValue("videoResolution", resStr)
                tvResolution.text = resStr
            }

            113 -> {
                val oriStr = lstOrientation[position]
                // Trimmed and stored as an Int, unlike the resolution, which is stored as text.
                appPref.setValue("videoOrientation", oriStr.trim().toInt())
                when (appPref.getValue("videoOrientation", 0)) {
                    -1 -> tvOrientation.text = getString(R.string.auto)
                    0 -> tvOrientation.text = getString(R.string.portrait)
                    90 -> tvOrientation.text = getString(R.string.landscape)
                    else -> tvOrientation.text = getString(R.string.portrait)
                }
            }

            114 -> {
                val brStr = lstVideoBitrate[position]
                // The bitrate is stored as the raw entry String: "4000" is stored, then read back
                // as 4000 and shown as 4.
                appPref.setValue("videoBitrate", brStr)
                val mb = appPref.getValue("videoBitrate", "0").toInt() / 1000
                tvBitrate.text = "$mb" + getString(R.string.mbps)
            }

            115 -> {
                val frStr = lstFrameRate[position]
                // Stored as a String, like the video bitrate.
                appPref.setValue("videoFramerate", frStr)
                val fps = appPref.getValue("videoFramerate", "0")
                tvFrameRate.text = "$fps" + getString(R.string.fps)
            }

            116 -> {
                val encStr = lstVideoEncoder[position]
                // Stored as an Int, so the read-back compares directly against the MediaRecorder
                // constants.
                appPref.setValue("videoEncoder", encStr.toInt())
                when (appPref.getValue("videoEncoder", MediaRecorder.VideoEncoder.H264)) {
                    MediaRecorder.VideoEncoder.H264 -> tvVideoEncoder.text = getString(R.string.h264)
                    MediaRecorder.VideoEncoder.HEVC -> tvVideoEncoder.text = getString(R.string.hevc)
                    else -> tvVideoEncoder.text = ""
                }
            }

            117 -> {
                val abrStr = lstAudioBitrate[position]
                // Stored as an Int, the type showAudioBitrateDialog compares against.
                appPref.setValue("audioBitrate", abrStr.toInt())
                val abr = appPref.getValue("audioBitrate", 64)
                tvAudioBitrate.text = "$abr" + getString(R.string.kbps)
            }

            118 -> {
                val chStr = lstAudioChannel[position]
                // Stored as an Int; 1 shows mono and any other value stereo.
                appPref.setValue("audioChannel", chStr.toInt())
                val ch = appPref.getValue("audioChannel", 1)
                tvAudioChannel.text = if (ch == 1) getString(R.string.mono) else getString(R.string.stereo)
            }

            119 -> {
                val encStr = lstAudioEncoder[position]
                appPref.setValue("audioEncoder", encStr.toInt())
                when (appPref.getValue("audioEncoder", MediaRecorder.AudioEncoder.AAC)) {
                    MediaRecorder.AudioEncoder.AAC -> tvAudioEncoder.text = getString(R.string.aac)
                    MediaRecorder.AudioEncoder.HE_AAC -> tvAudioEncoder.text = getString(R.string.he_aac)
                    MediaRecorder.AudioEncoder.AAC_ELD -> tvAudioEncoder.text = getString(R.string.aac_eld)
                    else -> tvAudioEncoder.text = ""
                }
            }

            120 -> {
                val szStr = lstVideoSize[position]
                // Stored as a Long to match the 100L default and the size dialog's comparison.
                appPref.setValue("videoSize", szStr.toLong())
                val sz = appPref.getValue("videoSize", 100L)
                tvFileSize.text =
                    getString(R.string.auto_create_new_file) + " after " + "$sz" + getString(R.string.mb)
            }

            121 -> {
                // The position itself is stored, the same index refreshSummaries uses to pick the
                // label.
                appPref.setValue(AppPref.PREF_IMAGE_FORMAT, position)
                tvScreenshotQuality.text = lstFormatAndQuality[position]
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The flag is reset for every result, including the developer settings request 345 and the
        // return from app settings.
        BillingBaseActivity.isFromBackground = false
        // Coming back from app settings with 1005 retries the camera; openCameraActivity checks
        // the permission again and may request it once more.
        if (requestCode == 1005) {
            openCameraActivity()
        }
    }

    override fun onBackPressed() {
        // When opened from the overlay, back starts MainActivity through navigateToDifferentScreen
        // and then shows the interstitial. Otherwise the interstitial is shown before the normal
        // back.
        if (fromOverlay) {
            intent = Intent(this, MainActivity::class.java)
            navigateToDifferentScreen(intent)
            AdHelper.showInterstitial(this)
        } else {
            AdHelper.showInterstitial(this)
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llTimeDelayForRecording -> showDelayDialog()
            R.id.llMagicButton -> openMagicButtonActivity()
            R.id.llStopRecordingOption -> openStopRecordingOptionsActivity()
            R.id.llResolution -> showResolutionDialog()
            R.id.llOrientation -> showOrientationDialog()
            R.id.llBitrate -> showVideoBitrateDialog()
            R.id.llFrameRate -> showFrameRateDialog()
            R.id.llVideoEncoder -> showVideoEncoderDialog()

            // The audio row toggles the stored flag instead of opening a dialog.
            R.id.rlRecordAudio -> toggleAudioEnabled()
            R.id.llAudioBitrate -> showAudioBitrateDialog()
            // The audio source row opens the channel dialog, whose choices are mono and stereo.
            R.id.llAudioSource -> showAudioChannelDialog()
            R.id.llAudioEncoder -> showAudioEncoderDialog()
            R.id.rlShowTouches ->
                showDeveloperOptionsPrompt()

            // Tapping the row picks the size, while the switch inside it turns the feature on and
            // off.
            R.id.rlAutoCreateNewFile -> showVideoSizeDialog()
            R.id.llBannerText -> openBannerTextActivity()
            R.id.llLogoImage -> openLogoImageActivity()
            R.id.rlCamera -> openCameraActivity()
            R.id.llScreenshotQuality -> showFormatAndQualityDialog()
        }
    }


    /*Permission request callback*/
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera request code is handled here; results for other codes are left to the
        // superclass.
        if (requestCode == 1005) {
            // Collects the permissions whose result is GRANTED, so their count can be checked
            // against the number of results.
            val grantedPermission = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermission.add(permissions[i])
                }
            }
            // All results granted and at least one result opens the camera, while an empty result
            // array does nothing. Any denial shows the rationale: for a single denied permission
            // the granted list has 0 entries against 1 result.
            if (grantedPermission.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    openCameraActivity()
                }
            } else {
                /*Add rationale dialog for camera permissions*/
                val title = getString(R.string.camera_access)
                val msg = getString(R.string.camera_permission_msg)
                showPermissionRationale(requestCode, title, msg)
            }

        }
    }
}
