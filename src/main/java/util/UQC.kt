/*
 * Chooses the text put into a QR code: percent-encoded through PathEncoder, or raw.
 */
package util

object UQC {
    /**
     * 二维码文字：encode 时只编码空白和非 ASCII 字符（PathEncoder，保留网址的标点，扫码仍是可用的链接），否则原样返回
     */
    fun makeCodeString(text: String, encode: Boolean): String =
        if (encode) PathEncoder.encode(text) else text
}
