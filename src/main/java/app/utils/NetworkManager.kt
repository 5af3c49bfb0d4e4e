/*
 * Owns the shared HTTP client and fetches the programme data: downloadSzzdData reads the path
 * chosen in SzzdHolder, builds the URL from it, parses the reply with Gson and stores the result
 * back in SzzdHolder.
 */
package app.utils

import app.resources.SzzdHolder
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.dravenex.szmjtv.bean.szzd.SzzdData

object NetworkManager {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** The client shared by the app (Glide loads images through it too). */
    fun getOkHttpClient(): OkHttpClient = client

    /**
     * Downloads "szzd.json" through the current path into SzzdHolder.data. Returns (true, "") on
     * success, or (false, reason); the held data is replaced only on success.
     */
    suspend fun downloadSzzdData(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val path = SzzdHolder.currentPath() ?: return@withContext false to "没有可用的通道"
        // seedStr is joined with "/szzd.json" as it stands, so a seedStr ending in a slash yields
        // a double slash.
        val request = Request.Builder().url("${path.seedStr}/szzd.json").build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext false to "HTTP ${response.code()}"
                }
                // A missing body becomes an empty string, which Gson parses to null and which then
                // returns the empty-data reason.
                val body = response.body()?.string() ?: ""
                val data = Gson().fromJson(body, SzzdData::class.java)
                    ?: return@withContext false to "节目数据为空"
                SzzdHolder.data = data
                true to ""
            }
        } catch (e: Exception) {
            // Network errors and JSON parse errors both land here; the message falls back to the
            // exception's class name.
            false to (e.message ?: e.javaClass.simpleName)
        }
    }
}
