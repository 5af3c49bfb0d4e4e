/*
 * Covers the version tab and the update flow of MainActivity. On start the app compares its
 * version with the one StandInServer offers. A newer version leads through two dialogs, a download
 * into the external files folder, a request for permission to install unknown apps, and an
 * ACTION_VIEW install intent on a content URI. downloadAndInstall is reached by reflection to
 * check that names with '..' are refused and that a failed download shows a toast, and
 * AppUtils.isNewerVersion is checked on its own.
 */
package org.dravenex.szmjtv

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.dravenex.szmjtv.activity.MainActivity
import org.dravenex.szmjtv.bean.szzd.NewApp
import org.dravenex.szmjtv.fragment.ReadmeFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.t401.szmjtv.R
import standin.StandInServer
import utils.AppUtils

@RunWith(RobolectricTestRunner::class)
class ReadmeUpdateTest {
    @Test
    fun readmeTabShowsTheVersionAndTheSameVersionOffersNoUpdate() {
        val activity = TestApp.startMain().get()
        // No dialog appears after startup, since the server offers the same version as the app.
        assertNull(ShadowDialog.getLatestDialog())
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(5)
        TestApp.runUntil { activity.supportFragmentManager.fragments.any { it is ReadmeFragment } }
        val text = activity.findViewById<TextView>(R.id.versionText).text.toString()
        assertEquals("当前版本：V1.0.0", text)
    }

    @Test
    fun aNewerVersionIsDownloadedAndInstalled() {
        // The new version is set after TestApp.reset and before the activity is built, because the
        // check runs as the activity starts.
        TestApp.reset()
        StandInServer.newVersion = "9.9.9"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestApp.runUntil { dialogText().contains("有新版程序 9.9.9") })
        click(DialogInterface.BUTTON_POSITIVE) // 下载
        // Robolectric grants no install permission: the app asks for it first.
        assertTrue(TestApp.runUntil { dialogText().contains("下载成功") })
        val apk = File(activity.getExternalFilesDir(null), "download/Powerfulszmjtv.apk")
        assertTrue(apk.length() > 0)
        assertTrue(StandInServer.requests.contains("/r1/app/szmjtv.apk"))
        click(DialogInterface.BUTTON_POSITIVE) // 好的
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and returning RESULT_OK lets the app go on to the install
        // intent.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data?.scheme)
        assertTrue(install.data.toString().endsWith("/Powerfulszmjtv.apk"))
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun downloadRejectsNamesOutsideTheFolderAndReportsAFailedDownload() {
        val activity = TestApp.startMain().get()
        val download = MainActivity::class.java.getDeclaredMethod(
            "downloadAndInstall", Boolean::class.java, NewApp::class.java
        ).apply { isAccessible = true }
        val before = StandInServer.requests.size
        // A leading slash with '..' and a bare '..' name must both be refused before any request
        // is made.
        download.invoke(activity, true, NewApp("9.9.9", "/../../evil", "app/szmjtv.apk"))
        download.invoke(activity, false, NewApp("9.9.9", "../evil", "app/szmjtv.apk"))
        // No new request may arrive within 1500 ms, and no file may appear outside the download
        // folder.
        assertFalse(TestApp.runUntil(1500) { StandInServer.requests.size > before })
        assertFalse(File(activity.getExternalFilesDir(null), "evil.apk").exists())

        // A file the server does not have.
        download.invoke(activity, true, NewApp("9.9.9", "szmjtv", "app/missing"))
        assertTrue(TestApp.runUntil { ShadowToast.getTextOfLatestToast()?.contains("下载更新程序出错") == true })
        // The toast carries the HTTP status of the failed download.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"))
    }

    @Test
    fun newerVersionCompare() {
        // Parts compare as numbers: 10 is newer than 9, though "10" sorts before "9" as text.
        assertTrue(AppUtils.isNewerVersion("1.2.9", "1.2.10"))
        assertFalse(AppUtils.isNewerVersion("1.2.10", "1.2.9"))
        assertFalse(AppUtils.isNewerVersion("1.2.10", "1.2.10"))
        // When the common parts match, the shorter version is older: 1.2 against 1.2.1.
        assertTrue(AppUtils.isNewerVersion("1.2", "1.2.1"))
        // A blank candidate is not newer than 1.0.0.
        assertFalse(AppUtils.isNewerVersion("1.0.0", " "))
    }

    /**
     * The latest dialog of the whole run as an AlertDialog, or null before any has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun dialogText(): String =
        dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    private fun click(button: Int) {
        dialog()!!.getButton(button).performClick()
        TestApp.runUntil(300)
    }
}
