/*
 * Passes seeds and hidden strings through unchanged, and parses JSON with Gson.
 */
package utils

import com.google.gson.Gson

object CodecUtils {
    /** Returns [s] unchanged: the seeds are plain URLs. */
    fun decodeSeed(s: String): String = s

    /** Returns [s] unchanged (the hidden strings are kept as they are). */
    fun decrypt(s: String): String = s

    /** [json] parsed as [clazz]; null when it is not valid. */
    fun <T> fromJson(json: String, clazz: Class<T>): T? =
        try {
            // A new Gson is made on each call. Malformed JSON throws JsonSyntaxException, which is
            // caught below, and for an empty string Gson itself returns null.
            Gson().fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
}
