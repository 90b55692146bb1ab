// Stands in for the kotlinx.android.synthetic plugin's generated views of activity_recorded_videos
// (the plugin can't run with Kotlin 2): plain findViewById lookups for the ids RecordedVideosActivity uses.
package kotlinx.android.synthetic.main.activity_recorded_videos

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.common.module.view.CustomRecyclerView
import com.jalsavan.screenrecording.R

/**
 * Calls findViewById on every read, where the plugin caches each view per activity after the first
 * lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tvTitle: AppCompatTextView get() = findViewById(R.id.tvTitle)
val Activity.ivBack: AppCompatImageView get() = findViewById(R.id.ivBack)
val Activity.ivDelete: AppCompatImageView get() = findViewById(R.id.ivDelete)
val Activity.ivSelectAll: AppCompatImageView get() = findViewById(R.id.ivSelectAll)
val Activity.ivShare: AppCompatImageView get() = findViewById(R.id.ivShare)
val Activity.rlContainer: RelativeLayout get() = findViewById(R.id.rlContainer)
val Activity.rlLoading: RelativeLayout get() = findViewById(R.id.rlLoading)
val Activity.recyclerView: CustomRecyclerView get() = findViewById(R.id.recyclerView)
val Activity.emptyView: View get() = findViewById(R.id.emptyView)
