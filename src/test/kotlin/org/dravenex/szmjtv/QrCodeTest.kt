/*
 * Checks the QR codes on the tab at index 3. Each image view must show a code that, read back from
 * its cached file by TestApp.readQr, gives the text under it, and the tip must show the masked
 * domain. When StandInServer marks both paths dead, the tab shows no code and no text and caches
 * no file.
 */
package org.dravenex.szmjtv

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import files.FileUtils
import java.io.File
import org.dravenex.szmjtv.fragment.StSaveLifeFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.t401.szmjtv.R
import standin.StandInServer
import utils.CipherUtil

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    // Each QR image, the text under it and the file QRImageLoader caches it in (the image shown).
    private val qrViews = listOf(
        R.id.ivQcodeThisApp to R.id.tvQcodeThisApp, R.id.ivQcodeSzmjApp to R.id.tvQcodeSzmjApp,
        R.id.ivQcodeU to R.id.tvQcodeU, R.id.ivQcodeFg to R.id.tvQcodeFg
    )
    /**
     * The dollar signs are escaped, so the names are literal; their order follows qrViews index
     * for index.
     */
    private val qrFiles = listOf("qr-\$6.jpg", "qr-\$5.jpg", "qr-\$1.jpg", "qr-\$2.jpg")

    @Test
    fun theFourQrCodesDecodeToTheTextsUnderThem() {
        val activity = TestApp.startMain().get()
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(3)
        assertTrue(TestApp.runUntil {
            qrViews.all { (iv, tv) ->
                activity.findViewById<ImageView>(iv)?.drawable != null &&
                    activity.findViewById<TextView>(tv).text.isNotEmpty()
            }
        })
        assertTrue(activity.supportFragmentManager.fragments.any { it is StSaveLifeFragment && it.isVisible })
        qrViews.forEachIndexed { i, (_, tv) ->
            val text = activity.findViewById<TextView>(tv).text.toString()
            val image = File(FileUtils.getAppCacheDir(activity), qrFiles[i])
            assertEquals(text, TestApp.readQr(BitmapFactory.decodeFile(image.path)))
        }
        // The link carries the FOR_QRCODE path's domain, encrypted, ahead of its suffix.
        val u = activity.findViewById<TextView>(R.id.tvQcodeU).text.toString()
        // The domain is the r1 path of the local server; decrypting the link minus its fixed
        // suffix must give it back.
        val domain = "http://127.0.0.1:18765/r1"
        assertEquals(domain, CipherUtil.decrypt("8b09b4ce57519f8a0208d0abe4ccc24b0181e349",
            u.removeSuffix("30fbd21bb67496b69f3f9e98bf03971dbe")))
        // The mask keeps the first three characters and "/r1" and replaces the rest with stars: 25
        // − 6 = 19 stars, so the masked part is as long as the domain.
        assertTrue(activity.findViewById<TextView>(R.id.tvTip).text
            .endsWith("htt" + "*".repeat(domain.length - 6) + "/r1" + "64182a80ccb76a7bd94c12033c014790bc"))
    }

    @Test
    fun noQrCodePathShowsNoneAndMakesNoCode() {
        val activity = TestApp.startMain().get()
        StandInServer.dead("r1", true)
        StandInServer.dead("r2", true)
        activity.findViewById<BaseTabLayout>(R.id.tabLayout).focusTab(3)
        assertTrue(TestApp.runUntil { activity.findViewById<TextView>(R.id.tvTip)?.text?.endsWith("暂无") == true })
        // The extra wait gives late image loads a chance to appear before their absence is
        // checked.
        TestApp.runUntil(500)
        qrViews.forEach { (iv, tv) ->
            assertNull(activity.findViewById<ImageView>(iv).drawable)
            assertEquals("", activity.findViewById<TextView>(tv).text.toString())
        }
        assertFalse(FileUtils.getAppCacheDir(activity).listFiles().orEmpty().any { it.name.startsWith("qr-") })
    }
}
