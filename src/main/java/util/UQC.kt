package util

import java.net.URLEncoder

object UQC {
    /**
     * 二维码文字：encode 时做 UTF-8 URL 编码，否则原样返回
     */
    fun makeCodeString(text: String, encode: Boolean): String =
        if (encode) URLEncoder.encode(text, "UTF-8") else text
}
