/*
 * Tests the counting windows, text formatting and id numbering of CigaretteLogManager against the
 * fixed clock, plus the md5 helper. Each window test places logs exactly on and one millisecond
 * beside its boundaries, so off-by-one edges show up as wrong counts. Changing
 * CurrentDateProviderManager.standardDate moves the day being counted, while DateTimeUtils moves
 * "now".
 */
package org.dalneria.sunghwanjo.smokegram

import org.dalneria.sunghwanjo.smokegram.util.CigaretteLogManager
import org.dalneria.sunghwanjo.smokegram.util.CurrentDateProviderManager
import org.dalneria.sunghwanjo.smokegram.util.md5
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Test

class CigaretteLogManagerTest : SmokegramTest() {
    /**
     * Start of Wednesday 2026-12-16 in the default zone.
     */
    private val midnight = now.withTimeAtStartOfDay()

    @Test
    fun dayCountIsHalfOpenFromMidnightToNextMidnightOfShownDay() {
        log(midnight.minusMillis(1))
        log(midnight)
        log(midnight.plusDays(1).minusMillis(1))
        log(midnight.plusDays(1))

        // Only midnight and one millisecond before the next midnight fall in [midnight, next
        // midnight).
        assertEquals(2, CigaretteLogManager.currentCount)
        CurrentDateProviderManager.standardDate = midnight.minusDays(1)
        // With the previous day shown, only the log one millisecond before today's midnight is in
        // range.
        assertEquals(1, CigaretteLogManager.currentCount)
    }

    @Test
    fun weekCountsRunFromMondayUpToNextMonday() {
        // Monday 2026-12-14.
        val monday = midnight.withDayOfWeek(1)
        listOf(monday.minusWeeks(1).minusMillis(1), monday.minusWeeks(1), monday.minusMillis(1),
                monday, monday.plusWeeks(1).minusMillis(1), monday.plusWeeks(1)).forEach { log(it) }

        // This week is [Monday, next Monday), holding Monday and one millisecond before next
        // Monday; last week is [Monday-1w, Monday), holding its start and Monday minus 1 ms.
        assertEquals(2, CigaretteLogManager.thisWeekCount)
        assertEquals(2, CigaretteLogManager.lastWeekCount)
    }

    @Test
    fun monthCountsFollowEachMonthsLength() {
        // Moves "now" to 2027-03-05, a non-leap year, so February ends on the 28th.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2027, 3, 5, 12, 0).millis)
        listOf(DateTime(2027, 1, 31, 23, 59), DateTime(2027, 2, 1, 0, 0), DateTime(2027, 2, 28, 23, 59),
                DateTime(2027, 3, 1, 0, 0), DateTime(2027, 3, 31, 23, 59), DateTime(2027, 4, 1, 0, 0)).forEach { log(it) }

        // March holds 03-01 00:00 and 03-31 23:59, and February holds 02-01 and 02-28 23:59, so
        // each count is 2 while the January and April logs fall outside.
        assertEquals(2, CigaretteLogManager.thisMonthCount)
        assertEquals(2, CigaretteLogManager.lastMonthCount)
    }

    @Test
    fun nonSmokingTimeShowsTotalDaysThenHoursMod24AndMinutesMod60() {
        // Logs accumulate across calls, and each call adds a more recent log than the last, so the
        // text always measures from the newest one.
        fun textAfter(minutes: Int): String {
            log(now.minusMinutes(minutes))
            return CigaretteLogManager.getNonSmokingTimeText(app)
        }

        // 1500 minutes is 25 h, shown as 1 day, 1 hour (25 mod 24) and 0 minutes.
        assertEquals(app.getString(R.string.after_smoking_format, "1d 1h 0m"), textAfter(1500))
        assertEquals(app.getString(R.string.after_smoking_format, "23h 5m"), textAfter(23 * 60 + 5))
        // Under an hour, only minutes are shown.
        assertEquals(app.getString(R.string.after_smoking_format, "59m"), textAfter(59))
    }

    @Test
    fun addLogWritesNowWithFollowingIds() {
        // On an empty store ids start at 1; a backdated log still gets the next id.
        assertEquals(1L, CigaretteLogManager.addLog().id)
        assertEquals(now.toDate(), logs().single().created)
        assertEquals(2L, CigaretteLogManager.addLog(now.minusDays(3)).id)
    }

    @Test
    fun md5KeepsLeadingZeros() {
        // This digest begins with zero digits, so the hex string must be padded to the full 32
        // characters.
        assertEquals("0000000018e6137ac2caab16074784a6", "jk8ssl".md5())
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", "".md5())
    }
}
