/** Stand-in for anjlab's BillingProcessor with no store: nothing is owned unless a test marks it with
 *  setOwnedForTest, and every purchase fails with BILLING_UNAVAILABLE. All callbacks are synchronous. */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
    private static final Set<String> owned = new HashSet<>();
    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /** For tests only: marks productId as owned (or not) by this device's account. */
    public static void setOwnedForTest(String productId, boolean isOwned) {
        if (isOwned) owned.add(productId);
        else owned.remove(productId);
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    public boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
