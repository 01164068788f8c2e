/*
 * Draws a bar chart of CigaretteLog counts from the default Realm, grouped by hour of the standard
 * day, by day over 31 days, or by month over 12 months, chosen from the position argument.
 * onCreate picks the grouping, opens the Realm and registers a change listener. onViewCreated
 * styles the chart, marks it ready and draws once, and each later Realm change redraws through
 * makeGraph. makeGraph sends the work to one of three builders, which count logs per bucket and
 * pass labels and entries to setBarDataSet. onDestroy removes the listener and closes the Realm.
 */
package org.dalneria.sunghwanjo.smokegram.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter

import io.realm.Realm
import io.realm.RealmChangeListener

import kotlin.properties.Delegates

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.dalneria.sunghwanjo.smokegram.R
import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog
import org.dalneria.sunghwanjo.smokegram.util.CurrentDateProviderManager

class GraphFragment : Fragment() {
    /**
     * Stays false until onViewCreated has styled the chart, so a Realm change that arrives earlier
     * makes makeGraph return without drawing.
     */
    private var isReadyChart: Boolean = false
    /**
     * Delegates.notNull throws if this is read before onCreate assigns it, and the same holds for
     * the two fields below.
     */
    private var type: GraphType by Delegates.notNull()
    private var realmListener: RealmChangeListener<Realm> by Delegates.notNull()
    private var realm: Realm by Delegates.notNull()

    companion object {
        enum class GraphType {
            HOUR, DAY, MONTH
        }

        // The position goes into the arguments bundle, and onCreate reads it back to choose the
        // graph type.
        fun newInstance(position: Int) = GraphFragment().apply {
            arguments = Bundle().apply {
                putInt("position", position)
            }
        }
    }

    /**
     * Any position outside 0..2 falls back to HOUR, so position 5 gives HOUR.
     */
    private fun getGraphType(position: Int): GraphType = when (position) {
        0 -> GraphType.HOUR
        1 -> GraphType.DAY
        2 -> GraphType.MONTH
        else -> GraphType.HOUR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the position defaults to 0, which is HOUR.
        type = getGraphType(arguments?.getInt("position") ?: 0)
        realm = Realm.getDefaultInstance()
        // Any change committed to this Realm redraws the whole chart, not just the changed logs.
        realmListener = object : RealmChangeListener<Realm> {
            override fun onChange(realm: Realm) {
                makeGraph()
            }
        }

        // The listener is registered before the view exists, so the isReadyChart guard in
        // makeGraph is what keeps early callbacks from touching the chart.
        realm.addChangeListener(realmListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_graph, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.removeChangeListener(realmListener)
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<BarChart>(R.id.chart).apply {
            setTouchEnabled(false)
            setScaleEnabled(true)
            setDragEnabled(true)

            val white = ContextCompat.getColor(view.context, R.color.white)

            setNoDataText(getString(R.string.no_data_text_desc))
            setBackgroundColor(white)

            description.isEnabled = false

            setBorderColor(white)
            setDrawGridBackground(false)

            xAxis.apply {
                setDrawGridLines(true)
                gridColor = ContextCompat.getColor(view.context, R.color.grey)
                setDrawAxisLine(false)
                textColor = ContextCompat.getColor(view.context, R.color.grey)
                position = XAxis.XAxisPosition.TOP
            }

            axisLeft.let {
                it.isEnabled = false
                it.setDrawGridLines(false)
            }

            axisRight.isEnabled = false
            legend.isEnabled = false
        }

        // This is set only after styling, so the first draw and every later redraw use the
        // configured chart.
        isReadyChart = true
        makeGraph()
    }

    private fun makeGraph() {
        // The null check covers listener callbacks that run while the fragment holds no view.
        if (!isReadyChart
                || this.view?.findViewById<BarChart>(R.id.chart) == null) return

        when (type) {
            GraphType.HOUR -> makeGraphAsHour()
            GraphType.DAY -> makeGraphAsDay()
            GraphType.MONTH -> makeGraphAsMonth()
        }
    }

    private fun makeGraphAsHour() {
        // The window runs from standardDate up to one day later, with the upper bound excluded.
        val logs = realm.where(CigaretteLog::class.java)
                .greaterThanOrEqualTo("created", CurrentDateProviderManager.standardDate.toDate())
                .lessThan("created", CurrentDateProviderManager.standardDate.plusDays(1).toDate())
                .findAll()

        val X_AXIS = ArrayList<String>().apply {
            (0..23).forEach {
                // Produces labels "00" through "23", each followed by the hour suffix, so label
                // index equals the bar's x value.
                add("${String.format("%02d", it)}${context?.getString(R.string.chart_hour_format)}")
            }
        }
        val Y_AXIS = ArrayList<BarEntry>().apply {
            (0..23).forEach { hour ->
                val count = logs.count {
                    // A log is placed in a bucket only by its hour of day, as read through
                    // DateTime.
                    DateTime(it.created).hourOfDay == hour
                }
                add(BarEntry(hour.toFloat(), count.toFloat()))
            }
        }
        setBarDataSet(X_AXIS, Y_AXIS)
    }

    private fun makeGraphAsDay() {
        val logs = realm.where(CigaretteLog::class.java)
                .greaterThanOrEqualTo("created", CurrentDateProviderManager.standardDate.minusDays(30).toDate())
                .lessThan("created", CurrentDateProviderManager.standardDate.plusDays(1).toDate())
                .findAll().sort("created")

        val X_AXIS = ArrayList<String>().apply {
            // The loop runs oldest day first, so label index 0 is the day 30 days before
            // standardDate.
            for (day in 30 downTo 0)
                add("${DateTimeFormat.forPattern("dd").print(
                        CurrentDateProviderManager.standardDate.minusDays(day)
                )}${context?.getString(R.string.day_format)}")
        }
        val Y_AXIS = ArrayList<BarEntry>().apply {
            for (day in 30 downTo 0) {
                val date = CurrentDateProviderManager.standardDate.minusDays(day)
                val count = logs.count {
                    // Comparing only dayOfYear works because no two dates in this short window
                    // share a day of year.
                    DateTime(it.created).dayOfYear == date.dayOfYear
                }
                // The x value is 30 minus day, so 30 days back gives x 0 and standardDate gives x
                // 30, which lines up with the label order.
                add(BarEntry((30 - day).toFloat(), count.toFloat()))
            }
        }
        setBarDataSet(X_AXIS, Y_AXIS)
    }

