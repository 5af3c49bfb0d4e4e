package model

/**
 * A video category; [categoryId] is the index of its first video in the flat video list.
 */
data class ZxCategory(
    val name: String,
    val categoryId: Int,
)
