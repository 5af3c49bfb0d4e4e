/*
 * Starts a socket server on the first port that opens and forwards what it receives to the
 * EventBus. Text becomes a TextEvent, and port data becomes a PortEvent with "cls" mapped to
 * 65536. A main-looper handler turns message codes into toasts. onDestroy stops the server if it
 * is still running.
 */
package app.tvremote

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import event.PortEvent
import event.TextEvent
import org.greenrobot.eventbus.EventBus
import regex.RegexMatcher
import server.SocketServer
import util.AppLogger
import util.showToast
import java.io.IOException

// 远程输入主服务类
class TvRemoteService : Service() {
    /**
     * Code 1000 carries a String shown as is. Codes 901 and 999 carry an Exception whose message
     * is added after a prefix. Any other code shows nothing.
     */
    private val mainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            var showMsg: String? = null
            when (msg.what) {
                // 收到一般消息
                1000 -> showMsg = msg.obj as String
                // 远程输入服务创建失败
                901 -> {
                    val socketException = msg.obj as Exception
                    showMsg = "远程输入服务创建失败！错误信息：" + socketException.message
                }
                // 程序发生错误
                999 -> {
                    val exception = msg.obj as Exception
                    showMsg = "程序发生错误，错误信息：" + exception.message
                }
            }
            if (showMsg != null) {
                this@TvRemoteService.showToast(showMsg)
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    private var socketServer: SocketServer? = null

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        startServer()
    }

    override fun onDestroy() {
        // A server whose startup failed was already stopped inside the retry loop, so only a
        // running one is stopped here.
        if (socketServer != null && socketServer!!.isRunning) {
            AppLogger.w(logTag, "远程输入服务已停止！")
            socketServer!!.stop()
        }
        super.onDestroy()
    }

    private fun startServer() {
        // Each pass builds a fresh server on the current SocketServer.PORT; passes end at the first
        // server that starts, or once PORT reaches 9999.
        do {
            socketServer = SocketServer(SocketServer.PORT, this)
            socketServer!!.setListener(object : SocketServer.Listener {
                override fun onText(text: String?) {
                    if (text != null) postText(text)
                }

                override fun onPort(data: String?, action: Int) {
                    if (data == null || data.isEmpty()) return

                    var p: String = data
                    // "cls" becomes 65536, which is one past the 16-bit port range, so it passes
                    // the digit check below.
                    if (p == "cls") p = "65536"
                    // Values that the \d+ matcher rejects are dropped without posting anything.
                    if (!RegexMatcher("\\d+").matches(p)) return

                    EventBus.getDefault().post(PortEvent(p.toInt(), action))
                }
            })

            try {
                socketServer!!.start()
                break
            } catch (e: IOException) {
                // 启动失败时改用下一端口
                SocketServer.PORT++
                socketServer!!.stop()
            }
        } while (SocketServer.PORT < 9999)
    }

    /**
     * Wraps the text in a TextEvent for EventBus subscribers. The result is always true.
     */
    private fun postText(text: String): Boolean {
        val event = TextEvent(text)
        EventBus.getDefault().post(event)
        return true
    }

    companion object {
        /**
         * This tag is shared by the service's log calls and exposed through getLogTag.
         */
        private var logTag: String = "TVRemoteIME"
        private var imePackage: String = "com.android.tvremoteime"

        fun getLogTag(): String {
            return logTag
        }
    }
}
