/*
 * Turns percent-encoded text back into the raw bytes it stands for, one escape or one character at
 * a time. For example, "%E4%BD%A0a+" gives the bytes E4 BD A0 61 2B.
 */
package utils

import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException

object Encoding {
    /**
     * Percent-decodes [text] (as sent by encodeURIComponent) to its raw bytes: "%XX" becomes one
     * byte, '+' stays '+', any other character gives its UTF-8 bytes. A '%' without two hex digits
     * after it throws [UnsupportedEncodingException].
     */
    @Throws(UnsupportedEncodingException::class)
    fun decodeBytes(text: String): ByteArray {
        val out = ByteArrayOutputStream(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '%') {
                // Both hex digits must be present: "a%4" has length 3, and at i = 1, i + 2 = 3
                // reaches the length, so it throws.
                if (i + 2 >= text.length) {
                    throw UnsupportedEncodingException("Incomplete escape at $i: $text")
                }
                val hi = Character.digit(text[i + 1], 16)
                val lo = Character.digit(text[i + 2], 16)
                // Character.digit gives -1 for a character that isn't hex, so "%G1" throws.
                if (hi < 0 || lo < 0) {
                    throw UnsupportedEncodingException("Bad escape at $i: $text")
                }
                // "%4A" gives 4 shl 4 or 10 = 74, written as one byte.
                out.write((hi shl 4) or lo)
                i += 3
            } else {
                // Surrogate pairs are kept together so they encode as one 4-byte UTF-8 sequence.
                val end = if (Character.isHighSurrogate(c) && i + 1 < text.length) i + 2 else i + 1
                val bytes = text.substring(i, end).toByteArray(Charsets.UTF_8)
                out.write(bytes, 0, bytes.size)
                i = end
            }
        }
        return out.toByteArray()
    }
}
