/*
 * Makes blocking HTTP calls over HttpURLConnection. text sends an optional UTF-8 body and reads
 * the reply as text, and getString and HttpClient.request both call it; download streams the body
 * of a GET into a file. Each call opens its own connection and disconnects it in finally, so
 * nothing is shared between calls. Failures become "" for text and a Result with code -1 for
 * download.
 */
package utils

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object HttpUtils {
    /**
     * [code] 0 means success; otherwise the HTTP status, or -1 when the request failed.
     */
    class Result(val code: Int, val message: String)

    private const val DOWNLOAD_TIMEOUT = 30000

    /**
     * The body of a GET (or an empty-bodied POST) as UTF-8 text; "" on any failure.
     */
    fun getString(url: String, post: Boolean, timeoutMs: Int): String =
        text(url, if (post) "" else null, timeoutMs)

    /**
     * The reply text (UTF-8) of a GET, or of a POST of the text [body] when it is not null; ""
     * on any failure.
     */
    internal fun text(url: String, body: String?, timeoutMs: Int): String {
        var connection: HttpURLConnection? = null
        return try {
            // A null body keeps the default GET; any non-null body, even the "" that getString
            // passes, makes the call a POST with a fixed length, 0 in that case.
            val bytes = body?.toByteArray(Charsets.UTF_8)
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                if (bytes != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    setFixedLengthStreamingMode(bytes.size)
                }
            }
            if (bytes != null) connection.outputStream.use { it.write(bytes) }
            // Any status outside 200..299 gives "", the same as a failure; this early return still
            // passes through finally, which disconnects.
            if (connection.responseCode !in 200..299) return ""
            connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Exception) {
            ""
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Saves the body of a GET to [file] (its folder is created when missing).
     */
    fun download(url: String, file: File): Result {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = DOWNLOAD_TIMEOUT
                readTimeout = DOWNLOAD_TIMEOUT
            }
            val code = connection.responseCode
            // A status such as 404 becomes Result(404, "HTTP 404"), and the folder and file are
            // not touched.
            if (code !in 200..299) return Result(code, "HTTP $code")
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            Result(0, "")
        } catch (e: Exception) {
            Result(-1, e.message ?: e.javaClass.simpleName)
        } finally {
            connection?.disconnect()
        }
    }
}
