/*
 * Runs the main TV screen. On create it drops restored fragments, prepares a download folder,
 * starts USB monitoring and fetches a channel path through PathManager on a worker thread. When a
 * path is accepted it is stored in SzzdHolder and the view model is asked for programme data. The
 * view model's boolean result either retries the path fetch or builds the six tabs, whose listener
 * creates and shows one fragment per tab. Key events are routed through currentTabLayout to the
 * visible fragment, and an update check can download an APK and pass it to the system installer.
 */
package org.dravenex.szmjtv.activity

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import files.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.t401.szmjtv.R
import org.dravenex.szmjtv.bean.szzd.NewApp
import org.dravenex.szmjtv.databinding.ActivityMainBinding
import org.dravenex.szmjtv.focus.FocusBorder
import org.dravenex.szmjtv.focus.RoundedFocusBorder
import org.dravenex.szmjtv.fragment.BaseFragment
import org.dravenex.szmjtv.fragment.IWantToStFragment
import org.dravenex.szmjtv.fragment.ReadmeFragment
import org.dravenex.szmjtv.fragment.StSaveLifeFragment
import org.dravenex.szmjtv.fragment.XtrZbFragment
import org.dravenex.szmjtv.fragment.ZxAudioFragment
import org.dravenex.szmjtv.fragment.ZxVideoFragment
import org.dravenex.szmjtv.tablayout.BaseTabLayout
import paths.ChannelPath
import paths.PathManager
import paths.PathScheme
import paths.PathType
import paths.PathUsage
import app.resources.SzzdHolder
import util.AppLogger
import util.showAlertDialog
import util.showConfirmDialog
import util.showToast
import utils.AppUtils
import utils.CodecUtils
import utils.HttpUtils
import utils.NetworkUtils
import utils.ScreenUtils
import utils.UrlUtils

/**
 * Implements FocusBorderProvider so that every tab fragment receives the single border built in
 * initView.
 */
@Suppress("unused")
class MainActivity : SimpleBaseActivity(), BaseFragment.FocusBorderProvider {

    /**
     * Assigned in createRootView; onDestroy checks isInitialized before it reads the tab layout
     * from it.
     */
    private lateinit var binding: ActivityMainBinding
    private val tag: String = MainActivity::class.java.simpleName
    /**
     * The view model's resultLiveData drives the rest of the start-up sequence in
     * observeViewModel.
     */
    private val viewModel: MainActivityViewModel by viewModels { MainActivityViewModel.Factory() }

    override fun createRootView(): View {
        binding = ActivityMainBinding.inflate(layoutInflater)
        return binding.root
    }

    // 后退相关变量
    private var lastBackPressTime = 0L

    // 重启相关变量
    private var isRecreating = false

    // 焦点相关变量
    private var currentTabLayout = R.layout.fragment_xtr_zb
    /**
     * Created only in initView, so getFocusBorder returns null until programme data has loaded
     * once.
     */
    private var focusBorder: FocusBorder? = null
    /**
     * TabSelectionListener appends every fragment it creates; findFragmentByLayoutId searches this
     * list by class, and onTabSelected only looks fragments up by tag once the list is non-empty.
     */
    private val fragments = ArrayList<Fragment>()

    // usb 状态
    private var usbReceiver: UsbStateReceiver? = null


