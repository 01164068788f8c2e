/** Stand-in for Google Mobile Ads' InterstitialAd: loading completes on the main looper (posted); show() opens an
 *  AlertDialog saying "Ad", and dismissing it calls onAdClosed. A shown ad is used up until loaded again. */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded;
    private AdListener adListener = new AdListener();

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        new AlertDialog.Builder(context)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(dialog -> adListener.onAdClosed())
                .show();
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
