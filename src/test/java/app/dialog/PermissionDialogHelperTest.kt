/*
 * Checks that tapping Skip on the permission dialog still closes it when the skip callback has
 * already dismissed the dialog itself.
 */
package app.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import com.jalsavan.screenrecording.R
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionDialogHelperTest {

    @Test
    fun skipClosesTheDialogEvenWhenItsListenerAlreadyLetItGo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The second lambda is the skip action, and it calls dismissPermissionDialog itself. Skip
        // therefore leads to two dismissals, and the test checks that the second one does no harm.
        PermissionDialogHelper.showPermissionDialog(activity, "Camera", "To record the screen", {},
            { PermissionDialogHelper.dismissPermissionDialog() })
        val dialog = ShadowDialog.getLatestDialog()

        dialog.findViewById<View>(R.id.tvSkip).performClick()
        // Advancing the main looper 300 ms lets any posted or delayed dismissal run before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        assertFalse(dialog.isShowing)
    }
}
