/*
 * Fragment that fetches a stored address on the IO dispatcher, shows a tip line with a masked form
 * of it, then builds four QR payloads from it and loads each into an image view with its text
 * below. Control runs from onViewCreated through createQrcodes, which calls getCheckedFanYm, then
 * showTipText, then the four render methods in order. The domain field holds the address for the
 * fragment's lifetime, so the lookup only runs while it is still empty. If no address is found,
 * only the tip is shown, with a placeholder.
 */
package org.dravenex.szmjtv.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.t401.szmjtv.R
import org.dravenex.szmjtv.databinding.FragmentStSaveLifeBinding
import paths.ChannelPath
import paths.PathManager
import paths.PathUsage
import util.AppLogger
import util.DomainCodec
import util.QRImageLoader
import util.UQC

class StSaveLifeFragment : BaseFragment() {
    companion object {
        fun newInstance(): StSaveLifeFragment {
            return StSaveLifeFragment()
        }
    }

    private lateinit var binding: FragmentStSaveLifeBinding
    /**
     * Empty means no address yet; once filled, later createQrcodes calls reuse it instead of
     * looking it up again.
     */
    private var domain: String = ""

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentStSaveLifeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
        // Runs after createView has inflated binding, which every render method and showTipText
        // need.
        createQrcodes()
    }

    private fun setupView(view: View) {
    }

    // 生成二维码
    private fun createQrcodes() {
        // The coroutine runs in the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch {
            if (domain.isEmpty()) {
                domain = getCheckedFanYm()
            }
            toHttp(domain)

            // The tip is set before the empty check, so the user still sees the placeholder text
            // when no address was found.
            showTipText(domain)

            if (domain.isEmpty()) {
                AppLogger.log(" createQrcodes : 获取有效泛域名失败...")
                return@launch
            }

            AppLogger.log(" WE USE : ${domain}")

            renderThisAppQrcode(domain)

            renderSzmjAppQrcode(domain)

            renderUQrcode(domain)

            renderFgQrcode(domain)
        }
    }

    private fun renderThisAppQrcode(domain: String) {

        // Returns if the image view already has a drawable, so this QR code loads only once per
        // view; the other three load on every call.
        if(binding.ivQcodeThisApp.drawable != null) {
            return
        }

        // Each payload is the encrypted domain plus a fixed suffix from DomainCodec.decrypt; all
        // four render methods use the same key and differ only in suffix, target view and image
        // name.
        var path = DomainCodec.encrypt(domain, "8b09b4ce57519f8a0208d0abe4ccc24b0181e349") + DomainCodec.decrypt("8452de8771e054f588062c8b1f015fe308")

        path = path.qrized()
        QRImageLoader.loadQRImage(path, false, binding.ivQcodeThisApp, "qr-\$6.jpg")

        binding.tvThisAppLabel.text = getString(R.string.st_save_life_this_app_lable)
        binding.tvQcodeThisApp.text = path
    }

    private fun renderSzmjAppQrcode(domain: String) {

        val path = (DomainCodec.encrypt(domain, "8b09b4ce57519f8a0208d0abe4ccc24b0181e349") + DomainCodec.decrypt("b30fb0507cbe171d1740056b67015ab847")).qrized()
        QRImageLoader.loadQRImage(path, false, binding.ivQcodeSzmjApp, "qr-\$5.jpg")

        binding.tvQcodeSzmjApp.text = path
    }

    private fun renderFgQrcode(domain: String) {
        val path = (DomainCodec.encrypt(domain, "8b09b4ce57519f8a0208d0abe4ccc24b0181e349") + DomainCodec.decrypt("a98bd02e753faaad6a0095e649")).qrized()
        QRImageLoader.loadQRImage(path, false, binding.ivQcodeFg, "qr-\$2.jpg")

        binding.tvQcodeFg.text = path
    }

    private fun renderUQrcode(domain: String) {
        val path = (DomainCodec.encrypt(domain, "8b09b4ce57519f8a0208d0abe4ccc24b0181e349") + DomainCodec.decrypt("30fbd21bb67496b69f3f9e98bf03971dbe")).qrized()
        QRImageLoader.loadQRImage(path, false, binding.ivQcodeU, "qr-\$1.jpg")

        binding.tvQcodeU.text = path
    }

    private fun String.qrized(): String {
        // The result is both the string handed to QRImageLoader and the text shown under the
        // image.
        return UQC.makeCodeString(this, encode = true)
    }

    private fun showTipText(domain: String) {
        var tip = resources.getString(R.string.head_st_tip_2)

        val noDomain = (domain.isEmpty())
        // An empty domain gives the placeholder "暂无"; otherwise the masked domain is followed by a
        // decrypted suffix.
        tip = tip + (if(noDomain) { "暂无" } else { DomainCodec.mask(domain) + DomainCodec.decrypt("64182a80ccb76a7bd94c12033c014790bc") })

        binding.tvTip.text = tip
    }

    private fun toHttp(domain: String): String {
        return if(domain.startsWith("http://")) domain
               else if(domain.startsWith("https://")) domain.replace("https://", "http://")
               else "http://" + domain
    }

    // 取用于二维码的已选订阅地址，没有则返回空串
    private suspend fun getCheckedFanYm(): String = withContext(Dispatchers.IO) {
        var path = ""
        // If there is no path or it has no seedStr, path stays "" and the caller gets an empty
        // string.
        val qrCodePath: ChannelPath? = PathManager.getInstance().fetchFinalPath(PathUsage.FOR_QRCODE)
        qrCodePath?.seedStr?.let {
            path = it
        }

        return@withContext path
    }

    private fun hideFocus() {
        focusBorder?.setVisible(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        AppLogger.log("onHiddenChanged: hidden=${hidden}")
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        // The focus border is hidden on every resume; the safe call skips this when focusBorder is
        // null.
        hideFocus()
    }


}
