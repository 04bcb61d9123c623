/*
 * Downloads the update APK while a dialog shows its progress, then checks the file on the IO
 * dispatcher. A file that passes the check goes to the install prompt. A file that fails the check
 * is deleted and an integrity toast is shown.
 */
package app.update

import android.app.Dialog
import android.widget.TextView
import art.chugao.app.MainActivity
import art.chugao.app.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Implements a suspending function type, so an instance can be passed directly as a coroutine
 * body.
 */
class UpdateInstaller(
    private val updater: UpdateManager,
    private val updateInfo: VersionInfo,
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val progressBar: LinearProgressIndicator,
    private val statusText: TextView,
) : suspend (CoroutineScope) -> Unit {
    /** Lets the install run as the block of a launch. */
    override suspend fun invoke(scope: CoroutineScope) = install()

    /**
     * The downloaded file is deleted on cancellation, on any other exception, and when
     * verification fails. Cancellation is rethrown so the enclosing scope still sees it. The
     * finally block dismisses the dialog on every exit.
     */
    suspend fun install() {
        var downloadedApk: File? = null
        try {
            val apk = updater.downloadApk(updateInfo, ProgressCallback(activity, dialog, progressBar, statusText))
            downloadedApk = apk
            val verified = withContext(Dispatchers.IO) { ApkVerifier(updater, apk, updateInfo).verify() }
            if (!verified) {
                apk.delete()
                updater.showToast(R.string.update_error_integrity)
            } else {
                updater.promptInstall(apk)
            }
        } catch (e: CancellationException) {
            downloadedApk?.delete()
            throw e
        } catch (e: Exception) {
            downloadedApk?.delete()
            updater.showToast(R.string.update_error_network)
        } finally {
            if (dialog.isShowing) dialog.dismiss()
        }
    }
}
