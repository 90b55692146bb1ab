/*
 * These helpers act only when the activity is a BillingBaseActivity. Any other activity gets zero
 * top padding and no change to the system UI. finishWithTransition finishes the activity and then
 * sets its exit animation.
 */
package app.dialog

import android.app.Activity
import android.view.View
import app.billing.BillingBaseActivity
import com.jalsavan.screenrecording.R

/**
 * Status-bar handling shared by the screens, built on BillingBaseActivity's hideSystemUi and
 * getStatusBarHeight.
 */
object WindowUtils {

    /**
     * Pads the view's top by the status bar height, as content is laid out behind the bar.
     */
    fun applyStatusBarPadding(activity: Activity, view: View) {
        // Activities that are not BillingBaseActivity get a height of 0, which removes any
        // existing top padding. The other three paddings are kept.
        val height = (activity as? BillingBaseActivity)?.getStatusBarHeight(activity) ?: 0
        view.setPadding(view.paddingLeft, height, view.paddingRight, view.paddingBottom)
    }

    fun applyWindowFlags(activity: Activity) {
        (activity as? BillingBaseActivity)?.hideSystemUi()
    }

    fun finishWithTransition(activity: Activity) {
        activity.finish()
        // Calling this right after finish makes these animations replace the default exit
        // transition for this screen.
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }
}
