/*
 * Posts a text body to a URL through HttpUtils.text, with a 20-second connect and read timeout.
 */
package utils

object HttpClient {
    private const val TIMEOUT = 20000

    /**
     * POSTs [data] as a UTF-8 text body and returns the reply text; "" on any failure.
     */
    fun request(url: String, data: String): String = HttpUtils.text(url, data, TIMEOUT)
}
