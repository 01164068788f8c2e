/*
 * Holds the reference date for the daily counts, which starts as midnight of the day the object is
 * first used, and checks whether that date is today.
 */
package org.dalneria.sunghwanjo.smokegram.util

import org.joda.time.DateTime
import org.joda.time.DateTimeComparator

object CurrentDateProviderManager {
    var standardDate: DateTime = today

    val today: DateTime
        get() = DateTime.now().toLocalDate().toDateTimeAtStartOfDay(DateTime.now().zone)

    val isToday: Boolean
        get() = DateTimeComparator.getDateOnlyInstance().compare(today, standardDate) == 0
}