    /**
     * Restored fragments are removed before anything else, so that tab fragments, tagged by
     * position, start from an empty manager; the observer is attached before loadData starts the
     * chain that ends in viewModel.getSzzdData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 移除 Fragment 状态
        removeRestoredFragments(savedInstanceState)
        // 初始化下载目录
        initDownloadPath()
        // 监听 USB 状态
        watchUsbState()
        // 初始化 viewmodel 观察者
        observeViewModel()
        // 加载数据
        loadData()
    }

    // 移除恢复的 Fragment
    private fun removeRestoredFragments(savedInstanceState: Bundle?) {
        // Fragments recreated from saved state are not in the fragments list, so they could never
        // be found by key handling; each one is removed, and fresh fragments are added per tab
        // later.
        if (savedInstanceState != null) {
            val oldFragments = supportFragmentManager.fragments
            for (fragment in oldFragments) {
                val removeTransaction = supportFragmentManager.beginTransaction()
                removeTransaction.remove(fragment)
                removeTransaction.commit()
            }
        }
    }

    private fun initDownloadPath() {
        // The path ends with a separator; downloadAndInstall resolves APK names against it, and
        // downloadApk empties it before each download.
        downloadDir = "${this.getExternalFilesDir(null)?.absolutePath}" + "/download/"
        AppLogger.log("*** initDownloadPath() : $downloadDir")
        FileUtils.createDir(downloadDir)
    }

    // 监听节目数据的准备状态
    private fun observeViewModel() {
        // A null value is ignored. False counts a failure and, 200 ms later, fetches a path again,
        // which switches source once a first path has been accepted. True resets the counter,
        // offers an update from the loaded newapptv entry and builds the tabs.
        viewModel.resultLiveData.observe(this) { prepared ->
            if (prepared != null) {
                if (!prepared) {
                    errorCount++
                    AppLogger.log(" ### MA-initViewModel[连续错误次数：$errorCount]...")
                    handlerPost(200) {
                        prepareToGetPath()
                    }
                } else {
                    errorCount = 0
                    setLoadingState(0, "正在初始化界面，请稍候...")
                    val data = SzzdHolder.data
                    // Passing false compares versions against data already loaded instead of
                    // making a separate network request.
                    upgradeApp(false, data?.newapptv)
                    AppLogger.log("szzdDataPrepared --> initView()")
                    initView()
                }
            }
        }
    }


    // 加载所有数据
    private fun loadData() {
        // The 200 ms delay lets the loading message appear before the network check; with no
        // connection the dialog's confirm ends the activity.
        setLoadingState(0, "正在加载数据，请稍候...")
        handlerPost(200) {
            if (!NetworkUtils.isConnected()) {
                // 未检测到网络连接
                setLoadingState(1)
                showAlertDialog(message = "没有网络连接！程序将退出。", onConfirm = { finish() })
            } else {
                AppLogger.log(" ### MA-doNext()...")
                prepareToGetPath()
            }
        }
    }


    // 应用启动时防止重复获取 path
    @Volatile
    private var isGettingPath = false
    /**
     * Counts consecutive false results from the view model; it is reset on success and is only
     * written to the log.
     */
    private var errorCount = 0

    /**
     * loadData and the observer's retry can both arrive here; isGettingPath stays true until the
     * worker thread's finally block, so a second call while a fetch runs returns at once.
     */
    private fun prepareToGetPath() {
        if (isGettingPath) return
        val desc = if (isFirstPath) "此次获取" else "准备切换"
        AppLogger.log("prepareToGetPath -> ${desc}通道, isGettingPath = $isGettingPath")
        setLoadingState(0, "*正在获取通道...")
        if (!isGettingPath) {
            isGettingPath = true
            startFetchingPath()
        }
    }

