/*
 * Probes a URL by its status code alone, without reading the body.
 */
package util

import java.net.HttpURLConnection
import java.net.URL

object NetworkUtil {
    /**
     * True when a GET of [url] answers 2xx within [timeoutMs]; tried up to [retry] times (at least
     * once).
     */
    fun checkUrl(url: String, retry: Int, timeoutMs: Int, followRedirects: Boolean): Boolean {
        // A retry of 0 or less still makes one attempt.
        repeat(maxOf(1, retry)) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    instanceFollowRedirects = followRedirects
                }
                // This return leaves checkUrl from inside the inline repeat, and finally still
                // disconnects. With followRedirects false, a 3xx answer counts as a failure.
                if (connection.responseCode in 200..299) return true
            } catch (e: Exception) {
                // try again
            } finally {
                connection?.disconnect()
            }
        }
        return false
    }
}
