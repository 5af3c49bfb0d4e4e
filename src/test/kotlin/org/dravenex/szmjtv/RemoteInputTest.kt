/*
 * Runs the phone-remote typing flow end to end on the main activity. It opens tab index 4 and
 * waits for `IWantToStFragment` to show. It checks that `TvRemoteService` was requested, then
 * creates that service itself. It checks the link text and QR code against
 * `SocketServer.getServerUrl`. It then uses `post` to send text, a backspace and a clear to the
 * loopback server, checking the focused `EditText` after each. Finally, destroying the activity
 * must record a service stop, and after `service.destroy()` the server must refuse connections.
 */
package org.dravenex.szmjtv

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.tvremote.TvRemoteService
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.dravenex.szmjtv.fragment.IWantToStFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.t401.szmjtv.R
import server.SocketServer

@RunWith(RobolectricTestRunner::class)
class RemoteInputTest {
    @Test
    fun aPhoneTypesIntoTheFocusedFieldUntilTheTabCloses() {
        val controller = TestApp.startMain()
        val activity = controller.get()
        // Switching tabs finishes on the main looper, so the visible fragment is polled for rather
        // than checked at once.
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(4)
        assertTrue(TestApp.runUntil {
            activity.supportFragmentManager.fragments.any { it is IWantToStFragment && it.isVisible }
        })
        // The host's part: the service the tab asked for is created.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric only records the start intent; nothing runs the service, so the next line
        // creates it and calls onCreate, and the POSTs below need it to answer 200.
        assertEquals(TvRemoteService::class.java.name, app.nextStartedService.component?.className)
        val service = Robolectric.buildService(TvRemoteService::class.java).create()

        val url = SocketServer.getServerUrl(activity)
        val link = activity.findViewById<TextView>(R.id.tvImeLink).text.toString()
        if (url.startsWith("http://0.0.0.0:")) {
            assertEquals(activity.getString(R.string.i_want_to_st_2_ime_link_unavailable), link)
        } else {
            assertEquals(activity.getString(R.string.i_want_to_st_2_ime_link_available, url), link)
            // The cast throws, and so fails the test, if the ImageView holds anything other than a
            // BitmapDrawable.
            val qr = (activity.findViewById<ImageView>(R.id.ivQrCode).drawable as BitmapDrawable).bitmap
            assertEquals(url, TestApp.readQr(qr))
        }

        val name = activity.findViewById<EditText>(R.id.edtStName)
        name.setText("张")
        // The caret goes after "张" (index 1), so the sent text is inserted there, giving "张" + "a
        // 三退".
        name.setSelection(1)
        assertTrue(name.requestFocus())
        // As the phone page sends it: text=encodeURIComponent(value).
        post("/text", "text=" + URLEncoder.encode("a 三退", "UTF-8").replace("+", "%20"))
        assertTrue(TestApp.runUntil(5000) { name.text.toString() == "张a 三退" })

        // The caret sits after "张a", and 67 is Android's KEYCODE_DEL, so a backspace there turns
        // "张a 三退" into "张 三退"; actions 0 and 1 are a key down and then a key up.
        name.setSelection(2)
        post("/key", "code=67&action=0")
        post("/key", "code=67&action=1")
        assertTrue(TestApp.runUntil(5000) { name.text.toString() == "张 三退" })
        // Pumping another 300 ms and checking again proves that the down/up pair deleted exactly
        // one character, not one per action.
        TestApp.runUntil(300)
        assertEquals("张 三退", name.text.toString())

        post("/key", "code=cls&action=0")
        assertTrue(TestApp.runUntil(5000) { name.text.isEmpty() })

        // Closing the tab stops the service, and with it the server.
        controller.pause().stop().destroy()
        assertEquals(TvRemoteService::class.java.name, app.nextStoppedService.component?.className)
        service.destroy()
        // The connection is made when `post` opens the output stream, so a refused connection
        // surfaces as ConnectException. A 200 reaches `fail`, whose AssertionError is not caught
        // here.
        try {
            post("/text", "text=x")
            fail("the server still answers")
        } catch (e: ConnectException) {
        }
    }

    /** POSTs a form body to the remote-input server on this machine's loopback address. */
    private fun post(path: String, body: String) {
        val connection = URL("http://127.0.0.1:${SocketServer.PORT}$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode completes the exchange; any status other than 200 fails the calling
        // test.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }
}