    /**
     * fetchFinalPath is called on a plain thread, so the UI is touched through setLoadingState,
     * which posts to the UI thread itself.
     */
    private fun startFetchingPath() {
        AppLogger.log("MA: fetchOneFinalPath[$isFirstPath]....")
        Thread {
            try {
                val value = PathManager.getInstance().run {
                    // After the first accepted path, every later fetch switches source first, so a
                    // retry tries another channel instead of the same one.
                    if (!isFirstPath) {
                        switchSource()
                    }
                    fetchFinalPath(PathUsage.FOR_BROWSER, isFirstPath)
                }

                if (value != null) {
                    AppLogger.log("MA: fetchOneFinalPath(): ${value.host}....")
                    // A host of SRC_STOP only hides the loading view; nothing is stored and no
                    // data load starts.
                    if (value.host == "SRC_STOP") {
                        setLoadingState(1)
                    } else {

                        // 把默认 Path 添加到 FOR_MEDIA 列表中
                        SzzdHolder.getDefaultPath()?.let { defaultPath ->
                            // 跳过云点播通道
                            if (defaultPath.seedStr.indexOf("cloud") < 0) {
                                val defPath = SzzdHolder.getDefaultPath()?.let { it.seedStr.replace("https://", "http://") } ?: ""
                                val list = PathManager.getInstance().getPathList()
                                var found = false
                                list.forEach { item ->
                                    if (item.seedStr == defPath) {
                                        found = true
                                        // return@forEach acts like continue: later items are still
                                        // visited, but found stays true once it is set.
                                        return@forEach
                                    }
                                }
                                if (!found) {
                                    // Each field falls back to a fixed value if the holder returns
                                    // no default path on that read.
                                    val path = ChannelPath(
                                        host = SzzdHolder.getDefaultPath()?.host ?: "",
                                        type = SzzdHolder.getDefaultPath()?.type ?: PathType.CF,
                                        port = SzzdHolder.getDefaultPath()?.port ?: 0,
                                        seedStr = defPath,
                                        scheme = SzzdHolder.getDefaultPath()?.scheme ?: PathScheme.HTTPS,
                                        timestamp = SzzdHolder.getDefaultPath()?.timestamp ?: 0L,
                                        priority = SzzdHolder.getDefaultPath()?.priority ?: 0
                                    )
                                    PathManager.getInstance().addPath(path, PathUsage.FOR_MEDIA)
                                }
                            }
                        }
                        // 提供外界访问的 Path
                        SzzdHolder.setCurrentPath(value)

                        AppLogger.log("MA: 获得了一个 path = ${value.seedStr}")

                        // 加载界面数据和状态
                        loadSectionsWhenReady()

                        // 提示通道切换
                        val type = if (isFirstPath) 2 else 0
                        // Type 2 is used for the first path and 0 for a switched one.
                        showToast(type, "")

                        // Cleared here so that every later fetch takes the switch-source branch.
                        isFirstPath = false
                        // 更新栈结构
                        PathManager.getInstance().also { ins ->
                            ins.resetStack()
                            // After the reset, the stack holds only the path just accepted.
                            ins.push(value)
                        }
                    }
                } else {
                    AppLogger.log("MA: fetchOneFinalPath(): path = null")
                    // 没有找到有效的通道
                    isGettingPath = false
                    // The dialog's confirm ends the activity.
                    showNoChannelDialog()
                }
            } catch (e: Exception) {
                // Any failure only hides the loading view; the finally block releases the guard in
                // every case, including the SRC_STOP and null branches.
                AppLogger.error("MA", e.message.toString())
                // 加载失败，隐藏加载状态
                setLoadingState(1)
            } finally {
                isGettingPath = false
            }
        }.start()
    }

    /**
     * The earlier request is cancelled before a new one starts, so only one load feeds
     * resultLiveData; both calls are made on the UI thread.
     */
    private fun loadSectionsWhenReady() {
        if (!SzzdHolder.isSzzdDataValid()) {
            setLoadingState(0, "正在加载节目数据，请稍候...")
            handlerPost(200) {
                runOnUiThread {
                    viewModel.cancelSzzdData()
                    viewModel.getSzzdData()
                }
            }
        }
    }

    // 弹出一个对话框，提示没有可用的通道
    private fun showNoChannelDialog() {
        handlerPost {
            showAlertDialog(
                message = "未找到有效的通道，请过一些时间再尝试。",
                onConfirm = { finish() }
            )
        }
    }


    /**
     * The focus border exists before any tab fragment is created, and the listener is attached
     * before tabs are added, so selection events from the first tab, which is added as selected,
     * can reach it.
     */
    private fun initView() {
        ScreenUtils.setup(this)

        // 初始化焦点边框
        focusBorder = createFocusBorder()

        // 初始化 TabLayout
        val tabLayout = binding.tabLayout
        tabLayout.setScaleValue(1.1f)
        // 监听切换事件
        tabSelectionListener = TabSelectionListener().also { listener ->
            tabLayout.addOnTabChangeListener(listener)
        }
        // The order of the tabs must match layoutArray in TabSelectionListener, because tab
        // position is used as the index into it.
        tabLayout.addTab(binding.tabLayout.newTab().setText("新唐人直播"), true)
        tabLayout.addTab(binding.tabLayout.newTab().setText("真相视频"))
        tabLayout.addTab(binding.tabLayout.newTab().setText("在线收听"))
        tabLayout.addTab(binding.tabLayout.newTab().setText("三退保平安"))
        tabLayout.addTab(binding.tabLayout.newTab().setText("我要三退"))
        tabLayout.addTab(binding.tabLayout.newTab().setText("程序简介"))

        // The loading view stays visible for 1.2 s while the first fragment builds.
        handlerPost(1200) {
            // 隐藏加载状态
            setLoadingState(1)
        }
    }

