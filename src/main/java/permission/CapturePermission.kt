/*
 * Opens the system screen-capture consent dialog from the given activity. requestCode identifies
 * the answer in onActivityResult, where the result code and the data describe the user's choice.
 */
package permission

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager

/** Asks the user for screen-capture consent; the result comes back to the activity's onActivityResult. */
object CapturePermission {
    fun request(activity: Activity, requestCode: Int) {
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode)
    }
}
