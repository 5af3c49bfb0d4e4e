/*
 * Turns a string into JSON string content one character at a time, optionally wrapped in double
 * quotes; it keeps no state and calls nothing else.
 */
package utils

object FormEscaper {
    /**
     * [text] escaped as the content of a JSON string (\" \\ \n \r \t, other control characters as
     * four-digit unicode escapes); wrapped in double quotes when [quote].
     */
    fun escape(text: String, quote: Boolean): String {
        val builder = StringBuilder(text.length + 2)
        if (quote) builder.append('"')
        for (c in text) {
            when (c) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> if (c < ' ') {
                    builder.append(String.format("\\u%04x", c.code))
                } else {
                    builder.append(c)
                }
            }
        }
        if (quote) builder.append('"')
        return builder.toString()
    }
}
