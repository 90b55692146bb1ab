package refresh

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the open videos list in step with the Videos folder: the list registers its reload, and
 * reset() runs it on the main thread when a recording is saved or a video is deleted.
 */
object ActivityRefreshManager {
    private var activity: WeakReference<Activity>? = null
    private var reload: (() -> Unit)? = null

    fun register(activity: Activity, reload: () -> Unit) {
        this.activity = WeakReference(activity)
        this.reload = reload
    }

    fun reset() {
        val activity = activity?.get() ?: return
        if (activity.isDestroyed) return
        activity.runOnUiThread { reload?.invoke() }
    }
}
