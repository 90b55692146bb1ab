package versioncheck

import android.content.pm.PackageInfo

interface VersionCheckListener {
    fun onVersionChecked(packageInfo: PackageInfo, updatedVarsion: String?, updatedDate: String?, isPublish: Boolean)
}
