package org.dalneria.sunghwanjo.smokegram

import android.app.Activity
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a user does: Robolectric creates SmokegramApplication from the manifest and
 * launches the launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherActivityOpensOnTodayWithNoCigarettes() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
                .setup().get()

        assertEquals(DateTimeFormat.forPattern("yyyy. MM. dd").print(DateTime.now()),
                home.findViewById<TextView>(R.id.todayDate).text.toString())
        assertEquals("0", home.findViewById<TextView>(R.id.numberOfCigarette).text.toString())
    }
}