    private fun makeGraphAsMonth() {
        // The window starts on the first of the month 11 months back and ends before the first of
        // next month, which covers 12 calendar months.
        val logs = realm.where(CigaretteLog::class.java)
                .greaterThanOrEqualTo("created", CurrentDateProviderManager.standardDate.minusMonths(11).withDayOfMonth(1).toDate())
                .lessThan("created", CurrentDateProviderManager.standardDate.plusMonths(1).withDayOfMonth(1).toDate())
                .findAll().sort("created")

        val X_AXIS = ArrayList<String>().apply {
            for (month in 11 downTo 0)
                add("${DateTimeFormat.forPattern("M").print(
                        CurrentDateProviderManager.standardDate.minusMonths(month)
                )}${context?.getString(R.string.month_format)}")
        }
        val Y_AXIS = ArrayList<BarEntry>().apply {
            for (month in 11 downTo 0) {
                val date = CurrentDateProviderManager.standardDate.minusMonths(month)
                val count = logs.count {
                    // monthOfYear alone is enough because 12 consecutive months never repeat a
                    // month number.
                    DateTime(it.created).monthOfYear == date.monthOfYear
                }
                // 11 months back gives x 0 and the current month gives x 11.
                add(BarEntry((11 - month).toFloat(), count.toFloat()))
            }
        }
        setBarDataSet(X_AXIS, Y_AXIS)
    }

    private fun setBarDataSet(xVals: ArrayList<String>, yVals: ArrayList<BarEntry>) {
        val context = context ?: return
        // This counts buckets with a nonzero value. If every bucket is zero, the chart is cleared
        // instead of drawn.
        val hasData = yVals.count { it.y != 0F }
        if (hasData > 0) {
            // Each empty bucket is raised to 0.05, so it still gets a tiny bar next to the real
            // counts.
            yVals.forEach { if (it.y == 0F) it.y = 0.05F }
            val dataSet = BarDataSet(yVals, "Value").apply {
                setDrawIcons(false)
                color = ContextCompat.getColor(context, R.color.colorPrimary)
                valueTextColor = ContextCompat.getColor(context, R.color.softBlack)
                valueTextSize = 12F

                valueFormatter = object : ValueFormatter() {
                    // 0.05 truncates to 0 and gets an empty label, so the raised empty buckets
                    // show no number, while 3.0 is shown as "3".
                    override fun getBarLabel(barEntry: BarEntry): String =
                            if (barEntry.y.toInt() == 0) "" else barEntry.y.toInt().toString()
                }
                setColor(ContextCompat.getColor(context, R.color.colorPrimary))

            }

            val data = BarData(dataSet)
            requireView()
                    .findViewById<BarChart>(R.id.chart)
                    .data = data
            // IndexAxisValueFormatter maps each x value to the label at that index, so x 0 shows
            // the first entry of xVals.
            requireView().findViewById<BarChart>(R.id.chart).xAxis.valueFormatter = IndexAxisValueFormatter(xVals)
            requireView().findViewById<BarChart>(R.id.chart).invalidate()
        } else {
            // With no logs in the period the old bars are dropped and the no-data text shows.
            requireView().findViewById<BarChart>(R.id.chart).clear()
        }
    }
}
