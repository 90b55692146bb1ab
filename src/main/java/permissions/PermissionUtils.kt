/*
 * Two MIUI-related helpers. hasAppOpsPermission takes its answer from Build.MANUFACTURER alone,
 * compared with "Xiaomi" without regard to case.
 */
package permissions

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * MIUI keeps an extra app-op (10021) that MainActivity checks before starting the overlay; other
 * systems have no such op, so the check applies on MIUI only.
 */
object PermissionUtils {

    fun hasAppOpsPermission(context: Context): Boolean =
        Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    /**
     * MIUI's per-app permission editor, where that op is granted.
     */
    fun getOverlaySettingsIntent(context: Context, packageName: String): Intent =
        Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName)
}
