/*
 * Normalises slashes in URLs with one precompiled regex; only the first "://" is kept intact, so
 * any later run of slashes, such as one in a query, collapses too.
 */
package utils

object UrlUtils {
    private val slashes = Regex("/{2,}")

    /**
     * Collapses repeated slashes after the scheme: "http://h//a///b" gives "http://h/a/b".
     */
    fun buildUrl(url: String): String {
        val start = url.indexOf("://")
        if (start < 0) return url.replace(slashes, "/")
        val head = url.substring(0, start + 3)
        return head + url.substring(start + 3).replace(slashes, "/")
    }
}
