/*
 * Shared harness for the Robolectric tests. `reset` starts `StandInServer`, revives both seeds and
 * clears the app's singletons. `runUntil` pumps the main looper while real worker threads answer,
 * and `startMain` combines the two to bring `MainActivity` to its loaded state. `readQr` decodes
 * QR bitmaps with ZXing. Every test that builds `MainActivity` needs `reset` to have run first,
 * directly or through `startMain`.
 */
package org.dravenex.szmjtv

import android.graphics.Bitmap
import android.os.Looper
import app.resources.SzzdHolder
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.dravenex.szmjtv.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.t401.szmjtv.R
import paths.PathManager
import standin.StandInServer

/**
 * Test helper: the stand-in up, the app's singletons fresh, and the main loop run the way the
 * device would run it while worker threads answer.
 */
object TestApp {
    fun reset() {
        StandInServer.start()
        // Reviving both seeds stops a `dead` call made by an earlier test from leaking into this
        // one.
        listOf("r1", "r2").forEach { StandInServer.dead(it, false) }
        StandInServer.newVersion = "1.0.0"
        SzzdHolder.clear()
        // Releasing the `PathManager` singleton makes path selection run again on the next start.
        PathManager.getInstance().release()
    }

    /** Runs the main looper (with its clock) until [done] holds or [timeoutMs] passes. */
    fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean = { false }): Boolean {
        // The timeout is wall-clock time, while each pass moves the looper's own clock 100 ms. The
        // 20 ms sleep lets worker threads post results. With the default `done`, the call just
        // pumps for the whole time and returns false, as `runUntil(300)` does.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a result posted during the final sleep still
        // counts.
        return done()
    }

    /** Starts MainActivity against the stand-in and waits for the six tabs and the live list. */
    fun startMain(): ActivityController<MainActivity> {
        reset()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The result is not asserted; if loading never ends, `startMain` still returns and the
        // caller's own checks fail.
        runUntil {
            activity.supportFragmentManager.fragments.isNotEmpty() &&
                activity.findViewById<android.view.View>(R.id.loadingLayout)?.visibility == android.view.View.GONE
        }
        return controller
    }

    /** The text of a generated QR code: square, with its quiet zone, so read as such, not searched for. */
    fun readQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // PURE_BARCODE makes the reader treat the whole image as the code and its quiet zone
        // rather than search for it.
        val hints = mapOf(DecodeHintType.PURE_BARCODE to true)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    }
}
