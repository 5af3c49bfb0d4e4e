package org.dravenex.szmjtv.bean

/**
 * A 三退 submission; Gson writes the property names as the JSON keys.
 */
data class BeanStSubmit(
    val name: String,
    val subject: String,
    val smnumber: String,
    val email: String,
    val address: String,
    val content: String,
)
