/*
 * Passes strings through unchanged and leaves URL joining to UrlBuilder.build, with url as the
 * host and s as the path.
 */
package utils

import util.UrlBuilder

object TextCodec {
    /** Returns [s] unchanged (the hidden strings are kept as they are). */
    fun decode(s: String): String = s

    fun joinEndPoint(url: String, s: String): String = UrlBuilder.build(host = url, path = s)
}