    /**
     * Built once and attached to the activity; getFocusBorder hands this same instance to every
     * fragment.
     */
    private fun createFocusBorder(): FocusBorder {
        return RoundedFocusBorder.Builder()
            .setStrokeColor(ResourcesCompat.getColor(resources, R.color.blue, theme))
            .setStrokeWidth(1, 2f)
            .setFlareColor(ResourcesCompat.getColor(resources, R.color.white, theme))
            .setFlareRadius(1, 18f)
            .attachTo(this)
    }

    override fun getFocusBorder(): FocusBorder? {
        return focusBorder
    }


    /**
     * Maps a layout id to the fragment class that uses it and returns the first fragment of that
     * class; an empty list or an unknown id gives null.
     */
    private fun findFragmentByLayoutId(id: Int): Fragment? {
        if (fragments.isEmpty()) return null
        fragments.forEach { fragment ->
            when (id) {
                R.layout.fragment_xtr_zb -> if (fragment is XtrZbFragment) return fragment
                R.layout.fragment_zx_video -> if (fragment is ZxVideoFragment) return fragment
                R.layout.fragment_zx_audio -> if (fragment is ZxAudioFragment) return fragment
                R.layout.fragment_st_save_life -> if (fragment is StSaveLifeFragment) return fragment
                R.layout.fragment_i_want_to_st -> if (fragment is IWantToStFragment) return fragment
                R.layout.fragment_readme -> if (fragment is ReadmeFragment) return fragment
                else -> {}
            }
        }
        return null
    }


