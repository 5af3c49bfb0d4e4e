/*
 * Small String and Activity helpers; isAlive guards work against a finishing or destroyed
 * activity.
 */
package extensions

import android.app.Activity

/**
 * 供 TextView 显示的文字：去掉首尾空白，把字面的 "\n" 换成换行
 */
fun String.formatShow(): String = trim().replace("\\n", "\n")

fun Activity.isAlive(): Boolean = !isFinishing && !isDestroyed
