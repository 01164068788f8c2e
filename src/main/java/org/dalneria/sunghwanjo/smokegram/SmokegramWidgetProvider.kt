/*
 * Home-screen widget that shows three values read from CigaretteLogManager: today's cigarette
 * count, the time since the last cigarette, and the change against yesterday. A data-change or
 * plus-button broadcast calls callOnUpdate, which rebroadcasts ACTION_APPWIDGET_UPDATE for every
 * placed widget. That update comes back through onReceive, where the base class dispatches
 * onUpdate to rebuild each widget's RemoteViews. The provider also arms a one-shot alarm that
 * resends the same update a minute later, so the refresh repeats. The alarm and its PendingIntent
 * live in the companion object so that separate receiver instances share them.
 */
package org.dalneria.sunghwanjo.smokegram

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import org.dalneria.sunghwanjo.smokegram.ui.activity.HomeActivity
import org.dalneria.sunghwanjo.smokegram.util.CigaretteLogManager

class SmokegramWidgetProvider : AppWidgetProvider() {

    /**
     *     ###WIDGET LIFE CYCLE###
     *     When total instance in Home screen is set to 0, call onDisabled.
     *     When Add 1st widget in Home screen, call onEnabled, onUpdate
     *     When AppWidgetManger.updatePeriod.. is elapsed, call onUpdate
     *     When click cigarette button(on widget), call onUpdate
     */

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // super.onReceive above has already passed framework actions such as update to onUpdate;
        // this block adds the app-specific handling.
        when (intent.action) {
            ACTION_DATA_CHANGED -> callOnUpdate(context)
            CLICK_PLUS_CIGARETTE -> {
                // The entry is logged before the redraw, so the refreshed count includes this
                // click.
                CigaretteLogManager.addLog()
                callOnUpdate(context)
            }
            CLICK_WRAPPER -> {
                // click home activity
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val currentTime = System.currentTimeMillis()
                val triggerTime = currentTime + WIDGET_ALARM_INTERVAL.toLong()

                // The previous alarm is cancelled first so only one pending refresh is tracked;
                // otherwise each update would start another one-minute chain.
                if (pendingIntent != null) {
                    alarmManager?.cancel(pendingIntent)
                    alarmManager = null

                    pendingIntent?.cancel()
                    pendingIntent = null
                }

                // The incoming update intent itself is wrapped, so the alarm later redelivers the
                // same action and widget ids to this receiver.
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

                alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                alarmManager?.set(AlarmManager.RTC, triggerTime, pendingIntent)
            }
            // When the last widget is removed, the stored refresh alarm is cancelled and the chain
            // stops.
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> if (pendingIntent != null) {
                alarmManager?.cancel(pendingIntent)
                alarmManager = null

                pendingIntent?.cancel()
                pendingIntent = null
            }
            else -> super.onReceive(context, intent)
        }
    }

    /**
     * Sends an explicit update broadcast that carries the ids of all widgets of this provider, and
     * onReceive handles it as ACTION_APPWIDGET_UPDATE.
     */
    private fun callOnUpdate(context: Context) {
        val updateIntent = Intent(context, SmokegramWidgetProvider::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, SmokegramWidgetProvider::class.java))
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        context.sendBroadcast(updateIntent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {
        // Queries the manager for every widget id of this provider instead of using the
        // appWidgetIds argument.
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(context, javaClass))) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                                appWidgetId: Int) {
        try {
            val widgetView = RemoteViews(context.packageName, R.layout.widget_layout)
            widgetView.setTextViewText(R.id.widgetCurrentCigaretteCount
                    , CigaretteLogManager.currentCount.toString())
            widgetView.setTextViewText(R.id.widgetLastSmoking
                    , CigaretteLogManager.getNonSmokingTimeText(context).toString())
            refreshCompareYesterday(context, widgetView)

            // click plus button
            widgetView.setOnClickPendingIntent(R.id.widgetPlusButton
                    , getPendingSelfIntent(context, CLICK_PLUS_CIGARETTE))
            // click wrapper (not button)
            val wrapperClickIntent = Intent(context, HomeActivity::class.java)
            widgetView.setOnClickPendingIntent(R.id.widgetWrapper
                    , PendingIntent.getActivity(context, 0, wrapperClickIntent, 0))
            appWidgetManager.updateAppWidget(appWidgetId, widgetView)
        } catch (npe: NullPointerException) {
            Log.e("TAG", "NullPointerException")
        }

    }

    private fun refreshCompareYesterday(context: Context, widgetView: RemoteViews) {
        val difference = CigaretteLogManager.betweenCurrentFromYesterday
        val compareYesterdayString: String
        val textColor: Int
        // Example: a difference of 3 shows "+3" in the primary colour, 0 shows "0", and -2 shows
        // "-2", both in white.
        when {
            difference > 0 -> {
                compareYesterdayString = "+$difference"
                textColor = ContextCompat.getColor(context, R.color.colorPrimary)
            }
            difference == 0 -> {
                // if difference is 0, can't show "-0"
                compareYesterdayString = Math.abs(difference).toString()
                textColor = ContextCompat.getColor(context, R.color.white)
            }
            else -> {
                compareYesterdayString = "-" + Math.abs(difference)
                textColor = ContextCompat.getColor(context, R.color.white)
            }
        }
        widgetView.setTextViewText(R.id.widgetCompareYesterday, compareYesterdayString)
        widgetView.setTextColor(R.id.widgetCompareYesterday, textColor)
    }

    /**
     * Explicit broadcast to this provider with the given action, which returns through onReceive.
     */
    private fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, javaClass)
        intent.action = action
        return PendingIntent.getBroadcast(context, 0, intent, 0)
    }

    companion object {
        var alarmManager: AlarmManager? = null
        var pendingIntent: PendingIntent? = null
        /**
         * 1000 * 60 * 1 = 60000 ms, added to the current time to schedule the next refresh.
         */
        val WIDGET_ALARM_INTERVAL = 1000 * 60 * 1 // 60 seconds is 1 min
        val ACTION_DATA_CHANGED = "org.dalneria.sunghwanjo.smokegram.DATA_CHANGED"
        val CLICK_PLUS_CIGARETTE = "click_plus_cigarette"
        val CLICK_WRAPPER = "click_wrapper"
    }
}