    /**
     * Only key-down events are handled here. Returning true consumes the key; otherwise super
     * performs the default focus movement.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        AppLogger.log("dispatchKeyEvent: " + event.keyCode)

        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // If the current tab has no fragment yet, returning false skips super as well.
                    val curFragment = findFragmentByLayoutId(currentTabLayout) ?: return false

                    if (currentTabLayout == R.layout.fragment_xtr_zb) {
                        curFragment as XtrZbFragment
                        // Focus moves up to the tab bar only when the list cannot scroll further
                        // up and the fragment reports that it cleared its focus; otherwise the
                        // default handling moves focus inside the fragment.
                        if (!curFragment.canMoveUpInList() && curFragment.clearAllFocus()) {
                            // 切换到 TabLayout
                            binding.tabLayout.requestFocus()
                        }
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val curFragment = findFragmentByLayoutId(currentTabLayout) ?: return false

                    when (currentTabLayout) {
                        R.layout.fragment_xtr_zb -> {
                            curFragment as XtrZbFragment
                            // When the guide or the list already holds focus the key falls through
                            // to super; from anywhere else focus is sent to the list and the key
                            // is consumed.
                            if (curFragment.isGuideFocused()) {
                            } else if (curFragment.isListFocused()) {
                            } else {
                                // 切换到 listView
                                curFragment.onDpadDown()
                                return true
                            }
                        }

                        R.layout.fragment_zx_video -> {
                            curFragment as ZxVideoFragment
                            // Same rule as on the live tab: with a category or video list focused
                            // the key goes to super, otherwise the list takes focus and the key is
                            // consumed.
                            if (curFragment.isCategoryListFocused()) {
                            }
                            else if (curFragment.isVideoListFocused()) {
                            }
                            else {
                                curFragment.requestListFocus()
                                return true
                            }
                        }

                        else -> {}
                    }
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val curFragment = findFragmentByLayoutId(currentTabLayout) ?: return false

                    when (currentTabLayout) {
                        R.layout.fragment_xtr_zb -> {
                            curFragment as XtrZbFragment
                            // On the live tab, Left is always consumed and forwarded to the
                            // fragment as onDpadUp.
                            curFragment.onDpadUp()
                            return true
                        }
                        else -> {}
                    }
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // While the tab bar has focus, Right is always passed to super; on the live
                    // tab, focus is first put on tab 0.
                    if (binding.tabLayout.hasFocus()) {
                        if (currentTabLayout == R.layout.fragment_xtr_zb) {
                            // 焦点给第一个表头
                            if (binding.tabLayout.tabCount > 0) {
                                binding.tabLayout.focusTab(0)
                            }
                        }
                        return super.dispatchKeyEvent(event)
                    }

                    val curFragment = findFragmentByLayoutId(currentTabLayout) ?: return false

                    when (currentTabLayout) {
                        // moveToNextButton runs, and the key still continues to super because
                        // nothing returns here.
                        R.layout.fragment_xtr_zb -> {
                            (curFragment as XtrZbFragment).moveToNextButton()
                        }

                        R.layout.fragment_zx_video -> {
                            curFragment as ZxVideoFragment
                            // 暂停、播放
                            if (curFragment.isCategoryListFocused()) {
                                // Right from the category list selects the first video and is
                                // consumed; from elsewhere it goes to super.
                                curFragment.requestSelectFirstVideo()
                                return true
                            }
                        }

                        else -> {}
                    }
                }

                else -> {}
            }
        }

        return super.dispatchKeyEvent(event)
    }


    /**
     * Request code 10 is the one used by openInstallPermissionSettings, so the permission is
     * checked again on return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            10 -> {
                if (canInstallPackages()) {
                    showToast("成功获得安装程序的权限，开始安装...")
                    installApk()
                } else {
                    showToast("获取安装程序权限失败，安装取消了")
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Since lastBackPressTime starts at 0, the first press always shows the toast. A press at
        // 10000 then one at 11500 (1500 ms apart) finishes; a second press at 12500 (2500 ms)
        // shows the toast again and restarts the window.
        if (currentTime - lastBackPressTime > 2000) {
            // 第一次按返回键或者超过2秒再按第二次
            showToast(1, "再按一次返回键退出程序！")
            lastBackPressTime = currentTime
        } else {
            // 第二次按返回键且在2秒内
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Shared singletons and the static cache are cleared so that a restarted activity begins
        // without state left from this one.
        PathManager.getInstance().release()
        setUsbMonitoring(false)
        SzzdHolder.clear()
        fragments.clear()
        cache.clear()
        if (::binding.isInitialized) {
            val tabLayout = binding.tabLayout
            tabSelectionListener?.let { listener ->
                tabLayout.removeOnTabChangeListener(listener)
            }
            tabLayout.release()
        }

        // The whole private files folder is emptied on every exit. Then the process is killed,
        // unless restartActivity set isRecreating, because the new instance runs in the same
        // process.
        val rootDir = this.filesDir.absolutePath
        FileUtils.deleteFiles(rootDir)

        // 结束进程（重启时新的界面还在同一进程里，不结束）
        if (!isRecreating) Process.killProcess(Process.myPid())
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun openInstallPermissionSettings() {
        // The package URI opens the unknown-sources setting for this app; result code 10 is
        // handled in onActivityResult.
        val packageUri: Uri = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
        startActivityForResult(intent, 10)
    }


    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // When the UI is hidden Glide's memory cache is emptied completely; every level is then
        // also passed to Glide's own trimming.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory()
        }
        Glide.get(this).trimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
    }


    /**
     * 升级程序
     * @param checked 是否手工点检
     */
    private fun upgradeApp(checked: Boolean, app: NewApp? = null) {
        // With checked false, the version_name resource is compared with app.version from loaded
        // data (an empty string when app is null), and app is offered only if it is newer. With
        // checked true, needUpdateApp asks the server on the IO dispatcher. A dialog appears only
        // for a non-null, valid result.
        lifecycleScope.launch {
            val newApp = if (!checked) {
                // 进入程序检测
                // 如果版本不配套 则需要升级新程序
                val needUpdate = AppUtils.isNewerVersion(
                    resources.getString(R.string.version_name),
                    app?.version ?: ""
                )
                System.out.println("*** needUpdate = $needUpdate")
                if (needUpdate) app else null
            } else {
                // 手工点检升级程序
                async { needUpdateApp() }.await()
            }
            // 弹出提示信息
            if (newApp != null && newApp.isValid()) {
                // Confirming always downloads with powerful set to true.
                showConfirmDialog(
                    message = "有新版程序 ${newApp.version}，是否下载更新？安装更新后，您可以根据使用情况，选择删除旧版程序，只保留新版程序。",
                    onConfirm = { downloadAndInstall(true, newApp) },
                    confirmText = "下载"
                )
            }
        }
    }

