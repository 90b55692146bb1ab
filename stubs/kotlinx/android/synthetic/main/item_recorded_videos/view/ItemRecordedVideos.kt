// Stands in for the kotlinx.android.synthetic plugin's view properties of layout
// item_recorded_videos (its compiler plugin can't run with Kotlin 2): plain findViewById
// extension properties.
package kotlinx.android.synthetic.main.item_recorded_videos.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.jalsavan.screenrecording.R

val View.ivMenu: AppCompatImageView get() = findViewById(R.id.ivMenu)
val View.ivSelected: ImageView get() = findViewById(R.id.ivSelected)
val View.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val View.tvInfo: TextView get() = findViewById(R.id.tvInfo)
val View.ivVideo: ImageView get() = findViewById(R.id.ivVideo)
