/*
 * File helpers that report failure through their return value instead of throwing.
 */
package files

import android.content.Context
import java.io.File
import java.io.FileOutputStream

object FileUtils {
    /** True when the folder exists afterwards. */
    fun createDir(path: String): Boolean {
        val dir = File(path)
        // isDirectory is checked first, so an existing folder returns true without calling mkdirs,
        // which would return false for it.
        return dir.isDirectory || dir.mkdirs()
    }

    /** Deletes everything under the folder [path] and keeps the folder. */
    fun deleteFiles(path: String) {
        // listFiles is null for a missing path or a plain file, so nothing happens then.
        File(path).listFiles()?.forEach { it.deleteRecursively() }
    }

    fun writeBytes(path: String, bytes: ByteArray, append: Boolean): Boolean =
        try {
            File(path).parentFile?.mkdirs()
            FileOutputStream(path, append).use { it.write(bytes) }
            true
        } catch (e: Exception) {
            false
        }

    fun getAppCacheDir(context: Context): File = context.externalCacheDir ?: context.cacheDir
}
