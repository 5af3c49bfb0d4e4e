/*
 * Schedule row; toTimeString joins time and title with one space, as in "08:00 News".
 */
package org.dravenex.szmjtv.bean.szzd

/**
 * One programme of a day's schedule: start [time] ("HH:mm") and [title].
 */
data class TimeTable(
    val time: String? = null,
    val title: String? = null,
) {
    fun toTimeString(): String = "$time $title"
}
