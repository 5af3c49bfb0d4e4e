/*
 * Live channel with its streams and dated schedules. The guide properties pick the schedule whose
 * date equals today or tomorrow, formatted with DateUtils.dayPattern.
 */
package org.dravenex.szmjtv.bean.szzd

import java.util.Date
import util.DateUtils

/**
 * A live channel: its streams by resolution and its schedules by date ("yyyy-MM-dd").
 */
data class Xtr(
    val channel: String? = null,
    val playlist: List<Playlist>? = null,
    val schedules: List<Schedule>? = null,
) {
    data class Playlist(
        val name: String = "",
        val url: String = "",
    )

    data class Schedule(
        val date: String = "",
        val schedule: List<TimeTable> = emptyList(),
    )

    /** Today's programmes as "HH:mm title" lines. */
    val todayGuide: String
        get() = guideOf(DateUtils.formatNow(DateUtils.dayPattern))

    /** Tomorrow's programmes as "HH:mm title" lines. */
    val tomorrowTvGuide: String
        get() = guideOf(DateUtils.format(DateUtils.addDays(Date(), 1), DateUtils.dayPattern))

    /**
     * The date is formatted on every read, so the guide changes days after midnight. The first
     * matching schedule wins, and no match or a null list gives an empty string.
     */
    private fun guideOf(date: String): String =
        schedules?.firstOrNull { it.date == date }
            ?.schedule
            ?.joinToString("\n") { it.toTimeString() }
            ?: ""
}
