/*
 * Tests the form on tab index 4 against `StandInServer`. It covers a submit-then-query round trip,
 * input refused before anything is sent, a query for a number the server lacks, and a progress
 * dialog closed before it is shown. It also covers submissions whose reply is missing or cannot be
 * decoded. `openTab`, `fill`, `query` and `awaitDialogView` do the UI steps, and all waiting goes
 * through `TestApp.runUntil`. `StandInServer.requests` counts what reached the server, and its
 * private `records` map shows what was stored.
 */
package org.dravenex.szmjtv

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.resources.SzzdHolder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.dravenex.szmjtv.activity.MainActivity
import org.dravenex.szmjtv.fragment.IWantToStFragment
import org.dravenex.szmjtv.fragment.ProgressFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.t401.szmjtv.R
import paths.ChannelPath
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StFormTest {
    @Test
    fun submitThenQueryShowsTheNumberAndTheCertificate() {
        val activity = openTab()
        // A quote and a backslash must reach the service as they were typed.
        fill(activity, "张\"三\\李", "退出声明", "3", "我声明退出")
        activity.findViewById<TextView>(R.id.btnSubmit).performClick()
        // The dialog only counts once its text is all digits, so a placeholder text shown earlier
        // in the same view never matches.
        val numberView = awaitDialogView<TextView>(R.id.tvStNumInfo) { it.text.matches(Regex("\\d+")) }
        val number = numberView.text.toString()
        listOf(R.id.edtStName, R.id.edtStTitle, R.id.edtStNum, R.id.edtStContent)
            .forEach { assertEquals("", activity.findViewById<EditText>(it).text.toString()) }
        // `records` is read by reflection, and `get(null)` works only because the field is static;
        // it is keyed by the number the dialog showed.
        @Suppress("UNCHECKED_CAST")
        val records = StandInServer::class.java.getDeclaredField("records")
            .apply { isAccessible = true }.get(null) as Map<String, JsonObject>
        assertEquals("张\"三\\李", records.getValue(number).get("name").asString)

        query(activity, number)
        // The certificate image loads after the query dialog closes, so the test waits for a
        // drawable before checking that its width is above zero.
        val stzs = awaitDialogView<ImageView>(R.id.ivStzs) { it.drawable != null }
        assertTrue((stzs.drawable as BitmapDrawable).bitmap.width > 0)
    }

    @Test
    fun refusalsAndRules() {
        val activity = openTab()
        // This baseline makes the equality checks below prove that the refused inputs sent no
        // request at all.
        val posts = StandInServer.requests.size
        fill(activity, "张三", "退出声明", "", "我声明退出")
        activity.findViewById<TextView>(R.id.btnSubmit).performClick()
        TestApp.runUntil(300)
        assertEquals("三退人数还未输入！", ShadowToast.getTextOfLatestToast())
        assertEquals(posts, StandInServer.requests.size)

        query(activity, "12a45")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("纯数字"))
        assertEquals(posts, StandInServer.requests.size)

        // "1" passes the all-digits check and so is sent; the server has no such record, and the
        // reply becomes a "查询失败" dialog.
        query(activity, "1")
        val message = awaitDialogView<TextView>(android.R.id.message) { it.text.contains("查询失败") }
        assertTrue(message.text.contains("查询号码不存在"))

        // A reply that comes before the progress dialog is up still closes it.
        val form = activity.supportFragmentManager.fragments.first { it is IWantToStFragment } as IWantToStFragment
        // Both calls run with no looper pass between them, so the close request comes before the
        // show has been committed; after 300 ms no ProgressFragment may remain.
        form.showProgressDialog(0, "正在查询三退信息...")
        form.showProgressDialog(1)
        TestApp.runUntil(300)
        assertTrue(activity.supportFragmentManager.fragments.none { it is ProgressFragment })
    }

    @Test
    fun anEmptyOrUndecodableReplyFailsTheSubmission() {
        val activity = openTab()
        // Binding port 0 takes a free port, and `use` closes it again, so connections to it are
        // refused unless something else takes that port.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val junk = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler answers every path with a 200 whose body is plain text, which the app cannot
        // decrypt.
        junk.createContext("/") { ex ->
            val body = "not the cipher".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        junk.start()
        try {
            // No reply at all (connection refused), then a reply that does not decrypt.
            for (port in listOf(closedPort, junk.address.port)) {
                // Pointing the current path at the local port sends the next submission there
                // instead of to `StandInServer`.
                SzzdHolder.setCurrentPath(ChannelPath.of("http://127.0.0.1:$port"))
                // Dismissing the earlier dialogs stops the second round from matching the first
                // round's failure message, since `awaitDialogView` only looks at showing dialogs.
                ShadowDialog.getShownDialogs().forEach { it.dismiss() }
                fill(activity, "张三", "退出声明", "3", "我声明退出")
                activity.findViewById<TextView>(R.id.btnSubmit).performClick()
                awaitDialogView<TextView>(android.R.id.message) { it.text.contains("提交三退信息失败，原因不详") }
                // After a failed submission the typed fields must stay as they were.
                assertEquals("张三", activity.findViewById<EditText>(R.id.edtStName).text.toString())
            }
        } finally {
            // `stop(0)` closes the server at once, and running it in `finally` frees it even when
            // an assertion fails.
            junk.stop(0)
        }
    }

    private fun openTab(): MainActivity {
        // `startMain` calls `TestApp.reset` first, so each test starts with fresh singletons and a
        // running `StandInServer`.
        val activity = TestApp.startMain().get()
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(4)
        assertTrue(TestApp.runUntil {
            activity.supportFragmentManager.fragments.any { it is IWantToStFragment && it.isVisible }
        })
        return activity
    }

    private fun fill(activity: MainActivity, name: String, title: String, number: String, content: String) {
        activity.findViewById<EditText>(R.id.edtStName).setText(name)
        activity.findViewById<EditText>(R.id.edtStTitle).setText(title)
        activity.findViewById<EditText>(R.id.edtStNum).setText(number)
        activity.findViewById<EditText>(R.id.edtStContent).setText(content)
    }

    /** Through the query dialog as the user does: 查询, type the number, 确定. */
    private fun query(activity: MainActivity, number: String) {
        activity.findViewById<TextView>(R.id.btnQuery).performClick()
        val edit = awaitDialogView<EditText>(R.id.edtContent) { it.text.isEmpty() }
        edit.setText(number)
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<EditText>(R.id.edtContent) === edit }
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This only gives the query time to start; callers wait for its result themselves.
        TestApp.runUntil(300)
    }

    /** Waits for a shown dialog holding view [id] that satisfies [ok]. */
    private fun <T : android.view.View> awaitDialogView(id: Int, ok: (T) -> Boolean): T {
        var found: T? = null
        assertTrue(TestApp.runUntil {
            // Only showing dialogs are searched, and `lastOrNull(ok)` prefers the most recent
            // match. The view is passed out through `found` because `runUntil` returns only a
            // Boolean, and it is non-null whenever the assertion passed.
            found = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)
                .mapNotNull { it.findViewById<T>(id) }.lastOrNull(ok)
            found != null
        })
        return found!!
    }
}
