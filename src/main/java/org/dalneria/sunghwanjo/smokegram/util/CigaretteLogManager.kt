/*
 * Counts CigaretteLog records in the default Realm by querying half-open ranges of their created
 * time, and writes new records. The daily figures follow CurrentDateProviderManager.standardDate,
 * which can be set from elsewhere. The week and month figures always use the real current day.
 * Each query opens its own Realm instance and closes it through use after the count is taken.
 */
package org.dalneria.sunghwanjo.smokegram.util

import android.content.Context
import io.realm.Realm
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.dalneria.sunghwanjo.smokegram.R
import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog

object CigaretteLogManager {
    /**
     * Counts logs from standardDate inclusive to exactly one day later exclusive, so a log stamped
     * at the next midnight falls into the next day.
     */
    val currentCount: Int
        get() = Realm.getDefaultInstance().use {
                it.where(CigaretteLog::class.java)
                .greaterThanOrEqualTo("created", CurrentDateProviderManager.standardDate.toDate())
                .lessThan("created", CurrentDateProviderManager.standardDate.plusDays(1).toDate())
                .findAll().size }

    /**
     * Counts logs from one day before standardDate up to that day at the current hour and minute,
     * so a partial day can be compared at the same point; with standardDate at midnight on the
     * 10th and the clock at 14:30, the range is the 9th 00:00 to the 9th 14:30.
     */
    val countCompareYesterday: Int
        get() {
            val yesterday = CurrentDateProviderManager.standardDate.minusDays(1)
            val now = DateTime.now()
            // the day before the standard date, at the current hour and minute
            val lessThanDate = CurrentDateProviderManager.standardDate.minusDays(1)
                    .hourOfDay().setCopy(now.hourOfDay)
                    .minuteOfHour().setCopy(now.minuteOfHour)
            return Realm.getDefaultInstance().use {
                    it.where(CigaretteLog::class.java)
                    .greaterThanOrEqualTo("created", yesterday.toDate())
                    .lessThan("created", lessThanDate.toDate())
                    .findAll().size }
        }

    val thisWeekCount: Int
        get() {
            val today = CurrentDateProviderManager.today
            // Joda's ISO week has Monday as its minimum day, so the range runs from this Monday at
            // midnight to the next Monday at midnight.
            val startOfWeek = today
                    .dayOfWeek().withMinimumValue()
            val startOfNextWeek = today
                    .dayOfWeek().withMaximumValue().plusDays(1)

            return Realm.getDefaultInstance().use {
                    it.where(CigaretteLog::class.java)
                    .greaterThanOrEqualTo("created", startOfWeek.toDate())
                    .lessThan("created", startOfNextWeek.toDate())
                    .findAll().size }
        }

    val lastWeekCount: Int
        get() {
            // Stepping back a week first, then taking that week's Monday and the following Monday,
            // gives the whole previous week.
            val lastWeekDate = CurrentDateProviderManager.today.minusWeeks(1)

            val lastWeekStartDate = lastWeekDate.dayOfWeek().withMinimumValue()
            val lastWeekEndDate = lastWeekDate.dayOfWeek().withMaximumValue().plusDays(1)

            return Realm.getDefaultInstance().use {
                    it.where(CigaretteLog::class.java)
                    .greaterThanOrEqualTo("created", lastWeekStartDate.toDate())
                    .lessThan("created", lastWeekEndDate.toDate())
                    .findAll().size }
        }

    val thisMonthCount: Int
        get() {
            val today = CurrentDateProviderManager.today
            // The range runs from the first of the month to the last day plus one, which is the
            // first of the next month.
            val startOfMonth = today
                    .dayOfMonth().withMinimumValue()
            val startOfNextMonth = today
                    .dayOfMonth().withMaximumValue().plusDays(1)

            return Realm.getDefaultInstance().use {
                    it.where(CigaretteLog::class.java)
                    .greaterThanOrEqualTo("created", startOfMonth.toDate())
                    .lessThan("created", startOfNextMonth.toDate())
                    .findAll().size }
        }

    val lastMonthCount: Int
        get() {
            // minusMonths clamps the day to fit the shorter month, so March 31 becomes the last
            // day of February, still inside the previous month.
            val lastMonthDate = CurrentDateProviderManager.today.minusMonths(1)

            val lastMonthStartDate = lastMonthDate.dayOfMonth().withMinimumValue()
            val lastMonthEndDate = lastMonthDate.dayOfMonth().withMaximumValue().plusDays(1)

            return Realm.getDefaultInstance().use {
                    it.where(CigaretteLog::class.java)
                    .greaterThanOrEqualTo("created", lastMonthStartDate.toDate())
                    .lessThan("created", lastMonthEndDate.toDate())
                    .findAll().size }
        }

    fun getNonSmokingTimeText(context: Context): String {
        // The newest created time among all logs marks the start of the non-smoking interval.
        val lastTime = Realm.getDefaultInstance().use {
                it.where(CigaretteLog::class.java)
                .findAll()
                .maxDate("created") }

        val recentlyCreated = DateTime(lastTime)
        val now = DateTime.now()
        // Each value is the full elapsed count in its unit; the hour and minute parts are reduced
        // with % 24 and % 60 below, so they show only what remains after the larger unit.
        val afterDays = Days.daysBetween(recentlyCreated, now).days
        val afterHours = Hours.hoursBetween(recentlyCreated, now).hours
        val afterMins = Minutes.minutesBetween(recentlyCreated, now).minutes

        // The day part is left out when days are zero, and the hour part when total hours are
        // zero; 26 hours 5 minutes gives days 1, hours 26 % 24 = 2 and minutes 1565 % 60 = 5, each
        // with its unit string, placed into after_smoking_format.
        return context.getString(R.string.after_smoking_format,"${if (afterDays == 0) ""
           else "$afterDays" + context.getString(R.string.day_format)+" "}" +
        "${if (afterHours == 0) "" else "${afterHours%24}" + context.getString(R.string.hour_format)+" "}" +
        "${afterMins%60}"+context.getString(R.string.minute_format)
                )
    }

    /**
     * Positive when standardDate already has more logs than the previous day had by the same time
     * of day.
     */
    val betweenCurrentFromYesterday
        get() = currentCount - countCompareYesterday

    fun addLog(): CigaretteLog {
        val now = DateTime.now()
        return addLog(now)
    }

    fun addLog(dateTime: DateTime): CigaretteLog {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // The new primary key is the largest existing id plus one, or 1 when no logs exist; it is
        // read inside the write transaction, before createObject is called with it.
        val nextSeq = (realm.where(CigaretteLog::class.java).max("id")?.toLong() ?: 0L) + 1L
        val cigaretteLog = realm.createObject(CigaretteLog::class.java, nextSeq)
        cigaretteLog.created = dateTime.toDate()
        realm.commitTransaction()
        return cigaretteLog
    }
}
