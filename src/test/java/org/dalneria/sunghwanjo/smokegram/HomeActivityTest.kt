/*
 * Drives HomeActivity through its views and dialogs and checks the list, daily count, bar charts,
 * yesterday comparison, ongoing notification, share, review prompt and the log-clearing
 * transaction. Helpers force the RecyclerView to measure and lay out, so view holders exist for
 * row lookups. Other helpers open a row's popup menu, pick a day in the date dialog, or switch the
 * ViewPager and fetch the GraphFragment for that page. All of it runs on the base class's fixed
 * clock, Wednesday 15:30. Note that withHourOfDay keeps the minutes, so a log at hour 14 is at
 * 14:30.
 */
package org.dalneria.sunghwanjo.smokegram

import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.mikephil.charting.charts.BarChart
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import io.realm.Realm
import it.neokree.materialtabs.MaterialTabHost
import org.dalneria.sunghwanjo.smokegram.constants.PreferencesValue
import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog
import org.dalneria.sunghwanjo.smokegram.ui.activity.ClearCigaretteLogsTransaction
import org.dalneria.sunghwanjo.smokegram.ui.activity.HomeActivity
import org.dalneria.sunghwanjo.smokegram.ui.fragment.GraphFragment
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class HomeActivityTest : SmokegramTest() {

    /**
     * Width is exactly 1080 and height spec 0 is UNSPECIFIED, so the list grows to fit all rows;
     * layout then creates the view holders and fixes measuredHeight.
     */
    private fun HomeActivity.rows() = findViewById<RecyclerView>(R.id.cigaretteLogRecyclerView).also {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        it.layout(0, 0, 1080, it.measuredHeight)
    }

    private fun HomeActivity.rowText(position: Int, id: Int) =
            rows().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /** Opens a row's menu and picks an item, as a user taps "more" then fix or remove. */
    private fun HomeActivity.rowMenu(position: Int, item: Int) {
        // Each row's "more" view opens a PopupMenu, which ShadowPopupMenu keeps as the latest one.
        rows().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.more).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        idle()
    }

    private fun HomeActivity.pickDay(day: DateTime) {
        findViewById<View>(R.id.btnCalendar).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The picker's maximum is the start of today, so no future day can be chosen.
            assertEquals(now.withTimeAtStartOfDay().millis, datePicker.maxDate)
            // DatePicker months are zero-based while Joda's are one-based.
            updateDate(day.year, day.monthOfYear - 1, day.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    private fun HomeActivity.barChart(page: Int): BarChart {
        findViewById<ViewPager>(R.id.graphViewPager).currentItem = page
        idle()
        // Graph pages are told apart by their "position" argument; the pager must first be moved
        // and idled so the fragment for that page exists.
        val fragment = supportFragmentManager.fragments.filterIsInstance<GraphFragment>()
                .first { it.requireArguments().getInt("position") == page }
        return fragment.requireView().findViewById(R.id.chart)!!
    }

    /**
     * One y value per x bucket from the first data set.
     */
    private fun HomeActivity.chart(page: Int): List<Float> = barChart(page).data.dataSets[0].entries.map { it.y }

    @Test
    fun fabLogsTodayAtNowAndRefreshesListCountChartAndWidget() {
        val home = startHome()
        home.findViewById<View>(R.id.fab).performClick()
        idle()

        assertEquals(listOf(now.toDate()), logs().map { it.created })
        assertEquals("1", home.text(R.id.numberOfCigarette))
        assertEquals(1, home.rows().adapter!!.itemCount)
        // With one row, the unbounded list height is one item plus one divider.
        assertEquals(app.resources.run { getDimensionPixelSize(R.dimen.list_item_height) + getDimensionPixelSize(R.dimen.list_item_divider_height) },
                home.rows().measuredHeight)
        // Bucket 15 is the hour of 15:30.
        assertEquals(1F, home.chart(0)[15])
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == SmokegramWidgetProvider.ACTION_DATA_CHANGED })
    }

    @Test
    fun fabOnPickedPastDayLogsThatDayAtCurrentHourAndMinute() {
        val home = startHome()
        home.pickDay(now.minusDays(2))
        home.findViewById<View>(R.id.fab).performClick()

        // The log takes the picked day with the current 15:30 time, so it lands two days before
        // now.
        assertEquals(listOf(now.minusDays(2).toDate()), logs().map { it.created })
        assertEquals("1", home.text(R.id.numberOfCigarette))
    }

    @Test
    fun pickingPastDayShowsItsLogsAndHidesTodayOnlyViews() {
        log(now.minusDays(1).withHourOfDay(9))
        log(now.minusDays(1).withHourOfDay(10))
        log(now.withHourOfDay(8))
        val home = startHome()
        home.pickDay(now.minusDays(1))

        // Shown with the pattern yyyy. MM. dd; yesterday is 2026-12-15.
        assertEquals("2026. 12. 15", home.text(R.id.todayDate))
        assertEquals("2", home.text(R.id.numberOfCigarette))
        assertEquals(2, home.rows().adapter!!.itemCount)
        // Yesterday's logs at 9:30 and 10:30 fill hour buckets 9 and 10.
        assertEquals(listOf(1F, 1F), home.chart(0).slice(9..10))
        assertEquals(View.GONE, home.findViewById<View>(R.id.nonSmokingTimeCard).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.compareYesterday).visibility)

        home.pickDay(now)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.compareYesterday).visibility)
        // Picking today again must not add extra tabs or a second list decoration.
        assertEquals(3, home.findViewById<MaterialTabHost>(R.id.tabHost).childCount)
        assertEquals(1, home.rows().itemDecorationCount)
    }

    private fun HomeActivity.fixTime(hour: Int, minute: Int) {
        rowMenu(0, R.id.fix)
        // The time picker is a framework fragment, found through fragmentManager by tag, not
        // supportFragmentManager.
        val dialog = fragmentManager.findFragmentByTag("timePicker") as TimePickerDialog
        dialog.view!!.findViewById<RadialPickerLayout>(R.id.time_picker)
                .setTime(Timepoint(hour, minute))
        dialog.view!!.findViewById<Button>(R.id.ok).performClick()
        idle()
    }

    @Test
    fun fixingLogTimeMovesItOnItsDayAndRefusesLaterThanNow() {
        log(now.withHourOfDay(14))
        val home = startHome()

        // 9:05 on the same day is accepted.
        home.fixTime(9, 5)
        assertEquals(listOf(now.withTime(9, 5, 0, 0).toDate()), logs().map { it.created })
        // Rows show AM/PM first and then a zero-padded 12-hour time.
        assertEquals("AM 09 : 05", home.rowText(0, R.id.created))

        // 16:00 is after the 15:30 clock, so the change is refused and the stored time stays 9:05.
        home.fixTime(16, 0)
        assertEquals(listOf(now.withTime(9, 5, 0, 0).toDate()), logs().map { it.created })
        assertEquals(app.getString(R.string.warning_after_current), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removingLogDropsItFromListCountAndStore() {
        log(now.withHourOfDay(9))
        log(now.withHourOfDay(10))
        val home = startHome()
        // Rows run newest first, so row 0 is the 10:30 log and the 9:30 one remains.
        home.rowMenu(0, R.id.remove)

        assertEquals(listOf(now.withHourOfDay(9).toDate()), logs().map { it.created })
        assertEquals("1", home.text(R.id.numberOfCigarette))
        assertEquals(1, home.rows().adapter!!.itemCount)

        home.rowMenu(0, R.id.remove)
        assertEquals("0", home.text(R.id.numberOfCigarette))
        // With no logs the chart has no data object at all.
        assertNull(home.barChart(0).data)
    }

    @Test
    fun rowsShowTimeAndGapToPreviousLogOrToYesterdaysLast() {
        // Rows newest first: 11:55 is 15 min after 11:40 and is shown in minutes. 11:40 is 2 h 30
        // min after 9:10 and shows 2 hours. 9:10 is 10 h 10 min after yesterday's 23:00 and shows
        // 10 hours, so gaps cross midnight and hours are truncated.
        log(now.minusDays(1).withTime(23, 0, 0, 0))
        log(now.withTime(9, 10, 0, 0))
        log(now.withTime(11, 40, 0, 0))
        log(now.withTime(11, 55, 0, 0))
        val home = startHome()

        assertEquals("AM 11 : 55", home.rowText(0, R.id.created))
        assertEquals(app.getString(R.string.smoking_after_minutes_format, 15), home.rowText(0, R.id.ago))
        assertEquals(app.getString(R.string.smoking_after_hours_format, 2), home.rowText(1, R.id.ago))
        assertEquals(app.getString(R.string.smoking_after_hours_format, 10), home.rowText(2, R.id.ago))
    }

    @Test
    fun chartsCountPerHourDayAndMonthAndTabsFollowPages() {
        log(now.withHourOfDay(9))
        log(now.withHourOfDay(9))
        log(now.minusDays(30))
        log(now.minusMonths(11).withDayOfMonth(10))
        val home = startHome()

        assertEquals(24, home.chart(0).size)
        assertEquals(2F, home.chart(0)[9])
        // The day chart spans 31 days ending on the shown day: index 0 is 2026-11-16 (30 days
        // back) and index 30 is today, with 2 logs.
        assertEquals(listOf(1F, 2F), home.chart(1).let { listOf(it[0], it[30]) })
        // The month chart spans 12 months ending at the shown month: index 0 is January 2026,
        // index 10 is November with the 11-16 log, and index 11 is December with 2.
        assertEquals(listOf(1F, 1F, 2F), home.chart(2).let { listOf(it[0], it[11 - 1], it[11]) })
        // Axis labels map x back to an hour, to the day of month (x 30 is the 16th) and to a month
        // number (x 0 is month 1).
        assertEquals(listOf("09h", "16d", "1mo"),
                listOf(9F, 30F, 0F).mapIndexed { page, x -> home.barChart(page).xAxis.valueFormatter.getFormattedValue(x) })

        val tabs = home.findViewById<MaterialTabHost>(R.id.tabHost)
        assertEquals(listOf("Hour", "Day", "Month"), (0..2).map { (tabs.getChildAt(it) as TextView).text.toString() })
        // Tab clicks move the pager, and pager moves select the matching tab.
        tabs.getChildAt(1).performClick()
        assertEquals(1, home.findViewById<ViewPager>(R.id.graphViewPager).currentItem)
        home.findViewById<ViewPager>(R.id.graphViewPager).currentItem = 2
        assertTrue(tabs.getChildAt(2).isSelected)

        // With 2026-11-20 shown, the window runs from December 2025 to November 2026. The empty
        // December 2025 plots 0.05 rather than 0, January holds 1 and November holds 1.
        home.pickDay(DateTime(2026, 11, 20, 0, 0))
        assertEquals(listOf(0.05F, 1F, 1F), home.chart(2).let { listOf(it[0], it[1], it[11]) })
    }

    @Test
    fun comparisonCountsYesterdayUpToSameTimeWithSignAndColour() {
        // Yesterday has three logs at 10:30 and one at 16:30; only logs up to the current 15:30
        // count, so the comparison is 1 against 3.
        repeat(3) { log(now.minusDays(1).withHourOfDay(10)) }
        log(now.minusDays(1).withHourOfDay(16))
        log(now.withHourOfDay(9))
        val home = startHome()
        val compare = home.findViewById<TextView>(R.id.compareYesterday)
        val softBlack = ContextCompat.getColor(app, R.color.softBlack)

        // One against three gives "fewer by 2".
        assertEquals(app.getString(R.string.fewer_than_yesterday_format, 2), compare.text.toString())
        assertEquals(softBlack, compare.currentTextColor)
        repeat(2) { home.findViewById<View>(R.id.fab).performClick() }
        // Three against three uses the "more" wording with 0 and stays soft black.
        assertEquals(app.getString(R.string.more_than_yesterday_format, 0), compare.text.toString())
        assertEquals(softBlack, compare.currentTextColor)
        home.findViewById<View>(R.id.fab).performClick()
        assertEquals(app.getString(R.string.more_than_yesterday_format, 1), compare.text.toString())
        // One more than yesterday switches the colour to the primary one.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), compare.currentTextColor)
    }

    @Test
    fun ongoingNotificationShowsCountTimeSinceLastAndComparisonRefreshedByTimer() {
        log(now.minusDays(1).withHourOfDay(10))
        log(now.withHourOfDay(9))
        log(now.withHourOfDay(14))
        val home = startHome()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun title() = notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE)

        // Today's two logs, the last at 14:30, give 1h 0m since then; against yesterday's one log
        // before 15:30 this is one more.
        assertEquals(app.getString(R.string.notification_bar_title, 2, app.getString(R.string.after_smoking_format, "1h 0m")), title())
        assertEquals(app.getString(R.string.more_than_yesterday_short_format, 1),
                notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))

        // The fixed clock moves 5 minutes, and the sleep gives the activity's timer real time to
        // fire before the posted updates are run.
        DateTimeUtils.setCurrentMillisFixed(now.plusMinutes(5).millis)
        Thread.sleep(1500)
        idle()
        assertEquals(app.getString(R.string.notification_bar_title, 2, app.getString(R.string.after_smoking_format, "1h 5m")), title())
        assertEquals(app.getString(R.string.after_smoking_format, "1h 5m"), home.text(R.id.nonSmokingTime))
        assertTrue(notifications.allNotifications.single().flags and Notification.FLAG_ONGOING_EVENT != 0)

        // home here is the base class's controller; after destroying it and clearing
        // notifications, none may come back, so the timer must have stopped.
        this.home.destroy()
        idle()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        Thread.sleep(1500)
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun shareMenuOpensChooserWithSubjectAndText() {
        val home = startHome()
        shadowOf(home).clickMenuItem(R.id.share_menu)

        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reviewPromptAppearsOnceWhenFirstLogIsMoreThanSevenDaysBeforeShownDay() {
        // Exactly seven days before the shown day is not enough to prompt.
        log(now.minusDays(7))
        startHome()
        assertNull(ShadowDialog.getLatestDialog())

        // Moving the first log to eight days back meets the condition on the next start.
        Realm.getDefaultInstance().executeTransaction { it.where(CigaretteLog::class.java).findFirst()!!.created = now.minusDays(8).toDate() }
        val home = startHome()
        val prompt = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(app.getString(R.string.review_content), prompt.contentView!!.text.toString())
        prompt.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("market://details?id=org.dalneria.sunghwanjo.smokegram", shadowOf(home).nextStartedActivity.dataString)
        // The stored flag is what keeps the prompt from showing again.
        assertTrue(app.getSharedPreferences(PreferencesValue.PREF_NAME, 0).getBoolean(PreferencesValue.REVIEW_PLAYSTORE, false))

        // Clears remembered dialogs, so getLatestDialog only reflects the next start.
        ShadowDialog.reset()
        startHome()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun showSettingExtraToastsOnResumeAndOnNewIntent() {
        startHome { putExtra(HomeActivity.SHOW_SETTING, true) }
        assertEquals("Setting!", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // Delivers onNewIntent to the already running activity.
        home.newIntent(Intent().putExtra(HomeActivity.SHOW_SETTING, true))
        assertEquals("Setting!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearTransactionDeletesEveryLog() {
        log(now.minusDays(3))
        log(now)
        val home = startHome()
        // Runs the clearing transaction synchronously, so the store can be checked right after.
        Realm.getDefaultInstance().executeTransaction(ClearCigaretteLogsTransaction(home))

        assertEquals(0, logs().size)
    }
}