    /**
     * Set only after a successful download; installApk reads it, including on return from the
     * permission settings screen.
     */
    private var apkPath: String = ""

    /**
     * With appname "Foo", powerful gives "PowerfulFoo.apk"; a name already ending in ".apk" is
     * kept as it is.
     */
    private fun downloadAndInstall(powerful: Boolean, newApp: NewApp) {
        lifecycleScope.launch {
            // 确定 Apk 文件名和保存位置
            val preName = if (powerful) {
                "Powerful" + newApp.appname
            } else {
                newApp.appname
            }
            val apkName = if (!preName.endsWith(".apk")) "$preName.apk" else preName
            // Both paths are made canonical, so names whose ".." or separators resolve outside
            // downloadDir are rejected; the trailing separator in the check also rejects a sibling
            // folder whose name starts with the same text.
            val baseDir = File(downloadDir).canonicalFile
            val respFile = File(baseDir, apkName).canonicalFile
            if (!respFile.path.startsWith(baseDir.path + File.separator)) {
                AppLogger.log("downloadNewApp(): 无效的程序文件名：$apkName")
                return@launch
            }

            // The blocking path lookup runs on the IO dispatcher; with no path, the download stops
            // without any message.
            val downloadPath = withContext(Dispatchers.IO) { PathManager.getInstance().fetchFinalPath(PathUsage.FOR_QRCODE) }
                ?: return@launch
            // The request address is the decoded seed of that path followed by "/" and the page
            // id.
            val requestUrl = UrlUtils.buildUrl(
                CodecUtils.decodeSeed(downloadPath.seedStr) + "/" + newApp.pageID
            )
            AppLogger.log("downloadNewApp(): powerfulVersion = $powerful, apkUrl = $requestUrl")
            // 下载最新 Apk 文件
            if (!downloadApk(newApp, requestUrl, respFile)) return@launch
            this@MainActivity.apkPath = respFile.absolutePath
            // 调用安装 APK 程序
            promptInstallApk()
        }
    }

    /**
     * Below Android O no runtime install permission exists, so installation may always proceed.
     */
    private fun canInstallPackages(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || packageManager.canRequestPackageInstalls()
    }

    // 提示是否安装 Apk 或者 跳转页面设置权限
    private fun promptInstallApk() {
        // Without the permission, confirming opens the settings screen and the install resumes in
        // onActivityResult; dismissing cancels with a toast.
        if (canInstallPackages()) {
            installApk()
        } else {
            showConfirmDialog(
                message = "神州明见下载成功！\n请在随后的窗口选择本程序“${AppUtils.getAppName(this)}”，并授予安装程序的权限。谢谢！",
                onConfirm = {
                    openInstallPermissionSettings()
                },
                confirmText = "好的",
                onDismiss = {
                    showToast("没能获得安装程序的权限，安装取消了")
                }
            )
        }
    }

