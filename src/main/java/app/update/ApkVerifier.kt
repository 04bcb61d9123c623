package app.update

import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Checks a downloaded APK before it is offered: its SHA-256 must equal info.sha256, in any case,
 * and its signing certificates must cover the installed app's.
 */
class ApkVerifier(private val updater: UpdateManager, private val apk: File, private val info: VersionInfo) {
    fun verify(): Boolean {
        if (!UpdateManager.fileSha256(apk).equals(info.sha256, ignoreCase = true)) return false
        val packageManager = updater.activity.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = packageManager.getPackageArchiveInfo(apk.path, flags) ?: return false
        val installed = UpdateManager.signatureHashes(packageManager.getPackageInfo(updater.activity.packageName, flags))
        return installed.isNotEmpty() && UpdateManager.signatureHashes(archive).containsAll(installed)
    }
}
