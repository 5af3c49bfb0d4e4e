/*
 * Runs a form screen that sends a submission, or a query by a numeric key, as encrypted JSON to a
 * remote endpoint on a worker thread, then shows the decoded answer in dialogs. The screen also
 * loads a bundled HTML bulletin into a WebView and shows the local SocketServer address as text
 * and as a QR code. Text and key events arrive through EventBus while the fragment is started and
 * go to whichever form field, or query-dialog field, has focus. TvRemoteService is started when
 * the view is created and stopped when it is destroyed, with a toast each time.
 */
package org.dravenex.szmjtv.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.io.UnsupportedEncodingException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.t401.szmjtv.R
import org.dravenex.szmjtv.bean.BeanStFeedBack
import org.dravenex.szmjtv.bean.BeanStQuery
import org.dravenex.szmjtv.bean.BeanStSubmit
import org.dravenex.szmjtv.databinding.FragmentIWantToStBinding
import org.dravenex.szmjtv.util.ConnectionLiveData
import app.resources.SzzdHolder
import app.tvremote.QrCodeEncoder
import app.tvremote.TvRemoteService
import server.SocketServer
import event.TextEvent
import event.PortEvent
import util.AppLogger
import utils.DeviceUtil
import utils.Encoding
import utils.ImageDecoder
import utils.CipherUtil
import utils.HttpClient
import utils.TextCodec
import utils.FormEscaper
import files.FileUtils
import extensions.formatShow
import extensions.isAlive
import util.showToast

class IWantToStFragment : BaseFragment() {

    /**
     * Assigned in createView, so every other member that touches the form, including the
     * worker-thread request code and the event handlers, must run only after the view exists.
     */
    private lateinit var binding: FragmentIWantToStBinding

    private val TAG = "IWantToStFragment"

    /**
     * Observed with viewLifecycleOwner in observeNetwork, so network callbacks stop when the view
     * is destroyed.
     */
    private var connectionLiveData: ConnectionLiveData? = null

    /**
     * Holds the input field of the most recently opened query dialog, so that remote text and key
     * events can reach it; it only receives them while it reports focus.
     */
    private var editText: EditText? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentIWantToStBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: refreshLinkInfo writes to binding views, so it runs after initViews, and the
     * service toast needs the fragment attached to an activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeNetwork()

        initViews(view)

