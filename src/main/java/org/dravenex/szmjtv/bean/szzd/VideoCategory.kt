package org.dravenex.szmjtv.bean.szzd

import model.PlaylistItem

/**
 * One category of the "videos" list.
 */
data class VideoCategory(
    val name: String = "",
    val items: List<PlaylistItem> = emptyList(),
)
