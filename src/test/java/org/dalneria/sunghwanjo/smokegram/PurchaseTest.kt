/*
 * Tests ad removal through AppInfoActivity and the home screen: the ad and upgrade banner shown
 * when unpaid, billing error toasts, and setting the purchased flag from an owned product. It also
 * checks the week and month report fields that appear only after purchase.
 * BillingProcessor.setOwnedForTest decides ownership, and opening the info screen is what copies
 * it into AppStorage, so ownership must be set before the screen is built.
 */
package org.dalneria.sunghwanjo.smokegram

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants
import org.dalneria.sunghwanjo.smokegram.ui.activity.AppInfoActivity
import org.dalneria.sunghwanjo.smokegram.util.AppStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class PurchaseTest : SmokegramTest() {
    /**
     * Runs create, start and resume, so the screen's billing setup happens before the test looks
     * at it.
     */
    private fun infoScreen() = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()

    private fun AppInfoActivity.title() = findViewById<TextView>(R.id.pro_version_title).text.toString()

    @Test
    fun unpaidHomeShowsAdAndUpgradeBannerThatOpensInfoScreen() {
        val home = startHome()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.adView).visibility)
        val banner = home.findViewById<View>(R.id.upgrade_pro_version)
        assertEquals(View.VISIBLE, banner.visibility)
        // When unpaid, the week report field stays empty.
        assertEquals("", home.text(R.id.thisWeekValue))

        banner.performClick()
        assertEquals(AppInfoActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun purchaseOnInfoScreenToastsBillingErrorButUserCancelStaysSilent() {
        val info = infoScreen()
        // The test billing setup makes the purchase fail, so a billing error toast appears and the
        // flag stays false.
        info.findViewById<View>(R.id.btn_remove_ads_1).performClick()

        assertEquals(app.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast())
        assertFalse(AppStorage(app).purchasedRemoveAds())
        assertEquals(app.getString(R.string.remove_ads), info.title())

        ShadowToast.reset()
        // The user-cancelled code is the one error that shows no toast.
        info.onBillingError(Constants.BILLING_RESPONSE_RESULT_USER_CANCELED, null)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun ownedProductSetsFlagAndProTitleAndItsPurchaseIsLoggedWithPrice() {
        // Ownership is set before the screen opens, so its setup stores the purchased flag.
        BillingProcessor.setOwnedForTest(app.getString(R.string.sku_remove_ads_2), true)
        val info = infoScreen()
        assertTrue(AppStorage(app).purchasedRemoveAds())
        assertEquals(app.getString(R.string.already_pro), info.title())

        info.onProductPurchased(app.getString(R.string.sku_remove_ads_2), null)
        // A purchase is reported as an analytics event whose logged text includes the value 4900
        // for this product.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "purchase" in it.msg && "value=4900" in it.msg })
    }

    @Test
    fun boughtAdRemovalShowsWeekAndMonthReportsAgainstPreviousAndHidesAdAndBanner() {
        // This week has 9 logs on Monday 12-14, last week 7 on Tuesday 12-08, and last month 90 on
        // 11-10.
        repeat(9) { log(now.withDayOfWeek(1)) }
        repeat(7) { log(now.minusWeeks(1).withDayOfWeek(2)) }
        repeat(90) { log(now.minusMonths(1).withDayOfMonth(10)) }
        buyAdRemoval()
        val home = startHome()

        assertEquals(View.GONE, home.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.upgrade_pro_version).visibility)
        val reports = listOf(R.id.thisWeekValue, R.id.thisWeekValueDiff, R.id.thisWeekAvgValue, R.id.thisWeekAvgValueDiff,
                R.id.thisMonthValue, R.id.thisMonthValueDiff, R.id.thisMonthAvgValue, R.id.thisMonthAvgValueDiff)
        // Week 9 vs 7 gives +2; average 9 over Monday to Wednesday is 3 against 7/7 = 1, giving
        // +2. December holds 9+7 = 16 against November's 90, giving -74; average 16/16 days = 1
        // against 90/30 = 3, giving -2.
        assertEquals(listOf("9", "+2", "3", "+2", "16", "-74", "1", "-2"), reports.map { home.text(it) })
        // A positive difference is drawn in the primary colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), home.findViewById<TextView>(R.id.thisWeekValueDiff).currentTextColor)
    }
}
