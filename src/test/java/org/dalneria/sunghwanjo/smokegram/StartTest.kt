package org.dalneria.sunghwanjo.smokegram

import android.view.View
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Starts the app as a user does: Robolectric creates SmokegramApplication from the manifest and
 * launches the launcher activity.
 */
class StartTest : SmokegramTest() {
    @Test
    fun launcherActivityOpensOnTodayWithNoCigarettes() {
        val home = startHome()

        assertEquals(DateTimeFormat.forPattern("yyyy. MM. dd").print(DateTime.now()), home.text(R.id.todayDate))
        assertEquals("0", home.text(R.id.numberOfCigarette))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.adView).visibility)
    }
}
