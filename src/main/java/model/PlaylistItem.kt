/*
 * One item type for audios and videos; ZxVideo is the same class under another name.
 */
package model

/**
 * An audio or video item of the programme data.
 */
data class PlaylistItem(
    val title: String = "",
    val subtitle: String = "",
    val url: String = "",
)

typealias ZxVideo = PlaylistItem
