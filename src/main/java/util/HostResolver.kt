/*
 * Cuts a URL down to its scheme, host and port.
 */
package util

import java.net.URI

object HostResolver {
    /**
     * "scheme://host[:port]" of [url]; [url] itself when it cannot be parsed.
     */
    fun resolve(url: String): String {
        val uri = try {
            URI(url.trim())
        } catch (e: Exception) {
            return url
        }
        val scheme = uri.scheme ?: return url
        val host = uri.host ?: return url
        return "$scheme://$host" + (if (uri.port > 0) ":${uri.port}" else "")
    }
}