        refreshLinkInfo()
        toggleInputService(true)
    }

    /**
     * Stops the service that onViewCreated started, so it runs only while this view exists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        toggleInputService(false)
    }

    /**
     * When the fragment is shown again, the server address is re-read, because it may differ from
     * the one shown before it was hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        AppLogger.log("onHiddenChanged: hidden=$hidden")
        super.onHiddenChanged(hidden)
        if (!hidden) {
            hideToolBar()
            refreshLinkInfo()
        }
    }

    override fun onResume() {
        super.onResume()
        hideToolBar()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means the two @Subscribe handlers
        // below only receive events while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: TextEvent) {
        if (messageEvent.text.isEmpty()) {
            return
        }

        val text = convertToUtf8(messageEvent.text)

        if (binding.edtStName.hasFocus()) {
            binding.edtStName.append(text)
        } else if (binding.edtStFrom.hasFocus()) {
            binding.edtStFrom.append(text)
        } else {
            if (binding.edtStTitle.hasFocus()) {
                binding.edtStTitle.append(text)
            }
            if (binding.edtStNum.hasFocus()) {
                binding.edtStNum.append(text)
            }
            if (binding.edtStContent.hasFocus()) {
                binding.edtStContent.append(text)
            }
            if (editText != null && editText!!.hasFocus()) {
                editText?.append(text)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventForKeyCode(messageEvent: PortEvent) {
        if (binding.edtStName.hasFocus()) {
            handleKeyCode(binding.edtStName, messageEvent.keyCode, messageEvent.action)
        } else if (binding.edtStFrom.hasFocus()) {
            handleKeyCode(binding.edtStFrom, messageEvent.keyCode, messageEvent.action)
        } else {
            if (binding.edtStTitle.hasFocus()) {
                handleKeyCode(binding.edtStTitle, messageEvent.keyCode, messageEvent.action)
            }
            if (binding.edtStNum.hasFocus()) {
                handleKeyCode(binding.edtStNum, messageEvent.keyCode, messageEvent.action)
            }
            if (binding.edtStContent.hasFocus()) {
                handleKeyCode(binding.edtStContent, messageEvent.keyCode, messageEvent.action)
            }
            val edt = editText
            if (edt != null && edt.hasFocus()) {
                handleKeyCode(edt, messageEvent.keyCode, messageEvent.action)
            }
        }
    }

    private fun initViews(view: View) {
        // On non-TV devices, TYPE_NULL on the four single-field inputs stops the soft keyboard
        // from opening. The content field keeps its input type and only has its on-focus keyboard
        // turned off.
        if (!DeviceUtil.isTvUi(requireActivity())) {
            binding.edtStName.inputType = EditorInfo.TYPE_NULL
            binding.edtStFrom.inputType = EditorInfo.TYPE_NULL
            binding.edtStTitle.inputType = EditorInfo.TYPE_NULL
            binding.edtStNum.inputType = EditorInfo.TYPE_NULL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                binding.edtStContent.showSoftInputOnFocus = false
            } else {
                // Before Lollipop there is no showSoftInputOnFocus setter, so the soft input is
                // toggled 100 ms after the field gains focus. This is skipped if the fragment has
                // no activity.
                binding.edtStContent.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        return@OnFocusChangeListener
                    }
                    if (activity == null) {
                        return@OnFocusChangeListener
                    }

                    runDelayed(100L) {
                        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                            0,
                            InputMethodManager.HIDE_NOT_ALWAYS
                        )
                    }
                }
            }
        }

        // Submit only starts when all required fields are filled.
        binding.btnSubmit.setOnClickListener {
            if (!validateInput()) {
                return@setOnClickListener
            }
            submit()
        }
        binding.btnClear.setOnClickListener { clearForm() }
        binding.btnQuery.setOnClickListener { showQueryDialog() }

        //focus borders
        with(binding) {
            // Swaps the frame's drawable to show whether the WebView has focus. The activity is
            // needed only for its theme, and the listener does nothing once the fragment is
            // detached.
            webView.setOnFocusChangeListener { _, hasFocus ->
                val context = activity ?: return@setOnFocusChangeListener
                edtStFrame.background = ResourcesCompat.getDrawable(
                    resources,
                    if (hasFocus) R.drawable.shape_st_tcgcd_fouced else R.drawable.shape_st_tcgcd_default,
                    context.theme
                )
            }
        }

        val webSettings = binding.webView.settings
        webSettings.allowFileAccess = true
        with(webSettings) {
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have expired, and
            // only goes to the network when nothing is cached.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // TEXT_AUTOSIZING exists from KitKat on, so older versions fall back to
            // NARROW_COLUMNS.
            layoutAlgorithm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            } else {
                WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The loading view stays visible until the bulletin page has finished loading.
                binding.loadingView.visibility = View.GONE
            }
        }
        binding.webView.loadUrl("file:///android_asset/td_bulletin.htm")
    }

    private fun hideToolBar() {
        // focusBorder comes from BaseFragment; when it is null, nothing is hidden.
        val focusBorder = focusBorder ?: return
        focusBorder.isVisible = false
    }

    private fun submit() {
        // Both the current path and its uri are checked on the calling thread, so a missing
        // channel is reported without starting a thread. The request itself runs on a new thread
        // because it is a blocking network call.
        val channel = SzzdHolder.currentPath() ?: run {
            showInfoDialog(0, "通道意外出现错误！")
            return
        }
        val url = channel.uri ?: run {
            showInfoDialog(0, "通道意外出现错误！")
            return
        }
        Thread { submitRemote(url) }.start()
    }

    private fun query(key: String) {
        val channel = SzzdHolder.currentPath() ?: run {
            showInfoDialog(0, "通道意外出现错误！")
            return
        }
        val url = channel.uri ?: run {
            showInfoDialog(0, "通道意外出现错误！")
            return
        }
        Thread { queryRemote(key, url) }.start()
    }

    private fun submitRemote(url: String) {
        // Runs on the worker thread started by submit. Each exit after the request passes 1 to
        // showProgressDialog, matching the 0 passed here.
        showProgressDialog(0, "正在提交三退信息...")

        // placeholders are replaced by the escaped field values after serialization
        val bean = BeanStSubmit("<name>", "<subject>", "<smnumber>", "<email>", "<address>", "<content>")
        val gson = GsonBuilder().disableHtmlEscaping().create()

        val template = gson.toJson(bean)
        // Each field is trimmed and escaped before it is put in place of its placeholder. The
        // email slot is always sent empty, and edtStFrom fills the address slot.
        val originData = template
            .replace("<name>", FormEscaper.escape(binding.edtStName.text.toString().trim(), false))
            .replace("<subject>", FormEscaper.escape(binding.edtStTitle.text.toString().trim(), false))
            .replace("<smnumber>", FormEscaper.escape(binding.edtStNum.text.toString().trim(), false))
            .replace("<email>", "")
            .replace("<address>", FormEscaper.escape(binding.edtStFrom.text.toString().trim(), false))
            .replace("<content>", FormEscaper.escape(binding.edtStContent.text.toString().trim(), false))
        AppLogger.log("doSubmit() : data(ORG)=$originData")

        // The same decoded key encrypts the request and decrypts the response, so both calls must
        // keep using it.
        val cipherKey = TextCodec.decode("61cd77a282dd558e61c54e5b002aa375")
        val encryptData = CipherUtil.encrypt(cipherKey, originData)
        AppLogger.log("doSubmit() : data(EN)=$encryptData")

        // The full URL is the endpoint joined from the channel uri, plus a decoded suffix that
        // differs between submit and query.
        val completeUrl = TextCodec.joinEndPoint(url, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") +
            TextCodec.decode("636942b60ddaa3871ed901fc588399700caea7a7d3378edac3d2d5b2500891ed006a251e")
        val result = HttpClient.request(completeUrl, data = encryptData)

        AppLogger.log("doSubmit() : result(ORG)=$result")
        showProgressDialog(1)
        // An empty response is treated as a network failure, and nothing is decrypted.
        if (result.isEmpty()) {
            showInfoDialog(0, "提交三退信息失败，原因不详。\n请检查网络后，可尝试再次提交！")
            return
        }

        val decryptData = CipherUtil.decrypt(cipherKey, result)
        AppLogger.log("doSubmit() : result(DE)=$decryptData")

        // Gson returns null for an empty decrypted string, which falls into the same failure
        // dialog.
        val beanBack = gson.fromJson(decryptData, BeanStFeedBack::class.java)
        if (beanBack == null) {
            showInfoDialog(0, "提交三退信息失败，原因不详。\n请检查网络后，可尝试再次提交！")
            return
        }

        // A missing result becomes "无结果", which is not "0", so it is reported as a failure.
        val resultCode = beanBack.result?.trim() ?: "无结果"
        if (resultCode == "0") {
            // On success the form is cleared, and the server's message is shown as the query
            // password. That value is what showQueryDialog later expects as a digits-only key.
            clearForm()
            val message = beanBack.message
            showResultDialog(
                "提示",
                "成功提交三退信息！以下是查询密码，请过1-2天后再查询。",
                message ?: "无详细信息"
            )
        } else {
            showInfoDialog(0, "提交三退信息失败，原因：${beanBack.message}。\n您可尝试再次提交！")
        }
    }

    /**
     * Runs on the worker thread started by query. Unlike submitRemote, every exit path here closes
     * the progress dialog itself.
     */
    private fun queryRemote(key: String, url: String) {
        showProgressDialog(0, "正在查询三退信息...")

        val bean = BeanStQuery(key)
        val gson = Gson()

        val originData = gson.toJson(bean)
        AppLogger.log("doQuery() : data(ORG)=$originData")

        val cipherKey = TextCodec.decode("61cd77a282dd558e61c54e5b002aa375")
        val encryptData = CipherUtil.encrypt(cipherKey, originData)
        AppLogger.log("doQuery() : data(EN)=$encryptData")

        TextCodec.decode(url).startsWith("http")

        val completeUrl = TextCodec.joinEndPoint(url, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") +
            TextCodec.decode("839d1b7a3c2d036176ce7a7c4e827ef91a7a812ca104fe854778fd7ea9428565009d9934")
        val result = HttpClient.request(completeUrl, data = encryptData)

        AppLogger.log("doQuery() : result(ORG)=$result")
        if (result.isEmpty()) {
            showInfoDialog(0, "查询失败，原因不详。\n请检查网络以及核对填写内容后，可尝试再次提交！")
            showProgressDialog(1)

            return
        }

        val decryptData = CipherUtil.decrypt(cipherKey, result)
        AppLogger.log("doSubmit() : result(DE)=$decryptData")

        val beanBack = gson.fromJson(decryptData, BeanStFeedBack::class.java)
        if (beanBack == null) {
            showInfoDialog(0, "查询失败，原因不详。\n请检查网络以及核对填写内容后，可尝试再次提交！")
            showProgressDialog(1)

            return
        }

        // Any result other than "0", including null, ends the query with the server message.
        if (beanBack.result?.trim() != "0") {
            showProgressDialog(1)
            showInfoDialog(0, "查询失败！\n原因：${beanBack.message}。")

            return
        }

        // On success, message is expected to hold a Base64 image. The if-expression below only
        // yields fallback texts, because a shown certificate and a detached fragment both return
        // early.
        val isEmpty = beanBack.message.isNullOrEmpty()

        val message = if (isEmpty) {
            "查询成功，但返回三退证书失败！\n您可尝试再次查询。"
        } else {
            val decodedBytes = Base64.decode(beanBack.message, Base64.DEFAULT)
            if (decodedBytes != null) {
                val activity = activity
                if (activity != null) {
                    val path =
                        activity.filesDir.absoluteFile.toString() + File.separator + "ttt.jpg"
                    FileUtils.writeBytes(path, decodedBytes, false)
                    // The file is decoded back with the sizes 450 and 575. A null bitmap or one
                    // with no bytes falls through to the "display failed" message.
                    val bitmap = ImageDecoder.decodeFile(path, 450, 575)
                    if (bitmap == null || bitmap.byteCount <= 0) {
                        "查询成功，但显示三退证书失败！\n您可尝试再次查询。"
                    } else {
                        // Closes the progress dialog and shows the image, then returns so the
                        // generic info dialog at the end is not shown as well.
                        showProgressDialog(1)
                        showCertificate(bitmap)

                        return
                    }
                } else {
                    showInfoDialog(0, "查询成功，但当前无法显示三退证书！")
                    showProgressDialog(1)

                    return
                }
            } else {
                "查询成功，但获取三退证书失败！\n您可尝试再次查询。"
            }
        }
        showInfoDialog(0, message)
        showProgressDialog(1)
    }

    /**
     * Only a connected Wi-Fi network triggers a refresh. For example, a change to connected mobile
     * data has isWifi false and is ignored.
     */
    private fun onNetworkChanged(status: ConnectionLiveData.Status) {
        val isConnected = status.isConnected
        val isWifi = status.isWifi

        AppLogger.log("PROCESS- NET[${Build.VERSION.SDK_INT}]: isConnected = $isConnected, isWifiNetwork = $isWifi")
        if (!isConnected || !isWifi) {
            return
        }

        refreshLinkInfo()
    }

    /**
     * Fields are checked in form order, so only the first empty one is reported. edtStFrom is
     * optional, and the check uses the untrimmed text.
     */
    private fun validateInput(): Boolean {
        if (binding.edtStName.text.toString().isEmpty()) {
            activity?.showToast("三退姓名还未输入！")
            return false
        }

        if (binding.edtStTitle.text.toString().isEmpty()) {
            activity?.showToast("三退标题还未输入！")
            return false
        }

        if (binding.edtStNum.text.toString().isEmpty()) {
            activity?.showToast("三退人数还未输入！")
            return false
        }

        if (binding.edtStContent.text.toString().isEmpty()) {
            activity?.showToast("三退正文的内容还未输入！")
            return false
        }

        return true
    }

    private fun showQueryDialog() {
        val activity = activity
        if (activity == null || !activity.isAlive()) {
            return
        }

        // Builds the dialog on the UI thread and points editText at the new field, so that remote
        // input goes into it.
        activity.runOnUiThread {
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_edittext, null)
            val tv = view.findViewById<TextView>(R.id.tvDescription)
            editText = view.findViewById(R.id.edtContent)
            val isTv = DeviceUtil.isTvUi(activity)
            if (!isTv) {
                editText?.inputType = EditorInfo.TYPE_NULL
            }
            tv.text = "请输入查询号码："
            val okListener = DialogInterface.OnClickListener { _, _ ->
                val keywords = editText?.text?.toString()?.trim() ?: ""
                if (keywords.isEmpty()) {
                    activity.showToast("输入为空值！请从新输入。")
                    return@OnClickListener
                }

                // The whole trimmed string must be digits. "0123" is accepted, while "12a" or "12
                // 34" shows the toast instead.
                if (Regex("\\d+").matches(keywords)) {
                    query(keywords)
                } else {
                    activity.showToast("输入不符合要求，查询密码为纯数字序列！请从新输入。")
                }
            }

            val cancelListener = DialogInterface.OnClickListener { _, _ -> }

            AlertDialog.Builder(requireActivity()).apply {
                setTitle("提示")
                setView(view)
                setPositiveButton("确定", okListener)
                setNegativeButton("取消", cancelListener)
            }.show().apply { setCanceledOnTouchOutside(false) }
        }
    }

    /**
     * The bitmap is recycled when OK is pressed, and the isRecycled check stops it from being
     * recycled twice.
     */
    private fun showCertificate(bitmap: Bitmap?) {
        val activity = activity
        if (activity == null || !activity.isAlive()) {
            return
        }

        activity.runOnUiThread {
            LayoutInflater.from(activity).inflate(R.layout.dialog_pic_stzs, null).apply {
                findViewById<ImageView>(R.id.ivStzs).setImageBitmap(bitmap)
            }.also { view ->
                AlertDialog.Builder(activity).apply {
                    setTitle(R.string.santui_query_dialog_title)
                    setView(view)
                    setPositiveButton("确定") { _, _ ->
                        if (bitmap != null && !bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }
                }.show().apply { setCanceledOnTouchOutside(false) }
            }
        }
    }

    /**
     * Called from the worker thread after a submit, so the dialog is built inside runOnUiThread.
     * It does nothing if the activity is gone or not alive.
     */
    private fun showResultDialog(title: String, tipInfo: String, numInfo: String) {
        val activity = activity
        if (activity == null || !activity.isAlive()) {
            return
        }

        activity.runOnUiThread {
            LayoutInflater.from(activity).inflate(R.layout.dialog_st, null).apply {
                findViewById<TextView>(R.id.tvStTip1).text = tipInfo.formatShow()
                findViewById<TextView>(R.id.tvStNumInfo).text = numInfo.formatShow()
            }.also { view ->
                AlertDialog.Builder(activity).apply {
                    setTitle(title)
                    setView(view)
                    setPositiveButton("确定") { _, _ -> }
                }.show().apply { setCanceledOnTouchOutside(false) }
            }
        }
    }

    private fun clearForm() {
        // Called from both the button and the worker thread, so the updates are posted to the UI
        // thread. It does nothing once the fragment is detached.
        val activity = activity ?: return
        activity.runOnUiThread { // Ensure UI updates are on the main thread
            binding.edtStName.setText("")
            binding.edtStFrom.setText("")
            binding.edtStTitle.setText("")
            binding.edtStNum.setText("")
            binding.edtStContent.setText("")
            binding.edtStName.requestFocus() // Set focus back to the first field
        }
    }

    fun refreshLinkInfo() {
        val text = SocketServer.getServerUrl(requireContext())
        if (text.startsWith("http://0.0.0.0:")) {
            // no usable address: the IME link is unavailable
            binding.ivQrCode.visibility = View.GONE
            binding.tvImeLink.text = getString(R.string.i_want_to_st_2_ime_link_unavailable)
        } else {
            binding.ivQrCode.visibility = View.VISIBLE
            val prompt = getString(R.string.i_want_to_st_2_ime_link_available)
            // The string resource is expected to take the URL as its format argument, and the same
            // URL is encoded into a 100×100 QR bitmap.
            binding.tvImeLink.text = String.format(prompt, text)
            binding.ivQrCode
                .setImageBitmap(QrCodeEncoder.createQrBitmap(text, 100, 100))
        }
    }

    private fun observeNetwork() {
        connectionLiveData = ConnectionLiveData()
        connectionLiveData?.observe(viewLifecycleOwner) {
            onNetworkChanged(it)
        }
    }

    private fun getCursorPosition(edt: EditText): Int {
        // selectionStart is -1 when there is no cursor, so callers must check that it is above 0.
        return edt.selectionStart
    }

    private fun handleKeyCode(edt: EditText, keyCode: Int, action: Int) {
        // Only ACTION_UP is ignored, so a press that arrives as down followed by up acts once. Key
        // codes other than the two below do nothing.
        if (action == KeyEvent.ACTION_UP) {
            return
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> deleteLastChar(edt)
            // code sent to clear the whole field
            65536 -> edt.setText("")
        }
    }

    /**
     * Removes the character before the cursor, not the last one in the field. For example, "abc"
     * with the cursor at 2 calls delete(1, 2) and leaves "ac". With the cursor at 0, nothing
     * changes.
     */
    private fun deleteLastChar(edt: EditText) {
        val length = edt.text.toString().length
        if (length > 0) {
            val cursorPosition = getCursorPosition(edt)
            if (cursorPosition > 0) {
                edt.text.delete(cursorPosition - 1, cursorPosition)
            }
        }
    }

    /**
     * Encoding.decodeBytes turns the incoming text into bytes, which are then read as UTF-8. Both
     * the input and the result are logged.
     */
    private fun convertToUtf8(source: String): String {
        AppLogger.log("###1:$source")
        val temp: String = try {
            val bytes = Encoding.decodeBytes(source)
            String(bytes, charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // On this error the toast is shown and an empty string is returned, which the caller
            // appends as nothing.
            activity?.showToast("输入转换出错！")
            ""
        }
        AppLogger.log("###2:$temp")
        return temp
    }

    private fun toggleInputService(enable: Boolean) {
        // Without an attached activity, the service is neither started nor stopped, and no toast
        // is shown.
        val context = activity ?: return

        val hint: String
        val intent = Intent(context, TvRemoteService::class.java)
        if (enable) {
            context.startService(intent)
            hint = "快捷输入服务已启用！"
        } else {
            context.stopService(intent)
            hint = "快捷输入服务已关闭！"
        }
        context.showToast(hint)
    }

    companion object {
        fun newInstance(): IWantToStFragment {
            return IWantToStFragment()
        }
    }
}
