/*
 * Logs every uncaught exception with the package name, thread name and stack trace, then passes it
 * on to whatever handler was the default before install, so the usual crash handling still runs.
 */
package org.dravenex.szmjtv.util

import android.content.Context
import android.util.Log
import util.AppLogger

/**
 * 未捕获异常的处理：记录日志后交给原来的处理器
 */
object CrashHandler {
    private const val TAG = "CrashHandler"

    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A second install would wrap this handler in itself and log each crash twice, so it stops
        // when the default is already a Handler.
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(context.packageName, previous))
    }

    private class Handler(
        private val packageName: String,
        private val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            AppLogger.e(TAG, "$packageName: uncaught in ${t.name}\n${Log.getStackTraceString(e)}")
            // When no handler was set before install, nothing runs after the log line.
            previous?.uncaughtException(t, e)
        }
    }
}