    /**
     * 检测新版程序
     */
    private suspend fun needUpdateApp(): NewApp? {
        // Fetches text from a fixed encrypted address with 20000 passed as the last argument,
        // parses it as NewApp and returns it only when it is valid and newer than version_name; an
        // empty body, a parse failure or a version that is not newer all give null.
        return withContext(Dispatchers.IO) {
            val result = HttpUtils.getString(
                CodecUtils.decrypt(
                    "9656f5fa79a23abfc5eed82759d463ccee0f829a07a66f45aa849e1aaa9e2654b1a3cd5566cf9d2a0986ad14cc6d2e5444ed72fa3c0fdc35f84aaa5d6a0f747a777137d63271b4572d2ffd56fa2b933145d7fe4109c6f7652d481338f4233c44ec891aa0caff6f28a52247234650129b4a1c614b509b56235b571e834f2a6635357d8c8df0065d67298479f2e3dd02b7e07f"
                ),
                false, 20000
            )

            // 如果 不存在xml文件或空文件
            if (result.isEmpty()) {
                AppLogger.log("checkAppUpdateInfo(): 不存在xml文件或空文件")
                return@withContext null
            }

            // 解析 gson 数据
            val respInfo: NewApp? = CodecUtils.fromJson(result, NewApp::class.java)
            if (respInfo == null || !respInfo.isValid()) {
                AppLogger.log("checkAppUpdateInfo(): gson 数据格式错误")
                return@withContext null
            }
            val needUpdate = AppUtils.isNewerVersion(
                getString(R.string.version_name),
                respInfo.version
            )
            if (!needUpdate) {
                AppLogger.log("checkAppUpdateInfo():[${getString(R.string.version_name)}, ${respInfo.version}] 不需要更新")
                return@withContext null
            }
            return@withContext respInfo
        }
    }

    // 下载更新程序
    private var downloadDir: String = ""
    /**
     * Every file in downloadDir is deleted first, so only the newest APK remains there; a result
     * code of 0 means success.
     */
    private suspend fun downloadApk(appInfo: NewApp, url: String, file: File): Boolean {
        return withContext(Dispatchers.IO) {
            FileUtils.deleteFiles(this@MainActivity.downloadDir)
            val result = HttpUtils.download(url, file)
            if (result.code != 0) {
                // 失败
                AppLogger.log("downloadNewApp(): 下载出错， 代码=${result.code}，详情：${result.message}")
                showToast(
                    1,
                    "下载更新程序出错！\n■ 详情：${result.message}\n请稍后再试！"
                )
                return@withContext false
            }
            return@withContext true
        }
    }


    /**
     * Three outcomes: an empty path or a missing file each show a message, and an existing file is
     * handed to the installer intent; if no activity can take it, a toast is shown instead.
     */
    private fun installApk() {
        val message = if (apkPath.isEmpty()) {
            "新程序名称异常，取消安装！"
        } else {
            val file = File(apkPath)
            if (!file.exists()) {
                // Clearing the path means a later permission result reports the name message
                // instead of retrying a missing file.
                apkPath = ""
                "下载的新程序不存在，可能下载失败所致，取消安装。请您尝试从新下载。"
            } else {
                try {
                    startActivity(AppUtils.getInstallIntent(this, file))
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast("没有找到合适的应用安装程序")
                }
                return
            }
        }
        showToast(message)
    }


    /*******************************************************
     *                       标签切换                       *
     *******************************************************/
    private var tabSelectionListener: TabSelectionListener? = null

