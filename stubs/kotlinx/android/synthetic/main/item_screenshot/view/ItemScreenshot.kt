// Stands in for the kotlinx.android.synthetic plugin's view properties of layout item_screenshot
// (its compiler plugin can't run with Kotlin 2): plain findViewById extension properties.
package kotlinx.android.synthetic.main.item_screenshot.view

import android.view.View
import android.widget.ImageView
import com.jalsavan.screenrecording.R

val View.ivSelected: ImageView get() = findViewById(R.id.ivSelected)
val View.ivScreenshot: ImageView get() = findViewById(R.id.ivScreenshot)
