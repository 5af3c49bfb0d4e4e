package org.dravenex.szmjtv.bean

/**
 * A 三退 query by its numeric password.
 */
data class BeanStQuery(
    val key: String,
)
