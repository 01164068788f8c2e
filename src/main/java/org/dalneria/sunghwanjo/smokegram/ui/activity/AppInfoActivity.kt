/*
 * Runs the app info screen, which sells ad removal as three in-app products through
 * BillingProcessor. onCreate builds the processor and wires each button to buy one SKU. The
 * library then calls this activity back as its IBillingHandler: when it is initialized, after
 * purchase history is restored, after a purchase and on an error. The first two callbacks check
 * whether any of the three SKUs is owned and store the result in AppStorage before refreshing the
 * title. A purchase stores ownership of the bought SKU and logs an analytics purchase event.
 */
package org.dalneria.sunghwanjo.smokegram.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import kotlinx.android.synthetic.main.activity_app_info.*

import org.dalneria.sunghwanjo.smokegram.R
import org.dalneria.sunghwanjo.smokegram.util.AppStorage

class AppInfoActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    /**
     * Created in onCreate and read with safe calls in every callback.
     */
    private var storage: AppStorage? = null

    private var bp: BillingProcessor? = null

    /**
     * Each read fetches the string resource again; the callbacks compare these values with
     * productId and pass them to isPurchased.
     */
    val sku_remove_ads_1: String
        get() = getString(R.string.sku_remove_ads_1)

    val sku_remove_ads_2: String
        get() = getString(R.string.sku_remove_ads_2)

    val sku_remove_ads_3: String
        get() = getString(R.string.sku_remove_ads_3)

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_info)

        firebaseAnalytics = Firebase.analytics

        appVersion.text = "App Version : 1.4"
        storage = AppStorage(this)

        // 구글 결제
        this.bp = BillingProcessor(this, getString(R.string.lisence_key), this)
        // Ownership is not checked here because the result arrives later through
        // onBillingInitialized.
        bp?.initialize()
        btn_remove_ads_1.setOnClickListener {
            bp?.purchase(this@AppInfoActivity, getString(R.string.sku_remove_ads_1))
        }
        btn_remove_ads_2.setOnClickListener {
            bp?.purchase(this@AppInfoActivity, getString(R.string.sku_remove_ads_2))
        }
        btn_remove_ads_3.setOnClickListener {
            bp?.purchase(this@AppInfoActivity, getString(R.string.sku_remove_ads_3))
        }

        // Uses the stored flag right away, before billing is ready; the billing callbacks call
        // this again after they update the flag.
        refreshProversionText()
    }

    private fun refreshProversionText() {
        // Only sets the title when the flag is true and never resets it, so a false flag leaves
        // the layout's default text.
        if (storage?.purchasedRemoveAds() == true) {
            pro_version_title.text = getString(R.string.already_pro)
        }
    }

    override fun onBillingInitialized() {
        val bp = this.bp ?: return
        // If any of the three SKUs is owned, the flag is set to true; if none is owned, the stored
        // value stays as it was and is not cleared.
        if (bp.isPurchased(sku_remove_ads_1) || bp.isPurchased(sku_remove_ads_2) ||bp.isPurchased(sku_remove_ads_3)) {
            storage?.setPurchasedRemoveAds(true)
        }
        refreshProversionText()
    }

    override fun onPurchaseHistoryRestored() {
        val bp = this.bp ?: return
        if (bp.isPurchased(sku_remove_ads_1) || bp.isPurchased(sku_remove_ads_2) || bp.isPurchased(sku_remove_ads_3)) {
            storage?.setPurchasedRemoveAds(true)
        }
        refreshProversionText()
    }

    /**
     * Each matching branch stores isPurchased for that SKU, so it can store false. For example,
     * sku_remove_ads_2 stores its own status and logs "4900". A null processor returns before
     * anything is logged.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        if (productId == sku_remove_ads_1) {
            val bp = this.bp ?: return
            storage?.setPurchasedRemoveAds(bp.isPurchased(sku_remove_ads_1))
            sendPurchaseLog("1000")
        }
        if (productId == sku_remove_ads_2) {
            val bp = this.bp ?: return
            storage?.setPurchasedRemoveAds(bp.isPurchased(sku_remove_ads_2))
            sendPurchaseLog("4900")
        }
        if (productId == sku_remove_ads_3) {
            val bp = this.bp ?: return
            storage?.setPurchasedRemoveAds(bp.isPurchased(sku_remove_ads_3))
            sendPurchaseLog("9900")
        }
    }

    /**
     * Logs the standard PURCHASE event with the given amount as VALUE and KRW as the currency.
     * onCreate sets firebaseAnalytics before any button can start a purchase.
     */
    private fun sendPurchaseLog(price: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "KRW")
        bundle.putString(FirebaseAnalytics.Param.VALUE, price)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // A cancel by the user is silent; any other code shows a toast.
        if (errorCode != Constants.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Toast.makeText(this,  getString(R.string.billing_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * While a processor exists, every result goes to it and super is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (bp == null) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            bp?.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        if (bp != null) {
            bp?.release()
        }
        super.onDestroy()
    }
}
