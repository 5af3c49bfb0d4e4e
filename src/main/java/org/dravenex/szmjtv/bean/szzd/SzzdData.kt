/*
 * Root of the downloaded programme data. Every field is optional, so readers must handle null
 * lists.
 */
package org.dravenex.szmjtv.bean.szzd

import model.PlaylistItem
import model.SourceItem

/**
 * The programme data served as "szzd.json" (parsed with Gson).
 */
data class SzzdData(
    val newapptv: NewApp? = null,
    val defaultPath: String? = null,
    val sources: List<SourceItem>? = null,
    val xtr: List<Xtr>? = null,
    val videos: List<VideoCategory>? = null,
    val audios: List<PlaylistItem>? = null,
) {
    /**
     * normalize trims both halves; for example, (" News ", " u ") becomes ("News", "u").
     */
    companion object {
        /**
         * (title, url) with both trimmed.
         */
        fun normalize(item: Pair<String, String>): Pair<String, String> =
            item.first.trim() to item.second.trim()
    }
}
