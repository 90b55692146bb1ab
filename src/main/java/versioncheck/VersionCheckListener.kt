/*
 * Callback for the result of a version check; the updated version and date may be null.
 */
package versioncheck

import android.content.pm.PackageInfo

interface VersionCheckListener {
    fun onVersionChecked(packageInfo: PackageInfo, updatedVersion: String?, updatedDate: String?, isPublish: Boolean)
}
