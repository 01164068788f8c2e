/*
 * Shows one day's cigarette logs in a RecyclerView, newest first, each row with its time and the
 * gap since the log before it. refreshFromRealm fills the shared items list from Realm, and
 * addItem puts a new log in front. Each row has a popup menu that calls fixItem to change a log's
 * time or removeItem to delete it; both write to realm and then re-sort items by created, newest
 * first. onBindViewHolder needs that order, because it takes the row at position + 1 as the
 * earlier log.
 */
package org.dalneria.sunghwanjo.smokegram.ui.adapter

import android.app.FragmentManager
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import io.realm.Realm

import kotlin.properties.Delegates

import org.joda.time.DateTime
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat
import org.dalneria.sunghwanjo.smokegram.R
import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog
import org.dalneria.sunghwanjo.smokegram.util.CurrentDateProviderManager

/**
 * fm is only used to show the time picker that fixItem opens.
 */
class CigaretteLogAdapter(val context: Context, var realm: Realm, var fm: FragmentManager) : RecyclerView.Adapter<CigaretteLogAdapter.ViewHolder>() {
    /**
     * Kept sorted by created, newest first, so index 0 is the latest log and the last index is the
     * day's earliest.
     */
    var items: MutableList<CigaretteLog> = mutableListOf()
    private var mListener: OnItemRemovedListener? = null

    fun setItemRemovedListener(listener: OnItemRemovedListener) {
        mListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.cigarette_log_item_view, parent, false) as LinearLayout
        val holder = ViewHolder(layout)
        // The listener is set once per holder and reads holder.id only when a menu item is
        // clicked, so a recycled holder acts on the log it currently shows.
        holder.more.setOnClickListener {
            val menu = PopupMenu(layout.context, holder.more)
            menu.menuInflater.inflate(R.menu.cigarette_log_menu, menu.menu)
            menu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.fix -> fixItem(holder.id)
                    R.id.remove -> removeItem(holder.id)
                }
                true
            }
            menu.show()
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Prints the AM/PM marker and then a 12-hour time, for example "PM 03 : 07".
        val formatter = DateTimeFormat.forPattern("a hh : mm")
        holder.id = items[position].id
        holder.created.text = formatter.print(DateTime(items[position].created))

        val current = DateTime(items[position].created)
        // The oldest item of the day is compared with the last log of the previous day
        val next: DateTime? = if (position == items.size - 1) {
            // Searches the half-open window from one day before standardDate up to standardDate,
            // sorted ascending, so last() is the latest log of the previous day.
            val results = realm.where(CigaretteLog::class.java)
                    .greaterThanOrEqualTo("created", CurrentDateProviderManager.standardDate.minusDays(1).toDate())
                    .lessThan("created", CurrentDateProviderManager.standardDate.toDate()).findAll().sort("created")
            val previousDayLogs = results.toList()

            if (previousDayLogs.isNotEmpty()) {
                DateTime(previousDayLogs.last().created)
            } else {
                null
            }
        } else {
            DateTime(items[position + 1].created)
        }

        if (next != null) {
            // hoursBetween drops any part hour: from 09:10 to 10:40 it gives 1, shown as hours,
            // while from 10:00 to 10:45 it gives 0, so the minutes branch shows 45.
            val hours = Hours.hoursBetween(next, current).hours

            if (hours != 0) {
                holder.ago.text = context.getString(R.string.smoking_after_hours_format, hours)
            } else {
                val minutes = Minutes.minutesBetween(next, current).minutes
                holder.ago.text = context.getString(R.string.smoking_after_minutes_format, minutes)
            }
        } else {
            // The earliest row has no earlier log to compare with when the previous day has no
            // logs.
            holder.ago.text = ""
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(container: LinearLayout) : RecyclerView.ViewHolder(container) {
        /**
         * Reading a Delegates.notNull property before it is set throws; onBindViewHolder sets id
         * before any menu click can read it.
         */
        var id by Delegates.notNull<Long>()
        var created: TextView by Delegates.notNull()
        var ago: TextView by Delegates.notNull()
        var more: ImageView by Delegates.notNull()

        init {
            created = container.findViewById(R.id.created)
            ago = container.findViewById(R.id.ago)
            more = container.findViewById(R.id.more)
        }
    }

    fun fixItem(id: Long) {
        val log = realm.where(CigaretteLog::class.java).equalTo("id", id).findFirst()

        if (log != null) {
            var logDt = DateTime(log.created)
            // Only the hour and minute change, so the log's date and seconds stay the same; false
            // opens the picker in 12-hour mode.
            val dialog = TimePickerDialog.newInstance({ view: RadialPickerLayout?, hourOfDay: Int, minute: Int, second: Int ->
                logDt = logDt
                        .withHourOfDay(hourOfDay)
                        .withMinuteOfHour(minute)

                // A time later than now is rejected, so a log can never be dated in the future.
                if (logDt.isBefore(DateTime.now())) {
                    realm.executeTransaction {
                        val log = realm.where(CigaretteLog::class.java)
                                .equalTo("id", id)
                                .findFirst()
                        if (log != null) {
                            log.created = logDt.toDate()
                            // Re-sorting and rebinding every row is needed because the rows next
                            // to a moved log also show a changed gap.
                            if (items.size > 1) items.sortByDescending { it.created }

                            this.notifyDataSetChanged()
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.warning_after_current, Toast.LENGTH_SHORT).show()
                }
            }, logDt.hourOfDay, logDt.minuteOfHour, false)
            dialog.show(fm, "timePicker")
        }
    }

    interface OnItemRemovedListener {
        fun onItemClickRemoved(itemId: Long)
    }

    internal fun removeItem(id: Long) {
        realm.executeTransaction {
            val log = realm.where(CigaretteLog::class.java).equalTo("id", id).findFirst()
            if (items.size > 1) items.sortByDescending { it.created }

            // The log is taken out of items before deleteFromRealm, because a deleted Realm object
            // can no longer be read.
            if (log != null) {
                items.remove(log)
                log.deleteFromRealm()
            }

            this@CigaretteLogAdapter.notifyDataSetChanged()
            // The listener gets the id even when no record with that id was found.
            mListener?.onItemClickRemoved(id)
        }
    }

    fun addItem(cigaretteLog: CigaretteLog) {
        // The new log is placed at index 0 with no sort, so this overload expects it to be the
        // newest.
        items.add(0, cigaretteLog)
        this.notifyItemInserted(0)
    }

    fun addItem(cigaretteLog: CigaretteLog, isNeedRefresh: Boolean) {
        addItem(cigaretteLog)
        // With true, a log that is not the newest is moved to its place by time, and every row is
        // rebound.
        if (isNeedRefresh) {
            if (items.size > 1) items.sortByDescending { it.created }
            this.notifyDataSetChanged()
        }
    }

    /**
     * Loads the half-open day from standardDate up to one day later, then reverses the ascending
     * result so the list is newest first.
     */
    fun refreshFromRealm() {
        this.items.clear()
        val results = realm.where(CigaretteLog::class.java)
                .greaterThanOrEqualTo("created", CurrentDateProviderManager.standardDate.toDate())
                .lessThan("created", CurrentDateProviderManager.standardDate.plusDays(1).toDate())
                .findAll().sort("created")
        this.items.addAll(results.reversed())
        this.notifyDataSetChanged()
    }
}
