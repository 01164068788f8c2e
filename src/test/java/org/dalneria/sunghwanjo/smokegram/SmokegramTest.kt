package org.dalneria.sunghwanjo.smokegram

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import io.realm.Realm
import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog
import org.dalneria.sunghwanjo.smokegram.ui.activity.AppInfoActivity
import org.dalneria.sunghwanjo.smokegram.ui.activity.HomeActivity
import org.dalneria.sunghwanjo.smokegram.util.CigaretteLogManager
import org.dalneria.sunghwanjo.smokegram.util.CurrentDateProviderManager
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs each test on a fixed clock: Wednesday 2026-12-16, 15:30, with the app showing that day.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SmokegramTest {
    val app get() = RuntimeEnvironment.getApplication()
    val now: DateTime = DateTime(2026, 12, 16, 15, 30)
    private val started = ArrayList<ActivityController<HomeActivity>>()
    /** The home screen opened last. */
    val home get() = started.last()

    @Before
    fun fixClock() {
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        CurrentDateProviderManager.standardDate = CurrentDateProviderManager.today
    }

    @After
    fun releaseClock() = DateTimeUtils.setCurrentMillisSystem()

    /** Closes every home screen a test opened, so that none of their timers runs on into the next test. */
    @After
    fun destroyHomes() = started.filterNot { it.get().isDestroyed }.forEach { it.destroy() }

    /** Launches HomeActivity through the manifest's launcher intent, as the home screen does. */
    fun startHome(extras: Intent.() -> Unit = {}): HomeActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        started.add(Robolectric.buildActivity(HomeActivity::class.java, launch).setup())
        idle()
        return home.get()
    }

    /** Buys ad removal as a user does: the product is owned and the info screen is opened. */
    fun buyAdRemoval() {
        BillingProcessor.setOwnedForTest(app.getString(R.string.sku_remove_ads_2), true)
        Robolectric.buildActivity(AppInfoActivity::class.java).setup().destroy()
    }

    @After
    fun ownNothing() = BillingProcessor.setOwnedForTest(app.getString(R.string.sku_remove_ads_2), false)

    fun log(at: DateTime): CigaretteLog = CigaretteLogManager.addLog(at)

    fun logs(): List<CigaretteLog> = Realm.getDefaultInstance().where(CigaretteLog::class.java).findAll()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
