/*
 * Percent-encodes a string one code point at a time.
 */
package util

object PathEncoder {
    /**
     * Percent-encodes spaces, control characters and non-ASCII text (as UTF-8); URL punctuation
     * and existing escapes are kept.
     */
    fun encode(path: String): String {
        val builder = StringBuilder(path.length)
        var i = 0
        while (i < path.length) {
            val cp = path.codePointAt(i)
            val count = Character.charCount(cp)
            // 0x21 to 0x7E is printable ASCII without the space, so '%' itself is kept and an
            // existing "%20" passes through unchanged.
            if (cp in 0x21..0x7E) {
                builder.append(cp.toChar())
            } else {
                // Each byte of the UTF-8 form is written as %XX, so "a b/é" gives "a%20b/%C3%A9";
                // a surrogate pair is one code point and gives four escapes.
                path.substring(i, i + count).toByteArray(Charsets.UTF_8).forEach {
                    builder.append('%').append(String.format("%02X", it.toInt() and 0xFF))
                }
            }
            i += count
        }
        return builder.toString()
    }
}
