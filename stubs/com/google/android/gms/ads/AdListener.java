/** Stand-in for Google Mobile Ads' AdListener: no-op callbacks for apps to override. */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
