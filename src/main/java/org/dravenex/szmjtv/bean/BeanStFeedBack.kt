package org.dravenex.szmjtv.bean

/**
 * The 三退 service's reply: [result] "0" means success, [message] carries the detail.
 */
data class BeanStFeedBack(
    val result: String? = null,
    val message: String? = null,
)
