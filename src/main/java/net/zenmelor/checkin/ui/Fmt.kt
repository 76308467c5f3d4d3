package net.zenmelor.checkin.ui

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The one place dates/times are formatted, in the zone passed in. */
object Fmt {
    /**
     * Fixed to Locale.US so month and weekday names are English whatever the device locale.
     */
    private val dayMonth = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val dayMonthYear = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val weekday = DateTimeFormatter.ofPattern("EEEE", Locale.US)
    private val time = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /**
     * The year is added only when it differs from today's year, e.g. "Jul 23" this year versus
     * "Jul 23, yyyy" otherwise.
     */
    private fun shortDate(d: LocalDate, today: LocalDate) =
        d.format(if (d.year == today.year) dayMonth else dayMonthYear)

    /** Group header for a calendar day: Today / Tomorrow / "Thursday, Jul 23". */
    fun dayHeader(localDate: String, zone: ZoneId, midSentence: Boolean = false): String {
        // Unparseable input is returned unchanged.
        val d = runCatching { LocalDate.parse(localDate) }.getOrNull() ?: return localDate
        // "Today" is taken in the given zone, not the device's.
        val today = LocalDate.now(zone)
        val lead = when (d) {
            today -> if (midSentence) "today" else "Today"
            today.plusDays(1) -> if (midSentence) "tomorrow" else "Tomorrow"
            else -> d.format(weekday)
        }
        // The date is kept even after Today/Tomorrow, e.g. "Today, Jul 23".
        return "$lead, ${shortDate(d, today)}"
    }

    /** A DAY-domain date → "Jul 5, 2023". */
    fun calendarDay(localDate: String?): String? {
        localDate ?: return null
        return runCatching { LocalDate.parse(localDate).format(dayMonthYear) }.getOrDefault(localDate)
    }

    /** An INSTANT → a time in the given zone. */
    fun zoned(iso: String?, zone: ZoneId): ZonedDateTime? =
        iso?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(zone) }.getOrNull() }

    /** "Today", "Tomorrow", "Yesterday", or "Thursday, Jul 23" — a day phrase in [t]'s zone. */
    fun day(t: ZonedDateTime, midSentence: Boolean = false): String {
        val today = LocalDate.now(t.zone)
        val date = t.toLocalDate()
        // Unlike dayHeader, the relative words are returned alone, with no date after them.
        val lead = when (date) {
            today -> if (midSentence) "today" else "Today"
            today.minusDays(1) -> if (midSentence) "yesterday" else "Yesterday"
            today.plusDays(1) -> if (midSentence) "tomorrow" else "Tomorrow"
            else -> return "${date.format(weekday)}, ${shortDate(date, today)}"
        }
        return lead
    }

    fun time(t: ZonedDateTime): String = t.format(time)

    /** "today at 3:00 PM"-style phrase, or the raw string when given something unparseable. */
    fun instantMid(iso: String?, zone: ZoneId): String? {
        // Null input gives null; unparseable input gives the raw string back.
        val zdt = zoned(iso, zone) ?: return iso
        val today = LocalDate.now(zone)
        val date = zdt.toLocalDate()
        // There is no "yesterday" here; past dates fall through to the short date.
        val d = when (date) {
            today -> "today"
            today.plusDays(1) -> "tomorrow"
            else -> shortDate(date, today)
        }
        return "$d at ${time(zdt)}"
    }

    /** 90 → "1 h 30 min" */
    fun minutes(total: Long): String = when {
        // e.g. 45 → "45 min", 120 → "2 h", 90 → "1 h 30 min"; negative totals also take this
        // branch.
        total < 60 -> "$total min"
        total % 60 == 0L -> "${total / 60} h"
        else -> "${total / 60} h ${total % 60} min"
    }
}
