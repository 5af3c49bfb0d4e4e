/*
 * Thin wrappers over android.util.Log, where pairs of names do the same thing: d and debug log at
 * debug level, e and error at error level. log and logWithTag log at info level.
 */
package util

import android.util.Log

/**
 * 日志工具，未给出 tag 时使用 "szmjtv"
 */
object AppLogger {
    private const val TAG = "szmjtv"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun logWithTag(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
