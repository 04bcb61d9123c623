/*
 * Tests the update flow through MainActivity's updateManager. Each test serves a version reply as
 * JSON and then starts a check, either in the background after the first finished page or through
 * the page bridge's checkUpdate call. The check's outcome is read from the dialog, the toasts and
 * the started activities. Across runs the checks share three pieces of state: the "chugao_update"
 * preferences that hold a snooze, the "updates" folder in the cache dir that holds downloads, and
 * the shadow package manager, whose signers and install permission decide whether an install is
 * offered.
 */
package art.chugao.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.widget.TextView
import app.update.UpdateManager
import app.update.VersionFetcher
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast

class UpdaterTest : AppTest() {
    /**
     * Builds and serves the reply body {"ok":ok,"data":{...}}. The version name is code plus ".0",
     * so version(2) gives "2.0", which is what the prompts start with. Code 0 gets a blank name,
     * which is the invalid case. The defaults are a min of 0, an empty hash, an APK URL on
     * app.example and ok=true.
     */
    private fun version(code: Int, min: Int = 0, sha: String = "", apk: String = "https://app.example/app.apk", ok: Boolean = true) {
        val data = JSONObject().put("latestVersionCode", code).put("latestVersionName", if (code > 0) "$code.0" else " ")
            .put("minSupportedVersionCode", min).put("apkUrl", apk).put("sha256", sha).put("notes", "Faster pages.")
        serve("api/app/version", JSONObject().put("ok", ok).put("data", data).toString().toByteArray())
    }

    /** The first finished page of an activity with consent, which starts the background check; waits for it. */
    private fun checked(): ActivityController<MainActivity> {
        val controller = launch()
        val activity = controller.get()
        // Calling the client's onPageFinished by hand plays the part of the first page finishing
        // to load, which is what starts the background check.
        shadowOf(activity.webView!!).webViewClient.onPageFinished(activity.webView, "https://app.example")
        // Waits for the check itself to end rather than for a dialog, so the tests that expect no
        // prompt also wait the full time.
        until { !activity.updateManager.checking }
        return controller
    }

    private fun checkedActivity() = checked().get()

    private fun message() = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun backgroundCheckPromptsANewerVersionAndLaterSnoozesIt() {
        version(2)
        checkedActivity()
        val prompt = dialog()!!
        assertTrue(prompt.isShowing)
        assertTrue(message().startsWith("Version 2.0 is available."))
        assertTrue(message().endsWith("What's new\nFaster pages."))
        // The negative button on an optional prompt snoozes it, storing the offered version code 2
        // under snooze_code.
        prompt.press(BUTTON_NEGATIVE)
        assertEquals(2, app.getSharedPreferences("chugao_update", 0).getInt("snooze_code", 0))
        checkedActivity()
        // The second check shows no new dialog because version 2 is snoozed, so the latest dialog
        // is still the first prompt.
        assertSame(prompt, dialog())
    }

