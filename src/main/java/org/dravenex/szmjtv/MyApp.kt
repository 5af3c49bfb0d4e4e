/*
 * Holds the application context in a companion field for use outside any activity, and sets up
 * process-wide services at startup. onCreate stores the context and sets the screen adaptation
 * design width to 1280. It then runs the app initializer, installs the crash handler and logs a
 * screen size. onTerminate releases the screen adapter instance.
 */
package org.dravenex.szmjtv

import android.content.Context
import androidx.multidex.MultiDexApplication
import app.screen.ScreenAdapter
import app.utils.AppInitializer
import util.AppLogger
import common.UserAgentUtil
import org.t401.szmjtv.R
import org.dravenex.szmjtv.util.CrashHandler

/**
 * 应用入口(Application的子类)，持有全局的应用上下文
 */
class MyApp : MultiDexApplication() {
    /**
     * 应用程序的上下文对象。
     *
     * 此静态成员变量用于在类或对象之间共享上下文信息，确保在整个应用程序生命周期内可以访问到相同的上下文对象。
     * 使用静态变量可以避免在每个依赖需要上下文时重复传递该参数，从而提高代码的可维护性和可读性。
     */
    companion object {
        lateinit var appContext: Context

        /**
         * 屏幕适配的设计宽度
         */
        private const val designWidth = 1280f
    }

    private lateinit var userAgent: String

    private var baseUrl = ""

    override fun onCreate() {
        super.onCreate()

        // Assigned before the calls below so anything they reach can read it; reading appContext
        // before onCreate throws UninitializedPropertyAccessException.
        appContext = this.applicationContext
        userAgent = UserAgentUtil.getUserAgent(this, getString(R.string.app_name_en))

        // 屏幕适配配置
        // Set the design width before anything below uses screen adaptation.
        ScreenAdapter.getInstance().setDesignWidth(designWidth)

        AppInitializer.initialize()
        CrashHandler.install(this)
        val screenSizeInch = ScreenAdapter.getScreenSizeInch(1280, 720)
        AppLogger.logWithTag("@#@!", "预览screen size = $screenSizeInch 英寸")
    }

    /**
     * 当应用程序终止时调用此方法。
     *
     * 此方法重写自父类，在应用程序终止时释放屏幕适配实例。
     */
    override fun onTerminate() {
        super.onTerminate()

        ScreenAdapter.getInstance().release()
    }
}
