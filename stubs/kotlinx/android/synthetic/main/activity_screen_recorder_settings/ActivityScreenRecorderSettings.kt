// Stands in for the kotlinx.android.synthetic plugin's generated view properties for
// activity_screen_recorder_settings.xml (the plugin can't run with Kotlin 2): plain findViewById extension properties.
package kotlinx.android.synthetic.main.activity_screen_recorder_settings

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.jalsavan.screenrecording.R

/**
 * Calls findViewById on every read, where the plugin caches each view per activity after the first
 * lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tvToolbarTitle: AppCompatTextView get() = findViewById(R.id.tvToolbarTitle)
val Activity.ivEnd: AppCompatImageView get() = findViewById(R.id.ivEnd)
val Activity.rlAds: RelativeLayout get() = findViewById(R.id.rlAds)
val Activity.swRecordAudio: SwitchCompat get() = findViewById(R.id.swRecordAudio)
val Activity.swAutoCreateNewFile: SwitchCompat get() = findViewById(R.id.swAutoCreateNewFile)
val Activity.tvTimeDelay: AppCompatTextView get() = findViewById(R.id.tvTimeDelay)
val Activity.tvResolution: AppCompatTextView get() = findViewById(R.id.tvResolution)
val Activity.tvOrientation: AppCompatTextView get() = findViewById(R.id.tvOrientation)
val Activity.tvBitrate: AppCompatTextView get() = findViewById(R.id.tvBitrate)
val Activity.tvFrameRate: AppCompatTextView get() = findViewById(R.id.tvFrameRate)
val Activity.tvVideoEncoder: AppCompatTextView get() = findViewById(R.id.tvVideoEncoder)
val Activity.tvAudioBitrate: AppCompatTextView get() = findViewById(R.id.tvAudioBitrate)
val Activity.tvAudioChannel: AppCompatTextView get() = findViewById(R.id.tvAudioChannel)
val Activity.tvAudioEncoder: AppCompatTextView get() = findViewById(R.id.tvAudioEncoder)
val Activity.tvFileSize: AppCompatTextView get() = findViewById(R.id.tvFileSize)
val Activity.tvScreenshotQuality: AppCompatTextView get() = findViewById(R.id.tvScreenshotQuality)
val Activity.llTimeDelayForRecording: LinearLayout get() = findViewById(R.id.llTimeDelayForRecording)
val Activity.llMagicButton: LinearLayout get() = findViewById(R.id.llMagicButton)
val Activity.llStopRecordingOption: LinearLayout get() = findViewById(R.id.llStopRecordingOption)
val Activity.llResolution: LinearLayout get() = findViewById(R.id.llResolution)
val Activity.llOrientation: LinearLayout get() = findViewById(R.id.llOrientation)
val Activity.llBitrate: LinearLayout get() = findViewById(R.id.llBitrate)
val Activity.llFrameRate: LinearLayout get() = findViewById(R.id.llFrameRate)
val Activity.llVideoEncoder: LinearLayout get() = findViewById(R.id.llVideoEncoder)
val Activity.rlRecordAudio: RelativeLayout get() = findViewById(R.id.rlRecordAudio)
val Activity.llAudioBitrate: LinearLayout get() = findViewById(R.id.llAudioBitrate)
val Activity.llAudioSource: LinearLayout get() = findViewById(R.id.llAudioSource)
val Activity.llAudioEncoder: LinearLayout get() = findViewById(R.id.llAudioEncoder)
val Activity.rlShowTouches: RelativeLayout get() = findViewById(R.id.rlShowTouches)
val Activity.rlAutoCreateNewFile: RelativeLayout get() = findViewById(R.id.rlAutoCreateNewFile)
val Activity.llBannerText: LinearLayout get() = findViewById(R.id.llBannerText)
val Activity.llLogoImage: LinearLayout get() = findViewById(R.id.llLogoImage)
val Activity.rlCamera: RelativeLayout get() = findViewById(R.id.rlCamera)
val Activity.llScreenshotQuality: LinearLayout get() = findViewById(R.id.llScreenshotQuality)
