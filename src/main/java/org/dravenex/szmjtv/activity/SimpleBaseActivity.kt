/*
 * A base activity that takes its content view from a subclass's createRootView, passes its base
 * context and every resource lookup through FontScale, and offers helpers to post work to the main
 * thread and to show toasts by level. Subclasses only supply the root view; font scaling applies
 * with no further calls.
 */
package org.dravenex.szmjtv.activity

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.resources.SzzdHolder
import paths.ChannelPath
import util.showToast
import util.FontScale

abstract class SimpleBaseActivity: AppCompatActivity() {

    /**
     * A new main-looper Handler is made on each call. A zero duration still posts the block, so it
     * runs after the current main-thread work rather than inline.
     */
    fun handlerPost(duration: Long = 0, block: () -> Unit = {}) {
        Handler(Looper.getMainLooper()).postDelayed({
            block()
        }, duration)
    }

    // 0 ==> 切换至{channel}, 1 ==> 原始toast, 2 ==> 使用{channel}
    fun showToast(level: Int, message: String, channel: ChannelPath?=SzzdHolder.currentPath()) {
        runOnUiThread {
            when(level) {
                0 -> channel?.run {
                    // Inside run, this is the ChannelPath, so the activity receiver is named
                    // explicitly to reach the two-argument showToast.
                    this@SimpleBaseActivity.showToast("...切换至通道${this.name}[${this.label}]...",
                                    false)
                }
                // The (String, Boolean) arguments do not match this member's signature, so this
                // resolves to the imported showToast rather than recursing.
                1 -> showToast(message, true)
                2 -> channel?.run {
                    this@SimpleBaseActivity.showToast("...使用通道${this.name}[${this.label}]...",
                                    false)
                }
            }
        }
    }

    abstract fun createRootView(): View

    override fun attachBaseContext(newBase: Context?) {
        // The context is wrapped before super receives it, so the activity's base context already
        // carries the FontScale setting.
        val ctx = FontScale.wrapContext(newBase)
        super.attachBaseContext(ctx)
    }

    override fun getResources(): Resources {
        val r = super.getResources()
        return FontScale.adjustResources(this, r)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.fontScale != 1f) {
            // 如果用户从系统设置修改字体，再次触发调整
            resources
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(createRootView())
    }

}
