/*
 * Context and Activity helpers for short toasts and two fixed-layout alert dialogs.
 */
package util

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

// The toast on screen, so a forced one can replace it at once.
private var lastToast: Toast? = null

/**
 * forceFocus cancels the toast on screen so this one shows at once.
 */
fun Context.showToast(message: String, forceFocus: Boolean = false) {
    if (forceFocus) {
        lastToast?.cancel()
    }
    // Built on the application context, so the stored toast doesn't hold the caller's activity. It
    // is stored even when not forced, so the next forced call can cancel it.
    lastToast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).also { it.show() }
}

/**
 * 提示框：只有一个“确定”按钮，不能取消
 */
fun Activity.showAlertDialog(message: String, title: String = "提示", onConfirm: () -> Unit = {}) {
    // Shows the dialog and returns at once; onConfirm runs later, when the button is pressed.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("确定") { _, _ -> onConfirm() }
        .show()
}

/**
 * 确认框：“确定”调用 onConfirm，“取消”或返回键调用 onDismiss
 */
fun Activity.showConfirmDialog(
    message: String,
    title: String = "提示",
    confirmText: String = "确定",
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {}
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(confirmText) { _, _ -> onConfirm() }
        .setNegativeButton("取消") { _, _ -> onDismiss() }
        .setOnCancelListener { onDismiss() }
        .show()
}
