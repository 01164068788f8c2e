/*
 * Tests the home-screen widget through Robolectric's widget shadow: counts and the signed
 * comparison with yesterday, the plus button logging at now, the one-minute refresh alarm, and
 * opening HomeActivity on a tap. The widget view returned by getViewFor is updated in place, so
 * the same view is checked again after button clicks. Disabling the provider must cancel the
 * alarm.
 */
package org.dalneria.sunghwanjo.smokegram

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.dalneria.sunghwanjo.smokegram.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetTest : SmokegramTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Returns the TextView itself, so callers read both text and colour.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun widgetShowsCountAndSignedComparisonAndPlusButtonLogsAndRearmsRefreshAlarm() {
        // Yesterday's 9:30 log falls before the current 15:30, so the comparison starts at 0
        // against 1, shown as -1 in white.
        log(now.minusDays(1).withHourOfDay(9))
        val id = widgets.createWidget(SmokegramWidgetProvider::class.java, R.layout.widget_layout)
        val widget = widgets.getViewFor(id)
        assertEquals("0", widget.text(R.id.widgetCurrentCigaretteCount).text.toString())
        assertEquals("-1", widget.text(R.id.widgetCompareYesterday).text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.white), widget.text(R.id.widgetCompareYesterday).currentTextColor)

        repeat(2) {
            widget.findViewById<View>(R.id.widgetPlusButton).performClick()
            idle()
        }
        // Each tap logs at exactly now, and idle lets the widget update before the next tap.
        assertEquals(2, logs().count { it.created == now.toDate() })
        assertEquals("2", widget.text(R.id.widgetCurrentCigaretteCount).text.toString())
        // Two against one shows +1 in the primary colour.
        assertEquals("+1", widget.text(R.id.widgetCompareYesterday).text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), widget.text(R.id.widgetCompareYesterday).currentTextColor)
        assertEquals(app.getString(R.string.after_smoking_format, "0m"), widget.text(R.id.widgetLastSmoking).text.toString())
        // Refreshes re-arm the alarm rather than adding another, leaving one alarm due about 60 s
        // ahead, with 1 s tolerance.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(System.currentTimeMillis() + 60_000.0, alarms.nextScheduledAlarm!!.triggerAtTime.toDouble(), 1_000.0)

        // The disabled broadcast cancels the pending refresh alarm.
        SmokegramWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun tappingWidgetOpensHomeActivity() {
        val id = widgets.createWidget(SmokegramWidgetProvider::class.java, R.layout.widget_layout)
        // The widget's root view carries the intent that opens HomeActivity.
        widgets.getViewFor(id).performClick()

        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