    /**
     * A tab's position is both the index into layoutArray and the fragment's tag string, so a
     * fragment created once can be found again and reused. Fragments are only hidden when their
     * tab is left, never removed, so each keeps its state.
     */
    inner class TabSelectionListener : BaseTabLayout.OnTabChangeListener {
        private val layoutArray: IntArray = intArrayOf(
            R.layout.fragment_xtr_zb,
            R.layout.fragment_zx_video,
            R.layout.fragment_zx_audio,
            R.layout.fragment_st_save_life,
            R.layout.fragment_i_want_to_st,
            R.layout.fragment_readme
        )
        private var curContentF: Fragment? = null

        /**
         * Only the fragment last shown is hidden; onTabSelected then replaces curContentF.
         */
        override fun onTabUnselected(tab: BaseTabLayout.Tab) {
            // 隐藏 Fragment
            curContentF?.let { fragment ->
                val transaction = supportFragmentManager.beginTransaction()
                transaction.hide(fragment)
                transaction.commit()
            }
        }

        override fun onTabSelected(tab: BaseTabLayout.Tab) {
            AppLogger.debug(tag, "onTabSelected >>> position=${tab.position}")

            // Position -1 would be outside layoutArray, so it stops with a toast.
            when (tab.position) {
                -1 -> {
                    this@MainActivity.showToast("无效标签位置！")
                    return
                }
            }

            // Before the first fragment exists there is nothing to find, so the lookup is skipped.
            curContentF = if (fragments.isNotEmpty()) {
                supportFragmentManager.findFragmentByTag(tab.position.toString())
            } else null

            val ft = supportFragmentManager.beginTransaction()
            // currentTabLayout is updated here, and dispatchKeyEvent and findFragmentByLayoutId
            // rely on it to reach the visible fragment.
            currentTabLayout = layoutArray[tab.position]
            if (curContentF == null) {
                curContentF = when (currentTabLayout) {
                    R.layout.fragment_xtr_zb -> XtrZbFragment.create()
                    R.layout.fragment_zx_video -> ZxVideoFragment.newInstance()
                    R.layout.fragment_zx_audio -> ZxAudioFragment.newInstance()
                    R.layout.fragment_st_save_life -> StSaveLifeFragment.newInstance()
                    R.layout.fragment_i_want_to_st -> IWantToStFragment.newInstance()
                    R.layout.fragment_readme -> ReadmeFragment.newInstance()
                    else -> null
                }
                // Added to both the list and the manager, tagged by position, so that later
                // selections and key handling find the same instance.
                fragments.add(curContentF!!)
                ft.add(R.id.content, curContentF!!, tab.position.toString())
            } else if (currentTabLayout == R.layout.fragment_readme) {
                (curContentF as ReadmeFragment).doNothing()
            }
            ft.show(curContentF!!)
            ft.commit()
        }

        override fun onTabReselected(tab: BaseTabLayout.Tab) {
            AppLogger.log("onTabReselected")
        }

    }


    /*******************************************************
     *                       显示状态                       *
     *******************************************************/
    // isFirstPath 用来判断是否是首次获取 Path
    private var isFirstPath: Boolean = true
    /**
     * Status 0 shows the progress layout with msg and 1 hides it and clears the text; any other
     * value does nothing. It posts to the UI thread, so the worker thread can call it.
     */
    private fun setLoadingState(status: Int, msg: String = "") {
        runOnUiThread {
            val ui = binding.loadingState
            when (status) {
                0 -> { // 显示进度条
                    ui.loadingLayout.visibility = View.VISIBLE
                    ui.loadingMessage.text = msg
                }
                1 -> { // 隐藏进度条
                    ui.loadingLayout.visibility = View.GONE
                    ui.loadingMessage.text = ""
                }
            }
        }
    }


    // 监听 USB 连接，如果连接就关闭程序
    private fun watchUsbState() {
        setUsbMonitoring(true)
    }

    /**
     * true creates the receiver once and registers it for the USB state action; false unregisters
     * it if it was ever created.
     */
    private fun setUsbMonitoring(enabled: Boolean) {
        if (enabled) {
            if (usbReceiver == null) {
                usbReceiver = UsbStateReceiver()
            }
            val filter = IntentFilter()
            filter.addAction("android.hardware.usb.action.USB_STATE")
            this@MainActivity.registerReceiver(usbReceiver, filter)
        } else {
            usbReceiver?.let {
                this@MainActivity.unregisterReceiver(it)
            }
        }
    }

    inner class UsbStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.action == "android.hardware.usb.action.USB_STATE") {
                    val bundle = it.extras
                    // Missing extras count as not connected, so only an explicit connected flag
                    // ends the activity.
                    val isConnected = bundle?.getBoolean("connected") ?: false
                    if (isConnected) {
                        AppLogger.log("USB Connected!")
                        // 如果连接，就关闭程序
                        finish()
                    } else
                        AppLogger.log("USB DisConnected!")
                }
            }
        }
    }

    /*******************************************************
     *                       重启                          *
     *******************************************************/
    /**
     * 重启 Activity
     */
    fun restartActivity() {
        // The flag stops a second restart and tells onDestroy not to kill the process that the new
        // instance will use; the zero transitions remove the switch animation.
        if (isRecreating) return
        isRecreating = true
        finish()

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }


    /**
     * The companion fields are shared by every instance of the activity; onDestroy clears cache so
     * a restart does not see old entries.
     */
    companion object {
        private val cache: HashMap<String, String> = HashMap()
        private var placeholder = ""
    }


}
