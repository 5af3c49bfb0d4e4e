/*
 * Formats and parses dates with SimpleDateFormat in the default locale, and shifts dates by whole
 * days through Calendar.
 */
package util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * dayPattern and datePattern hold the same pattern.
     */
    val dayPattern = "yyyy-MM-dd"
    val datePattern = "yyyy-MM-dd"
    val timePattern = "HH:mm"
    val dateTimePattern = "yyyy-MM-dd HH:mm"

    fun formatNow(pattern: String): String = format(Date(), pattern)

    /**
     * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
     * threads.
     */
    fun format(date: Date, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /** [date] (now when null) moved by [days] days. */
    fun addDays(date: Date?, days: Int): Date =
        Calendar.getInstance().apply {
            time = date ?: Date()
            // Calendar carries over month ends: the last day of a month plus 1 gives the first day
            // of the next month, and a negative count goes back.
            add(Calendar.DAY_OF_MONTH, days)
        }.time

    /** null when [text] does not match [pattern]. */
    fun parse(text: String, pattern: String): Date? =
        try {
            SimpleDateFormat(pattern, Locale.getDefault()).parse(text)
        } catch (e: Exception) {
            null
        }
}
