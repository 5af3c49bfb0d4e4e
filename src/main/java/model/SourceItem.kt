package model

/**
 * A media source host ("scheme://host[:port]").
 */
data class SourceItem(
    val host: String = "",
)
