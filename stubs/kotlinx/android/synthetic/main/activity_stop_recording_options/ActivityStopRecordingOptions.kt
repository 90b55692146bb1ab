// Stands in for the kotlinx.android.synthetic plugin's generated view properties for
// activity_stop_recording_options.xml (the plugin can't run with Kotlin 2): plain findViewById extension properties.
package kotlinx.android.synthetic.main.activity_stop_recording_options

import android.app.Activity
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
val Activity.toolbarTitle: AppCompatTextView get() = findViewById(R.id.toolbarTitle)
val Activity.ivToolbar: AppCompatImageView get() = findViewById(R.id.ivToolbar)
val Activity.stopRecordingOnScreenOff: SwitchCompat get() = findViewById(R.id.stopRecordingOnScreenOff)
val Activity.stopOnShake: SwitchCompat get() = findViewById(R.id.stopOnShake)
val Activity.rlStopRecordingOnScreenOff: RelativeLayout get() = findViewById(R.id.rlStopRecordingOnScreenOff)
val Activity.rlStopOnShake: RelativeLayout get() = findViewById(R.id.rlStopOnShake)
val Activity.banner_container: RelativeLayout get() = findViewById(R.id.banner_container)