    @Test
    fun mandatoryVersionCannotBeCancelledAndItsOtherButtonQuits() {
        // A min of 2 is above the installed code, which is 1 because version(1) answers "latest",
        // so version 3 is required.
        version(3, min = 2)
        val activity = checkedActivity()
        assertTrue(message().startsWith("Version 3.0 is required"))
        assertFalse(shadowOf(dialog()!!).isCancelable)
        // On a required update the negative button quits the app instead of snoozing.
        dialog()!!.press(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun latestAndFailedBackgroundChecksPromptNothing() {
        version(1)
        checkedActivity()
        // A background check stays silent both when the installed version is already the latest
        // and when the reply has ok=false: it shows no dialog and no toast.
        version(2, ok = false)
        checkedActivity()
        assertNull(dialog())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun bridgeCheckAnswersAvailableLatestOrError() {
        val activity = launch().get()
        val page = Page()
        // With manual set, the result goes back through the bridge and is also reported by a
        // toast, unlike the silent background check.
        val manual = JSONObject().put("manual", true)
        version(2)
        val available = call(activity, page, "checkUpdate", manual).getJSONObject("result")
        assertEquals("available" to "2.0", available.getString("status") to available.getString("versionName"))
        version(1)
        // Changing the installed versionName shows that a "latest" result reports the installed
        // name, 1.2.0, and not the served "1.0".
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "1.2.0"
        val latest = call(activity, page, "checkUpdate", manual).getJSONObject("result")
        assertEquals("latest" to "1.2.0", latest.getString("status") to latest.getString("versionName"))
        assertEquals(activity.getString(R.string.update_latest), ShadowToast.getTextOfLatestToast())
        // An APK URL off the app's host is refused before any download, so the check ends as an
        // error.
        version(2, apk = "https://other.example/app.apk")
        val error = call(activity, page, "checkUpdate", manual).getJSONObject("result")
        assertEquals("error" to "apk url not allowed", error.getString("status") to error.getString("message"))
        assertEquals(activity.getString(R.string.update_check_failed), ShadowToast.getTextOfLatestToast())
    }

    private fun downloadAndWait(activity: MainActivity) {
        dialog()!!.press(BUTTON_POSITIVE)
        until { activity.updateManager.job?.isCompleted == true }
    }

    /**
     * Gives a PackageInfo a single signer built from the hex string, so the installed app and the
     * downloaded archive can be made to match.
     */
    private fun signWith(info: PackageInfo, certificate: String) = info.apply {
        signingInfo = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature(certificate)))
    }

    @Test
    fun updateNowDownloadsVerifiesAndOffersTheInstall() {
        // 300,000 bytes whose values wrap around through 0..255, giving the download a known
        // SHA-256.
        val apk = ByteArray(300_000) { it.toByte() }
        serve("app.apk", apk)
        // The expected hash is written in upper case, while fileSha256 produces lower case, so
        // this test relies on the hash comparison ignoring case.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        // The hash "00" never matches, so the first download must fail its integrity check, show
        // the integrity toast and leave the updates folder empty.
        version(2, sha = "00")
        var activity = checkedActivity()
        downloadAndWait(activity)
        assertEquals(activity.getString(R.string.update_error_integrity), ShadowToast.getTextOfLatestToast())
        val updates = File(activity.cacheDir, "updates")
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        version(2, sha = sha)
        // The host can't make a signed APK: its package manager answers with the signers given here.
        val packages = shadowOf(app.packageManager)
        signWith(packages.getInternalMutablePackageInfo(app.packageName), "cafe")
        // The downloaded file is named from the version code, chugao-2.apk. Its archive signer
        // equals the installed signer "cafe", so the signature check passes.
        packages.setPackageArchiveInfo(File(updates, "chugao-2.apk").path, signWith(PackageInfo(), "cafe"))
        val controller = checked()
        activity = controller.get()
        dialog()!!.press(BUTTON_POSITIVE)
        val progress = dialog()!!
        until { activity.updateManager.job?.isCompleted == true }
        assertEquals("100%", progress.findViewById<TextView>(R.id.update_progress_text)!!.text.toString())
        assertEquals(100, progress.findViewById<LinearProgressIndicator>(R.id.update_progress_bar)!!.progress)
        // Without permission to install unknown apps, the activity first opens that settings
        // screen and keeps the verified file as pendingApk.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(File(updates, "chugao-2.apk"), activity.updateManager.pendingApk)
        packages.setCanRequestPackageInstalls(true)
        // Once permission is granted, resuming the activity picks up pendingApk and starts the
        // install.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The APK is handed over as a FileProvider content URI under updates/, not as a file path.
        assertEquals("content://art.chugao.app.fileprovider/updates/chugao-2.apk", install.data.toString())
    }

    @Test
    fun cancelStopsTheDownloadAndLeavesNoPartFile() {
        // 50 MB keeps the download running long enough for the cancel to land mid-transfer.
        serve("app.apk", ByteArray(50_000_000))
        version(2, sha = "00")
        val activity = checkedActivity()
        dialog()!!.press(BUTTON_POSITIVE)
        val progress = dialog()!!
        // The negative button on the progress dialog cancels the job. The job then ends cancelled,
        // the dialog closes, the partial file is removed and no toast appears.
        progress.press(BUTTON_NEGATIVE)
        until { activity.updateManager.job?.isCompleted == true }
        assertTrue(activity.updateManager.job!!.isCancelled)
        assertFalse(progress.isShowing)
        // The folder may never have been created, so a null listing counts as empty.
        assertEquals(emptyList<String>(), File(activity.cacheDir, "updates").list()?.toList().orEmpty())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun versionRepliesAreChecked() {
        val activity = launch().get()
        // Calls the fetcher directly to see the exact IOException messages that the background
        // check would swallow.
        val fetcher = VersionFetcher(activity.updateManager)
        version(0)
        assertEquals("invalid latestVersionCode", assertThrows(IOException::class.java) { fetcher.fetch() }.message)
        version(2, ok = false)
        assertEquals("version api returned ok=false", assertThrows(IOException::class.java) { fetcher.fetch() }.message)
        serve("api/app/version", JSONObject().put("ok", true).toString().toByteArray())
        assertEquals("missing data", assertThrows(IOException::class.java) { fetcher.fetch() }.message)
        // The reply omits latestVersionName, so the fetcher falls back to the code as text, "5".
        serve("api/app/version", JSONObject().put("ok", true).put("data", JSONObject().put("latestVersionCode", 5)
            .put("apkUrl", "https://app.example/a.apk")).toString().toByteArray())
        assertEquals("5", fetcher.fetch().latestVersionName)
    }

    @Test
    fun snoozeHoldsForADayAndOnlyForThatVersion() {
        val prefs = app.getSharedPreferences("chugao_update", 0)
        // A snooze set just now for code 2 suppresses the prompt for version 2.
        prefs.edit().putInt("snooze_code", 2).putLong("snooze_at", System.currentTimeMillis()).commit()
        version(2)
        checkedActivity()
        assertNull(dialog())
        // The snooze covers only the version it was given, so version 3 still prompts.
        version(3)
        checkedActivity()
        assertTrue(message().startsWith("Version 3.0"))
        // Dismissing the dialog means the isShowing check below can only pass for a dialog raised
        // by the next check.
        dialog()!!.dismiss()
        // A snooze stored 86,400,000 ms (24 hours) ago, slightly more by the time the check runs,
        // no longer holds.
        prefs.edit().putInt("snooze_code", 3).putLong("snooze_at", System.currentTimeMillis() - 86_400_000L).commit()
        checkedActivity()
        assertTrue(dialog()!!.isShowing)
    }

    @Test
    fun hashesAreLowerCaseHex() {
        val file = File.createTempFile("apk", ".bin").apply { writeText("abc") }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateManager.fileSha256(file))
        // Each byte becomes two lower-case hex digits and is read as unsigned, so -1 gives "ff".
        assertEquals("00ff", UpdateManager.toHex(byteArrayOf(0, -1)))
    }
}
