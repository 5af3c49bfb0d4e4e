/*
 * Process-wide store for the parsed programme data and the channel path it came through.
 * NetworkManager sets data after a download, and the getters below rebuild their lists from it on
 * every access.
 */
package app.resources

import model.SourceItem
import model.ZxCategory
import model.ZxVideo
import org.dravenex.szmjtv.bean.szzd.SzzdData
import paths.ChannelPath

/**
 * Holds the downloaded programme data and the path it came through.
 */
object SzzdHolder {
    @Volatile
    var data: SzzdData? = null

    @Volatile
    private var path: ChannelPath? = null

    /**
     * True only when the live-channel list is non-null and non-empty; the other lists are not
     * checked.
     */
    fun isSzzdDataValid(): Boolean = !data?.xtr.isNullOrEmpty()

    fun currentPath(): ChannelPath? = path

    fun setCurrentPath(p: ChannelPath?) {
        path = p
    }

    fun getDefaultPath(): ChannelPath? =
        data?.defaultPath?.takeIf { it.isNotBlank() }?.let { ChannelPath.of(it) }

    /**
     * Categories that have videos, each with the index of its first video in [videos].
     */
    val categories: List<ZxCategory>
        get() {
            val result = mutableListOf<ZxCategory>()
            // Running offset into videos. Empty categories are skipped without advancing it, which
            // matches flatMap in videos; for example, sizes 3, 0 and 2 give ids 0 and 3.
            var index = 0
            data?.videos?.forEach { category ->
                if (category.items.isNotEmpty()) {
                    result.add(ZxCategory(category.name, index))
                    index += category.items.size
                }
            }
            return result
        }

    /** All videos, in category order. */
    val videos: List<ZxVideo>
        get() = data?.videos?.flatMap { it.items } ?: emptyList()

    fun channels(): List<SourceItem> = data?.sources ?: emptyList()

    fun clear() {
        data = null
        path = null
    }
}
