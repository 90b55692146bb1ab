/*
 * Checks runtime permissions and shows a non-cancelable custom dialog that explains a request
 * before the system prompt. The checks go through ContextCompat, so they run on any API level.
 * showPermissionDialog keeps its dialog in the single permissionDialog field, which
 * dismissPermissionDialog and the Allow handler also use. Allow and Skip each close the dialog and
 * forward the click to a listener the caller supplies.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.common.module.utils.SCREEN_WIDTH
import com.jalsavan.screenrecording.R

import logging.Logger

/**
 * Holds one dialog reference. A new showPermissionDialog dismisses the previous one and replaces
 * it.
 */
object PermissionDialogHelper {

    /**
     * Only dismissPermissionDialog sets this back to null; the Allow and Skip handlers dismiss the
     * dialog without clearing the field.
     */
    private var permissionDialog: Dialog? = null

    /**
     * Returns the first permission that is not granted, or an empty string.
     */
    private fun findFirstDeniedPermission(context: Context, permission: Array<String>): String {
        // Checks in array order, so for [A, B] with only B denied the result is B; an empty array
        // gives the empty string.
        for (perm in permission) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return perm
        }
        return ""
    }

    fun shouldShowPermissionRationale(
        activity: Activity,
        permission: Array<String>
    ): Boolean {
        // Rationale checks exist only from API 23, so below it the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionDenied = findFirstDeniedPermission(activity, permission)
            // Only the first denied permission is tested, so false is returned even if a later
            // denied permission would need a rationale.
            if (!TextUtils.isEmpty(permissionDenied)
                && activity.shouldShowRequestPermissionRationale(permissionDenied)
            ) {
                return true
            }
        }
        return false
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean
    {
        // An empty array yields true, since no permission is checked.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Works when no dialog exists, clears the field whether or not the dialog was showing, and
     * prints and drops any exception.
     */
    fun dismissPermissionDialog() {
        try {
            if (permissionDialog != null) {
                if (permissionDialog!!.isShowing)
                    permissionDialog!!.dismiss()
            }
            Logger.log("hideDialogWhenDeniedPermission", "dismiss")
            permissionDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun requestPermissions(
        activity: Activity,
        neededPermissions: Array<String>,
        permissionRequest: Int
    ) {
        // The outcome is delivered to the activity's onRequestPermissionsResult with
        // permissionRequest as the request code.
        ActivityCompat.requestPermissions(activity, neededPermissions, permissionRequest)
    }

    fun showPermissionDialog(
        activity: Activity,
        requestMessage: String,
        purposeMessage: String,
        allowListener: View.OnClickListener,
        skipListener: View.OnClickListener
    ) {

        permissionDialog?.dismiss()
        permissionDialog = Dialog(activity)
        permissionDialog!!.setContentView(R.layout.dialog_external_permisions)

        val params = WindowManager.LayoutParams()
        val window = permissionDialog!!.window
        if (window != null) {
            params.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            // The final width is SCREEN_WIDTH less a tenth, e.g. 1080 - 108 = 972 px, replacing
            // the MATCH_PARENT set above.
            params.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
            window.attributes = params
        }

        val cvMain = permissionDialog!!.findViewById<CardView>(R.id.cvMain)
        val tvAllow = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
        val tvSkip = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
        val tvPermissionTitle = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
        val tvPermissionMessage = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)
        tvPermissionTitle.text = requestMessage
        tvPermissionMessage.text = purposeMessage

        cvMain.startAnimation(
                AnimationUtils.loadAnimation(
                        activity,
                        R.anim.slide_out_bottom_coustom
                )
        )

        // Back press and outside touches do not close it, so it closes only through Allow, Skip or
        // dismissPermissionDialog.
        permissionDialog!!.setCancelable(false)

        tvAllow.setOnClickListener { view ->
            onAllowClicked(allowListener, view)
        }
        tvSkip.setOnClickListener { view ->
            onSkipClicked(activity, cvMain, skipListener, view)
        }
        permissionDialog!!.show()

    }

    private fun onAllowClicked(
        allowListener: View.OnClickListener,
        view: View
    ) {
        // The dialog is dismissed first, then the caller's listener runs with the clicked view.
        permissionDialog!!.dismiss()
        allowListener.onClick(view)
    }

    private fun onSkipClicked(
        activity: Activity,
        cvMain: CardView,
        skipListener: View.OnClickListener,
        view: View
    ) {
        cvMain.startAnimation(
                AnimationUtils.loadAnimation(
                        activity,
                        R.anim.fade_out_transit
                )
        )
        // The delay lets the fade-out play before the dismiss. skipListener runs at once, so the
        // dialog that was clicked is kept here: the listener may clear or replace permissionDialog.
        val skippedDialog = permissionDialog
        // The Handler is bound to the calling thread's Looper, which is the main thread for click
        // callbacks.
        Handler().postDelayed({ dismissDialogDelayed(skippedDialog) }, 206)
        skipListener.onClick(view)
    }

    private fun dismissDialogDelayed(dialog: Dialog?) {
        // Takes a nullable Dialog, so a null saved reference is skipped.
        dialog?.dismiss()
    }
}
