/*
 * Coordinates the update flow for one activity. checkForUpdate fetches version info on the IO
 * dispatcher and handles the prompt on the main thread. downloadApk runs the download block on IO.
 * promptInstall hands an APK file to the system installer through a FileProvider URI. The checking
 * flag keeps checks from overlapping. Companion helpers turn file contents and signing
 * certificates into lowercase SHA-256 hex strings.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import art.chugao.app.MainActivity
import art.chugao.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class UpdateManager(@JvmField val activity: MainActivity) {
    @JvmField
    val prefs: SharedPreferences =
        activity.applicationContext.getSharedPreferences("chugao_update", Context.MODE_PRIVATE)

    @JvmField
    var job: Job? = null
    /**
     * True only while checkForUpdate is running. Its finally block resets it.
     */
    var checking = false
    @JvmField
    var silent = false
    var pendingApk: File? = null
    @JvmField
    var pendingCount = 0

    /**
     * 拉取版本信息并在主线程处理结果；返回 Available、UpToDate 或 Failed。
     */
    suspend fun checkForUpdate(userInitiated: Boolean = false): UpdateResult {
        // A second call while one runs returns Failed without fetching; finally clears the
        // flag on every exit.
        if (checking) {
            return Failed("check already running")
        }
        checking = true
        try {
            // Network access stays off the main thread. Any exception from fetch, including an
            // IOException for a rejected response, ends up in the catch blocks below.
            val info = withContext(Dispatchers.IO) { VersionFetcher(this@UpdateManager).fetch() }
            withContext(Dispatchers.Main, ShowUpdatePromptSuspend(this@UpdateManager, info, userInitiated, null).block<Unit>())
            return if (info.latestVersionCode > 1) Available(info.latestVersionName) else UpToDate()
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of being reported as Failed, so the caller's
            // cancellation propagates.
            throw e
        } catch (e: Exception) {
            // Only user-started checks show an error toast; background checks fail quietly.
            if (userInitiated) {
                withContext(Dispatchers.Main, ShowErrorToastSuspend(this@UpdateManager, null).block<Unit>())
            }
            return Failed(e.message ?: "check failed")
        } finally {
            checking = false
        }
    }

    suspend fun downloadApk(updateInfo: VersionInfo, progress: ProgressCallback): File =
        withContext(Dispatchers.IO, DownloadApkSuspend(this@UpdateManager, updateInfo, progress, null).block<File>())

    fun promptInstall(apkFile: File) {
        // If the activity is finishing or destroyed, the method does nothing, because no activity
        // can be started from it.
        if (activity.isFinishing || activity.isDestroyed) return
        // Without permission to install unknown apps, the file is stored in pendingApk and the
        // user is sent to this app's settings page. No install starts on this path.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pendingApk = apkFile
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                showToast(R.string.update_error_permission)
            }
            return
        }
        // Once the permission is present, any previously stored file is dropped.
        pendingApk = null
        val uri: Uri = try {
            // The authority is built from the package name. getUriForFile throws
            // IllegalArgumentException if the file lies outside the provider's configured paths,
            // which leads to the invalid-package toast.
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile,
            )
        } catch (e: Exception) {
            showToast(R.string.update_error_invalid_package)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, since it cannot read the
            // app's private file directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            showToast(R.string.update_error_invalid_package)
        }
    }

    /**
     * The toast is skipped when the activity is finishing or destroyed.
     */
    fun showToast(resId: Int) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /** Runs one of the Java suspend blocks (a SuspendLambda of arity 2) as a coroutine block. */
        @Suppress("UNCHECKED_CAST")
        private fun <T> Function2<*, *, *>.block() = this as suspend CoroutineScope.() -> T

        /**
         * Reads the file in 128 KiB chunks, so a large APK is never held in memory all at once.
         * For example, a 300 KiB file is read as 128, 128 and 44 KiB, and then read returns -1,
         * which ends the loop.
         */
        fun fileSha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(128 * 1024)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    md.update(buf, 0, n)
                }
            }
            return toHex(md.digest())
        }

        /**
         * On API 28 and later, signingInfo is used. With multiple signers the current signers are
         * hashed. Otherwise signingCertificateHistory is hashed, which also includes rotated
         * earlier certificates. Older versions use the deprecated signatures field. A missing
         * field gives an empty set, and the set drops duplicate hashes.
         */
        fun signatureHashes(info: PackageInfo): Set<String> {
            val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signing = info.signingInfo ?: return emptySet()
                if (signing.hasMultipleSigners()) {
                    signing.apkContentsSigners
                } else {
                    signing.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                info.signatures ?: return emptySet()
            }
            return sigs.mapTo(HashSet(sigs.size)) { sig ->
                val digest = MessageDigest.getInstance("SHA-256")
                toHex(digest.digest(sig.toByteArray()))
            }
        }

        /**
         * Writes each byte as two lowercase characters, high nibble first. For example, byte -1
         * becomes 255 and then "ff", and byte 10 becomes "0a".
         */
        fun toHex(bytes: ByteArray): String {
            val hex = "0123456789abcdef"
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                val v = b.toInt() and 0xff
                sb.append(hex[v ushr 4]).append(hex[v and 0x0f])
            }
            return sb.toString()
        }
    }
}
