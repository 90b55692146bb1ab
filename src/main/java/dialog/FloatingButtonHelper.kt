/*
 * Draws a preview of the floating magic button into a container remembered by attach(). attach
 * must come first, or show() does nothing. The container is held weakly, so a destroyed screen's
 * layout is not kept alive, and show() returns quietly once that layout has been collected. Each
 * show() builds a new CardView with a centred label from the stored preferences.
 */
package dialog

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.common.module.storage.AppPref
import com.jalsavan.screenrecording.R
import java.lang.ref.WeakReference

/**
 * Shows the magic button preview in a container with its saved size, colours and opacity
 * (the same keys and defaults the magic button dialog uses).
 */
object FloatingButtonHelper {

    private var container: WeakReference<RelativeLayout>? = null

    fun attach(activity: Activity, container: RelativeLayout) {
        this.container = WeakReference(container)
    }

    fun show(activity: Activity) {
        val parent = container?.get() ?: return
        val appPref = AppPref.getInstance()
        // 0 means no size was saved yet.
        val size = appPref.getValue(AppPref.MAGIC_BUTTON_SIZE, 0).takeIf { it != 0 } ?: 40
        val button = CardView(activity)
        button.setCardBackgroundColor(appPref.getValue(AppPref.MAGIC_BUTTON_BACKGROUND_COLOR, Color.parseColor("#FFFFFF")))
        button.alpha = appPref.getValue(AppPref.MAGIC_BUTTON_OPACITY, 1F)
        val text = AppCompatTextView(activity)
        text.text = activity.getString(R.string.magic_button)
        text.gravity = Gravity.CENTER
        text.setTextColor(
            appPref.getValue(AppPref.MAGIC_BUTTON_TEXT_COLOR, ContextCompat.getColor(activity, R.color.brightViolet))
        )
        button.addView(text, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // Width is two and a half times the height, so the default 40 gives a 100 by 40 box; the
        // numbers go straight into LayoutParams as pixels.
        val params = RelativeLayout.LayoutParams((size * 2.5).toInt(), size)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Clearing first makes repeated show() calls replace the previous preview instead of
        // stacking copies.
        parent.removeAllViews()
        parent.addView(button, params)
    }
}
