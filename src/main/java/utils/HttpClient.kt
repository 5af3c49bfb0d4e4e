package utils

import java.net.HttpURLConnection
import java.net.URL

object HttpClient {
    private const val TIMEOUT = 20000

    /**
     * POSTs [data] as a UTF-8 text body and returns the reply text; "" on any failure.
     */
    fun request(url: String, data: String): String {
        var connection: HttpURLConnection? = null
        return try {
            val bytes = data.toByteArray(Charsets.UTF_8)
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setFixedLengthStreamingMode(bytes.size)
            }
            connection.outputStream.use { it.write(bytes) }
            if (connection.responseCode !in 200..299) return ""
            connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Exception) {
            ""
        } finally {
            connection?.disconnect()
        }
    }
}
