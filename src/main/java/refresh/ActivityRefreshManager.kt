/*
 * Holds at most one registered screen and its reload; a later register() replaces the earlier
 * pair. The destroy check compares by identity, so destroying an older screen does not clear a
 * newer registration.
 */
package refresh

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Keeps the open videos list in step with the Videos folder: the list registers its reload, and
 * reset() runs it on the main thread when a recording is saved or a video is deleted.
 */
object ActivityRefreshManager {
    private var activity: Activity? = null
    private var reload: (() -> Unit)? = null

    /** The reload holds the screen, so both are let go when the screen is destroyed. */
    fun register(activity: ComponentActivity, reload: () -> Unit) {
        this.activity = activity
        this.reload = reload
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.activity === activity) {
                this.activity = null
                this.reload = null
            }
        })
    }

    fun reset() {
        val activity = activity ?: return
        // reload is read inside the posted block, so if the screen is destroyed in between, the
        // null reload means nothing runs.
        activity.runOnUiThread { reload?.invoke() }
    }
}
